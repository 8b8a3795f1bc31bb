/*
 * Logs in with no server listening and expects the no-connection dialog and no logged-in session.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NoServerTest {

    @Test
    public void loginWithoutServerShowsTheError() throws Exception {
        Phone.start(false);
        Phone.login("real", "real");
        assertEquals("Нет связи с сервером.", Phone.dialog());
        assertFalse(ByteReader.loggedIn);
    }
}
