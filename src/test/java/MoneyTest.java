/*
 * Runs deposits and withdrawals on one training account through the money menu, reading the result
 * dialog that TradingTest.done returns after the confirming key. Tests run in name order, so b's
 * balance check counts the 5000 deposited in a.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoneyTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.newAccount("money");
    }

    /**
     * Opens the money menu with '7' from an empty stack. Digit 1 picks the deposit form and digit
     * 2 the withdrawal form.
     */
    static void money(char d) {
        AppMain.trimScreens(true);
        Phone.press('7');
        Phone.press(d);
    }

    static String withdraw(String amount) throws Exception {
        money('2');
        Phone.type("e_w_amount", amount);
        Phone.focus("chk_r_wm");
        Phone.action(Canvas.FIRE);
        Phone.type("e_wallet", "R123456789012");
        return TradingTest.done(GameCanvas.SOFT_LEFT);
    }

    @Test
    public void a_depositOnATrainingAccountIsAccepted() throws Exception {
        money('1');
        Phone.type("e_amount", "5000");
        assertEquals("Заявка на внесение средств принята. Если ваш счет учебный, средства добавлены на Ваш счет.", TradingTest.done(GameCanvas.SOFT_LEFT));
        assertEquals(47, Phone.top().getScreenId());
    }

    @Test
    public void b_withdrawalLowersTheBalance() throws Exception {
        assertEquals("Заявка на списание средств принята. Если ваш счет учебный, количество средств на счете уменьшено на 1000 руб.", withdraw("1000"));
        assertEquals(47, Phone.top().getScreenId());
        // The saved payment details join a prefix for the chosen system with the wallet number
        // typed.
        assertEquals("WMR:R123456789012", GameCanvas.paymentDetails);
        AppMain.trimScreens(true);
        Phone.press('5');
        // Index 13 holds the first value cell of the summary, beside the balance label at index 0,
        // and must read 14000 after these two requests.
        Phone.waitFor(() -> "14000".equals(TablesTest.cell(GameCanvas.summaryNames, GameCanvas.summaryCells, 1, 13)));
    }

    @Test
    public void c_withdrawalRulesShowTheirMessages() throws Exception {
        assertEquals("На счете нет достаточной суммы.", withdraw("99000"));
        // The first amount is above the balance and the second is below the 100 minimum, and each
        // gives its own message.
        assertEquals("Заявка на списание средств ОТКЛОНЕНА. Минимальная сумма списания на электронные системы расчетов 100 рублей. ", withdraw("50"));
    }

    @Test
    public void d_paymentSystemRelabelsTheWalletField() throws Exception {
        money('2');
        GameCanvas c = Phone.top();
        Phone.focus("chk_r_wm");
        Phone.action(Canvas.FIRE);
        assertEquals("Номер кошелька WebMoney:", GameCanvas.fieldText(c, "l_n_k"));
        assertTrue(c.findItem("chk_w_z").visible);
        Phone.focus("chk_r_ya");
        Phone.action(Canvas.FIRE);
        assertEquals("Номер кошелька Яндекс.Деньги:", GameCanvas.fieldText(c, "l_n_k"));
        assertFalse(c.findItem("chk_w_z").visible);
        assertFalse(GameCanvas.isChecked(c, "chk_r_wm"));
    }
}
