/*
 * Each instance is one screen, dialog or popup: a vector of widgets with a focus cursor, an
 * optional title and a soft-key bar, drawn inside a 218 by 153 area, while the static members hold
 * the app's state. Screens are built lazily from the /screens.txt layout by createScreen and
 * cached by id; openScreen and go put them on the AppMain stack. keyPressed hands each key to the
 * top instance's handleKey, which routes soft keys to the soft-key bar, digits to go and
 * navigation to the focused widget. User actions build requests with ByteReader.begin, put and
 * send. Each processResponse method parses one reply payload after its 20-byte header into static
 * arrays, updates screens already built and repaints.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Экран, диалог или всплывающее меню. Статические поля - состояние приложения:
 * экраны, запросы к серверу и обработчики его ответов.
 * AppMain.mainScreen - единственный Canvas на дисплее: рисует стек экранов и передает клавиши верхнему.
 */
public class GameCanvas extends Canvas {

    /**
     * Key codes of the soft keys; handleKey passes them to the soft-key bar instead of treating
     * them as navigation.
     */
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static int sellCommand = SOFT_LEFT;
    public static int buyCommand = SOFT_RIGHT;

    // popup style, read by OptionList.showPopup
    public static int selectBgColor = 0x408CC8;
    public static int popupHighlight = 0xFEFEFE;
    public static int popupFontSize = 2;
    public static int popupFocusFont = 2;

    public static boolean needsStartScreen = true;
    /**
     * True while the canvas is hidden, from hideNotify until showNotify.
     */
    public static boolean restoreDisplay = false;
    /**
     * Set by setPending; processResponse4 clears it when deal form 9 or 10 is on top.
     */
    public static boolean highlightInvalid = false;
    public static int baseAmount;

    // keys '1'..'9', '0' as items of the main menu's popup (KEY_NUM0 + keyDigits[i] - 1)
    public static byte[] keyDigits = { 2, 3, 4, 5, 6, 7, 8, 9, 10, 1 };

    /**
     * Built screens by id, filled by createScreen and reset by initialize; ids must be below 71.
     * Dialogs and popups are not stored here.
     */
    private static GameCanvas[] screens = new GameCanvas[71];
    /**
     * The whole layout text, loaded once, with a leading newline so the first block matches the
     * same search as the others.
     */
    private static String layout;

    // ---- one screen ----

    public int screenId = -1;
    /**
     * -2 for screens and popups; showDialog stores the caller's id here, so onSoftKey treats any
     * other value as a dialog.
     */
    public byte dialogId = -2;
    public Vector widgets = new Vector();
    public Vector radioGroups = new Vector();
    public RichLabel titleLabel = null;
    public SoftKeyBar softKeyBar = null;
    /**
     * Horizontal inset of a dialog or popup box; widths shrink by twice this.
     */
    public int offsetX = 0;
    /**
     * A value above 0 makes paintScreen draw a framed box instead of a full screen.
     */
    public int offsetY = 0;
    /**
     * How far the content is scrolled up, in pixels; subtracted from each widget's y to get its
     * baseY.
     */
    public int scrollOffset = 0;
    public int popupHeight = 0;
    /**
     * The cursor stored when the left soft key is pressed on a popup, just before
     * OptionList.dispatchCommand runs.
     */
    public int pendingIndex = -1;
    /**
     * Index of the focused widget in widgets, or -1 before any focusable widget is added.
     */
    public int cursor = -1;
    /**
     * Screen ids for keys 1..9 then 0, in that order; keys past the array's end do nothing.
     */
    public int[] digitTargets = new int[0];

    /**
     * softKeys must contain '|': the text before it labels the left key, the text after it the
     * right key, and an empty side gets no label.
     */
    public GameCanvas(String title, String softKeys) {
        setFullScreenMode(true);
        if (title != null) {
            titleLabel = RichLabel.createLabel(title);
            titleLabel.hasIcon = true;
        }
        if (softKeys != null) {
            int bar = softKeys.indexOf('|');
            softKeyBar = new SoftKeyBar();
            softKeyBar.computeHeight();
            softKeyBar.listener = this;
            softKeyBar.setLabel(blankToNull(softKeys.substring(0, bar)), SOFT_LEFT);
            softKeyBar.setLabel(blankToNull(softKeys.substring(bar + 1)), SOFT_RIGHT);
        }
    }

    private static String blankToNull(String s) {
        return s.length() == 0 ? null : s;
    }

    public int getScreenId() {
        return screenId;
    }

    private int titleHeight() {
        return titleLabel == null ? 0 : titleLabel.getHeight();
    }

    /**
     * The lowest y widgets may use: the 153-pixel height minus the soft-key bar.
     */
    private int bottom() {
        return 153 - (softKeyBar == null ? 0 : softKeyBar.getHeight());
    }

    /**
     * Widgets are numbered in insertion order, which is also the focus order moveFocus walks.
     */
    public void addWidget(Widget w, int type) {
        w.canvas = this;
        w.index = widgets.size();
        widgets.addElement(w);
        // A chart widget (type 6) is not measured here; addFromLayout sets its height before
        // adding it.
        if (type != 6) w.computeHeight();
        // Width is limited to the area inside both horizontal insets, counted from the widget's
        // own x.
        w.limitWidth(218 - 2 * offsetX - w.x);
        w.baseY = w.y + titleHeight() - scrollOffset;
        // The space from the widget's top to the bottom of the usable area.
        w.maxHeight = bottom() - offsetY - w.baseY;
        // The first focusable, visible widget added takes the focus.
        if (cursor < 0 && w.focusable && w.visible) setCursor((short) w.index);
    }

    public Widget findItem(String name) {
        for (int i = 0; i < widgets.size(); i++) {
            Widget w = (Widget) widgets.elementAt(i);
            // Returns the first exact name match; null when none matches.
            if (w.name.compareTo(name) == 0) return w;
        }
        return null;
    }

    public void setCursor(short i) {
        if (cursor >= 0 && cursor < widgets.size()) ((Widget) widgets.elementAt(cursor)).releaseFocus();
        if (i < 0 || i >= widgets.size()) return;
        cursor = i;
        Widget w = (Widget) widgets.elementAt(i);
        w.requestFocus();
        // scroll so that the focused widget is seen
        int top = w.y + titleHeight();
        int view = bottom() - offsetY;
        if (top - scrollOffset + w.getHeight() > view) scrollOffset = top + w.getHeight() - view;
        // A widget above the view is scrolled to sit just under the title.
        if (top - scrollOffset < titleHeight()) scrollOffset = w.y;
        // Every widget's screen position is recomputed from the new offset.
        for (int k = 0; k < widgets.size(); k++) {
            Widget o = (Widget) widgets.elementAt(k);
            o.baseY = o.y + titleHeight() - scrollOffset;
        }
    }

    /** Moves the focus to the next (step 1) or previous (step -1) focusable widget. */
    private void moveFocus(int step) {
        // Skips hidden and unfocusable widgets; at either end the focus stays where it was, with
        // no wrap-around.
        for (int i = cursor + step; i >= 0 && i < widgets.size(); i += step) {
            Widget w = (Widget) widgets.elementAt(i);
            if (w.focusable && w.visible) {
                setCursor((short) i);
                return;
            }
        }
    }

    public static void selectItem(int i) {
        // Acts on the top of the AppMain stack, not on the screen that holds the caller.
        GameCanvas top = (GameCanvas) AppMain.peekScreen();
        if (top != null) top.setCursor((short) i);
    }

    public void paint(Graphics g) {
        // Only the canvas on the display paints; it clears the area and draws each stacked screen
        // in array order, so later ones cover earlier ones.
        if (this != AppMain.mainScreen) return;
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        GameCanvas[] all = AppMain.getScreens();
        for (int i = 0; i < all.length; i++) all[i].paintScreen(g);
    }

    private void paintScreen(Graphics g) {
        AppMain.setClipAt(g, 0, 0, 218, 153);
        if (offsetY > 0) {
            // dialog or popup: a framed box over the screen below
            g.setColor(0x224296);
            // The dark rectangle is 2 pixels larger on every side, leaving a frame around the
            // lighter box.
            AppMain.fillRectAt(g, offsetX - 2, offsetY - 2, 218 - 2 * offsetX + 4, popupHeight + 4);
            g.setColor(0xB6DFFF);
            AppMain.fillRectAt(g, offsetX, offsetY, 218 - 2 * offsetX, popupHeight);
        } else {
            g.setColor(0xFFFFFF);
            AppMain.fillRectAt(g, 0, 0, 218, 153);
        }
        // Popups cut their content at the box bottom, screens at the top of the soft-key bar.
        int limit = offsetY > 0 ? offsetY + popupHeight : bottom();
        for (int i = 0; i < widgets.size(); i++) {
            Widget w = (Widget) widgets.elementAt(i);
            // A widget whose top lies under the title, or at or below the limit, is skipped whole
            // rather than drawn in part.
            if (!w.visible || w.getAbsoluteY() < offsetY + titleHeight() || w.getAbsoluteY() >= limit) continue;
            AppMain.setClipAt(g, 0, 0, 218, limit);
            w.paint(g);
        }
        // The title is painted after the widgets so it covers any that scroll under it; it is
        // skipped while AppMain.timeLabel is null.
        if (titleLabel != null && AppMain.timeLabel != null) {
            titleLabel.x = offsetX;
            titleLabel.baseY = offsetY;
            titleLabel.limitWidth(218 - 2 * offsetX);
            AppMain.setClipAt(g, 0, 0, 218, 153);
            titleLabel.paint(g);
        }
        if (softKeyBar != null) {
            AppMain.setClipAt(g, 0, 0, 218, 153);
            softKeyBar.paint(g);
        }
    }

