import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class OptionList extends Widget {

    private Vector items = new Vector();
    private byte selectedIndex = -1;

    private static OptionList activeList = null;

    public OptionList(Vector vc, int x, int y) {
        setX(x);
        setY(y);
        items = vc;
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
        int idx = selectedIndex + 1;
        if (idx >= items.size()) idx = 0;
        setSelectedIndex((byte) idx);
        requestRepaint();
    }

    public void selectPrevious() {
        int idx = selectedIndex - 1;
        if (idx < 0) idx = items.size() - 1;
        setSelectedIndex((byte) idx);
        requestRepaint();
    }

    public void computeHeight() {
        setHeight(AppMain.getGlyphHeight(fontSize) + 4 + 2 + 2);
    }

    public void paint(Graphics g) {
        Image icolt = AppMain.loadImage(28);
        Image icorb = AppMain.loadImage(29);
        int dx = getAbsoluteX();
        int dy = getAbsoluteY();
        paintBox(g);
        int pleft = dx + 2, pright = dx + getWidth() - 2;
        if (icolt != null) {
            AppMain.drawImageAt(g, icolt, pleft, dy + (getHeight() - icolt.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
            pleft += icolt.getWidth() + 1;
        }
        if (icorb != null) {
            pright -= icorb.getWidth();
            AppMain.drawImageAt(g, icorb, pright, dy + (getHeight() - icorb.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
            pright -= 1;
        }
        g.setColor(0);
        AppMain.drawRectAt(g, pleft, dy + 2, (pright - pleft) - 1, (getHeight() - 4) - 1);
        g.setColor(0xFEFEFE);
        AppMain.fillRectAt(g, pleft + 1, dy + 2 + 1, (pright - pleft) - 2, (getHeight() - 4) - 2);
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
            showPopup((byte) 1, null);
            return true;
        }
        return super.handleKeyPressed(action, keyCode);
    }

    /**
     * Returns the index position of the highlighted item.
     */
    public byte getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(byte index) {
        byte ls = selectedIndex;
        if (items.isEmpty()) selectedIndex = -1;
        else if (index < 0 || index >= items.size()) selectedIndex = 0;
        else selectedIndex = index;
        if (ls != selectedIndex) {
            notifySelectionChanged();
        }
    }

    private void notifySelectionChanged() {
        if (canvas != null) {
            GameCanvas c = (GameCanvas) canvas;
            switch (c.getScreenId()) {

                    case 8:
                    if (name.compareTo("lst_tp") == 0) {
                        GameCanvas.refreshTrack(c);
                        GameCanvas.trackIndex = selectedIndex;
                        ((GameCanvas)canvas).refreshView();
                    }
                    break;

                    case 9:
                    case 10:
                    if (name.compareTo("lst_instr") == 0 && selectedIndex >= 0) {
                        int lastInstr = GameCanvas.currentInstr;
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
        if (selectedIndex < 0 || selectedIndex >= items.size()) return "";
        return (String) items.elementAt(selectedIndex);
    }

    public void addItem(String item) {
        items.addElement(item);
    }

    public int getScrollbarWidth() {
        if (items.size() > 1) return 12;
        return 0;
    }

    public void showPopup(byte popupType, String title) {
        GameCanvas lk = null;
        lk = GameCanvas.createPopup(popupType);
        if (lk == null) return;
        int tallestItem = 0;
        for (int i = 0; i < items.size(); i++) {
            RichLabel li = new RichLabel((String) items.elementAt(i), 0, tallestItem);
            li.focusable = true;
            li.backgroundColor = 0xB6DFFF;
            li.focusedBackgroundColor = GameCanvas.selectBgColor;
            li.highlightColor = GameCanvas.popupHighlight;
            li.setFontSize(GameCanvas.popupFontSize);
            li.focusedFontSize = GameCanvas.popupFocusFont;
            li.name = "l_select_" + (i + 1);
            lk.addWidget(li, (byte) 1);
            tallestItem = li.y + li.getHeight();
        }
        if (title != null) {
            lk.titleLabel.text = title;
        }
        int hTotal = tallestItem + (lk.titleLabel != null ? lk.titleLabel.getHeight() : 0);
        int moptop = 153 - lk.offsetY - (lk.softKeyBar != null ? lk.softKeyBar.getHeight() : 0) - 3;
        lk.popupHeight = hTotal > moptop ? moptop : hTotal;
        lk.offsetY += (moptop - lk.popupHeight) / 2;
        lk.setCursor((short) selectedIndex);
        AppMain.pushScreen(lk, true);
        OptionList.activeList = this;
    }

    public static void dismiss() {
        OptionList.activeList = null;
        AppMain.popScreen();
    }

    public static void dispatchCommand(GameCanvas lk) {
        if (activeList == null) return;
        if (lk.pendingIndex >= 0 && lk.pendingIndex < activeList.items.size()) {
            activeList.setSelectedIndex((byte) lk.pendingIndex);
            if (lk.getScreenId() == 65) {
                GameCanvas.sendDigit((byte) (Canvas.KEY_NUM0 + GameCanvas.keyDigits[lk.pendingIndex] - 1));
                return;
            } else if (lk.getScreenId() == 69) {
                GameCanvas.openIndex(lk.pendingIndex);
            } else if (lk.getScreenId() == 70) {
                AppMain.trimScreens(false);
                GameCanvas.deleteIndex(lk.pendingIndex);
                return;
            }
        }
        AppMain.popScreen();
    }

    public void clearItems() {
        items.removeAllElements();
    }

}
