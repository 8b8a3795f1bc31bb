import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

/** Test helper: the dealer-server stand-in on a free port and the MIDlet in headless MicroEmulator. */
public class Phone {

    static Process server;

    /** Starts the server and the MIDlet; returns when the login screen shows. */
    static void start() throws Exception {
        start(true);
    }

    static void start(boolean withServer) throws Exception {
        int port;
        // Port 0 lets the system choose a free port. The socket is closed so the server can bind
        // that port next.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        if (withServer) {
            server = new ProcessBuilder("java", "stubs/DealerServer.java", "" + port).redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
            // This blocks until the server reports it is listening, so the MIDlet never connects
            // too early. If the server exits first, readLine returns null and this throws.
            while (!out.readLine().contains("listening")) { }
            // The server process is destroyed when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        }
        File jad = File.createTempFile("forex", ".jad");
        try (FileWriter w = new FileWriter(jad)) {
            // The Forex-Server property points the MIDlet at this port.
            w.write("MIDlet-1: Forex, , ForexMIDlet\nMIDlet-Name: Forex\nMIDlet-Vendor: Forex\nMIDlet-Version: 1.0.0\n"
                    + "Forex-Server: socket://127.0.0.1:" + port + "\n");
        }
        // The emulator runs on its own thread so start can go on to poll for the screens.
        new Thread(() -> org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", jad.getPath(), "ForexMIDlet" })).start();
        waitFor(() -> ForexMIDlet.instance != null);
        // Screen 0 is the login screen.
        waitFor(() -> top() != null && top().getScreenId() == 0);
    }

    interface Check { boolean ok(); }

    /**
     * This polls up to 150 times at 100 ms, about 15 s in all. A RuntimeException from the check,
     * such as a screen not yet built, counts as not ready.
     */
    static void waitFor(Check c) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            try {
                if (c.ok()) return;
            } catch (RuntimeException e) {
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out; top screen " + (top() == null ? "none" : top().getScreenId() + "/" + top().dialogId));
    }

    /** A quote (type 4) of instrument code at bid / ask arrives, as if the server had sent it. */
    static void quote(int code, long bid, long ask) throws InterruptedException {
        // The buffer is big-endian: type 4 at byte 0, length 48 at byte 8, count 1 at byte 20,
        // code at byte 24, then bid and ask as longs at bytes 28 and 36.
        java.nio.ByteBuffer m = java.nio.ByteBuffer.allocate(48).putInt(0, 4).putInt(8, 48).putInt(20, 1);
        m.putInt(24, code).putLong(28, bid).putLong(36, ask).putInt(44, 1200);
        // The message goes into the last queue slot under queueLock, and the ready flag is raised,
        // as a server reply would be.
        synchronized (ByteReader.queueLock) {
            int slot = ByteReader.payloads.length - 1;
            ByteReader.types[slot] = 4;
            ByteReader.payloads[slot] = m.array();
            ByteReader.ready = true;
        }
        // This returns only once the bid shows in the item list in its formatted form.
        waitFor(() -> GameCanvas.itemBids[GameCanvas.itemIndexOf(code)].equals(GameCanvas.formatPrice(bid)));
    }

    static GameCanvas top() {
        return (GameCanvas) AppMain.peekScreen();
    }

    static void press(int key) {
        AppMain.mainScreen.keyPressed(key);
    }

    /** Presses the key of a game action (Canvas.FIRE, UP, DOWN, LEFT, RIGHT). */
    static void action(int gameAction) {
        press(AppMain.mainScreen.getKeyCode(gameAction));
    }

    /** Focuses a widget of the top screen. */
    static void focus(String name) {
        top().setCursor((short) top().findItem(name).index);
    }

    /** Types text into a field as a user does: FIRE opens the phone's text box, OK keeps what was typed. */
    static void type(String name, String text) {
        TextInputItem e = (TextInputItem) top().findItem(name);
        focus(name);
        action(javax.microedition.lcdui.Canvas.FIRE);
        ((TextBox) e.textBox).setString(text);
        // An OK command keeps the typed text, the same as a user accepting the text box.
        e.commandAction(new Command("Запомнить", Command.OK, 1), e.textBox);
    }

    /** The text of the top dialog, waiting for it. */
    static String dialog() throws InterruptedException {
        // -2 is taken as no dialog. The dialog's text is its first widget.
        waitFor(() -> top().dialogId != -2);
        return ((RichLabel) top().widgets.elementAt(0)).text;
    }

    static void login(String login, String password) throws InterruptedException {
        type("e_login", login);
        type("e_pass", password);
        press(GameCanvas.SOFT_LEFT);
    }

    /** Registers a training account and logs in with it. */
    static void newAccount(String login) throws InterruptedException {
        // Soft-right on the login screen opens registration on screen 1.
        press(GameCanvas.SOFT_RIGHT);
        waitFor(() -> top().getScreenId() == 1);
        type("e_r_login", login);
        type("e_r_pass", "pw");
        type("e_r_name", "Иван");
        type("e_r_mail", "ivan@example.org");
        press(GameCanvas.SOFT_LEFT);
        dialog();
        // Dismissing the dialog returns to login, where registration has already filled the login
        // field, so soft-left logs straight in.
        press(GameCanvas.SOFT_LEFT);
        waitFor(() -> top().getScreenId() == 0);
        press(GameCanvas.SOFT_LEFT);
        waitFor(() -> top().getScreenId() == 47 && GameCanvas.itemCount > 0);
    }
}
