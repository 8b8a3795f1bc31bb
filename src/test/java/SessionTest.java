/*
 * Walks one MIDlet session from the login screen through registration to the main menu, with the
 * tests in name order relying on the screen and static state each leaves behind. The steps are a
 * refused password, a first registration, and a refused duplicate followed by a second login on
 * the same form. Login and menu checks then run as the contest account just made.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void a_wrongPasswordIsRefused() throws Exception {
        Phone.login("real", "wrong");
        assertEquals("Неверный логин пароль", Phone.dialog());
        Phone.press(GameCanvas.SOFT_LEFT);
        assertEquals(0, Phone.top().getScreenId());
    }

    @Test
    public void b_registrationGivesAnAccountAndFillsTheLogin() throws Exception {
        Phone.press(GameCanvas.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.top().getScreenId() == 1);
        Phone.type("e_r_login", "anna");
        Phone.type("e_r_pass", "secret");
        Phone.type("e_r_name", "Анна");
        Phone.type("e_r_mail", "anna@example.org");
        Phone.press(GameCanvas.SOFT_LEFT);
        // The dialog carries the account number given, and registeredLogin keeps the login that
        // the login screen then shows.
        assertTrue(Phone.dialog().startsWith("Регистрация прошла успешно. Присвоен номер счета 1000"));
        assertEquals("anna", GameCanvas.registeredLogin);
        Phone.press(GameCanvas.SOFT_LEFT);
        assertEquals(0, Phone.top().getScreenId());
        assertEquals("anna", GameCanvas.fieldText(Phone.top(), "e_login"));
    }

    @Test
    public void c_sameLoginAgainIsRefused() throws Exception {
        Phone.press(GameCanvas.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.top().getScreenId() == 1);
        Phone.type("e_r_login", "anna");
        Phone.focus("chk_contest");
        Phone.action(javax.microedition.lcdui.Canvas.FIRE);
        assertTrue(GameCanvas.isChecked(Phone.top(), "chk_contest"));
        // Ticking the contest radio unticks the training one, since both are in the same group.
        assertFalse(GameCanvas.isChecked(Phone.top(), "chk_training"));
        Phone.press(GameCanvas.SOFT_LEFT);
        assertTrue(Phone.dialog().startsWith("Регистрация не завершена"));
        // After a refusal, the refused login is kept in altRegisteredLogin and the form stays open
        // for a second try.
        assertEquals("anna", GameCanvas.altRegisteredLogin);
        Phone.press(GameCanvas.SOFT_LEFT);
        // a new login: a contest account
        Phone.type("e_r_login", "boris");
        Phone.press(GameCanvas.SOFT_LEFT);
        assertTrue(Phone.dialog().startsWith("Регистрация прошла успешно"));
        Phone.press(GameCanvas.SOFT_LEFT);
        assertEquals("boris", GameCanvas.fieldText(Phone.top(), "e_login"));
    }

    @Test
    public void d_loginOpensTheMainMenu() throws Exception {
        // Login uses the login field filled by the last successful registration. The account type
        // of that contest account reads 1.
        Phone.press(GameCanvas.SOFT_LEFT);
        Phone.waitFor(() -> Phone.top().getScreenId() == 47);
        assertTrue(GameCanvas.accountNumber >= 100001);
        assertEquals(1, GameCanvas.accountType);
        assertTrue(ByteReader.loggedIn);
        Phone.waitFor(() -> GameCanvas.itemCount == 6);
    }

    @Test
    public void e_menuPopupItemActsAsItsDigit() throws Exception {
        // SOFT_LEFT on the main menu opens popup screen 65, and its second entry leads to screen
        // 49, as that entry's digit would.
        Phone.press(GameCanvas.SOFT_LEFT);
        Phone.waitFor(() -> Phone.top().getScreenId() == 65);
        Phone.action(javax.microedition.lcdui.Canvas.DOWN);
        Phone.action(javax.microedition.lcdui.Canvas.FIRE);
        Phone.waitFor(() -> Phone.top().getScreenId() == 49);
        // '*' returns from screen 49 so that '8' opens news from the main menu.
        Phone.press('*');
        Phone.press('8');
        Phone.waitFor(() -> Phone.top().getScreenId() == 11);
    }

    @Test
    public void f_contestAccountTakesNoDeposit() throws Exception {
        AppMain.trimScreens(true);
        Phone.press('7');
        Phone.press('1');
        Phone.type("e_amount", "100");
        Phone.press(GameCanvas.SOFT_LEFT);
        assertEquals("На конкурсный счет нельзя внести средства.", Phone.dialog());
    }
}
