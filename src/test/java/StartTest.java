import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void startShowsLoginScreenWithFontsAndClock() {
        assertEquals(0, Phone.top().getScreenId());
        assertEquals("Вход", Phone.top().titleLabel.text);
        assertNotNull(AppMain.mediumFontImage);
        assertNotNull(AppMain.timeLabel);
    }
}
