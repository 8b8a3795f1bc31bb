/*
 * A one-line selector widget that draws the chosen string from a Vector between two arrow images.
 * LEFT and RIGHT cycle through the items with wraparound, and FIRE opens a popup screen listing
 * every item. Every selection change goes through setSelectedIndex, which runs reactions specific
 * to the owning GameCanvas screen. The static activeList remembers which list opened the popup, so
 * dispatchCommand can apply the popup's pendingIndex back to it and dismiss can close it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class OptionList extends Widget {

    /**
     * The constructor replaces this with the caller's own Vector, so addItem and clearItems change
     * that shared Vector.
     */
    private Vector items = new Vector();
    private byte selectedIndex = -1;

    /**
     * Set by showPopup and cleared by dismiss; dispatchCommand ignores popup results while it is
     * null.
     */
    private static OptionList activeList = null;

    public OptionList(Vector vc, int x, int y) {
        setX(x);
        setY(y);
        items = vc;
        // The canvas is still null here, so the width runs from x to the 218-pixel edge: x 10
        // gives 208.
        computeWidth();
        alignment = 1;
        focusable = true;
    }

    public void requestRepaint() {
        AppMain.repaintScreen();
    }

    public void selectFirst() {
        setSelectedIndex((byte) 0);
        requestRepaint();
    }

    public void selectNext() {
        // Wraps past the last item to 0; on an empty list setSelectedIndex forces -1 anyway.
        int idx = selectedIndex + 1;
        if (idx >= items.size()) idx = 0;
        setSelectedIndex((byte) idx);
        requestRepaint();
    }

    public void selectPrevious() {
        int idx = selectedIndex - 1;
        // Stepping back from 0 or from -1 lands on the last item, for example 2 with three items.
        if (idx < 0) idx = items.size() - 1;
        setSelectedIndex((byte) idx);
        requestRepaint();
    }

    public void computeHeight() {
        // The extra 8 pixels leave room for the 2-pixel insets that paint uses above and below the
        // bordered text box.
        setHeight(AppMain.getGlyphHeight(fontSize) + 4 + 2 + 2);
    }

    public void paint(Graphics g) {
        // Either arrow image may be null; a missing arrow is skipped and the text box extends into
        // its space.
        Image leftArrow = AppMain.loadImage(28);
        Image rightArrow = AppMain.loadImage(29);
        int dx = getAbsoluteX();
        int dy = getAbsoluteY();
        paintBox(g);
        // pleft and pright move inward past each arrow plus a 1-pixel gap: with dx 0, width 100
        // and 8-pixel arrows, pleft is 2+8+1=11 and pright is 98-8-1=89.
        int pleft = dx + 2, pright = dx + getWidth() - 2;
        if (leftArrow != null) {
            AppMain.drawImageAt(g, leftArrow, pleft, dy + (getHeight() - leftArrow.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
            pleft += leftArrow.getWidth() + 1;
        }
        if (rightArrow != null) {
            pright -= rightArrow.getWidth();
            AppMain.drawImageAt(g, rightArrow, pright, dy + (getHeight() - rightArrow.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
            pright -= 1;
        }
        g.setColor(0);
        AppMain.drawRectAt(g, pleft, dy + 2, (pright - pleft) - 1, (getHeight() - 4) - 1);
        g.setColor(0xFEFEFE);
        AppMain.fillRectAt(g, pleft + 1, dy + 2 + 1, (pright - pleft) - 2, (getHeight() - 4) - 2);
        // The clip sits one pixel inside the white box, so long item text is cut off instead of
        // drawn over the border or arrows.
        AppMain.setClipAt(g, pleft + 1 + 1, dy + 2 + 1 + 1, (pright - pleft) - 2 - 2, (getHeight() - 4) - 2 - 2);
        applyTextColor(g);
        String itm = getSelectedItem();
        // alignment: 0 = left, 2 = right, 1 = centered
        if (alignment == 0) AppMain.drawText(g, itm, pleft + 1 + 1, dy + 2 + 1 + 1, 0, getFontSize());
        else if (alignment == 2) AppMain.drawText(g, itm, pright - 1 - 1, dy + 2 + 1 + 1, 2, getFontSize());
        else if (alignment == 1) AppMain.drawText(g, itm, (pleft + pright) / 2, dy + 2 + 1 + 1, 1, getFontSize());
        super.paint(g);
    }

    public boolean handleKeyPressed(int action, int keyCode) {
        if (action == Canvas.LEFT) {
            selectPrevious();
            return true;
        } else if (action == Canvas.RIGHT) {
            selectNext();
            return true;
        } else if (action == Canvas.FIRE) {
            // FIRE opens the full item list as popup type 1 and keeps the popup's own title.
            showPopup((byte) 1, null);
            return true;
        }
        // Other keys fall back to Widget, which reports them unhandled.
        return super.handleKeyPressed(action, keyCode);
    }

    /**
     * Returns the index position of the highlighted item.
     */
    public byte getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(byte index) {
        byte last = selectedIndex;
        // An empty list forces -1, and an out-of-range index snaps to 0. Listeners fire only when
        // the stored value changes, so reselecting the current item does nothing.
        if (items.isEmpty()) selectedIndex = -1;
        else if (index < 0 || index >= items.size()) selectedIndex = 0;
        else selectedIndex = index;
        if (last != selectedIndex) {
            notifySelectionChanged();
        }
    }

    /**
     * The reaction depends on the hosting screen id and, for some screens, on this list's name;
     * other screen ids get no reaction.
     */
    private void notifySelectionChanged() {
        if (canvas != null) {
            GameCanvas c = (GameCanvas) canvas;
            switch (c.getScreenId()) {

                    case 8:
                    if (name.compareTo("lst_tp") == 0) {
                        GameCanvas.refreshTrack(c);
                        // refreshTrack runs before trackIndex is assigned, so at that call the
                        // static still holds the previous value.
                        GameCanvas.trackIndex = selectedIndex;
                        ((GameCanvas)canvas).refreshView();
                    }
                    break;

                    case 9:
                    case 10:
                    if (name.compareTo("lst_instr") == 0 && selectedIndex >= 0) {
                        int lastInstr = GameCanvas.currentInstr;
                        // instrSlots maps the list position to a slot and instrCodes maps that
                        // slot to a code; the follow-up calls run only when the code differs from
                        // before.
                        GameCanvas.currentInstr = GameCanvas.instrCodes[GameCanvas.instrSlots[selectedIndex]];
                        if (lastInstr != GameCanvas.currentInstr) {
                            GameCanvas.setPending(true);
                            GameCanvas.applyInstr(GameCanvas.instrSlots[selectedIndex], (GameCanvas)canvas);
                            GameCanvas.showInstr(GameCanvas.currentInstr);
                            GameCanvas.refreshInstrView((GameCanvas)canvas);
                        }
                    }
                    break;

                    case 62:
                    if (name.compareTo("lst_i") == 0 && selectedIndex >= 0) {
                        int lastInstr = GameCanvas.currentInstr;
                        GameCanvas.currentInstr = GameCanvas.instrCodes[GameCanvas.instrSlots[selectedIndex]];
                        if (lastInstr != GameCanvas.currentInstr) {
                            GameCanvas.refreshInstrAt(GameCanvas.instrSlots[selectedIndex], (GameCanvas)canvas);
                        }
                    }
                    break;

                    // On screen 15 any change unchecks chk_oo and chk_trailing, and on screen 16
                    // only chk_oo, whatever this list's name.
                    case 15:
                    GameCanvas.setCheckbox((GameCanvas)canvas, "chk_oo", false);
                    GameCanvas.setCheckbox((GameCanvas)canvas, "chk_trailing", false);
                    break;

                    case 16:
                    GameCanvas.setCheckbox((GameCanvas)canvas, "chk_oo", false);
                    break;
            }
        }
    }

    public String getSelectedItem() {
        // Returns an empty string rather than null when nothing is selected, so paint can draw it
        // unconditionally.
        if (selectedIndex < 0 || selectedIndex >= items.size()) return "";
        return (String) items.elementAt(selectedIndex);
    }

    public void addItem(String item) {
        items.addElement(item);
    }

    public int getScrollbarWidth() {
        // The 12 pixels are reserved only when the list has more than one item.
        if (items.size() > 1) return 12;
        return 0;
    }

    /**
     * Builds one focusable RichLabel per item, stacked top to bottom. Sizes the popup to fit
     * between offsetY and the bottom of the 153-pixel area, then pushes it with the cursor on the
     * current selection.
     */
    public void showPopup(byte popupType, String title) {
        GameCanvas popup = GameCanvas.createPopup(popupType);
        if (popup == null) return;
        int itemsHeight = 0;
        for (int i = 0; i < items.size(); i++) {
            RichLabel li = new RichLabel((String) items.elementAt(i), 0, itemsHeight);
            li.focusable = true;
            li.backgroundColor = 0xB6DFFF;
            li.focusedBackgroundColor = GameCanvas.selectBgColor;
            li.highlightColor = GameCanvas.popupHighlight;
            li.setFontSize(GameCanvas.popupFontSize);
            li.focusedFontSize = GameCanvas.popupFocusFont;
            li.name = "l_select_" + (i + 1);
            popup.addWidget(li, 1);
            // The next label starts right below this one, so after the loop itemsHeight is the
            // height of the whole stack.
            itemsHeight = li.y + li.getHeight();
        }
        if (title != null) {
            popup.titleLabel.text = title;
        }
        int hTotal = itemsHeight + (popup.titleLabel != null ? popup.titleLabel.getHeight() : 0);
        // With offsetY 20 and an 18-pixel soft key bar the limit is 153-20-18-3=112. Items
        // totalling 60 plus a 15-pixel title give popupHeight 75, and offsetY moves down by
        // (112-75)/2=18 to center the popup.
        int maxPopupHeight = 153 - popup.offsetY - (popup.softKeyBar != null ? popup.softKeyBar.getHeight() : 0) - 3;
        popup.popupHeight = hTotal > maxPopupHeight ? maxPopupHeight : hTotal;
        popup.offsetY += (maxPopupHeight - popup.popupHeight) / 2;
        // With no selection the cursor is set to -1.
        popup.setCursor((short) selectedIndex);
        AppMain.pushScreen(popup, true);
        // Recorded after pushing so that dispatchCommand can route the popup's choice back to this
        // list.
        OptionList.activeList = this;
    }

    public static void dismiss() {
        OptionList.activeList = null;
        AppMain.popScreen();
    }

    /**
     * A pendingIndex that is negative or out of range skips straight to popScreen. Screens 65 and
     * 70 return early without that final popScreen. On screen 65, a keyDigits value of 3 sends the
     * key code KEY_NUM0+2, the '2' key.
     */
    public static void dispatchCommand(GameCanvas popup) {
        if (activeList == null) return;
        if (popup.pendingIndex >= 0 && popup.pendingIndex < activeList.items.size()) {
            activeList.setSelectedIndex((byte) popup.pendingIndex);
            if (popup.getScreenId() == 65) {
                GameCanvas.sendDigit((byte) (Canvas.KEY_NUM0 + GameCanvas.keyDigits[popup.pendingIndex] - 1));
                return;
            } else if (popup.getScreenId() == 69) {
                GameCanvas.openIndex(popup.pendingIndex);
            } else if (popup.getScreenId() == 70) {
                AppMain.trimScreens(false);
                GameCanvas.deleteIndex(popup.pendingIndex);
                return;
            }
        }
        AppMain.popScreen();
    }

    public void clearItems() {
        items.removeAllElements();
    }

}
