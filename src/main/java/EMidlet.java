import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet that starts the game: it shows one GameScreen and starts its loop thread.
public final class EMidlet extends MIDlet {
    private GameScreen screen = null;

    // startApp runs again after a pause, so the screen is built only the first time.
    protected final void startApp() {
        if (this.screen == null) {
            this.screen = new GameScreen(this);
        }

        Display.getDisplay(this).setCurrent(this.screen);
        this.screen.startThread();
    }

    protected final void pauseApp() {
    }

    // Public so that GameScreen can call it on Exit.
    public final void destroyApp(boolean unconditional) {
    }
}
