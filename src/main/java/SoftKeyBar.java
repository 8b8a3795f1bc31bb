import javax.microedition.lcdui.Graphics;

/**
 * Maps SOFT_LEFT or SOFT_RIGHT to a text label
 * and notifies the listener when the key is fired.
 */
public class SoftKeyBar extends Widget {

    /**
     * A null label disables that key: paint skips it and fireKey ignores it.
     */
    public String leftLabel = null;
    public String rightLabel = null;

    /**
     * Holds a reference to a GameCanvas object that listens for events.
     */
    public GameCanvas listener = null;

    public SoftKeyBar() {
        textColor = 0;
        backgroundColor = 0x408CC8;
        roundCorners = false;
    }

    /**
     * Sets the label associated with the softkey.
     */
    public void setLabel(String label, int key) {
        if (key == GameCanvas.SOFT_LEFT) leftLabel = label;
        else if (key == GameCanvas.SOFT_RIGHT) rightLabel = label;
    }

    /**
     * Returns the label associated with the softkey.
     */
    public String getLabel(int key) {
        if (key == GameCanvas.SOFT_LEFT) return leftLabel;
        else if (key == GameCanvas.SOFT_RIGHT) return rightLabel;
        return null;
    }

    /**
     * Overrides method to paint the softkey labels.
     */
    public void paint(Graphics g) {
        // The bar is pinned to the bottom of a 218x153 area regardless of its y; a 16-pixel bar
        // starts at 137.
        int top = 153 - getHeight();
        fillBox(g, 0, top, 218, getHeight());
        g.setColor(textColor);
        if (leftLabel != null) {
            AppMain.drawText(g, leftLabel, 1, top + 1, 0, getFontSize());
        }
        // Restores the full bar clip before the right label, since fillBox may have shortened it
        // to the canvas bottom.
        AppMain.setClipAt(g, 0, top, 218, getHeight());
        if (rightLabel != null) {
            // Anchor 2 right-aligns the label, leaving a 2-pixel margin at the right edge.
            AppMain.drawText(g, rightLabel, 218 - 2, top + 1, 2, getFontSize());
        }
    }

    /**
     * Forwards a softkey press to the listener if the key has a label.
     */
    public boolean fireKey(int key) {
        // Returning false lets the caller handle the key some other way.
        if (listener == null) return false;
        if (key == GameCanvas.SOFT_LEFT && leftLabel != null) {
            listener.onSoftKey(GameCanvas.SOFT_LEFT);
            return true;
        } else if (key == GameCanvas.SOFT_RIGHT && rightLabel != null) {
            listener.onSoftKey(GameCanvas.SOFT_RIGHT);
            return true;
        }
        return false;
    }

}
