/*
 * Tests that drive EMidlet through Host: each test seeds or clears the "mankatha" store, starts
 * the MIDlet, presses keys on its GameScreen and reads its private fields by reflection. The first
 * Host.seed call launches the headless host, so every test calls seed before anything else. Each
 * test ends with Host.exit, which leaves the launcher current so the next start can boot the
 * MIDlet again. Saves seeded here hold player chips, cpu chips and the avatar index, in that
 * order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

// Each test drives EMidlet as MicroEmulator runs it: started by the host, keys on its GameScreen.
public class GameTest {
    /**
     * Host.press sends these through getKeyCode, except FIRE, sent as the 5 key, and POUND, sent
     * as its own key code.
     */
    private static final int LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, UP = Canvas.UP, DOWN = Canvas.DOWN;
    private static final int FIRE = Canvas.FIRE, POUND = Host.POUND;

    @Test
    public void launchShowsLogoThenTitleThenMenuWithoutContinue() throws Exception {
        Host.seed();
        GameScreen screen = Host.boot();
        // Right after boot the state is 14; 15 and then the menu state 9 follow without any key.
        assertEquals(14, Host.state());
        Host.waitFor(() -> Host.state() == 15);
        Host.waitFor(() -> Host.state() == 9);
        // With no save, one UP from the starting item lands on 6, the Exit item that Host.exit
        // also looks for.
        Host.press(screen, UP);
        assertEquals(6, Host.get(screen, "menuSelection"));
        Host.exit(screen);
    }

    @Test
    public void menuWrapsAndOpensItemsAndPoundReturns() throws Exception {
        Host.seed();
        GameScreen screen = Host.start();
        // The test expects five DOWNs to end on item 2, so the selection must have wrapped past
        // the last item.
        Host.press(screen, DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals(2, Host.get(screen, "menuSelection"));
        // Two more DOWNs reach item 4, and FIRE opens it as state 4.
        Host.press(screen, DOWN, DOWN, FIRE);
        assertEquals(4, Host.state());
        Host.press(screen, POUND);
        assertEquals(9, Host.state());
        Host.exit(screen);
    }

    @Test
    public void newGameChoosesAvatarAndDrawsTheTable() throws Exception {
        Host.seed();
        GameScreen screen = Host.start();
        Host.table(screen, RIGHT, RIGHT, LEFT);
        // The avatar keys make one net step to the right, leaving playerIndex at 1.
        assertEquals(1, Host.get(screen, "playerIndex"));
        // The run loop draws the table into the off-screen buffer, and paint shows it.
        Host.waitFor(() -> Host.pixel(screen, 5, 5) == 0x006428);
        Host.exit(screen);
    }

    @Test
    public void betSliderChoosesTheStakeAndFireDeals() throws Exception {
        Host.seed();
        GameScreen screen = Host.start();
        Host.table(screen);
        // The first FIRE opens the slider; two steps right and three left leave it on frame 2.
        Host.press(screen, FIRE, RIGHT, RIGHT, LEFT, LEFT, LEFT);
        assertEquals(2, slider(screen));
        Host.press(screen, FIRE);
        assertEquals(50, Host.get(screen, "betAmount"));
        // A stake of 50 comes from each side's 200, leaving 150 each, and dealing takes one card
        // from the 40-card deck.
        assertChips(screen, 150, 150);
        assertEquals(39, ((Vector) Host.get(screen, "deck", Object.class)).size());
        Host.exit(screen);
    }

    @Test
    public void betFallsBackToWhatBothSidesCover() throws Exception {
        Host.seed("40", "360", "0");
        GameScreen screen = resume();
        // With 40 chips the slider is pushed two steps right, yet the bet drops to 20 on frame 1,
        // leaving 40 - 20 = 20 and 360 - 20 = 340.
        Host.press(screen, FIRE, RIGHT, RIGHT, FIRE);
        assertEquals(20, Host.get(screen, "betAmount"));
        assertEquals(1, slider(screen));
        assertChips(screen, 20, 340);
        Host.exit(screen);

        Host.seed("10", "390", "0");
        screen = resume();
        // With 10 chips one step right still bets 10 on frame 0, leaving the player 0 and the cpu
        // 380.
        Host.press(screen, FIRE, RIGHT, FIRE);
        assertEquals(10, Host.get(screen, "betAmount"));
        assertEquals(0, slider(screen));
        assertChips(screen, 0, 380);
        Host.exit(screen);
    }

    @Test
    public void roundPaysTwiceTheBetToTheMatchingSide() throws Exception {
        Host.seed();
        GameScreen screen = Host.start();
        Host.table(screen);
        // Rounds until each side has won one, which also starts and stops both players' sounds.
        boolean fireWon = false, runWon = false;
        // The limit of 16 rounds ends the test if one side never wins.
        for (int round = 0; round < 16 && !(fireWon && runWon); ++round) {
            // FIRE twice bets the default slider frame, a stake of 10 from each side.
            Host.press(screen, FIRE, FIRE);
            int player = Host.get(screen, "playerChips"), cpu = Host.get(screen, "cpuChips");
            Host.playRound(screen);
            assertEquals(17, Host.state());
            assertTrue(Host.get(screen, "awaitingStart", Boolean.class));
            int p = Host.get(screen, "playerChips"), c = Host.get(screen, "cpuChips");
            // The chip total stays 400 after each round, since stakes go back only to the winner.
            assertEquals(400, p + c);
            // A win adds 20, twice the 10 staked, to the winning side only; the losing side keeps
            // what it had after staking.
            runWon |= p == player + 20 && c == cpu;
            fireWon |= c == cpu + 20 && p == player;
        }
        assertTrue(fireWon && runWon);
        Host.exit(screen);
    }

    @Test
    public void gameOverResetsChipsAndTheMenuStillWorks() throws Exception {
        Host.seed("10", "10", "0");
        GameScreen screen = resume();
        // Betting 10 from each side's 10 leaves both at 0, so the round ends the game.
        Host.press(screen, FIRE, FIRE);
        assertChips(screen, 0, 0);
        Host.playRound(screen);
        assertEquals(9, Host.state());
        assertChips(screen, 200, 200);
        int selection = Host.get(screen, "menuSelection");
        Host.press(screen, DOWN);
        assertEquals(selection + 1, Host.get(screen, "menuSelection"));
        // The lost stake is not handed back when the new totals are saved.
        Host.exit(screen);
        assertEquals(Arrays.asList("200", "200", "0"), Host.records().subList(0, 3));
    }

    @Test
    public void poundPausesAndContinueResumes() throws Exception {
        Host.seed();
        GameScreen screen = Host.start();
        Host.table(screen);
        // POUND during a round opens the menu with the stake of 10 still out.
        Host.press(screen, FIRE, FIRE, POUND);
        assertEquals(9, Host.state());
        Host.press(screen, UP);
        assertEquals(1, Host.get(screen, "menuSelection"));
        Host.press(screen, FIRE);
        Host.waitFor(() -> Host.state() == 17);
        assertFalse(Host.get(screen, "paused", Boolean.class));
        // Continue goes back to the table without returning the stake, so both sides still hold
        // 190.
        assertChips(screen, 190, 190);
        Host.exit(screen);
    }

    @Test
    public void saveOnHideAndExitIsContinuedAndNewGameClearsIt() throws Exception {
        Host.seed();
        GameScreen screen = Host.start();
        Host.table(screen, RIGHT);
        Host.press(screen, FIRE, FIRE);
        // Another screen hides the game: the stake goes back into the save.
        Display display = Display.getDisplay(org.microemu.MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form("call"));
        // Hiding the screen writes the three records, with the stake of 10 added back to each
        // side.
        Host.waitFor(() -> Host.records().size() == 3);
        assertEquals(Arrays.asList("200", "200", "1"), Host.records());
        // Shown again, the game clears the save.
        display.setCurrent(screen);
        Host.waitFor(() -> Host.records().isEmpty());
        Host.exit(screen);

        // A new start with an empty store still continues at 200 chips and avatar 1.
        screen = Host.start();
        assertTrue(Host.records().isEmpty());
        Host.press(screen, UP, FIRE);
        Host.waitFor(() -> Host.state() == 17);
        assertChips(screen, 200, 200);
        assertEquals(1, Host.get(screen, "playerIndex"));

        Host.press(screen, POUND, DOWN);
        // The save is seeded only after the menu is open, so New Game must clear it on its own.
        Host.seed("300", "100", "1");
        Host.press(screen, FIRE);
        // State 18 is the avatar screen reached from New Game, and by then the store is empty.
        Host.waitFor(() -> Host.state() == 18);
        assertTrue(Host.records().isEmpty());
        Host.exit(screen);
    }

    @Test
    public void soundItemTogglesSoundAndMovesTheLevel() throws Exception {
        Host.seed();
        GameScreen screen = Host.start();
        // The first FIRE opens the sound item and the second turns sound off.
        Host.press(screen, DOWN, FIRE, FIRE);
        assertFalse(Host.get(screen, "soundOn", Boolean.class));
        assertEquals("Sound Off", ((String[]) Host.get(screen, "menuItems", Object.class))[2]);
        Host.press(screen, FIRE, FIRE);
        assertTrue(Host.get(screen, "soundOn", Boolean.class));
        assertEquals("Sound On", ((String[]) Host.get(screen, "menuItems", Object.class))[2]);
        // RIGHT raises the level to 5; six LEFTs stop at 0 instead of going below it.
        Host.press(screen, FIRE, RIGHT);
        assertEquals(5, Host.get(screen, "volumeLevel"));
        Host.press(screen, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT);
        assertEquals(0, Host.get(screen, "volumeLevel"));
        Host.press(screen, RIGHT);
        assertEquals(1, Host.get(screen, "volumeLevel"));
        Host.exit(screen);
    }

    @Test
    public void helpAndAboutDrawTheirImages() throws Exception {
        Host.seed();
        GameScreen screen = Host.start();
        Host.press(screen, DOWN, DOWN, FIRE);
        // Help is the third item; POUND and one more DOWN reach About, whose image gives a
        // different colour at the same point.
        assertEquals(0x5a3c14, Host.pixel(screen, 88, 110));
        Host.press(screen, POUND, DOWN, FIRE);
        assertEquals(0x3c145a, Host.pixel(screen, 88, 110));
        Host.press(screen, POUND);
        assertEquals(9, Host.state());
        Host.exit(screen);
    }

    @Test
    public void exitSavesWithTheStakeReturnedAndEndsTheMidlet() throws Exception {
        Host.seed();
        GameScreen screen = Host.start();
        Host.table(screen);
        Host.press(screen, FIRE, FIRE);
        // Exiting mid-round saves 200 each, so the stake of 10 was returned before saving.
        Host.exit(screen);
        assertEquals(Arrays.asList("200", "200", "0"), Host.records().subList(0, 3));
        assertFalse(Host.get(screen, "running", Boolean.class));
        // After Exit the display no longer shows a GameScreen and the loop flag is cleared.
        assertFalse(Host.current() instanceof GameScreen);
    }

    private static GameScreen resume() throws Exception {
        GameScreen screen = Host.start();
        // UP from the menu's starting item selects Continue when a save exists, and FIRE loads it
        // onto the table.
        Host.press(screen, UP, FIRE);
        Host.waitFor(() -> Host.state() == 17);
        return screen;
    }

    private static int slider(GameScreen screen) throws Exception {
        // The slider's current frame is the step chosen on the bet slider.
        return ((javax.microedition.lcdui.game.Sprite) Host.get(screen, "sliderSprite", Object.class)).getFrame();
    }

    private static void assertChips(GameScreen screen, int player, int cpu) throws Exception {
        assertEquals(player, Host.get(screen, "playerChips"));
        assertEquals(cpu, Host.get(screen, "cpuChips"));
    }
}
