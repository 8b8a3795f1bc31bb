/*
 * Drives the price-alert screens through key presses on one shared training account, adding alerts
 * with a helper and feeding quotes to check which alerts fire and are removed. Levels are kept as
 * the price times 10000, so 0.5000 is stored as 5000 and 2.0000 as 20000. The tests run in name
 * order and share the alert list, so b starts with the one alert that a leaves.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AlertsTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.newAccount("alerts");
    }

    /** Adds an alert on EURUSD from the alerts screen; below and window pick the radios. */
    static void add(String level, boolean below, String window) throws Exception {
        // Clearing the screen stack first lets '9' open the alerts list from the main menu,
        // whatever the previous step left open.
        AppMain.trimScreens(true);
        Phone.press('9');
        Phone.waitFor(() -> GameCanvas.alertInstrs != null);
        // The count taken before submitting is what the final wait compares against. The wait
        // passes only once exactly one alert has been added and screen 12 is back on top.
        int before = GameCanvas.alertInstrs.length;
        Phone.press(GameCanvas.SOFT_LEFT);
        assertEquals(19, Phone.top().getScreenId());
        Phone.type("e_level", level);
        Phone.focus(below ? "chk_below" : "chk_above");
        Phone.action(Canvas.FIRE);
        Phone.focus(window);
        Phone.action(Canvas.FIRE);
        Phone.press(GameCanvas.SOFT_LEFT);
        Phone.waitFor(() -> GameCanvas.alertInstrs.length == before + 1 && Phone.top().getScreenId() == 12);
    }

    @Test
    public void a_twoAlertsAddedShowAndOneDeletedGoes() throws Exception {
        add("2.0000", false, "chk_w0");
        add("0.5000", true, "chk_w0");
        TableView t = (TableView) Phone.top().findItem("t");
        Phone.waitFor(() -> t.getRowCount() == 2);
        // The second alert was added with below set, and its direction reads 1.
        assertEquals(1, GameCanvas.alertDirections[1]);
        Phone.action(Canvas.FIRE);
        assertEquals(70, Phone.top().getScreenId());
        Phone.action(Canvas.FIRE);
        Phone.waitFor(() -> GameCanvas.alertInstrs.length == 1);
        assertEquals(12, Phone.top().getScreenId());
        assertEquals(5000, GameCanvas.alertLevels[0]);
    }

    @Test
    public void b_crossedAlertsOpenTheirWindowAndGo() throws Exception {
        add("1.5000", false, "chk_w2");
        Phone.quote(1, 14000, 14002);
        assertEquals(2, GameCanvas.alertInstrs.length); // not crossed yet
        Phone.quote(1, 15001, 15003);
        Phone.waitFor(() -> Phone.top().getScreenId() == 7 && GameCanvas.alertInstrs.length == 1);
        add("0.9000", true, "chk_w1");
        Phone.quote(1, 8999, 9001);
        Phone.waitFor(() -> Phone.top().getScreenId() == 9 && GameCanvas.alertInstrs.length == 1);
        assertEquals(5000, GameCanvas.alertLevels[0]);
        // two crossed by one quote go, and the alert after them stays
        add("1.5000", false, "chk_w0");
        add("1.6000", false, "chk_w0");
        add("2.0000", false, "chk_w0");
        Phone.quote(1, 16500, 16502);
        Phone.waitFor(() -> GameCanvas.alertInstrs.length == 2);
        assertEquals(20000, GameCanvas.alertLevels[1]);
    }
}
