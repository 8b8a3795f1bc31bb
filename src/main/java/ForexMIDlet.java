/*
 * Boots the application: the constructor records the static instance and starts the AppMain engine
 * on its own thread. startApp hands this MIDlet to the engine and shows the main screen once,
 * while the start-screen flag is set. destroyApp clears the display before signalling the
 * platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet entry point.
 */
public class ForexMIDlet extends MIDlet {

    // singleton reference for system-level operations
    public static ForexMIDlet instance;

    private AppMain engine;

    public ForexMIDlet() {
        // exit() and destroyApp both read this static, so it must be set before either can run.
        instance = this;
        engine = new AppMain();
        new Thread(engine).start();
    }

    public void startApp() throws MIDletStateChangeException {
        // pass MIDlet reference to engine
        AppMain.setMidlet(this);
        if (GameCanvas.needsStartScreen) {
            AppMain.getDisplay().setCurrent(AppMain.mainScreen);
            // Cleared so that later startApp calls, such as resuming after a pause, keep the
            // current screen.
            GameCanvas.needsStartScreen = false;
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        Display.getDisplay(instance).setCurrent(null);
        notifyDestroyed();
    }

    public static void exit() {
        instance.notifyDestroyed();
    }
}
