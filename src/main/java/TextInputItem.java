/*
 * An editable text field drawn on the canvas. FIRE opens a TextBox screen, and its OK command
 * writes the entry back either into this item through validateText or into a canvas slot given by
 * targetIndex. validateText clamps numeric input to minValue..maxValue. Depending on format, it
 * also rejects non-digit input, normalizes dates, or rewrites times as HH:MM, restoring the old
 * text whenever a check fails. setInputMode maps a mode name onto a TextField constraint and a
 * format code.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class TextInputItem extends RichLabel  implements CommandListener
{	
	public short maxSize = 150;	
	public int inputMode = TextField.ANY;
	public byte format=0;//0-text 1-date 2-time 3-digits only
	
	public int minValue = Integer.MIN_VALUE;
	public int maxValue = Integer.MAX_VALUE;
	public Screen textBox = null;
	//if >= 0 the edited text is stored at this index in the canvas instead of this item
	public int targetIndex=-1;
	
	/**
	 * Invalid input silently keeps the previous text, and valid input may be rewritten.
	 */
	public void setText(String text) { validateText(text); }
	public void syncTextBox() 
	{  
		// The box is built once with the current maxSize and inputMode, so later changes to them
		// apply only after commandAction discards it.
		if(textBox==null)
			textBox = new TextBox("","", maxSize, inputMode);
		((TextBox)textBox).setString(text);
	}
	
	public void setMaxSize(short v) { maxSize=v; }
	
	public void setMinValue(short v) { minValue=v; }		
	public void setMaxValue(int v) { maxValue=v; }
	public void setInputMode(String v) 
	{
		// DECIMAL, DATE, TIME, OUR_NUMERIC and unknown names all get the ANY constraint; the last
		// three set a format instead.
		if(v.compareTo("NUMERIC") == 0)										
			inputMode = TextField.NUMERIC;
		else if(v.compareTo("PASSWORD") == 0)									
			inputMode = TextField.PASSWORD;
		else if(v.compareTo("DECIMAL") == 0)									
			inputMode = TextField.ANY;
		else
			inputMode = TextField.ANY;
		
		if(v.compareTo("DATE") == 0)									
			format = 1;
		else if(v.compareTo("TIME") == 0)									
			format = 2;
		else	if(v.compareTo("OUR_NUMERIC") == 0)									
				format = 3;
		else
			format = 0;
		
		// After a format change the current text is revalidated, normalized on success and cleared
		// on failure.
		if(format!=0&&!validateText(text))
			text="";
	}
	
	/**
	 * textBox must already exist, i.e. syncTextBox has run.
	 */
	public String getInputText() {return ((TextBox)textBox).getString();}
	
	public TextInputItem(String text, int x, int y) 
	{		
		super(text, x, y);		
		focusable = true;		
	}
		
	public void computeHeight() 
	{ 
		// One glyph line plus 8 pixels, e.g. glyph 12 gives 20.
		setHeight(((4 + AppMain.getGlyphHeight(fontSize)) + 2) + 2);  
	}	
		
	public void paint(Graphics graphics)
	{
		int x = getAbsoluteX();
		int y = getAbsoluteY();

		paintBox(graphics);


		//draw rectangle around
		graphics.setColor(0);
		
		//red frame on some screens
		if(GameCanvas.highlightInvalid)
		{
			int screenId = ((GameCanvas)canvas).getScreenId();
			if(screenId == 9 || screenId == 10 || screenId == 18)
				graphics.setColor(0xFF0000);
		}
		AppMain.drawRectAt(graphics,x + 3,y + 2,(getWidth() - 6) - 1,(getHeight() - 4) - 1);
		
		graphics.setColor(0);
		// Integer.MIN_VALUE means no fill, and disabled items fill with disabledColor instead of
		// highlightColor.
		if((highlightColor!=Integer.MIN_VALUE))
		{
			if(disabled)
			{
				graphics.setColor(disabledColor);
				AppMain.fillRectAt(graphics,x + 3 + 1,y + 2 + 1,(getWidth() - 6) - 2,(getHeight() - 4) - 2);			
			}
			else
			{
				graphics.setColor(highlightColor);
				AppMain.fillRectAt(graphics,x + 3 + 1,y + 2 + 1,(getWidth() - 6) - 2,(getHeight() - 4) - 2);			
			}							
		}	
		// The clip sits one pixel inside the filled area, so text never covers the frame.
		AppMain.setClipAt(graphics,(x + 3 + 1) + 1,(y + 2 + 1) + 1,((getWidth() - 6) - 2) - 2,(((getHeight() - 4) - 2) - 2));
		applyTextColor(graphics);
				
		String dtext = "";
		if(text != null)
		{
			// Password mode shows one '*' per character.
			if(inputMode == TextField.PASSWORD)
			{
				for(int i = 0; i < text.length(); i++)								
					dtext += '*';												
			}
			else
				dtext = text;
		
		}
		
		if(this.alignment == 0)
			AppMain.drawText(graphics,dtext,(x + 3 + 1) + 1,(y + 2 + 1) + 1, 0, getFontSize());
		else
		if(this.alignment == 2)
			AppMain.drawText(graphics,dtext,((x + getWidth()) - 3) - 1 - 1,(y + 2 + 1) + 1,2, getFontSize());
		else
		if(this.alignment == 1)
			AppMain.drawText(graphics,dtext,x + getWidth() / 2,(y + 2 + 1) + 1,1, getFontSize());
	}
	
	public boolean handleKeyPressed(int action, int keyCode)
	{
		if(action == Canvas.FIRE)
		{
			// The box is synced with the current text first, so editing starts from what is
			// displayed.
			syncTextBox();
      	    textBox.addCommand(new Command("Запомнить", Command.OK, 1));
      	    textBox.setCommandListener(this);
      	    AppMain.showScreen(textBox); 
      	    return true;
		}

		return super.handleKeyPressed(action, keyCode);
	}
	
	public boolean validateText(String newText)
	{
		// The old text is kept in t so every failed check can restore it.
		String t = text;		
		text = newText;
				
		if(inputMode == TextField.NUMERIC)
		{
			try
			{
				// Empty numeric input becomes "0" and is then clamped, e.g. minValue 5 gives "5".
				if(text.length() < 1)
					text = "0";
				
				int v = Integer.parseInt(text);
				
				// The bounds are compared against the parsed value, e.g. maxValue 100 and "250"
				// gives "100".
				if(v < minValue)
					text = String.valueOf(minValue);

				if(v > maxValue)
					text = String.valueOf(maxValue);
			}
			catch(NumberFormatException e)
			{
				text = t;	
				return false;
			}
		}
	
		
		// Format checks run after numeric clamping, so both can apply to one value.
		if(format==3)
		{
			for(int i=0;i<text.length();i++)
				if(text.charAt(i)<'0'||text.charAt(i)>'9')
				{
					text = t;	
					return false;				
				}
		}
		else if(format==1)
		{
			// The separators '.', ',', '/' and '\' become '-' before parseDate, and the result is
			// rebuilt by formatDate.
			text=text.replace('.','-');
			text=text.replace(',','-');
			text=text.replace('/','-');
			text=text.replace('\\','-');
			
			int date[]=GameCanvas.parseDate(text);
			if(date==null)
			{
				text = t;	
				return false;				
			}
			
			text=GameCanvas.formatDate(date[0],date[1],date[2]);
			
		}
		else if(format==2)
		{
			text=text.replace('-',':');
			int time[]=GameCanvas.parseTime(text);
			
			if(time==null)
			{
				text = t;	
				return false;				
			}
		
			// Hours and minutes are zero-padded, e.g. [9, 5] becomes "09:05".
			text=""+(time[0]<10?"0":"")+time[0]+":"+(time[1]<10?"0":"")+time[1];
			
		}
		
		return true;
	}

	public void commandAction(Command c, Displayable d) 
	{ 
		if(c.getCommandType() == Command.OK && textBox != null) 
		{
			// With a targetIndex, the raw input goes to the canvas unvalidated.
			if(targetIndex<0)
			{
				validateText(getInputText());
			}
			else
				GameCanvas.setInputAt(getInputText(),targetIndex);
		
			// Dropping the box makes the next FIRE build a fresh one with its own single OK
			// command.
			textBox = null;
		}
		// Any command returns to the canvas, including one that is not OK.
		AppMain.clearScreen();
	}	
}