    protected void keyPressed(int key) {
        // Keys go to the top screen of the stack, which may be another instance than this canvas,
        // and every key ends with a repaint.
        GameCanvas top = (GameCanvas) AppMain.peekScreen();
        if (top != null) top.handleKey(key);
        AppMain.repaintScreen();
    }

    protected void hideNotify() {
        restoreDisplay = true;
    }

    protected void showNotify() {
        restoreDisplay = false;
    }

    public void handleKey(int key) {
        if (key == SOFT_LEFT || key == SOFT_RIGHT) {
            if (softKeyBar != null) softKeyBar.fireKey(key);
            return;
        }
        if (key >= KEY_NUM0 && key <= KEY_NUM9) {
            // KEY_NUM0 counts as the tenth key: '3' gives d 3 and digitTargets[2], '0' gives d 10
            // and digitTargets[9].
            int d = key == KEY_NUM0 ? 10 : key - KEY_NUM0;
            if (d <= digitTargets.length) go(digitTargets[d - 1]);
            return;
        }
        // Star goes back one screen, except on screen 0, on screen 47 and on dialogs, whose
        // screenId is -1.
        if (key == KEY_STAR && screenId > 0 && screenId != 47) {
            AppMain.popScreen();
            return;
        }
        int action = 0;
        try {
            // getGameAction throws IllegalArgumentException for an invalid key code; action then
            // stays 0, so only the focused widget may react.
            action = getGameAction(key);
        } catch (Exception e) {
        }
        Widget w = cursor >= 0 ? (Widget) widgets.elementAt(cursor) : null;
        // UP on a table at its first row, or with no row selected, bypasses the table so the focus
        // can leave it upward.
        boolean tableTop = action == UP && w instanceof TableView && ((TableView) w).getSelectedRow() <= 0;
        // The focused widget gets the key first; navigation happens only when it does not take it.
        if (w != null && !tableTop && w.handleKeyPressed(action, key)) return;
        if (action == UP) moveFocus(-1);
        else if (action == DOWN) moveFocus(1);
        else if (action == FIRE) onFire(w);
    }

    // ---- screens from the layout resource /screens.txt ----

    /** Reads the layout: one block a screen, "=id|title|left|right|digit targets", then a line a widget. */
    private static String blockOf(int id) {
        // The resource is read once in one piece of available() bytes; any error leaves an empty
        // layout, so every later lookup returns null.
        if (layout == null) {
            try {
                InputStream is = AppMain.class.getResourceAsStream("/screens.txt");
                DataInputStream dis = new DataInputStream(is);
                byte[] b = new byte[is.available()];
                dis.readFully(b);
                dis.close();
                layout = "\n" + new String(b, "UTF-8");
            } catch (Exception e) {
                layout = "";
            }
        }
        // Searching for the newline, '=', the id and '|' keeps id 1 from matching the block of 12.
        int start = layout.indexOf("\n=" + id + "|");
        if (start < 0) return null;
        int end = layout.indexOf("\n=", start + 1);
        // The block drops the leading newline and '=' and stops before the next block:
        // "\n=5|T|Ok|Back|\nlabel|l|0|0|Hi\n=6..." gives "5|T|Ok|Back|\nlabel|l|0|0|Hi".
        return layout.substring(start + 2, end < 0 ? layout.length() : end);
    }

    /** Splits a line at '|'. */
    private static String[] fields(String line) {
        Vector v = new Vector();
        int from = 0, at;
        while ((at = line.indexOf('|', from)) >= 0) {
            v.addElement(line.substring(from, at));
            from = at + 1;
        }
        v.addElement(line.substring(from));
        // Four empty strings are appended so callers may read fields past the last one without a
        // bounds check: "a|b" gives a, b and four empty strings.
        String[] f = new String[v.size() + 4];
        for (int i = 0; i < f.length; i++) f[i] = i < v.size() ? (String) v.elementAt(i) : "";
        return f;
    }

    private static String[] commaList(String s) {
        if (s.length() == 0) return new String[0];
        // Commas become field separators, then the four padding entries are dropped: "1,2" gives
        // "1" and "2".
        String[] f = fields(replace(s, ",", "|"));
        String[] r = new String[f.length - 4];
        System.arraycopy(f, 0, r, 0, r.length);
        return r;
    }

    public static GameCanvas screenFor(int id) {
        return screens[id] != null ? screens[id] : createScreen(id);
    }

    /** Builds screen id from the layout and keeps it. */
    public static GameCanvas createScreen(int id) {
        // The id must have a block in the layout; blockOf returns null for an unknown id.
        String block = blockOf(id);
        int eol = block.indexOf('\n');
        // Header fields: 0 the id, 1 the title, 2 and 3 the soft-key labels, 4 the comma list of
        // digit targets.
        String[] h = fields(eol < 0 ? block : block.substring(0, eol));
        GameCanvas c = new GameCanvas(h[1], h[2] + "|" + h[3]);
        c.screenId = id;
        String[] digits = commaList(h[4]);
        c.digitTargets = new int[digits.length];
        // A target that is not a number becomes 0.
        for (int i = 0; i < digits.length; i++) c.digitTargets[i] = parseNumber(digits[i], 0);
        while (eol >= 0) {
            int next = block.indexOf('\n', eol + 1);
            String line = next < 0 ? block.substring(eol + 1) : block.substring(eol + 1, next);
            eol = next;
            // Empty lines and lines starting with '#' are skipped; each other line is trimmed and
            // becomes one widget.
            if (line.length() > 0 && line.charAt(0) != '#') c.addFromLayout(fields(line.trim()));
        }
        // Instrument lists get the names already received, so a screen built after the instrument
        // reply still shows them.
        fillInstrLists(c);
        // Cached so later calls and replies reach the same instance.
        screens[id] = c;
        return c;
    }

    private void addFromLayout(String[] f) {
        // A type name not found in Widget.typeNames leaves type 0, which the default case builds
        // as a label.
        int type = 0;
        for (int i = 1; i < Widget.typeNames.length; i++) {
            if (Widget.typeNames[i].compareTo(f[0]) == 0) type = i;
        }
        // Fields: 0 type name, 1 widget name, 2 x, 3 y, 4 text or comma list, 5 to 7 depend on the
        // type; missing coordinates become 0.
        int x = parseNumber(f[2], 0), y = parseNumber(f[3], 0);
        Widget w;
        switch (type) {
            case 2: {
                TextInputItem e = new TextInputItem("", x, y);
                // Text input: f[5] the input mode (ANY when empty), f[6] the maximum size (150
                // when not a number), f[4] the initial text.
                e.setInputMode(f[5].length() > 0 ? f[5] : "ANY");
                e.setMaxSize((short) parseNumber(f[6], 150));
                e.text = f[4];
                w = e;
                break;
            }
            case 3:
                w = new RadioItem(f[4], false, x, y);
                break;
            case 4: {
                Vector items = new Vector();
                String[] list = commaList(f[4]);
                for (int i = 0; i < list.length; i++) items.addElement(list[i]);
                OptionList o = new OptionList(items, x, y);
                o.setSelectedIndex((byte) 0);
                // f[5] "hidden" makes the list neither visible nor focusable, so it only holds
                // choices for a popup.
                if (f[5].compareTo("hidden") == 0) o.visible = o.focusable = false;
                w = o;
                break;
            }
            case 5: {
                // f[6] gives the row count; when it is not a number, the count of column titles in
                // f[4] is used.
                w = new TableView(x, y, 0, parseNumber(f[6], commaList(f[4]).length));
                break;
            }
            case 6:
                // Chart widget: it draws the shared chart data through paintChart, with f[5] as
                // its height (100 when not a number).
                w = new Widget() {
                    public void paint(Graphics g) {
                        paintChart(g, this);
                    }
                };
                w.x = x;
                w.y = y;
                w.setHeight(parseNumber(f[5], 100));
                break;
            default:
                w = new RichLabel(f[4], x, y);
        }
        w.name = f[1];
        addWidget(w, type);
        // A label with f[5] "w" wraps its text.
        if (type == 1 && f[5].compareTo("w") == 0) ((RichLabel) w).setWrapped(true);
        // Labels named go followed by a number become focusable; onFire opens the screen with that
        // number, so "go12" opens 12.
        if (type == 1 && f[1].startsWith("go")) w.focusable = true;
        if (type == 3) {
            // f[5] is the radio group index, and empty group vectors are added up to it; f[6] "1"
            // preselects the item.
            int group = parseNumber(f[5], -1);
            if (group >= 0) {
                while (radioGroups.size() <= group) radioGroups.addElement(new Vector());
                ((RadioItem) w).setGroup(group);
            }
            ((RadioItem) w).setSelected(f[6].compareTo("1") == 0);
        }
        if (type == 5) {
            TableView t = (TableView) w;
            String[] titles = commaList(f[4]);
            t.computeHeight();
            // Tables: f[5] the mode, f[7] comma-separated column widths; titles beyond the table's
            // columns are dropped.
            t.setMode((byte) parseNumber(f[5], 0));
            if (f[7].length() > 0) t.setWidthSpecs(commaList(f[7]));
            for (int i = 0; i < titles.length && i < t.columnTitles.length; i++) t.columnTitles[i] = titles[i];
        }
        // Checked again because focusable may have changed after addWidget, as it does for go
        // labels.
        if (cursor < 0 && w.focusable && w.visible) setCursor((short) w.index);
    }

