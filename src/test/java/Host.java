import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Test helper: runs EMidlet in MicroEmulator's headless launcher, presses keys on the GameScreen
// it shows, and reads the record store and the screen's private state.
final class Host {
    static final int POUND = Canvas.KEY_POUND;
    private static boolean launched = false;

    interface Check {
        boolean holds() throws Exception;
    }

    // Leaves the save given (or none) for the next start.
    static void seed(String... save) throws Exception {
        if (!launched) {
            launched = true;
            Headless.main(new String[]{"--appclassloader", "system", "EMidlet"});
            MIDletBridge.setThreadMIDletContext(null);
            exit(menu());
        }
        if (RecordStore.listRecordStores() != null) {
            RecordStore.deleteRecordStore("mankatha");
        }
        if (save.length > 0) {
            RecordStore rs = RecordStore.openRecordStore("mankatha", true);
            for (int i = 0; i < save.length; ++i) {
                rs.addRecord(save[i].getBytes(), 0, save[i].length());
            }
            rs.closeRecordStore();
        }
    }

    // Starts the MIDlet again in the same host, with its record stores.
    static GameScreen boot() throws Exception {
        host().initMIDlet(true);
        // The host leaves its context on the thread that started the MIDlet; without it,
        // MIDletBridge answers with the MIDlet that is current now.
        MIDletBridge.setThreadMIDletContext(null);
        waitFor(() -> current() instanceof GameScreen);
        return (GameScreen) current();
    }

    // Starts the MIDlet and waits for the menu after the splash.
    static GameScreen start() throws Exception {
        boot();
        return menu();
    }

    private static GameScreen menu() throws Exception {
        waitFor(() -> current() instanceof GameScreen && state() == 9);
        return (GameScreen) current();
    }

    // New Game, the keys given on the avatar screen, then FIRE: the table with its start prompt.
    static void table(GameScreen screen, int... avatarKeys) throws Exception {
        press(screen, Canvas.FIRE);
        waitFor(() -> state() == 18 && ((Vector) get(screen, "deck", Object.class)).size() == 40);
        press(screen, avatarKeys);
        press(screen, Canvas.FIRE);
        waitFor(() -> state() == 17);
    }

    // Opens the menu and chooses Exit.
    static void exit(GameScreen screen) throws Exception {
        press(screen, POUND);
        while (get(screen, "menuSelection") != 6) {
            press(screen, Canvas.UP);
        }
        press(screen, Canvas.FIRE);
        // The host's last step is to start its launcher and make it the launcher's current MIDlet.
        waitFor(() -> host().getLauncher() != null && host().getLauncher().getCurrentMIDlet() == host().getLauncher());
    }

    // Presses FIRE until the round ends, at the next round's start prompt or at the menu; a
    // round takes at most 20 presses.
    static void playRound(GameScreen screen) throws Exception {
        for (int i = 0; i < 20 && get(screen, "betPlaced", Boolean.class) && state() == 17; ++i) {
            press(screen, Canvas.FIRE);
            waitFor(() -> !get(screen, "revealPending", Boolean.class) || !get(screen, "betPlaced", Boolean.class) || state() != 17);
        }
    }

    // Game actions (FIRE as the 5 key) and POUND.
    static void press(GameScreen screen, int... keys) {
        for (int i = 0; i < keys.length; ++i) {
            screen.keyPressed(keys[i] == Canvas.FIRE ? Canvas.KEY_NUM5 : keys[i] == POUND ? POUND : screen.getKeyCode(keys[i]));
        }
    }

    // The saved records as strings; empty when there is no store.
    static Vector records() throws Exception {
        Vector v = new Vector();
        if (RecordStore.listRecordStores() != null) {
            RecordStore rs = RecordStore.openRecordStore("mankatha", false);
            for (int i = 1; i <= rs.getNumRecords(); ++i) {
                v.addElement(new String(rs.getRecord(i)));
            }
            rs.closeRecordStore();
        }
        return v;
    }

    static Common host() {
        return (Common) MIDletBridge.getMicroEmulator();
    }

    static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    // The colour at (x, y) of what paint draws now.
    static int pixel(GameScreen screen, int x, int y) {
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        screen.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static int state() throws Exception {
        return get(null, "state");
    }

    static int get(GameScreen screen, String name) throws Exception {
        return get(screen, name, Integer.class);
    }

    static <T> T get(GameScreen screen, String name, Class<T> type) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return type.cast(f.get(screen));
    }

    static void waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + state());
            }
            Thread.sleep(20);
        }
    }
}
