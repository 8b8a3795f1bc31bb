/*
 * Checks the positions, closed deals, summary, settings, quotes, margin, tick and operations
 * tables of a training account set up with three open positions and two pending orders. Tests run
 * in name order: a closes one position, which c and d then count.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TablesTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.newAccount("tables");
        for (int i = 0; i < 3; i++) {
            open('6', '1');
            // Waits for the price to show in l_ask so that SOFT_RIGHT confirms the deal only once
            // the price has loaded.
            Phone.waitFor(() -> GameCanvas.fieldText(Phone.top(), "l_ask").startsWith("Покупка: 1."));
            TradingTest.done(GameCanvas.SOFT_RIGHT);
        }
        for (int i = 0; i < 2; i++) {
            open('6', '4');
            // Each pending order gets its own price, 1.0000 then 1.0001.
            Phone.type("e_price", "1.000" + i);
            TradingTest.done(GameCanvas.SOFT_LEFT);
        }
        TradingTest.counts(3, 2);
    }

    static TableView open(char... digits) {
        AppMain.trimScreens(true);
        for (char d : digits) Phone.press(d);
        return (TableView) Phone.top().findItem("t");
    }

    /**
     * Decodes cells[index] against the byte array of the given row.
     */
    static String cell(byte[][] names, short[] cells, int row, int index) {
        return GameCanvas.cellText(names[row], cells[index]);
    }

    @Test
    public void a_positionsShowATotalRowAndTheSelectedOneCloses() throws Exception {
        TableView t = open('0', '8');
        // Mode 3 is the full position view with 16 cells per row. It holds three positions and a
        // total row, whose label sits at index 48.
        assertEquals(3, t.mode);
        assertEquals(4, t.getRowCount());
        assertEquals("Итого", cell(GameCanvas.positionNames, GameCanvas.positionCells, 3, 3 * 16));
        t = open('2');
        assertEquals(8, t.mode);
        assertEquals("Итого", cell(GameCanvas.positionNames, GameCanvas.positionShortCells, 3, 3 * 4));
        Phone.action(Canvas.DOWN);
        assertEquals(1, GameCanvas.selectedPosition);
        // In the short view each row has four cells, so row 1 starts at index 4. After closing
        // that position, no remaining row may start with the same text.
        String second = cell(GameCanvas.positionNames, GameCanvas.positionShortCells, 1, 4);
        TradingTest.done(GameCanvas.SOFT_LEFT);
        TradingTest.counts(2, 2);
        for (int row = 0; row < 2; row++) assertNotEquals(second, cell(GameCanvas.positionNames, GameCanvas.positionShortCells, row, row * 4));
    }

    @Test
    public void c_closedDealsTodayAndSinceADate() throws Exception {
        TableView t = open('4');
        Phone.waitFor(() -> GameCanvas.closedDealCount == 1);
        assertEquals(1, t.getRowCount());
        assertEquals(14, open('0', '0').getColumnCount());
        open('0', '7');
        Phone.focus("chk_from");
        Phone.action(Canvas.FIRE);
        // Zeroing the count first makes the wait below pass only on the reply for this date
        // request.
        GameCanvas.closedDealCount = 0;
        Phone.press(GameCanvas.SOFT_LEFT);
        Phone.waitFor(() -> Phone.top().getScreenId() == 53 && GameCanvas.closedDealCount == 1);
        Phone.press('*');
        // A date far ahead leaves no closed deals after it.
        Phone.type("ed", "1.1.2100");
        Phone.press(GameCanvas.SOFT_LEFT);
        Phone.waitFor(() -> Phone.top().getScreenId() == 53 && GameCanvas.closedDealCount == 0);
    }

    @Test
    public void d_accountSummaryHidesRowFiveForATrainingAccount() throws Exception {
        TableView t = open('5');
        Phone.waitFor(() -> GameCanvas.summaryCells != null);
        // A training account shows 12 summary rows, one fewer than a real account. Value cells
        // start at index 13, so 13 + 6 is the open-position count, which is 2 after one position
        // was closed.
        assertEquals(12, t.getRowCount());
        assertEquals("Баланс", cell(GameCanvas.summaryNames, GameCanvas.summaryCells, 0, 0));
        assertEquals("Кредит", cell(GameCanvas.summaryNames, GameCanvas.summaryCells, 0, 5));
        assertEquals("Позиций", cell(GameCanvas.summaryNames, GameCanvas.summaryCells, 0, 6));
        assertEquals("2", cell(GameCanvas.summaryNames, GameCanvas.summaryCells, 1, 13 + 6));
    }

    @Test
    public void e_settingsQuoteSummaryMarginTicksAndOperations() throws Exception {
        TableView t = open('0', '1');
        Phone.waitFor(() -> t.getRowCount() > 0);
        // Index rowCount is the first cell of the second column, and with row 1's data it holds
        // the login of this account.
        assertEquals("tables", cell(GameCanvas.settingNames, GameCanvas.settingCells, 1, t.getRowCount()));
        TableView q = open('0', '2');
        Phone.waitFor(() -> q.getRowCount() == 6);
        assertEquals("EURUSD", cell(GameCanvas.quoteNames, GameCanvas.quoteCells, 0, 0));
        assertTrue(cell(GameCanvas.quoteNames, GameCanvas.quoteCells, 1, 6).startsWith("1.0"));
        TableView m = open('0', '3');
        Phone.waitFor(() -> m.getRowCount() == 6);
        open('0', '4');
        Phone.waitFor(() -> GameCanvas.tickCount == 6);
        assertEquals("GBPUSD", cell(GameCanvas.tickNames, GameCanvas.tickCells, 1, 23));
        open('7', '3');
        Phone.waitFor(() -> GameCanvas.operationCount == 1);
    }
}
