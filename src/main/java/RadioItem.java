/*
 * A selectable labelled item that works as a checkbox while groupIndex is negative and as a radio
 * button once it joins a group vector held in the canvas's radioGroups. setSelected keeps a single
 * selection per group by clearing the member already selected. When the state changes and a canvas
 * is present, it also runs screen-specific rules through applyRule, then pushes the state to
 * linked items through updateLinks. FIRE, LEFT and RIGHT toggle the state, and paint draws an
 * image picked by type and state followed by clipped text.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RadioItem extends RichLabel 
{	
	/**
	 * group index: -1 means no group (checkbox); otherwise, radio button
	 */
	public int groupIndex = -1;
	
	/**
	 * is this item selected?
	 */
	public boolean selected;
	
	/**
	 * keys of canvas items whose state follows the state of this item
	 */
	public String[] deselectKeys = null;
	/**
	 * keys of canvas items whose state is the opposite of the state of this item
	 */
	public String[] selectKeys = null;
	/**
	 * Each selectKeys item is set to the opposite of selected and each deselectKeys item to the
	 * same value.
	 */
	public void updateLinks()
	{
		// The keys can only be resolved through a canvas, so nothing happens without one.
		if(canvas == null) return;
		if(selectKeys!=null)
		 for(int i=0;i<selectKeys.length;i++)
		 {
			 GameCanvas.setCheckbox((GameCanvas)canvas, selectKeys[i], !selected);
		 }
		if(deselectKeys!=null)
	     for(int i=0;i<deselectKeys.length;i++)
		 {
	    	 GameCanvas.setCheckbox((GameCanvas)canvas, deselectKeys[i], selected);
		 }
	}
	
	public void setSelected(boolean selected)
	{
		if(groupIndex >= 0)
		{
			RadioItem item = findSelectedInGroup(groupIndex);
				
			if(selected)
			{
				// The previous member is cleared through the field rather than through
				// setSelected, so no applyRule fires for it; only its links are refreshed.
				if(item != null && item != this)
				{
					item.selected = false;
					item.updateLinks();
				}
			}
			else
			{
				// Clearing the selected member of a group is turned back into a selection, so a
				// group keeps its choice once one is made.
				if(item == this)
					selected = true;
			}
		}
		
		// Rules run only on a real change and before the field is updated.
		if((canvas != null) && (this.selected != selected))		
			applyRule((GameCanvas)canvas, name, selected);
			
		this.selected = selected;
		updateLinks();
	}
	
	//screen specific reactions to a changed item
	public static void applyRule(GameCanvas c, String id, boolean state)
	{
		// On screen 5, selecting chk_r_wm, chk_r_ya, chk_r_qiwi, chk_r_future or chk_r_bank_ru
		// rewrites label l_n_k. The chk_w_r and chk_w_z items stay visible only for chk_r_wm.
		switch(c.getScreenId())				
		{
			case 5:
					if(state) 
					{
						RadioItem wrItem = (RadioItem)c.findItem("chk_w_r");
						RadioItem wzItem = (RadioItem)c.findItem("chk_w_z");
						if(id.compareTo("chk_r_wm")==0){
							GameCanvas.setLabelText(c, "l_n_k", "Номер кошелька WebMoney:");
							wzItem.visible = true;
							wrItem.visible = true;
							break;
						}
						if(id.compareTo("chk_r_ya")==0){
							GameCanvas.setLabelText(c, "l_n_k", "Номер кошелька Яндекс.Деньги:");
							wzItem.visible = false;
							wrItem.visible = false;
							break;
						}
						if(id.compareTo("chk_r_qiwi")==0){
							GameCanvas.setLabelText(c, "l_n_k", "Номер \"Мобильного кошелька\" QIWI:");
							wzItem.visible = false;
							wrItem.visible = false;
							break;
						}
						// Any other id leaves screen 5 unchanged.
						if(id.compareTo("chk_r_future")!=0 && id.compareTo("chk_r_bank_ru")!=0)
							break;
						GameCanvas.setLabelText(c, "l_n_k", "Номер кошелька:");
						wzItem.visible = false;
						wrItem.visible = false;
					}
					
				break;
			
			// Screens 10, 13, 14, 26 and 28 react only when an item becomes selected, never when
			// it is cleared.
			case 10:
					if(state && id.compareTo("chk_trailing")==0)
						GameCanvas.setFieldText(c, "e_dl_prod", "20");
					break;
			
			case 13:
			case 14:
			case 26:
					if(state && id.compareTo("chk_trailing")==0)
						GameCanvas.setFieldText(c, "e_stop", "20");
					break;
			
			case 28:
					if(state)
						GameCanvas.setFieldText(c, "ed", GameCanvas.getDefaultDate());
					break;
			
			default:
					break;
		}
		
		}

	
	
	//set radiogroup		
	public void setGroup(int idx) 
	{ 
		// Rejoining the same group returns early, so the item is never added to its vector twice.
		if(groupIndex == idx){
			return;
		}
		groupIndex = idx; 

		//deselect if another item of the group is already selected
		if(idx >= 0)
		{
			// This item is not yet in the group vector here, so a non-null result is another
			// member, and this item gives up its own selection.
			if(selected)
			{
				if(findSelectedInGroup(groupIndex) != null)
					setSelected(false);
			}			
		}
		((Vector)((GameCanvas)canvas).radioGroups.elementAt(idx)).addElement(this);
	}
				
	public RadioItem findSelectedInGroup(int group)
	{
		// An out-of-range group yields null; otherwise the first selected member in vector order
		// is returned.
		if(group < 0 || group >= ((GameCanvas)canvas).radioGroups.size())
			return null;
							
		Vector v = (Vector)((GameCanvas)canvas).radioGroups.elementAt(group);
	
		for(int i = 0; i < v.size(); i++)
		{
			if((((RadioItem)v.elementAt(i)).selected))
				return (((RadioItem)v.elementAt(i)));			
		}			

		return null;
	}
	
	public RadioItem(String text, boolean selected, int x, int y) 
	{		
		super(text, x, y, (byte) 0);
	
		// groupIndex is still -1 here, so setSelected skips all group handling.
		setSelected(selected);				
		focusable = true;		
	}

	public int getScrollbarWidth(){ return 12; }

	public void paint(Graphics g)
	{
		int idx=0;
		if(groupIndex < 0)
			if(selected) idx = 4; else idx = 5; 
		else
			if(selected) idx = 30; else idx = 32; 
	    
		Image image;
		int imgWidth=0;		
		image=AppMain.loadImage(idx);
		
		int x = getAbsoluteX();
		int y = getAbsoluteY();
		// Offset that centres one glyph line in the height minus a 2-pixel border, e.g. height 20
		// and glyph 12 gives (18-12)/2 = 3.
		int txtCenterY = (getHeight() - 2) - AppMain.getGlyphHeight(getFontSize());
		txtCenterY /= 2;
				    	

		paintBox(g);
		
		//checkbox or radio image
		if(image != null)
		{
		 	// Image width plus 8 pixels: a 4-pixel left margin and a 4-pixel gap; text and clip
		 	// then start after it.
		 	imgWidth = image.getWidth() + 8;
		 	AppMain.drawImageAt(g,image, x + 4,y + (getHeight() - image.getHeight()) / 2,Graphics.LEFT | Graphics.TOP	);	
		 	x+=imgWidth; 		
		}

		AppMain.setClipAt(g,x + 1,y + 1,(getWidth() - imgWidth) - 2, getHeight() - 2);		
		applyTextColor(g);
		
		// Alignment 0, 2 and 1 place the text at the left edge, the right edge or the centre of
		// the space beside the image.
		if(this.alignment == 0)
			AppMain.drawText(g,text,x + 1,y + txtCenterY+ 1, 0, getFontSize());
		else
		if(this.alignment == 2)
			AppMain.drawText(g,text,((x + (getWidth() - imgWidth)) - 1),y + txtCenterY + 1,2, getFontSize());
		else
		if(this.alignment == 1)
			AppMain.drawText(g,text,x + ((getWidth() - imgWidth) / 2),y + txtCenterY + 1,1, getFontSize());
				 
	}
		
	public boolean handleKeyPressed(int action, int keyCode)
	{
		// Toggling a selected radio member has no effect, because setSelected turns it back to
		// true.
		if(action == Canvas.FIRE || action == Canvas.LEFT || action == Canvas.RIGHT)
		{
			setSelected(!selected);
			AppMain.repaintScreen();
			return true;
		}

		return super.handleKeyPressed(action, keyCode);
	}
}