    public static TableView tableOf(int id) {
        // null until that screen is built, so replies that arrive earlier only store their data.
        return screens[id] == null ? null : (TableView) screens[id].findItem("t");
    }

    /** Shows screen id: the login screen and the main menu replace the stack, the others go on top. */
    public static void openScreen(byte id) {
        GameCanvas s = screenFor(id);
        // Screens 17 and 44 refill their text from the current static values each time they open.
        if (id == 17) {
            setLabelText(s, "l_offer", "Дилер предложил новую цену " + formatPrice(offerPrice) + ". Вы согласны?");
            setLabelText(s, "l_time", "");
        } else if (id == 44) {
            setLabelText(s, "l_notice", withdrawNotice);
            setLabelText(s, "l_email", contactEmail);
        }
        // Removing first keeps a cached screen from appearing twice on the stack; 0 and 47 then
        // replace the whole stack.
        AppMain.removeScreen(s, false);
        if (id == 0 || id == 47) AppMain.replaceScreen(s, true);
        else AppMain.pushScreen(s, true);
        AppMain.repaintScreen();
    }

    /** A menu item or digit shortcut: asks for the screen's data and shows it. */
    public static void go(int id) {
        // Screen 7 is not opened here; only the chart request is sent.
        if (id == 7) {
            requestChart();
            return;
        }
        // The request goes out and the form is filled before the screen is shown.
        requestData(id);
        showForm(screenFor(id));
        openScreen((byte) id);
    }

    // ---- dialogs and popups ----

    public static GameCanvas createPopup(byte popupType) {
        GameCanvas p = new GameCanvas("Выбор", "Выбрать|Отмена");
        // Popups are built fresh each time and not cached in screens; the insets make paintScreen
        // draw them as boxes.
        p.screenId = popupType == 1 ? 66 : popupType; // 1: a list's own choices
        p.offsetX = 12;
        p.offsetY = 10;
        return p;
    }

    public static void showDialog(String title, String text, String left, String right, byte id) {
        GameCanvas d = new GameCanvas(title, left + "|" + right);
        d.titleLabel.hasIcon = false;
        d.screenId = -1;
        // screenId -1 keeps star from closing the dialog, and the stored id lets closeDialog and
        // updateDialog find it.
        d.dialogId = id;
        d.offsetX = 2;
        d.offsetY = 16;
        RichLabel l = new RichLabel(text, 0, 0);
        d.addWidget(l, 1);
        l.setWrapped(true);
        // Example: a title 18 and a text 40 pixels high give a 62-pixel box, cut to the space
        // above the soft-key bar.
        d.popupHeight = d.titleHeight() + l.getHeight() + 4;
        if (d.popupHeight > d.bottom() - d.offsetY) d.popupHeight = d.bottom() - d.offsetY;
        AppMain.pushScreen(d, true);
        AppMain.repaintScreen();
    }

    private static GameCanvas findDialog(int id) {
        GameCanvas[] all = AppMain.getScreens();
        // Searches from the end, so the last stacked dialog with that id is found.
        for (int i = all.length - 1; i >= 0; i--) {
            if (all[i].dialogId == id) return all[i];
        }
        return null;
    }

    public static void closeDialog(int id, boolean repaint) {
        GameCanvas d = findDialog(id);
        if (d != null) AppMain.removeScreen(d, repaint);
    }

    public static void updateDialog(int id, String text, boolean repaint) {
        GameCanvas d = findDialog(id);
        if (d == null) return;
        // A dialog's only widget is its text label, at index 0.
        RichLabel l = (RichLabel) d.widgets.elementAt(0);
        l.setText(text);
        l.setWrapped(true);
        if (repaint) AppMain.repaintScreen();
    }

    /** Pops forms until a list or menu screen is on top. */
    private static void backToList() {
        GameCanvas top = (GameCanvas) AppMain.peekScreen();
        // Pops until the top screen id is 12 or from 47 to 64, keeping at least one screen on the
        // stack.
        while (top != null && AppMain.getScreenCount() > 1 && (top.screenId < 47 || top.screenId > 64) && top.screenId != 12) {
            AppMain.popScreen();
            top = (GameCanvas) AppMain.peekScreen();
        }
    }

    // ---- widget values ----

    public static void setLabelText(GameCanvas c, String name, String text) {
        // A null canvas, such as a screen not built yet, or a missing widget is ignored.
        Widget w = c == null ? null : c.findItem(name);
        if (w == null) return;
        RichLabel l = (RichLabel) w;
        // Text inputs get their text field set directly; other labels go through setText.
        if (l instanceof TextInputItem) l.text = text;
        else l.setText(text);
        // Re-wrapping recomputes the lines for the new text.
        if (l.isWrapped()) l.setWrapped(true);
    }

    public static void setFieldText(GameCanvas c, String name, String text) {
        Widget w = c == null ? null : c.findItem(name);
        if (w != null) ((RichLabel) w).setText(text);
    }

    public static void setCheckbox(GameCanvas c, String name, boolean state) {
        Widget w = c == null ? null : c.findItem(name);
        if (w != null) ((RadioItem) w).setSelected(state);
    }

    public static String fieldText(GameCanvas c, String name) {
        // c must not be null; a missing widget gives "" and the text comes back trimmed.
        Widget w = c.findItem(name);
        return w == null ? "" : ((RichLabel) w).text.trim();
    }

    public static boolean isChecked(GameCanvas c, String name) {
        Widget w = c.findItem(name);
        return w != null && ((RadioItem) w).selected;
    }

    public static int listIndex(GameCanvas c, String name) {
        Widget w = c.findItem(name);
        return w == null ? -1 : ((OptionList) w).getSelectedIndex();
    }

    public static void setInputAt(String text, int index) {
        GameCanvas top = (GameCanvas) AppMain.peekScreen();
        // Targets the top screen by widget index; an index past the end is ignored.
        if (top != null && index < top.widgets.size()) ((RichLabel) top.widgets.elementAt(index)).setText(text);
    }

    // ---- text, numbers, dates ----

    public static String replace(String s, String from, String to) {
        StringBuffer b = new StringBuffer();
        int start = 0, at;
        // Replaces all non-overlapping matches from left to right; from must not be empty.
        while ((at = s.indexOf(from, start)) >= 0) {
            b.append(s.substring(start, at)).append(to);
            start = at + from.length();
        }
        return b.append(s.substring(start)).toString();
    }

