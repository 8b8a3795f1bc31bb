/*
 * JUnit tests that drive the trading menus through simulated key presses and check the dialogs,
 * screens and position and order tables that result. The tests share one account, created once in
 * start(), and run in name order. Each expected count builds on the tests before it: positions go
 * 1, 2, 2, 3 and then 2, 1, and orders go 1, 3 and back to 1. The helper trade walks from the main
 * menu into a trading item, done answers a dialog and returns its text, and counts waits for the
 * table totals.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order is required because counts(...) and position(row, ...) assume the positions and
 * orders left by the earlier tests. Running one test alone or reordering them changes every
 * expected total.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TradingTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        // Every test trades on this one account, so its positions and orders carry from test to
        // test.
        Phone.newAccount("trader");
    }

    /** From the main menu: Торговля, then item d. */
    static GameCanvas trade(char d) throws Exception {
        AppMain.trimScreens(true);
        Phone.press('6');
        Phone.press(d);
        return Phone.top();
    }

    /** Presses key and closes the dialog that answers it; returns the dialog's text. */
    static String done(int key) throws Exception {
        Phone.press(key);
        String text = Phone.dialog();
        Phone.press(GameCanvas.SOFT_LEFT);
        return text;
    }

    static void counts(int positions, int orders) throws Exception {
        // Polls until both totals match instead of reading them once, so a table that refreshes
        // after the dialog closes still passes.
        Phone.waitFor(() -> GameCanvas.positionCount == positions && GameCanvas.orderCount == orders);
    }

    static String position(int row, int col) {
        // positionCells is flat with 16 cells per row: row 1, column 5 reads index 1 * 16 + 5 =
        // 21.
        return GameCanvas.cellText(GameCanvas.positionNames[row], GameCanvas.positionCells[row * 16 + col]);
    }

    @Test
    public void a_buyOpensAPosition() throws Exception {
        assertEquals(9, trade('1').getScreenId());
        // Waits for the ask label to be filled before buying, so the deal is not sent without a
        // price.
        Phone.waitFor(() -> GameCanvas.fieldText(Phone.top(), "l_ask").startsWith("Покупка: 1.0"));
        assertTrue(done(GameCanvas.SOFT_RIGHT).startsWith("Покупка EURUSD, 1 лот(ов) по цене 1.0"));
        assertEquals(47, Phone.top().getScreenId());
        counts(1, 0);
        assertEquals("Покупка", position(0, 2));
    }

    @Test
    public void b_requoteAcceptedOpensAtTheOfferedPrice() throws Exception {
        trade('1');
        Phone.quote(GameCanvas.currentInstr, 10000, 10002);
        Phone.press(GameCanvas.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.top().getScreenId() == 17);
        assertTrue(GameCanvas.fieldText(Phone.top(), "l_offer").contains(GameCanvas.formatPrice(GameCanvas.offerPrice)));
        String offered = GameCanvas.formatPrice(GameCanvas.offerPrice);
        assertTrue(done(GameCanvas.SOFT_LEFT).endsWith(offered));
        counts(2, 0);
        // Row 1 is the second position, the one opened by this test after a_buyOpensAPosition.
        assertEquals(offered, position(1, 5));
    }

    @Test
    public void c_requoteLeftToExpireOpensNothing() throws Exception {
        trade('1');
        Phone.quote(GameCanvas.currentInstr, 10000, 10002);
        Phone.press(GameCanvas.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.top().getScreenId() == 17);
        // The requote screen is left unanswered until its timer runs out. The test then expects a
        // return to screen 9 with no new position, so the count stays at 2.
        Phone.waitFor(() -> GameCanvas.fieldText(Phone.top(), "l_time").equals("Время вышло"));
        Phone.waitFor(() -> Phone.top().getScreenId() == 9);
        assertEquals(0, GameCanvas.timerMode);
        assertEquals(2, GameCanvas.positionCount);
    }

    @Test
    public void d_quoteIsDealtWithinItsTime() throws Exception {
        trade('3');
        Phone.press(GameCanvas.SOFT_LEFT);
        Phone.waitFor(() -> GameCanvas.fieldText(Phone.top(), "e_q_buy").length() > 0);
        assertEquals("Купить", Phone.top().softKeyBar.rightLabel);
        assertTrue(done(GameCanvas.SOFT_RIGHT).startsWith("Покупка"));
        // The deal at the quoted price adds a third position.
        counts(3, 0);
    }

    @Test
    public void e_quoteExpiresAndTheScreenResets() throws Exception {
        trade('3');
        Phone.press(GameCanvas.SOFT_LEFT);
        Phone.waitFor(() -> GameCanvas.timerMode == 2);
        Phone.waitFor(() -> "Запросить".equals(Phone.top().softKeyBar.leftLabel));
        assertEquals("", GameCanvas.fieldText(Phone.top(), "e_q_buy"));
        assertEquals(0, GameCanvas.timerMode);
    }

    @Test
    public void f_pendingOrderAndOcoPairAppear() throws Exception {
        trade('4');
        Phone.type("e_price", "1.0000");
        assertTrue(done(GameCanvas.SOFT_LEFT).startsWith("Заявка Buy Limit"));
        // The Buy Limit order is the first pending order. The OCO request below adds two more,
        // giving 3.
        counts(3, 1);
        trade('5');
        Phone.type("e_price1", "1.0000");
        Phone.type("e_price2", "1.2000");
        assertTrue(done(GameCanvas.SOFT_LEFT).startsWith("Заявка Покупка"));
        counts(3, 3);
    }

    @Test
    public void h_cancelledOcoOrderGoesWithItsPair() throws Exception {
        GameCanvas c = trade('6');
        // Waits until the order list has loaded before focusing it.
        Phone.waitFor(() -> ((OptionList) c.findItem("lst_orders")).getSelectedItem().length() > 0);
        Phone.focus("lst_orders");
        Phone.action(Canvas.RIGHT);
        // Ticking chk_oo makes the cancellation take the paired order too, so the count drops from
        // 3 to 1.
        Phone.focus("chk_oo");
        Phone.action(Canvas.FIRE);
        assertEquals("Заявка успешно отменена.", done(GameCanvas.SOFT_LEFT));
        counts(3, 1);
    }

    @Test
    public void i_orderAndStopLossChange() throws Exception {
        trade('8');
        Phone.type("e_price", "1.0100");
        assertEquals("Заявка изменена", done(GameCanvas.SOFT_LEFT));
        // orderCells[3] is row 0, column 3 only because it is the first row; other rows would need
        // an offset.
        Phone.waitFor(() -> GameCanvas.cellText(GameCanvas.orderNames[0], GameCanvas.orderCells[3]).equals("1.0100"));
        trade('7');
        Phone.type("e_stop", "50");
        assertEquals("Успешно изменено.", done(GameCanvas.SOFT_LEFT));
        // Column 7 of the first position shows "-" until a stop-loss is set.
        Phone.waitFor(() -> !position(0, 7).equals("-"));
    }

    @Test
    public void j_positionClosesAndACloseRequoteIsAccepted() throws Exception {
        AppMain.trimScreens(true);
        Phone.press('2');
        assertEquals("Открытая позиция успешно закрыта", done(GameCanvas.SOFT_LEFT));
        // One position closed: 3 become 2, and the single pending order is untouched.
        counts(2, 1);
        // Finds the instrument id of the first remaining position by its name, then pushes a new
        // quote for it so the next close is answered with a requote.
        String pair = position(0, 1);
        for (int i = 0; i < GameCanvas.itemNames.length; i++) {
            if (GameCanvas.itemNames[i].equals(pair)) Phone.quote(GameCanvas.itemIds[i], 10000, 10002);
        }
        Phone.press(GameCanvas.SOFT_LEFT);
        // Dialog 7 is expected to carry the dealer's offered price; accepting it closes the
        // position, leaving 1.
        Phone.waitFor(() -> Phone.top().dialogId == 7);
        assertTrue(Phone.dialog().contains(GameCanvas.formatPrice(GameCanvas.dealerPrice)));
        assertEquals("Открытая позиция успешно закрыта", done(GameCanvas.SOFT_LEFT));
        counts(1, 1);
    }

    @Test
    public void k_dealBeyondTheFreeFundsIsRefused() throws Exception {
        trade('1');
        // 500 lots is expected to exceed the account's free funds, so the deal is refused.
        Phone.type("e_lots", "500");
        assertEquals("Недостаточно свободных средств.", done(GameCanvas.SOFT_RIGHT));
    }
}
