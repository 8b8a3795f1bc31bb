/*
 * Checks the quote table, chart, watch list, news and specification screens of one training
 * account through key presses, waiting on static fields filled from server replies. Tests run in
 * name order and build on each other: c cuts the watch list down to one pair, which e then expects
 * to be selected.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MarketTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.newAccount("market");
    }

    static void menu(char... digits) throws Exception {
        AppMain.trimScreens(true);
        for (char d : digits) Phone.press(d);
    }

    @Test
    public void a_quotesMoveAndColourTheirCells() throws Exception {
        menu('1');
        assertEquals(48, Phone.top().getScreenId());
        TableView t = GameCanvas.tableOf(48);
        assertEquals(6, t.getRowCount());
        String first = GameCanvas.itemBids[0];
        // Waits for a later quote to replace the first bid text and set a trend, which shows that
        // the cell updates.
        Phone.waitFor(() -> !GameCanvas.itemBids[0].equals(first) && GameCanvas.itemBidTrends[0] != 0);
        assertTrue(GameCanvas.itemBids[0].startsWith("1.0"));
        Phone.action(Canvas.DOWN);
        assertEquals(GameCanvas.itemIds[1], GameCanvas.selectedItemId);
    }

    @Test
    public void b_chartOfTheSelectedPairDraws() throws Exception {
        menu('1');
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        // The range label fills only after the chart data arrives, so the wait checks that it is
        // non-empty as well as checking the screen id.
        Phone.waitFor(() -> Phone.top().getScreenId() == 7 && GameCanvas.fieldText(Phone.top(), "l_range").length() > 0);
        assertEquals(GameCanvas.itemNames[GameCanvas.itemIndexOf(GameCanvas.selectedItemId)], Phone.top().titleLabel.text);
        assertTrue(GameCanvas.fieldText(Phone.top(), "l_range").matches("\\d+\\.\\d{4} - \\d+\\.\\d{4}"));
    }

    @Test
    public void c_watchListShowsJustTheWatchedPairs() throws Exception {
        menu('0', '6');
        GameCanvas c = Phone.top();
        assertEquals(8, c.getScreenId());
        Phone.focus("chk_track");
        Phone.action(Canvas.FIRE);
        // The box shows the tick of the pair the list shows. Two steps right reach a pair that is
        // unticked, and two steps left return to the first pair with its new tick kept.
        Phone.focus("lst_tp");
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.RIGHT);
        assertFalse(GameCanvas.isChecked(c, "chk_track"));
        Phone.focus("chk_track");
        Phone.action(Canvas.FIRE);
        Phone.focus("lst_tp");
        Phone.action(Canvas.LEFT);
        Phone.action(Canvas.LEFT);
        assertTrue(GameCanvas.isChecked(c, "chk_track"));
        Phone.press(GameCanvas.SOFT_LEFT);
        // Saving applies the watch list: only the two ticked pairs stay, itemOrder maps them in
        // list order, and the quote table shrinks to two rows.
        Phone.waitFor(() -> GameCanvas.itemCount == 2);
        assertEquals("EURUSD", GameCanvas.itemNames[GameCanvas.itemOrder[0]]);
        assertEquals("USDJPY", GameCanvas.itemNames[GameCanvas.itemOrder[1]]);
        assertEquals(2, GameCanvas.tableOf(48).getRowCount());
        // reopened, each pair shows its saved tick: EURUSD off, USDJPY on and the list left there
        menu('0', '6');
        Phone.focus("chk_track");
        Phone.action(Canvas.FIRE);
        Phone.focus("lst_tp");
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.RIGHT);
        Phone.press(GameCanvas.SOFT_LEFT);
        Phone.waitFor(() -> GameCanvas.itemCount == 1);
        menu('0', '6');
        assertFalse(GameCanvas.isChecked(c, "chk_track"));
        // a tick left with Назад is not kept
        Phone.focus("chk_track");
        Phone.action(Canvas.FIRE);
        Phone.press(GameCanvas.SOFT_RIGHT);
        menu('0', '6');
        assertFalse(GameCanvas.isChecked(c, "chk_track"));
    }

    @Test
    public void d_newsHeadlinesOpenTheirText() throws Exception {
        // Emptying titles makes the wait below pass only on a fresh news reply. More than one item
        // is needed because item 1 is opened.
        NewsPanel.titles = new String[0];
        menu('8');
        assertEquals(11, Phone.top().getScreenId());
        Phone.waitFor(() -> NewsPanel.titles.length > 1);
        Phone.press(GameCanvas.SOFT_LEFT);
        assertEquals(69, Phone.top().getScreenId());
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        assertEquals(11, Phone.top().getScreenId());
        // describe(1) joins the time, title, a break tag and the text, which is what the label
        // must show for the second headline.
        assertEquals(NewsPanel.describe(1), GameCanvas.fieldText(Phone.top(), "l_news"));
    }

    @Test
    public void e_specificationNamesThePairOfItsListAndAnotherCanBeChosen() throws Exception {
        menu('1'); // USDJPY, the one watched pair (c), is the chosen one
        menu('0', '5');
        assertEquals(62, Phone.top().getScreenId());
        OptionList list = (OptionList) Phone.top().findItem("lst_i");
        Phone.waitFor(() -> GameCanvas.paramCount > 2 && pair().equals("USDJPY"));
        assertEquals("USDJPY", list.getSelectedItem());
        // DOWN then UP returns focus to the pair list, so RIGHT steps it to the next pair.
        Phone.action(Canvas.DOWN); // into the table, and back up to the list
        Phone.action(Canvas.UP);
        Phone.action(Canvas.RIGHT);
        Phone.waitFor(() -> pair().equals("USDCHF"));
        assertEquals("USDCHF", list.getSelectedItem());
    }

    /**
     * Cell 1 of the specification data, taken as the pair the reply describes.
     */
    static String pair() {
        return GameCanvas.cellText(GameCanvas.paramData, GameCanvas.paramCells[1]);
    }
}
