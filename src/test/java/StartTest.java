/*
 * Checks single widgets and the login screen of a MIDlet with no account logged in: the clock,
 * byte text drawing, date and number fields, radio groups, checkboxes and option lists. The tests
 * carry no fixed order, so each test that opens a screen presses '*' at the end to leave the login
 * screen on top for the others.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void startShowsLoginScreenWithClock() {
        assertEquals(0, Phone.top().getScreenId());
        assertEquals("Вход", Phone.top().titleLabel.text);
        // The clock label is five characters long.
        assertEquals(5, AppMain.timeLabel.length());
    }

    @Test
    public void byteTextLeavesTheClipAsItFoundIt() {
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(218, 160).getGraphics();
        AppMain.drawBytesText(g, new byte[] { 33, 34, (byte) 0xFF }, 0, 10, 10, 0, 2);
        // The text is drawn with its own clip, and after the call the clip width is back to the
        // full 218 of the image.
        assertEquals(218, g.getClipWidth());
    }

    @Test
    public void dateFieldTakesDatesAndRefusesOtherText() throws Exception {
        GameCanvas.openScreen((byte) 28);
        Phone.type("ed", "1.2.2026");
        // A date with a one-digit day and month is padded. Text that is not a date, or a date with
        // month 13, is refused and the old value stays.
        assertEquals("01.02.2026", GameCanvas.fieldText(Phone.top(), "ed"));
        Phone.type("ed", "abc");
        assertEquals("01.02.2026", GameCanvas.fieldText(Phone.top(), "ed"));
        Phone.type("ed", "31/13/2026");
        assertEquals("01.02.2026", GameCanvas.fieldText(Phone.top(), "ed"));
        // choosing "from date" fills today's date, as the screen's rule says
        Phone.focus("chk_from");
        Phone.action(Canvas.FIRE);
        assertEquals(GameCanvas.getDefaultDate(), GameCanvas.fieldText(Phone.top(), "ed"));
        Phone.press('*');
    }

    @Test
    public void numericFieldKeepsNumbersOnly() throws Exception {
        GameCanvas.openScreen((byte) 6);
        Phone.type("e_amount", "250");
        assertEquals("250", GameCanvas.fieldText(Phone.top(), "e_amount"));
        Phone.type("e_amount", "");
        // An empty number field is shown as 0.
        assertEquals("0", GameCanvas.fieldText(Phone.top(), "e_amount"));
        Phone.press('*');
    }

    @Test
    public void radioGroupKeepsOneAndCheckboxToggles() throws Exception {
        GameCanvas.openScreen((byte) 19);
        GameCanvas c = Phone.top();
        Phone.focus("chk_w2");
        Phone.action(Canvas.FIRE);
        assertTrue(GameCanvas.isChecked(c, "chk_w2"));
        assertFalse(GameCanvas.isChecked(c, "chk_w0"));
        Phone.action(Canvas.FIRE); // a chosen radio stays chosen
        assertTrue(GameCanvas.isChecked(c, "chk_w2"));
        assertTrue(GameCanvas.isChecked(c, "chk_above")); // the other group is untouched
        Phone.press('*');
        GameCanvas.openScreen((byte) 10);
        Phone.focus("chk_trailing");
        Phone.action(Canvas.FIRE);
        assertTrue(GameCanvas.isChecked(Phone.top(), "chk_trailing"));
        // Ticking the box makes e_dl_prod show 20, and RIGHT on a ticked checkbox toggles it off.
        assertEquals("20", GameCanvas.fieldText(Phone.top(), "e_dl_prod"));
        Phone.action(Canvas.RIGHT);
        assertFalse(GameCanvas.isChecked(Phone.top(), "chk_trailing"));
        Phone.press('*');
    }

    @Test
    public void optionListStepsAndPopupChoiceLands() throws Exception {
        GameCanvas.openScreen((byte) 26);
        Phone.focus("lst_kind");
        OptionList kind = (OptionList) Phone.top().findItem("lst_kind");
        // From index 0, LEFT wraps to the last item and RIGHT wraps back to index 0.
        Phone.action(Canvas.LEFT);
        assertEquals("Sell Stop", kind.getSelectedItem());
        Phone.action(Canvas.RIGHT);
        assertEquals(0, kind.getSelectedIndex());
        Phone.action(Canvas.FIRE);
        assertTrue(Phone.top().popupHeight > 0);
        Phone.action(Canvas.DOWN);
        // Two steps down from index 0 in the popup land on index 2, which SOFT_LEFT confirms
        // without leaving screen 26.
        Phone.action(Canvas.DOWN);
        Phone.press(GameCanvas.SOFT_LEFT);
        assertEquals(26, Phone.top().getScreenId());
        assertEquals("Buy Stop", kind.getSelectedItem());
        Phone.press('*');
    }
}
