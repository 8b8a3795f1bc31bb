/*
 * Logs in to a real account, type 10, and checks what differs from a training one. The summary
 * keeps all 13 rows, a deposit opens screen 43 with the new balance, and a bank withdrawal opens
 * notice screen 44 naming the payment details and a contact address.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RealAccountTest {

    @Test
    public void realAccountSeesRowFiveTheDepositScreenAndTheWithdrawalNotice() throws Exception {
        Phone.start();
        Phone.login("real", "real");
        Phone.waitFor(() -> Phone.top().getScreenId() == 47);
        assertEquals(10, GameCanvas.accountType);
        TableView t = TablesTest.open('5');
        Phone.waitFor(() -> GameCanvas.summaryCells != null);
        assertEquals(13, t.getRowCount());
        MoneyTest.money('1');
        Phone.type("e_amount", "5000");
        Phone.press(GameCanvas.SOFT_LEFT);
        Phone.waitFor(() -> Phone.top().getScreenId() == 43);
        Phone.waitFor(() -> GameCanvas.fieldText(Phone.top(), "l_balance").equals("Баланс: 55000 руб."));
        MoneyTest.money('2');
        Phone.type("e_w_amount", "1000");
        Phone.focus("chk_r_bank_ru");
        Phone.action(Canvas.FIRE);
        // Picking the bank radio makes the details prefix read BANK, as the notice check below
        // expects.
        Phone.type("e_wallet", "40817810000000000001");
        Phone.press(GameCanvas.SOFT_LEFT);
        Phone.waitFor(() -> Phone.top().getScreenId() == 44);
        assertTrue(GameCanvas.fieldText(Phone.top(), "l_notice").contains("BANK:40817810000000000001"));
        assertEquals("dealer@broker.example", GameCanvas.fieldText(Phone.top(), "l_email"));
    }
}
