/*
 * Base widget extended by OptionList and SoftKeyBar: it holds position, size, colors and font
 * size. Through isFocused it picks the focused or normal text color, background and font.
 * Positions are relative to the owning GameCanvas and become screen coordinates by adding its
 * offsetX or offsetY when a canvas is set. fillBox paints the background as a plain or rounded
 * color box or as an image, and the value 0x80000000 means nothing is drawn.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base class for UI controls.
 * Provides positioning, sizing and styling.
 */
public class Widget {

    public final static String[] typeNames = new String[] { "unknown", "l", "e", "c", "ls", "t", "graph" };

    public byte state = 0;
    public int index = -1;
    public byte alignment = 1;
    public String name = "";
    /**
     * 0x80000000 means no background: fillBox then sets the clip and returns without drawing.
     */
    public int backgroundColor = 0x80000000;
    // blue
    public int focusedBackgroundColor = 0x89AED8;
    public int highlightColor = 0xFEFEFE;
    public int disabledColor = 0xAAAAAA;
    public int fontSize = 2;
    public int focusedFontSize = 2;
    public boolean roundCorners = true;

    // widget bounds and focus state

    public int x = 0;
    public int y = 0;
    private int height = 0;
    public boolean focusable = false;
    public boolean disabled = false;
    private int width = 0;

    // widget colors

    public int textColor = 0;
    public int focusedTextColor = 0;

    public boolean autoWidth = false;
    public boolean visible = true;
    public boolean pressed = false;
    /**
     * Used only by getClampedHeight; while it is left at 0, that method returns 0 for any positive
     * height.
     */
    public int maxHeight;
    public boolean focused = false;
    public Canvas canvas = null;
    /**
     * Vertical origin for getAbsoluteY and so for paintBox; setY does not change it.
     */
    public int baseY = 0;

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getY() {
        if (canvas == null) return y;
        return y + ((GameCanvas) canvas).offsetY;
    }

    public int getAbsoluteY() {
        if (canvas == null) return baseY;
        return baseY + ((GameCanvas) canvas).offsetY;
    }

    public int getAbsoluteX() {
        if (canvas == null) return x;
        return x + ((GameCanvas) canvas).offsetX;
    }

    public int getHeight() {
        return height;
    }

    public int getClampedHeight() {
        return height > maxHeight ? maxHeight : height;
    }

    public int getWidth() {
        return width;
    }

    public boolean isFocused() {
        return focused;
    }

    public boolean handleKeyPressed(int action, int keyCode) {
        return false;
    }

    /**
     * Override this method to paint the widget.
     */
    public void paint(Graphics g) {
    }

    /**
     * Call to select this widget if it is focusable.
     */
    public void requestFocus() {
        // Widgets that are not focusable ignore these calls and keep their unfocused colors and
        // font.
        if (focusable) focused = true;
    }

    public void releaseFocus() {
        if (focusable) focused = false;
    }

    public void setFontSize(int size) {
        fontSize = size;
        // Changing the font resizes the widget; OptionList overrides computeHeight to add its own
        // padding.
        computeHeight();
    }

    public int getTextColor() {
        return isFocused() ? focusedTextColor : textColor;
    }

    public int getBackgroundColor() {
        return isFocused() ? focusedBackgroundColor : backgroundColor;
    }

    public int getFontSize() {
        return isFocused() ? focusedFontSize : fontSize;
    }

    public void paintBox(Graphics g) {
        fillBox(g, getAbsoluteX(), getAbsoluteY(), getWidth(), getHeight());
    }

    public void fillBox(Graphics g, int x, int y, int w, int h) {
        int lowestY = h;
        // Keeps the clip above the canvas bottom: with offsetY 0, canvas height 160 and y 150, a
        // 20-pixel box is clipped to 10.
        if (canvas != null) lowestY = ((GameCanvas) canvas).offsetY + canvas.getHeight() - y;
        AppMain.setClipAt(g, x, y, w, h > lowestY ? lowestY : h);
        int c = getBackgroundColor();
        if (disabled) c = disabledColor;
        if (c == 0x80000000) return;
        // is this a color or an image?
        if (c >= 0) {
            g.setColor(c);
            if (roundCorners) g.fillRoundRect(x, y + 7, w, h, 4, 6);
            else AppMain.fillRectAt(g, x, y, w, h);
        } else {
            // load background image
            Image bimg = AppMain.loadImage(-c);
            if (bimg == null) return;
            // setColor uses only the low 24 bits, so this fills the box black before the shorter
            // image is drawn over it.
            if (bimg.getHeight() < h) {
                g.setColor(0x80000000);
                AppMain.fillRectAt(g, x, y, w, h);
            }
            AppMain.drawImageAt(g, bimg, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    public void applyTextColor(Graphics g) {
        if (getTextColor() == 0x80000000) return;
        g.setColor(getTextColor());
    }

    /**
     * Recalculates the widget's height from its font size.
     */
    public void computeHeight() {
        // The base height is the glyph height plus 2 pixels.
        height = AppMain.getGlyphHeight(fontSize) + 2;
    }

    public void setHeight(int h) {
        height = h;
    }

    public void computeWidth() {
        int w = 0;
        // With a canvas the width runs from x to the canvas edge; without one it runs to a
        // 218-pixel width, never below 0.
        if (canvas != null) w = canvas.getWidth() - x;
        else w = 218 - getAbsoluteX();
        width = w < 0 ? 0 : w;
    }

    public void limitWidth(int maxw) {
        int w = 0;
        if (canvas != null) w = canvas.getWidth() - x;
        else w = 218 - getAbsoluteX();
        // Takes the smaller of maxw and the room left: x 200 with no canvas leaves 18, so
        // limitWidth(50) gives 18.
        width = maxw > w ? w : maxw;
    }

    public int getScrollbarWidth() {
        return 0;
    }

}