    public static int parseNumber(String s, int def) {
        try {
            // Trims first; a null or non-numeric string gives def.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    private static String twoDigits(int v) {
        // Pads 0..9 with a leading zero: 5 gives "05".
        return (v < 10 ? "0" : "") + v;
    }

    public static String formatTime(int hour, int minute) {
        return twoDigits(hour) + ":" + twoDigits(minute);
    }

    public static String formatDate(int day, int month, int year) {
        return twoDigits(day) + "." + twoDigits(month) + "." + year;
    }

    /** "d-m-yyyy" to {day, month, year}, or null. */
    public static int[] parseDate(String s) {
        // Three dash-separated numbers: day 1..31, month 1..12, year 1900..2100; anything else, or
        // a missing dash, gives null.
        int a = s.indexOf('-'), b = s.indexOf('-', a + 1);
        if (a < 0 || b < 0) return null;
        int d = parseNumber(s.substring(0, a), -1), m = parseNumber(s.substring(a + 1, b), -1), y = parseNumber(s.substring(b + 1), -1);
        if (d < 1 || d > 31 || m < 1 || m > 12 || y < 1900 || y > 2100) return null;
        return new int[] { d, m, y };
    }

    /** "h:m" to {hour, minute}, or null. */
    public static int[] parseTime(String s) {
        int a = s.indexOf(':');
        if (a < 0) return null;
        // Example: "9:05" gives 9 and 5; "24:00" gives null.
        int h = parseNumber(s.substring(0, a), -1), m = parseNumber(s.substring(a + 1), -1);
        if (h < 0 || h > 23 || m < 0 || m > 59) return null;
        return new int[] { h, m };
    }

    public static String getDefaultDate() {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        // Calendar months count from 0, hence the +1; the text has the form dd.mm.yyyy.
        return formatDate(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
    }

    /** A price or level (x 10000) as text with four decimals. */
    public static String formatPrice(long p) {
        // Adding 10000 pads the fraction to four digits: 10853 gives "10853", cut to "0853", so
        // the result is "1.0853"; -5 gives "-0.0005".
        String frac = "" + (10000 + Math.abs(p) % 10000);
        return (p < 0 ? "-" : "") + Math.abs(p) / 10000 + "." + frac.substring(1);
    }

    public static String formatQuote(long p) {
        return formatPrice(p);
    }

    public static String formatValue(long p) {
        return formatPrice(p);
    }

    /** "1.0853" to 10853; def when not a number. */
    public static long parsePrice(String s, long def) {
        try {
            // A comma is accepted as the decimal point; adding 0.5 before the cast rounds to the
            // nearest unit, so a product such as 10852.9999 still gives 10853.
            return (long) (Double.parseDouble(s.trim().replace(',', '.')) * 10000 + 0.5);
        } catch (Exception e) {
            return def;
        }
    }

    // ---- keys of each screen ----

    public void onSoftKey(int key) {
        boolean left = key == SOFT_LEFT;
        // Dialogs are handled first, then popups (ids 65 and above), then the shared labels, then
        // each screen's own action.
        if (dialogId != -2) {
            onDialogKey(left);
            return;
        }
        if (screenId >= 65) {
            if (left) {
                pendingIndex = cursor;
                OptionList.dispatchCommand(this);
            } else {
                OptionList.dismiss();
            }
            return;
        }
        // On any screen the label Назад pops and Выход exits; on 43 and 44 any other label trims
        // the stack.
        String label = softKeyBar.getLabel(key);
        if (label.compareTo("Назад") == 0) {
            AppMain.popScreen();
            return;
        } else if (label.compareTo("Выход") == 0) {
            ForexMIDlet.exit();
            return;
        } else if (screenId == 43 || screenId == 44) {
            AppMain.trimScreens(true);
            return;
        }
        switch (screenId) {
            case 0:
                // Login sends the two strings in a request of type 3; the right key opens screen 1
                // instead.
                if (left) {
                    login = fieldText(this, "e_login");
                    password = fieldText(this, "e_pass");
                    ByteReader.begin();
                    ByteReader.putString(login);
                    ByteReader.putString(password);
                    ByteReader.send(3);
                } else {
                    openScreen((byte) 1);
                }
                break;
            case 1:
                register();
                break;
            case 5:
                // Two requests go in order: the payment details alone, then the amount with the
                // details as a check.
                withdrawAmount = fieldText(this, "e_w_amount");
                String wallet = fieldText(this, "e_wallet");
                // Details take the form system:wallet, or "" when no wallet is entered.
                withdrawDetails = wallet.length() == 0 ? "" : paymentSystem() + ":" + wallet;
                ByteReader.begin();
                ByteReader.putString(withdrawDetails);
                ByteReader.send(131661832);
                submitWithdrawal(withdrawAmount, true);
                break;
            case 6:
                ByteReader.begin();
                ByteReader.put(parseNumber(fieldText(this, "e_amount"), 0), 4);
                ByteReader.send(3014664);
                break;
            case 8:
                saveTracked(this);
                break;
            case 9:
            case 10:
                // Left gives side 1, priced at the bid; right gives side 0, priced at the ask.
                deal(this, left ? 1 : 0);
                break;
            case 11:
                ((OptionList) findItem("lst_news")).showPopup((byte) 69, null);
                break;
            case 12:
                go(19);
                break;
            case 48:
                go(9);
                break;
            case 13:
                changeStopLoss(this);
                break;
            case 14:
                changeOrder(this);
                break;
            case 15:
            case 26:
                placeOrder(this);
                break;
            case 16:
                cancelOrder(this);
                break;
            case 17:
                answerTradeOffer(left);
                break;
            case 18:
                quoteKey(this, left);
                break;
            case 19:
                addAlert(this);
                break;
            case 28:
                if (isChecked(this, "chk_today")) go(53);
                else {
                    // Dots become dashes so a dd.mm.yyyy field parses; an invalid date sends
                    // nothing.
                    int[] d = parseDate(replace(fieldText(this, "ed"), ".", "-"));
                    if (d == null) return;
                    ByteReader.begin();
                    // The date goes as one int, year*10000 + month*100 + day: day 5 of month 3 in
                    // year Y gives Y*10000 + 305.
                    ByteReader.put(d[2] * 10000 + d[1] * 100 + d[0], 4);
                    ByteReader.send(131334152);
                }
                break;
            case 47:
                ((OptionList) findItem("lst_menu")).showPopup((byte) 65, null);
                break;
            case 49:
            case 50:
                closePosition();
                break;
            case 51:
            case 52:
                go(16);
                break;
        }
    }

    private void onDialogKey(boolean left) {
        // The dialog is removed first, so any screen popped below is the one that was under it.
        AppMain.removeScreen(this, false);
        switch (dialogId) {
            case 0:
                // Also pops the screen under the dialog, then puts the entered login and password
                // back into the login screen.
                AppMain.popScreen();
                setFieldText(screens[0], "e_login", login);
                setFieldText(screens[0], "e_pass", password);
                break;
            case 1:
                if (left) ForexMIDlet.exit();
                break;
            case 4:
            case 5:
            case 9:
            case 14:
                backToList();
                break;
            case 7:
                // The decision ends either way; only the left key sends the close request with the
                // position and trade ids.
                decisionTimer.cancel();
                timerMode = 0;
                if (left) {
                    ByteReader.begin();
                    ByteReader.put(closingPosition, 4);
                    ByteReader.put(tradeId, 4);
                    ByteReader.send(1013);
                }
                break;
            case 11:
            case 12:
                AppMain.trimScreens(false);
                break;
        }
        AppMain.repaintScreen();
    }

    /** FIRE that the focused widget did not take. */
    private void onFire(Widget w) {
        // On a popup FIRE acts as the left soft key.
        if (screenId >= 65) {
            onSoftKey(SOFT_LEFT);
        } else if (w != null && w.name.startsWith("go")) {
            go(parseNumber(w.name.substring(2), 0));
        } else if (screenId == 48) {
            requestChart();
        } else if (screenId == 12 && alertInstrs != null && alertInstrs.length > 0) {
            OptionList o = (OptionList) findItem("lst_alerts");
            o.setSelectedIndex((byte) selectedAlert); // the table's row, or the first
            o.showPopup((byte) 70, null);
        }
    }

    /** Sends digit key (from the main menu's popup) to the screen below the popup. */
    public static void sendDigit(byte key) {
        // The popup is dismissed first, so keyPressed delivers the digit to the screen then on
        // top.
        OptionList.dismiss();
        AppMain.mainScreen.keyPressed(key);
    }

    public static void initialize() {
        // Drops every cached screen and the instrument data, so they are rebuilt afterwards.
        screens = new GameCanvas[71];
        itemNames = new String[0];
        instrCodes = new int[0];
        instrSlots = new int[0];
        itemIds = new int[0];
        itemOrder = new byte[0];
        itemCount = 0;
    }

    // ---- account and session ----

    public static int accountNumber = 0;
    public static int accountType = 0;
    public static int accountFlags = 0;
    public static int accountSetting = 0;
    public static String login = "";
    public static String password = "";
    public static String registeredLogin = "";
    public static String registeredPassword = "";
    public static String altRegisteredLogin = "";
    public static String altRegisteredPassword = "";

    private void register() {
        String l = fieldText(this, "e_r_login"), p = fieldText(this, "e_r_pass");
        int type;
        // chk_contest chooses which stored credential pair is filled and which request type is
        // sent; both carry login, password, name and mail as strings.
        if (isChecked(this, "chk_contest")) {
            altRegisteredLogin = l;
            altRegisteredPassword = p;
            type = 65732616;
        } else {
            registeredLogin = l;
            registeredPassword = p;
            type = 65667080;
        }
        ByteReader.begin();
        ByteReader.putString(l);
        ByteReader.putString(p);
        ByteReader.putString(fieldText(this, "e_r_name"));
        ByteReader.putString(fieldText(this, "e_r_mail"));
        ByteReader.send(type);
    }

    /** Clears what the last session left. */
    public static void prepareSession() {
        // Counts and selections go to 0 so table code does not index rows of the old session.
        positionCount = orderCount = closedDealCount = tickCount = operationCount = paramCount = 0;
        selectedPosition = selectedOrder = selectedClosedDeal = selectedParam = selectedAlert = 0;
        trackedIds = null;
        alertInstrs = null;
        paymentDetails = "";
        timerMode = 0;
        // Bit 0 of accountFlags chooses the extended summary.
        extendedSummary = (accountFlags & 1) != 0;
    }

    /** Asks the server for the session's data. */
    public static void refreshSession() {
        // Eight requests with empty bodies, each begun fresh so they share no fields.
        int[] types = { 197328904, 131137544, 8716296, 7798792, 7667720, 7995400, 9, 10 };
        for (int i = 0; i < types.length; i++) {
            ByteReader.begin();
            ByteReader.send(types[i]);
        }
    }

    public static void startSession() {
        openScreen((byte) 47);
    }

    /** Asks for the data that screen id shows. */
    private static void requestData(int id) {
        int type = 0;
        // Maps a screen to the request that fills it; screens without a case send nothing.
        switch (id) {
            case 49: case 50: case 13: type = 7798792; break;
            case 51: case 52: case 14: case 16: type = 7667720; break;
            case 53: case 54: type = 7995400; break;
            case 43: case 55: type = 9; break;
            case 56: type = 10; break;
            case 57: type = 1376264; break;
            case 58: type = 1441800; break;
            case 60: type = 4784136; break;
            case 64: type = 5177352; break;
            case 11: type = 1009; break;
            case 12: type = 131137544; break;
            case 62:
                // Screen 62 is filled locally: its list points at the active instrument and that
                // instrument's parameters are requested.
                currentInstr = activeItemId;
                ((OptionList) screenFor(62).findItem("lst_i")).setSelectedIndex((byte) activeSlot());
                refreshInstrAt(activeSlot(), screenFor(62));
                return;
            case 8:
                // Screen 8 starts at the first pair.
                trackIndex = 0;
                GameCanvas c = screenFor(8);
                ((OptionList) c.findItem("lst_tp")).setSelectedIndex((byte) 0);
                loadTrackFlags(); // the saved ticks, not what the list's change kept
                c.refreshView();
                return;
        }
        if (type != 0) {
            ByteReader.begin();
            ByteReader.send(type);
        }
    }

    /** After a deal or an order: asks for positions, orders and the account again. */
    public static void refreshOrders(boolean all) {
        int[] types = { 7798792, 7667720, 9, 7995400 };
        // all adds the closed-deals request as a fourth.
        for (int i = 0; i < (all ? 4 : 3); i++) {
            ByteReader.begin();
            ByteReader.send(types[i]);
        }
    }

    public static void onDepositReply() {
        requestData(43);
    }

    // ---- money ----

    public static String paymentDetails = "";
    public static String withdrawNotice = "";
    public static String contactEmail = "";
    public static String withdrawAmount = "";
    private static String withdrawDetails = "";

    private String paymentSystem() {
        String[] names = { "chk_r_wm", "chk_r_ya", "chk_r_qiwi", "chk_r_future", "chk_r_bank_ru" };
        String[] systems = { "WM", "YA", "QIWI", "OTHER", "BANK" };
        for (int i = 0; i < names.length; i++) {
            if (isChecked(this, names[i])) {
                // The first checked system wins; WM splits into WMZ or WMR by chk_w_z; none
                // checked gives "".
                return i == 0 ? (isChecked(this, "chk_w_z") ? "WMZ" : "WMR") : systems[i];
            }
        }
        return "";
    }

    /** Asks whether the sum may be withdrawn (check) or withdraws it. */
    public static void submitWithdrawal(String amount, boolean check) {
        ByteReader.begin();
        ByteReader.put(parseNumber(amount, 0), 4);
        ByteReader.putString(withdrawDetails);
        // check picks between the two request types; both carry the amount as an int and the
        // stored details.
        ByteReader.send(check ? 197263368 : 3080200);
    }

    public static void processResponse8716296(byte[] p) {
        // The string starts right after the 20-byte header.
        paymentDetails = ByteReader.readString(p, 20);
    }

    public static void processResponse131661832(byte[] p) {
        processResponse8716296(p);
    }

    // ---- instruments and quotes ----

    public static int[] instrCodes = new int[0];
    public static int[] instrSlots = new int[0];
    public static int[] itemIds = new int[0];
    public static String[] itemNames = new String[0];
    public static String[] itemTimes = new String[0];
    public static String[] itemBids = new String[0];
    public static String[] itemAsks = new String[0];
    public static byte[] itemBidTrends = new byte[0];
    public static byte[] itemAskTrends = new byte[0];
    public static byte[] itemOrder = new byte[0];
    public static int itemCount = 0;
    public static int itemFilter = 0;
    public static int selectedItemId = -1;
    public static int activeItemId = -1;
    public static int currentInstr = -1;
    private static long[] bids = new long[0];
    private static long[] asks = new long[0];

    /** Instrument list (types 1 and 15): n x (int code, UTF name). */
    public static void processResponse15(byte[] p) {
        // Layout after the header: count at 20, then per instrument an int code, a 2-byte length
        // and that many name bytes.
        int n = ByteReader.readInt(p, 20);
        instrCodes = new int[n];
        instrSlots = new int[n];
        itemIds = new int[n];
        itemNames = new String[n];
        itemTimes = new String[n];
        itemBids = new String[n];
        itemAsks = new String[n];
        itemBidTrends = new byte[n];
        itemAskTrends = new byte[n];
        bids = new long[n];
        asks = new long[n];
        int off = 24;
        for (int i = 0; i < n; i++) {
            // instrCodes and itemIds both start as the codes, and instrSlots maps each slot to
            // itself.
            instrCodes[i] = itemIds[i] = ByteReader.readInt(p, off);
            instrSlots[i] = i;
            itemNames[i] = ByteReader.readString(p, off + 4);
            // Quotes show "-" until a quote reply arrives; bids and asks start at 0, which trend()
            // treats as no previous price.
            itemTimes[i] = itemBids[i] = itemAsks[i] = "-";
            // Example: a 6-byte name moves off by 4 + 2 + 6 = 12.
            off += 6 + (ByteReader.readShort(p, off + 4) & 0xffff);
        }
        // The first instrument becomes the selected, active and current one.
        if (n > 0) selectedItemId = activeItemId = currentInstr = itemIds[0];
        // Every built screen's instrument lists are refilled, since the old list is replaced.
        for (int i = 0; i < screens.length; i++) {
            if (screens[i] != null) fillInstrLists(screens[i]);
        }
        refreshTracked();
    }

    private static void fillInstrLists(GameCanvas c) {
        String[] names = { "lst_instr", "lst_tp", "lst_i" };
        for (int k = 0; k < names.length; k++) {
            OptionList o = (OptionList) c.findItem(names[k]);
            if (o == null) continue;
            o.clearItems();
            for (int i = 0; i < itemNames.length; i++) o.addItem(itemNames[i]);
            o.setSelectedIndex((byte) 0);
        }
    }

    public static int itemIndexOf(int code) {
        for (int i = 0; i < itemIds.length; i++) {
            if (itemIds[i] == code) return i;
        }
        return -1;
    }

    private static int activeSlot() {
        // Falls back to slot 0 when the active code is unknown.
        int i = itemIndexOf(activeItemId);
        return i < 0 ? 0 : i;
    }

    public static void setItemFilter(int filter) {
        itemFilter = filter;
    }

    /** The rows of the quotes table: the watched pairs, or all when none is watched. */
    public static void loadItems() {
        byte[] order = new byte[itemIds.length];
        int n = 0;
        for (int i = 0; i < itemIds.length; i++) {
            // With a filter set or nothing watched, every instrument is a row; otherwise only
            // watched ones. itemOrder maps table rows to item indexes.
            if (itemFilter != 0 || !watching() || isTracked(itemIds[i])) order[n++] = (byte) i;
        }
        itemOrder = order;
        itemCount = n;
    }

    private static boolean watching() {
        return trackedIds != null && trackedIds.length > 0;
    }

    private static boolean isTracked(int code) {
        for (int i = 0; trackedIds != null && i < trackedIds.length; i++) {
            if (trackedIds[i] == code) return true;
        }
        return false;
    }

    /** Quotes (type 4): n x (int code, long bid, long ask, int hhmm). */
    public static void processResponse4(byte[] p) {
        int n = ByteReader.readInt(p, 20);
        // Each record is 24 bytes: code 4, bid 8, ask 8, hhmm 4; codes not in the instrument list
        // are skipped.
        for (int k = 0, off = 24; k < n; k++, off += 24) {
            int i = itemIndexOf(ByteReader.readInt(p, off));
            if (i < 0) continue;
            long bid = ByteReader.readLong(p, off + 4), ask = ByteReader.readLong(p, off + 12);
            int hhmm = ByteReader.readInt(p, off + 20);
            // Trends are computed against the stored prices before those are replaced.
            itemBidTrends[i] = trend(bids[i], bid, itemBidTrends[i]);
            itemAskTrends[i] = trend(asks[i], ask, itemAskTrends[i]);
            bids[i] = bid;
            asks[i] = ask;
            // hhmm 905 gives "09:05".
            itemTimes[i] = formatTime(hhmm / 100, hhmm % 100);
            itemBids[i] = formatPrice(bid);
            itemAsks[i] = formatPrice(ask);
            // Alerts are checked against the bid only.
            checkAlerts(itemIds[i], bid);
        }
        GameCanvas top = (GameCanvas) AppMain.peekScreen();
        // An open deal form (9 or 10) gets the current instrument's new prices and loses its
        // pending mark.
        if (top != null && (top.screenId == 9 || top.screenId == 10)) {
            applyInstr(itemIndexOf(currentInstr), top);
            setPending(false);
        }
        AppMain.repaintScreen();
    }

    /** 1 when the price rose, 2 when it fell. */
    private static byte trend(long last, long now, byte state) {
        // The first price (last 0) or an unchanged one keeps the old state: 10850 then 10853 gives
        // 1, and 10853 again keeps 1.
        if (last == 0 || now == last) return state;
        return (byte) (now > last ? 1 : 2);
    }

    /** Rebuilds the quotes table from the instruments and the watch list. */
    public static void refreshTracked() {
        loadItems();
        TableView t = tableOf(48);
        // The quotes table of screen 48 gets one row per shown instrument and four columns,
        // keeping its selected row.
        if (t != null) t.setDimensions(itemCount, 4, t.getSelectedRow());
        AppMain.repaintScreen();
    }

    // ---- watch list ----

    public static int[] trackedIds = null;
    public static int trackIndex = 0;
    private static boolean[] trackFlags = new boolean[0];

    public static void processResponse197328904(byte[] p) {
        int n = ByteReader.readInt(p, 20);
        trackedIds = new int[n];
        // Codes follow the count as consecutive ints from offset 24.
        for (int i = 0; i < n; i++) trackedIds[i] = ByteReader.readInt(p, 24 + 4 * i);
        // Flags are matched against the current instrument list, so only instruments already
        // received can be marked.
        loadTrackFlags();
    }

    private static void loadTrackFlags() {
        trackFlags = new boolean[itemIds.length];
        // trackFlags runs parallel to itemIds.
        for (int i = 0; i < itemIds.length; i++) trackFlags[i] = isTracked(itemIds[i]);
    }

    public static void processResponse131399688(byte[] p) {
        // The save reply carries the new list; the watch screen closes only if it is on top.
        processResponse197328904(p);
        refreshTracked();
        if (AppMain.peekScreen() == screens[8]) AppMain.popScreen();
    }

    /** Keeps the checkbox's state for the pair shown until now. */
    public static void refreshTrack(GameCanvas c) {
        // Call before trackIndex moves to another pair, or the checkbox change for the old pair is
        // lost.
        if (trackIndex >= 0 && trackIndex < trackFlags.length) trackFlags[trackIndex] = isChecked(c, "chk_track");
    }

    /** Shows the watch state of the pair now chosen. */
    public void refreshView() {
        // Only screen 8 has chk_track; other screens just repaint.
        if (screenId == 8 && trackIndex >= 0 && trackIndex < trackFlags.length) {
            ((RadioItem) findItem("chk_track")).selected = trackFlags[trackIndex];
        }
        AppMain.repaintScreen();
    }

    private static void saveTracked(GameCanvas c) {
        // The checkbox of the pair on show is stored first, or its last change would be lost.
        refreshTrack(c);
        int n = 0;
        for (int i = 0; i < trackFlags.length; i++) if (trackFlags[i]) n++;
        ByteReader.begin();
        ByteReader.put(n, 4);
        // Count first, then the codes of the ticked pairs in list order.
        for (int i = 0; i < trackFlags.length; i++) if (trackFlags[i]) ByteReader.put(itemIds[i], 4);
        ByteReader.send(131399688);
    }

    // ---- chart ----

    public static String activeChart = null;
    private static long[] chartData = new long[0];
    private static long chartMin, chartMax;

    private static void requestChart() {
        // The active pair, or code 0 and no name when no instruments are loaded; the reply's
        // instrument code may replace the name.
        activeChart = itemNames.length > 0 ? itemNames[activeSlot()] : null;
        ByteReader.begin();
        ByteReader.put(itemIds.length > 0 ? itemIds[activeSlot()] : 0, 4);
        ByteReader.send(197394440);
    }

    /** Chart: int instr, int n, n x long close. */
    public static void processResponse197394440(byte[] p) {
        // Layout: instrument code at 20, count at 24, then the longs from 28.
        int n = ByteReader.readInt(p, 24);
        chartData = new long[n];
        for (int i = 0; i < n; i++) chartData[i] = ByteReader.readLong(p, 28 + 8 * i);
        int i = itemIndexOf(ByteReader.readInt(p, 20));
        if (i >= 0) activeChart = itemNames[i];
        updateChart();
    }

    public static void updateChart() {
        chartMin = Long.MAX_VALUE;
        chartMax = Long.MIN_VALUE;
        for (int i = 0; i < chartData.length; i++) {
            chartMin = Math.min(chartMin, chartData[i]);
            chartMax = Math.max(chartMax, chartData[i]);
        }
        // One value or a flat series would give a zero range; widening it by 1 keeps chartY from
        // dividing by zero.
        if (chartMax <= chartMin) chartMax = chartMin + 1;
    }

    public static void showChart() {
        GameCanvas c = screenFor(7);
        // Screen 7's title shows the chart's instrument and l_range its extremes.
        c.titleLabel.setText(activeChart);
        setLabelText(c, "l_range", formatPrice(chartMin) + " - " + formatPrice(chartMax));
        AppMain.repaintScreen();
    }

    private static void paintChart(Graphics g, Widget w) {
        int x = w.getAbsoluteX() + 2, y = w.getAbsoluteY(), wd = w.getWidth() - 4, h = w.getHeight();
        AppMain.setClipAt(g, 0, 0, 218, 153);
        g.setColor(0x5868A8);
        AppMain.drawRectAt(g, x - 1, y, wd + 1, h);
        g.setColor(0x224296);
        // Point i sits at x + i*wd/(n-1); fewer than two points draw nothing but the frame.
        for (int i = 1; i < chartData.length; i++) {
            AppMain.drawLineAt(g, x + (i - 1) * wd / (chartData.length - 1), chartY(chartData[i - 1], y, h),
                    x + i * wd / (chartData.length - 1), chartY(chartData[i], y, h));
        }
    }

    private static int chartY(long v, int y, int h) {
        // The minimum maps to y+h-2 and the maximum to y+2: with h 100, the 96-pixel span is
        // scaled between them.
        return y + h - 2 - (int) ((v - chartMin) * (h - 4) / (chartMax - chartMin));
    }

    // ---- news ----

    public static void openIndex(int i) {
        GameCanvas c = screenFor(11);
        setLabelText(c, "l_news", NewsPanel.describe(i));
        AppMain.repaintScreen();
    }

    // ---- tables: @20 int rows, @24 int cols, then each row: byte flag, cols x (glyphs ended by 0xFF) ----

    public static byte[][] positionNames, orderNames, closedDealNames, summaryNames, settingNames, quoteNames, marginNames, tickNames, operationNames;
    public static short[] positionCells, positionShortCells, orderCells, orderShortCells, closedDealCells, closedDealShortCells;
    public static short[] summaryCells, settingCells, quoteCells, marginCells, tickCells, operationCells, paramCells;
    public static byte[] positionFlags, closedDealFlags, paramData;
    public static int positionCount, orderCount, closedDealCount, tickCount, operationCount, paramCount;
    public static int selectedPosition, selectedOrder, selectedClosedDeal, selectedParam, selectedAlert;
    public static boolean extendedSummary = false;

    /**
     * Scratch results of the last parseTable; each reply handler copies what it needs before the
     * next parse.
     */
    private static short[] cells;
    private static byte[] flags;
    private static int rows;

    /** Reads a table reply: row-major cell offsets into cells, row flags into flags; returns the data-row count. */
    private static int parseTable(byte[] p) {
        // First pass walks each row, a flag byte then cols cells each ended by 0xFF, up to the
        // payload's end to count rows.
        int cols = ByteReader.readInt(p, 24);
        rows = 0;
        for (int off = 28; off < p.length; rows++) {
            off++;
            for (int c = 0; c < cols; c++) {
                while (p[off] != (byte) 0xFF) off++;
                off++;
            }
        }
        // Second pass records each row's flag and the offset of each cell's first glyph.
        cells = new short[rows * cols];
        flags = new byte[rows];
        int off = 28;
        for (int r = 0; r < rows; r++) {
            flags[r] = p[off++];
            for (int c = 0; c < cols; c++) {
                cells[r * cols + c] = (short) off;
                while (p[off] != (byte) 0xFF) off++;
                off++;
            }
        }
        // Returns the count field at 20; rows holds the count actually found, which sizes the
        // arrays.
        return ByteReader.readInt(p, 20);
    }

    /** The same payload for each row (or column) that TableView indexes. */
    private static byte[][] names(byte[] p, int n) {
        byte[][] r = new byte[n][];
        // Every entry is the same payload, so cellText(names[row], cells[...]) resolves an offset
        // whatever the index.
        for (int i = 0; i < n; i++) r[i] = p;
        return r;
    }

    /** The first n of each row's cols cells. */
    private static short[] firstColumns(int cols, int n) {
        short[] r = new short[rows * n];
        // Example: rows 2, cols 16, n 4 keeps cells 0..3 and 16..19 in an 8-entry array.
        for (int i = 0; i < rows; i++) System.arraycopy(cells, i * cols, r, i * n, n);
        return r;
    }

    /** Row-major cells to column-major. */
    private static short[] columnMajor(int cols) {
        short[] r = new short[cells.length];
        for (int i = 0; i < rows; i++) {
            // Example: with 3 rows and 2 columns, row 1, column 1 moves from index 3 to 1 + 1*3 =
            // 4.
            for (int c = 0; c < cols; c++) r[i + c * rows] = cells[i * cols + c];
        }
        return r;
    }

    /** A table cell's text back from its glyphs. */
    public static String cellText(byte[] p, int off) {
        StringBuffer b = new StringBuffer();
        for (; p[off] != (byte) 0xFF; off++) {
            int g = p[off] & 0xff;
            // Glyphs below 91 become the character 32 higher (33 gives 'A'); 91 and above count on
            // from the Cyrillic 'А'.
            b.append((char) (g < 91 ? g + 32 : g + 'А' - 91));
        }
        return b.toString();
    }

    /** The sizes of modes 2, 4 and 6 are set by whoever fills them. */
    private static void sizeTable(int id, int n, int cols) {
        // The screen may not be built yet; the data stays in the static arrays either way.
        TableView t = tableOf(id);
        if (t != null) t.setDimensions(n, cols, t.getSelectedRow());
        AppMain.repaintScreen();
    }

    public static void processResponse7798792(byte[] p) {
        positionCount = parseTable(p);
        positionNames = names(p, rows);
        positionCells = cells;
        positionFlags = flags;
        // Position rows have 16 cells; the short view keeps the first 4 of each.
        positionShortCells = firstColumns(16, 4);
        AppMain.repaintScreen();
    }

    public static void processResponse7667720(byte[] p) {
        orderCount = parseTable(p);
        orderNames = names(p, rows);
        orderCells = cells;
        orderShortCells = firstColumns(14, 4);
        GameCanvas c = screens[16];
        if (c != null) {
            OptionList o = (OptionList) c.findItem("lst_orders");
            o.clearItems();
            // Screen 16's order list, if built, gets cells 0 and 1 of each order row.
            for (int i = 0; i < orderCount; i++) o.addItem(orderCell(i, 0) + " " + orderCell(i, 1));
            o.setSelectedIndex((byte) selectedOrder);
        }
        AppMain.repaintScreen();
    }

    public static void processResponse7995400(byte[] p) {
        closedDealCount = parseTable(p);
        closedDealNames = names(p, rows);
        closedDealCells = cells;
        closedDealFlags = flags;
        closedDealShortCells = firstColumns(14, 4);
        AppMain.repaintScreen();
    }

    public static void processResponse131334152(byte[] p) {
        // The closed deals for a chosen date, after which the closed-deals screen opens.
        processResponse7995400(p);
        openScreen((byte) 53);
    }

    public static void processResponse9(byte[] p) {
        parseTable(p);
        summaryNames = names(p, 2);
        // The summary is column-major in two columns, so index 13 is row 13 of column 0 when there
        // are more than 13 rows.
        summaryCells = columnMajor(2);
        // screens[43] may be null; setLabelText then does nothing.
        setLabelText(screens[43], "l_balance", "Баланс: " + cellText(p, summaryCells[0 + 13]) + " руб.");
        AppMain.repaintScreen();
    }

    public static void processResponse10(byte[] p) {
        // Settings, quotes and margins are column-major with 2, 4 and 2 columns, and their tables
        // on screens 56, 57 and 58 are sized to the count field.
        int n = parseTable(p);
        settingNames = names(p, 2);
        settingCells = columnMajor(2);
        sizeTable(56, n, 2);
    }

    public static void processResponse1376264(byte[] p) {
        int n = parseTable(p);
        quoteNames = names(p, 4);
        quoteCells = columnMajor(4);
        sizeTable(57, n, 4);
    }

    public static void processResponse1441800(byte[] p) {
        int n = parseTable(p);
        marginNames = names(p, 2);
        marginCells = columnMajor(2);
        sizeTable(58, n, 2);
    }

    public static void processResponse4784136(byte[] p) {
        tickCount = parseTable(p);
        tickNames = names(p, rows);
        tickCells = cells;
        AppMain.repaintScreen();
    }

    public static void processResponse5177352(byte[] p) {
        operationCount = parseTable(p);
        operationNames = names(p, rows);
        operationCells = cells;
        AppMain.repaintScreen();
    }

    public static void processResponse8192008(byte[] p) {
        paramCount = parseTable(p);
        // The payload itself is kept, since the cell offsets point into it.
        paramData = p;
        paramCells = cells;
        AppMain.repaintScreen();
    }

    public static void refreshInstrAt(int slot, GameCanvas c) {
        // Slots outside the instrument list send nothing.
        if (slot < 0 || slot >= instrCodes.length) return;
        ByteReader.begin();
        ByteReader.put(instrCodes[slot], 4);
        ByteReader.send(8192008);
    }

    // ---- trading ----

    public static int tradeId = 0;
    public static long offerPrice = 0;
    public static long initialOfferPrice = 0;
    public static long sellOfferPrice = 0;
    public static long dealerPrice = 0;
    public static int secondsLeft = 0;
    public static int timerMode = 0;
    public static Timer decisionTimer = new Timer();
    public static String orderMessage = "";
    /**
     * The last deal's fields, kept so a requote answer can resend the same deal with the dealer's
     * trade id.
     */
    private static int dealInstr, dealLots, dealSide, dealStop, dealTrailing;
    private static int closingPosition;

    /** Text of a cell of the open positions or the orders table. */
    private static String positionCell(int row, int col) {
        // Position rows have 16 cells and order rows 14, the strides of their cell arrays.
        return cellText(positionNames[row], positionCells[row * 16 + col]);
    }

    private static String orderCell(int row, int col) {
        return cellText(orderNames[row], orderCells[row * 14 + col]);
    }

    private static int nameIndex(String name) {
        for (int i = 0; i < itemNames.length; i++) {
            if (itemNames[i].compareTo(name) == 0) return i;
        }
        // An unknown name falls back to slot 0.
        return 0;
    }

    /** Puts the form's instrument and prices in place as it opens. */
    private static void showForm(GameCanvas c) {
        int slot = activeSlot();
        String pair = itemNames.length > 0 ? itemNames[slot] : "";
        switch (c.screenId) {
            case 9:
            case 10:
            case 19:
                ((OptionList) c.findItem("lst_instr")).setSelectedIndex((byte) slot);
                currentInstr = activeItemId;
                // Screen 19 only needs the instrument chosen; 9 and 10 also show its prices.
                if (c.screenId != 19) applyInstr(slot, c);
                break;
            case 13:
                // Position row columns 0..2 go into the heading, 6..8 into the stop fields.
                if (selectedPosition < positionCount) {
                    setLabelText(c, "l_pos", "№" + positionCell(selectedPosition, 0) + " " + positionCell(selectedPosition, 1) + " " + positionCell(selectedPosition, 2));
                    showStop(c, positionCell(selectedPosition, 6), positionCell(selectedPosition, 7), positionCell(selectedPosition, 8));
                }
                break;
            case 14:
                if (selectedOrder < orderCount) {
                    setLabelText(c, "l_ord", "№" + orderCell(selectedOrder, 0) + " " + orderCell(selectedOrder, 1) + " " + orderCell(selectedOrder, 2));
                    // Order row column 3 is the price, which also serves as the base of the stop
                    // distance.
                    setFieldText(c, "e_price", orderCell(selectedOrder, 3));
                    showStop(c, orderCell(selectedOrder, 3), orderCell(selectedOrder, 5), orderCell(selectedOrder, 6));
                }
                break;
            case 15:
            case 26:
            case 18:
                setLabelText(c, "l_pair", pair);
                // Screen 18 is reset unless a quote is held (timerMode 2).
                if (c.screenId == 18 && timerMode != 2) onTimerMode5();
                break;
        }
    }

    /** A row's stop-loss, as points from its price ("-": none), and its trailing flag into the form. */
    private static void showStop(GameCanvas c, String price, String stop, String trailing) {
        setCheckbox(c, "chk_trailing", trailing.compareTo("да") == 0);
        // Example: price "1.0853" and stop "1.0803" give 50 points; "-" fails to parse, gives 0
        // and shows 0.
        long s = parsePrice(stop, 0);
        setFieldText(c, "e_stop", "" + (s == 0 ? 0 : Math.abs(parsePrice(price, 0) - s)));
    }

    public static void applyInstr(int slot, GameCanvas c) {
        // An index of -1, from an unknown code, is ignored.
        if (slot < 0 || slot >= itemNames.length) return;
        setLabelText(c, "l_bid", "Продажа: " + itemBids[slot]);
        setLabelText(c, "l_ask", "Покупка: " + itemAsks[slot]);
    }

    /** Marks the form's prices as not yet confirmed by a quote. */
    public static void setPending(boolean pending) {
        highlightInvalid = pending;
    }

    public static void showInstr(int code) {
        activeItemId = code;
    }

    public static void refreshInstrView(GameCanvas c) {
        AppMain.repaintScreen();
    }

    /** Market deal from screen 9 (type 11) or with a stop distance from screen 10 (1011). */
    private static void deal(GameCanvas c, int side) {
        int slot = listIndex(c, "lst_instr");
        if (slot < 0) return;
        dealInstr = itemIds[slot];
        dealLots = parseNumber(fieldText(c, "e_lots"), 0);
        dealSide = side;
        dealStop = c.screenId == 10 ? parseNumber(fieldText(c, "e_dl_prod"), 0) : 0;
        dealTrailing = isChecked(c, "chk_trailing") ? 1 : 0;
        // Side 0 buys at the ask, side 1 sells at the bid; the price goes with the request.
        offerPrice = side == 0 ? asks[slot] : bids[slot];
        orderMessage = (side == 0 ? "Покупка " : "Продажа ") + itemNames[slot] + ", " + dealLots + " лот(ов) по цене %4";
        // Screen 10 sends a 1011 request, which adds the stop distance and trailing flag.
        sendDeal(c.screenId == 10 ? 1011 : 11, 0);
    }

    private static void sendDeal(int type, int id) {
        ByteReader.begin();
        ByteReader.put(dealInstr, 4);
        ByteReader.put(dealLots, 4);
        ByteReader.put(dealSide, 4);
        // Price as 8 bytes, then the trade id, 0 for a new deal.
        ByteReader.put(offerPrice, 8);
        ByteReader.put(id, 4);
        if (type == 1011) {
            ByteReader.put(dealStop, 4);
            ByteReader.put(dealTrailing, 4);
        }
        ByteReader.send(type);
    }

    /** Да / Нет on the requote screen 17. */
    private static void answerTradeOffer(boolean accept) {
        // Either answer ends the decision and closes screen 17; accepting resends the stored deal
        // as 1011 with the dealer's trade id.
        decisionTimer.cancel();
        timerMode = 0;
        AppMain.removeScreen(screens[17], true);
        if (accept) sendDeal(1011, tradeId);
    }

    public static void expireTradeOffer(String message) {
        setLabelText(screens[17], "l_time", message);
        // Mode 4 marks an offer whose time ran out; onTimerMode4 then closes the screen.
        timerMode = 4;
        AppMain.repaintScreen();
    }

    public static void onTimerMode4() {
        decisionTimer.cancel();
        timerMode = 0;
        AppMain.removeScreen(screens[17], true);
    }

    /** Screen 18: ask for a quote, then sell or buy at it while it holds. */
    private static void quoteKey(GameCanvas c, boolean left) {
        int slot = activeSlot();
        // While a quote is held (mode 2) either key deals at it; otherwise the key asks for a
        // quote (type 12) with the instrument and lots.
        if (timerMode == 2) {
            decisionTimer.cancel();
            timerMode = 0;
            dealInstr = itemIds[slot];
            dealLots = parseNumber(fieldText(c, "e_lots"), 0);
            dealSide = left ? 1 : 0;
            // Selling uses the quoted sell price; buying keeps offerPrice as it stands.
            if (left) offerPrice = sellOfferPrice;
            orderMessage = (left ? "Продажа " : "Покупка ") + itemNames[slot] + ", " + dealLots + " лот(ов) по цене %4";
            sendDeal(11, tradeId);
            // The screen is reset after the deal so the next key asks again.
            onTimerMode5();
        } else {
            ByteReader.begin();
            ByteReader.put(itemIds[slot], 4);
            ByteReader.put(parseNumber(fieldText(c, "e_lots"), 0), 4);
            ByteReader.send(12);
        }
    }

    public static void expireQuoteOffer(String message) {
        setLabelText(screens[18], "l_q_time", message);
        timerMode = 5;
        AppMain.repaintScreen();
    }

    /** Resets the quote screen. */
    public static void onTimerMode5() {
        // The timer is cancelled only for an expired quote; labels and fields are reset in any
        // case.
        if (timerMode == 5) {
            decisionTimer.cancel();
            timerMode = 0;
        }
        GameCanvas c = screenFor(18);
        c.softKeyBar.setLabel("Запросить", SOFT_LEFT);
        c.softKeyBar.setLabel("Назад", SOFT_RIGHT);
        setFieldText(c, "e_q_sell", "");
        setFieldText(c, "e_q_buy", "");
        setLabelText(c, "l_q_time", "");
        AppMain.repaintScreen();
    }

    /** Pending order from screen 26 (5832712), an OCO pair from screen 15 (7274504). */
    private static void placeOrder(GameCanvas c) {
        int slot = activeSlot(), kind = listIndex(c, "lst_kind"), lots = parseNumber(fieldText(c, "e_lots"), 0);
        boolean oco = c.screenId == 15 && isChecked(c, "chk_oo");
        long price = parsePrice(fieldText(c, c.screenId == 15 ? "e_price1" : "e_price"), 0);
        // On screen 15 without OCO the kind becomes 0 for the first choice and 3 for any other.
        if (c.screenId == 15 && !oco) kind = kind == 0 ? 0 : 3;
        int points = parseNumber(fieldText(c, "e_stop"), 0);
        // Kinds 0 and 2 buy, so their stop sits below the price: with price 10853 and 50 points a
        // buy stop is 10803, a sell stop 10903.
        boolean buy = kind == 0 || kind == 2;
        offerPrice = price;
        orderMessage = "Заявка " + ((OptionList) c.findItem("lst_kind")).getSelectedItem() + " " + itemNames[slot] + ", " + lots + " лот(ов) по цене %4";
        ByteReader.begin();
        ByteReader.put(itemIds[slot], 4);
        ByteReader.put(lots, 4);
        ByteReader.put(kind, 4);
        ByteReader.put(price, 8);
        // An OCO pair sends its second price where a single order sends its stop; 0 means no stop.
        if (oco) ByteReader.put(parsePrice(fieldText(c, "e_price2"), 0), 8);
        else ByteReader.put(points == 0 ? 0 : buy ? price - points : price + points, 8);
        ByteReader.put(isChecked(c, "chk_trailing") ? 1 : 0, 4);
        ByteReader.send(oco ? 7274504 : 5832712);
    }

    /** Closes the selected open position (1012). */
    private static void closePosition() {
        if (selectedPosition >= positionCount) return;
        // Column 0 holds the position number, column 1 its instrument name, column 2 its
        // direction.
        closingPosition = parseNumber(positionCell(selectedPosition, 0), 0);
        int slot = nameIndex(positionCell(selectedPosition, 1));
        boolean buy = positionCell(selectedPosition, 2).startsWith("Покуп");
        ByteReader.begin();
        ByteReader.put(closingPosition, 4);
        // A buy closes at the bid, a sell at the ask.
        ByteReader.put(buy ? bids[slot] : asks[slot], 8);
        ByteReader.send(1012);
    }

    public static void onPositionClosed() {
        refreshOrders(true);
    }

    private static void cancelOrder(GameCanvas c) {
        int row = listIndex(c, "lst_orders");
        // Rows outside the list or the table send nothing.
        if (row < 0 || row >= orderCount) return;
        ByteReader.begin();
        ByteReader.put(parseNumber(orderCell(row, 0), 0), 4);
        ByteReader.put(isChecked(c, "chk_oo") ? 1 : 0, 4);
        ByteReader.send(7929864);
    }

    public static void onOrderCancelled() {
        refreshOrders(false);
    }

    /** Stop-loss of the selected position (8454152): e_stop points from the current closing price. */
    private static void changeStopLoss(GameCanvas c) {
        if (selectedPosition >= positionCount) return;
        int slot = nameIndex(positionCell(selectedPosition, 1));
        boolean buy = positionCell(selectedPosition, 2).startsWith("Покуп");
        int points = parseNumber(fieldText(c, "e_stop"), 0);
        ByteReader.begin();
        ByteReader.put(parseNumber(positionCell(selectedPosition, 0), 0), 4);
        // The stop is counted from the price the position would close at: bid minus points for a
        // buy, ask plus points for a sell.
        ByteReader.put(points == 0 ? 0 : buy ? bids[slot] - points : asks[slot] + points, 8);
        ByteReader.put(isChecked(c, "chk_trailing") ? 1 : 0, 4);
        ByteReader.send(8454152);
    }

    public static void onStopLossChanged() {
        refreshOrders(false);
    }

    /** Price and stop-loss of the selected order (8585224). */
    private static void changeOrder(GameCanvas c) {
        if (selectedOrder >= orderCount) return;
        long price = parsePrice(fieldText(c, "e_price"), 0);
        int points = parseNumber(fieldText(c, "e_stop"), 0);
        // The order's direction comes from column 2 starting with Buy.
        boolean buy = orderCell(selectedOrder, 2).startsWith("Buy");
        ByteReader.begin();
        ByteReader.put(parseNumber(orderCell(selectedOrder, 0), 0), 4);
        ByteReader.put(price, 8);
        ByteReader.put(points == 0 ? 0 : buy ? price - points : price + points, 8);
        ByteReader.put(isChecked(c, "chk_trailing") ? 1 : 0, 4);
        ByteReader.send(8585224);
    }

    public static void onOrderChanged() {
        refreshOrders(false);
    }

    // ---- price alerts ----

    public static int[] alertInstrs = null;
    public static long[] alertLevels;
    public static byte[] alertDirections;
    public static byte[] alertWindowModes;

    /** Alerts: n x (int instr, long level, byte above 0 / below 1, byte window). */
    public static void processResponse131137544(byte[] p) {
        int n = ByteReader.readInt(p, 20);
        alertInstrs = new int[n];
        alertLevels = new long[n];
        alertDirections = new byte[n];
        alertWindowModes = new byte[n];
        OptionList o = (OptionList) screenFor(12).findItem("lst_alerts");
        o.clearItems();
        // Each record is 14 bytes: instrument 4, level 8, direction 1, window 1; the list shows
        // name and level per alert.
        for (int i = 0, off = 24; i < n; i++, off += 14) {
            alertInstrs[i] = ByteReader.readInt(p, off);
            alertLevels[i] = ByteReader.readLong(p, off + 4);
            alertDirections[i] = p[off + 12];
            alertWindowModes[i] = p[off + 13];
            int slot = itemIndexOf(alertInstrs[i]);
            // An unknown instrument shows no name.
            o.addItem((slot < 0 ? "" : itemNames[slot]) + " " + formatValue(alertLevels[i]));
        }
        AppMain.repaintScreen();
    }

    public static void processResponse131203080(byte[] p) {
        processResponse131137544(p);
        // After an add, the alert form 19 closes if it is on top.
        if (AppMain.peekScreen() == screens[19]) AppMain.popScreen();
    }

    public static void processResponse131268616(byte[] p) {
        processResponse131137544(p);
    }

    private static void addAlert(GameCanvas c) {
        ByteReader.begin();
        ByteReader.put(itemIds[listIndex(c, "lst_instr")], 4);
        ByteReader.put(parsePrice(fieldText(c, "e_level"), 0), 8);
        // Direction and window go as single bytes; chk_w2 wins over chk_w1, and neither gives 0.
        ByteReader.put(isChecked(c, "chk_below") ? 1 : 0, 1);
        ByteReader.put(isChecked(c, "chk_w2") ? 2 : isChecked(c, "chk_w1") ? 1 : 0, 1);
        ByteReader.send(131203080);
    }

    /** Deletes alert i (popup 70) and shows the list again. */
    public static void deleteIndex(int i) {
        ByteReader.begin();
        ByteReader.put(i, 4);
        ByteReader.send(131268616);
        // Screen 12 opens at once; the reply later refills its list.
        openScreen((byte) 12);
    }

    /** An alert whose level the bid crosses sounds, opens its window and goes. */
    private static void checkAlerts(int code, long bid) {
        for (int i = 0; alertInstrs != null && i < alertInstrs.length; i++) {
            // Direction 0 fires once the bid is at or above the level, direction 1 once it is at
            // or below.
            if (alertInstrs[i] != code || (alertDirections[i] == 0 ? bid < alertLevels[i] : bid > alertLevels[i])) continue;
            // The sentinel level stops the alert firing again and marks it as already sent for the
            // count below.
            alertLevels[i] = alertDirections[i] == 0 ? Long.MAX_VALUE : Long.MIN_VALUE;
            AppMain.playAlert();
            activeItemId = code;
            // Window mode 1 opens deal screen 9, mode 2 requests the chart.
            if (alertWindowModes[i] == 1) go(9);
            else if (alertWindowModes[i] == 2) requestChart();
            int sent = 0; // alerts before i already sent for deletion: the server's list is shorter by them
            for (int j = 0; j < i; j++) if (alertLevels[j] == Long.MAX_VALUE || alertLevels[j] == Long.MIN_VALUE) sent++;
            ByteReader.begin();
            // Example: alerts 0 and 2 fire in turn; when 2 fires, alert 0 already holds a
            // sentinel, so index 1 is sent.
            ByteReader.put(i - sent, 4);
            ByteReader.send(131268616);
        }
    }
}
