/*
 * Runs a two-sided card-matching betting game on one full-screen canvas, from splash screens to
 * menu to avatar choice to play. The static state code selects both what paint draws and how
 * keyPressed reacts, and the background thread in run advances the timed splash screens and
 * redraws the table into the off-screen buffer. In a round, the player starts, picks a bet with a
 * coin slider and deals a reference card. Further cards then alternate between the fire key and
 * the run loop until one matches the reference frame and the pot goes to one side. Chip totals and
 * the avatar index are written to the "mankatha" store on hide and on exit, and are read back for
 * Continue.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Main game canvas for EMidlet. This class controls all screens, sprite animations,
// sound handling, betting logic, and the card-matching gameplay loop.
public final class GameScreen extends GameCanvas implements Runnable {
    // App and persistence
    private EMidlet midlet;
    /**
     * Each use opens the "mankatha" record, reads or writes, then closes it again before the next
     * use.
     */
    private SaveStore store;
    /**
     * Created once by startThread; it executes run, which loops until running is cleared on exit.
     */
    private Thread thread = null;

    // Current UI state (menu, gameplay, help, pause, etc.)
    private static int state;

    // Fonts used for UI text
    private Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    // Selected player avatar and images
    private int playerIndex = 0;
    private Image logoImage = null;
    private Image menuImage = null;
    private Image heartImage;
    private Image spadeImage;
    private Image diamondImage;
    private Image cleverImage;
    private Image backCardImage;
    private Image gunImage;
    private Image uWonImage;
    private Image pWonImage;
    private Image playerImage;
    private Image compImage;
    private Image volZeroImage;
    private Image volOneImage;
    private Image bulletImage;
    private Image startImage;
    private Image coinImage;
    private Image arrowLeftImage;
    private Image arrowRightImage;
    private Image placeBetImage;
    private Image gameOverImage;

    // Reusable sprites for cards, coins, the bullet, and animations
    private Sprite cardSprite;
    private Sprite dealtSprite;
    private Sprite runSprite;
    private Sprite drawnSprite;
    private Sprite sliderSprite;
    private Sprite sliderCopySprite;
    private Sprite flyingDeck;
    private Sprite bulletSprite;
    private Sprite bottomDeck;
    private Sprite playerSprite;

    // Main menu labels
    private String[] menuItems = new String[]{"Continue", "New Game", "Sound On", "Help", "About", "Exit"};

    // Menu layout and selection state
    private int menuTop;
    /**
     * Vertical pitch between menu rows, and also the offset that lines up the selection box with a
     * row.
     */
    private int menuSpacing = 15;
    /**
     * Ranges from 1 to 6 and sits one above the matching menuItems index, so on FIRE it is copied
     * straight into state as the action code.
     */
    private int menuSelection = 1;

    private int screenWidth;
    private int screenHeight;

    // Pause/running flags and sound toggle
    private boolean paused;
    private boolean running;
    private boolean soundOn;
    /**
     * True while the run loop still owes the other side its draw after the player's reveal.
     */
    private boolean revealPending;
    /**
     * Set once the coin slider's bet is taken and the reference card dealt; it blocks further
     * slider moves until the round resets.
     */
    private boolean betPlaced;
    /**
     * True until the first FIRE of a round, which reveals the bet slider instead of dealing.
     */
    private boolean awaitingStart;

    // Volume level and adjustment tracking
    private int volumeLevel = 5;
    /**
     * Set to 1 when LEFT or RIGHT changes the volume on the sound screen, so the next FIRE there
     * leaves sound on rather than switching it off.
     */
    private int volumeAdjusted;

    // Reused indexes for deck operations
    private int randomIndex;
    /**
     * Frame index of the dealt reference card; drawn cards match when their frame equals it, and
     * -1 matches no frame.
     */
    private int expectedFrame = -1;

    // Chip totals of the two sides
    private int playerChips = 200;
    private int cpuChips = 200;

    // Current bet and saved data vector
    private int betAmount;
    /**
     * Holds the values read from the store in stored order: playerChips, cpuChips, playerIndex. A
     * non-empty vector is what makes the menu offer Continue.
     */
    private Vector savedData;

    // Audio players and volume controls for game sounds
    private Player shotPlayer;
    private Player winPlayer;
    private Player losePlayer;
    private VolumeControl shotVolume;
    private VolumeControl winVolume;
    private VolumeControl loseVolume;

    private Random random;

    /**
     * Undealt card sprites; cards are removed as they are drawn, so none appears twice in a round.
     */
    private Vector deck;

    // Constructor creates the canvas, loads saved state, and prepares resources.
    public GameScreen(EMidlet midlet) {
        // Passing false keeps key events flowing to keyPressed, which drives every screen here.
        super(false);
        this.midlet = midlet;
        this.savedData = new Vector();
        this.paused = false;
        this.setFullScreenMode(true);
        this.store = new SaveStore();
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        // Menu rows start a quarter of the way down; on a 320-pixel-high screen that is y = 80.
        this.menuTop = this.getHeight() / 4;
        // The constructor starts on the logo splash screen; run then steps it through the title
        // screen to the menu.
        state = 14;
        this.running = true;

        try {
            this.logoImage = Image.createImage("/logo2.png");
            this.menuImage = Image.createImage("/menu2.png");
            this.playerImage = Image.createImage("/player.png");
            this.compImage = Image.createImage("/comp.png");
            this.backCardImage = Image.createImage("/backcard.png");
            this.uWonImage = Image.createImage("/uwon.png");
            this.pWonImage = Image.createImage("/pwon.png");
            this.bulletImage = Image.createImage("/bullet.png");
            Image.createImage("/levelcomp.png");
            this.gunImage = Image.createImage("/gun.png");
            this.heartImage = Image.createImage("/heart.png");
            this.spadeImage = Image.createImage("/spade.png");
            this.cleverImage = Image.createImage("/clever.png");
            this.diamondImage = Image.createImage("/diamond.png");
            this.startImage = Image.createImage("/start.png");
            this.coinImage = Image.createImage("/coin.png");
            this.volZeroImage = Image.createImage("/vol0.png");
            this.volOneImage = Image.createImage("/vol1.png");
            this.arrowLeftImage = Image.createImage("/arrleft.png");
            this.arrowRightImage = Image.createImage("/arrright.png");
            this.placeBetImage = Image.createImage("/placebet.png");
            this.gameOverImage = Image.createImage("/gameover.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.random = new Random();
        // This must come before the store read, because resetRound replaces savedData with an
        // empty Vector and would discard what was loaded.
        this.resetRound();
        this.store.open("mankatha");
        // Whatever is read here is used by the menu to decide whether Continue is shown, and by
        // state 1 to restore the game.
        this.savedData = this.store.read();
        this.store.close();
        this.soundOn = true;
        this.volumeAdjusted = 0;

        try {
            // Load game audio assets for firing, winning, and losing.
            InputStream gun = this.getClass().getResourceAsStream("/sound/gunshots.wav");
            InputStream win = this.getClass().getResourceAsStream("/sound/youWin.mid");
            InputStream lose = this.getClass().getResourceAsStream("/sound/youLose.mid");
            // Each player is built from a resource stream and a content type, then realized here
            // so it is ready to start later.
            this.shotPlayer = Manager.createPlayer(gun, "audio/x-wav");
            this.shotPlayer.realize();
            this.winPlayer = Manager.createPlayer(win, "audio/midi");
            this.winPlayer.realize();
            this.losePlayer = Manager.createPlayer(lose, "audio/midi");
            this.losePlayer.realize();
            // getControl returns null when the player lacks a volume control, which is why each
            // setLevel below is guarded.
            this.shotVolume = (VolumeControl) this.shotPlayer.getControl("VolumeControl");
            this.winVolume = (VolumeControl) this.winPlayer.getControl("VolumeControl");
            this.loseVolume = (VolumeControl) this.losePlayer.getControl("VolumeControl");
            if (this.shotVolume != null) {
                // Level 5 at start gives 5 * 20 = 100, full volume.
                this.shotVolume.setLevel(this.volumeLevel * 20);
            }

            if (this.winVolume != null) {
                this.winVolume.setLevel(this.volumeLevel * 20);
            }

            if (this.loseVolume != null) {
                this.loseVolume.setLevel(this.volumeLevel * 20);
            }
        } catch (Exception e) {
            // If any audio step fails, the players and controls after it stay null; each use
            // checks for null before playing.
            System.out.println("" + e);
        }
    }

    // Reset all gameplay variables for a new round or restart.
    private void resetRound() {
        try {
            // A fresh Vector is needed because initSprites appends the new card sprites to deck.
            this.deck = new Vector();
            this.savedData = new Vector();
            this.revealPending = true;
            this.awaitingStart = true;
            this.betPlaced = false;
            // The bet for coin frame 0; frames 1 and 2 raise it when the bet is placed.
            this.betAmount = 10;
            this.initSprites();
            // savedData was emptied just above, so this sets menuSelection to 2, the New Game row
            // when Continue is hidden.
            if (this.savedData.size() <= 0 || !this.paused) {
                this.menuSelection = 2;
            }

            // Clearing paused here also ends the pause that a matching card sets, so the run loop
            // resumes after each new round.
            this.paused = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Initialize all Sprite objects used in the game (cards, bullet, deck, player).
    private void initSprites() {
        try {
            // The frames of the 32x32 player image are the avatars; the chosen frame index becomes
            // playerIndex.
            this.playerSprite = new Sprite(this.playerImage, 32, 32);
            this.playerSprite.setPosition((this.getWidth() - this.playerSprite.getWidth()) / 2, (this.getHeight() - this.playerSprite.getHeight()) / 2 - 20);
            this.sliderSprite = new Sprite(this.coinImage, 30, 30);
            this.sliderSprite.setPosition((this.getWidth() - this.sliderSprite.getWidth()) / 2, (this.getHeight() - this.sliderSprite.getHeight()) / 2 - 5);
            // The coin slider stays hidden until the first FIRE of a round makes it visible.
            this.sliderSprite.setVisible(false);
            // The copy exists only to slide the next coin face in during a bet change, and is
            // hidden again afterwards.
            this.sliderCopySprite = new Sprite(this.coinImage, 30, 30);
            this.sliderCopySprite.setPosition((this.getWidth() - this.sliderCopySprite.getWidth()) / 2, (this.getHeight() - this.sliderCopySprite.getHeight()) / 2 - 5);
            this.sliderCopySprite.setVisible(false);
            this.bulletSprite = new Sprite(this.bulletImage);
            // The bullet starts beside the gun image at the bottom-right corner and is reset here
            // after each shot.
            this.bulletSprite.setPosition(this.getWidth() - this.gunImage.getWidth() - 5, this.getHeight() - this.gunImage.getHeight());
            this.bulletSprite.setVisible(false);
            this.flyingDeck = new Sprite(this.backCardImage, 28, 50);
            this.bottomDeck = new Sprite(this.backCardImage, 28, 50);
            this.bottomDeck.setPosition((this.getWidth() - this.bottomDeck.getWidth()) / 2, this.getHeight() - this.bottomDeck.getHeight());
            this.flyingDeck.setPosition((this.getWidth() - this.flyingDeck.getWidth()) / 2, this.getHeight() - this.flyingDeck.getHeight());

            // Builds 40 cards: frames 0 to 9 of each of four 30x40 strips. Matching compares
            // frames only, so each frame value occurs four times across the deck.
            for (int i = 0; i < 10; ++i) {
                this.cardSprite = new Sprite(this.heartImage, 30, 40);
                this.cardSprite.setFrame(i);
                this.cardSprite.setPosition((this.getWidth() - this.cardSprite.getWidth()) / 2, 0);
                this.deck.addElement(this.cardSprite);
            }

            for (int i = 0; i < 10; ++i) {
                this.cardSprite = new Sprite(this.spadeImage, 30, 40);
                this.cardSprite.setFrame(i);
                this.cardSprite.setPosition((this.getWidth() - this.heartImage.getHeight()) / 2, 0);
                this.deck.addElement(this.cardSprite);
            }

            for (int i = 0; i < 10; ++i) {
                this.cardSprite = new Sprite(this.cleverImage, 30, 40);
                this.cardSprite.setFrame(i);
                this.cardSprite.setPosition((this.getWidth() - this.heartImage.getHeight()) / 2, 0);
                this.deck.addElement(this.cardSprite);
            }

            for (int i = 0; i < 10; ++i) {
                this.cardSprite = new Sprite(this.diamondImage, 30, 40);
                this.cardSprite.setFrame(i);
                this.cardSprite.setPosition((this.getWidth() - this.heartImage.getHeight()) / 2, 0);
                this.deck.addElement(this.cardSprite);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Main paint method. Draws different UI based on the current state.
    public final void paint(Graphics graphics) {
        // Menu, help, about and splash states draw directly here; gameplay (17) shows the buffer
        // that run draws into.
        switch (state) {
            case 1:
                try {
                    // Continue game from saved data.
                    SaveStore.reset("mankatha");
                    this.store.close();
                    state = 17;
                    // A game paused by the pound key simply resumes with its current chips and
                    // cards.
                    if (this.paused) {
                        this.paused = false;
                        this.repaint();
                        this.flushGraphics();
                        break;
                    }

                    // Values are read in the order hideNotify and exit write them: element 0 to
                    // playerChips, 1 to cpuChips, 2 to playerIndex.
                    if (this.savedData.size() > 0) {
                        this.playerChips = Integer.parseInt(this.savedData.elementAt(0).toString());
                        this.cpuChips = Integer.parseInt(this.savedData.elementAt(1).toString());
                        this.playerIndex = Integer.parseInt(this.savedData.elementAt(2).toString());
                        break;
                    }

                    // If no save exists, start a new game instead.
                    this.clearSprites();
                    this.resetRound();
                    this.cpuChips = 200;
                    this.playerChips = 200;
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            case 2:
                // Start a new game and clear any saved progress.
                this.store.open("mankatha");
                this.store.close();
                SaveStore.reset("mankatha");
                // The avatar screen comes next; its FIRE key moves on to state 17.
                state = 18;
                this.cpuChips = 200;
                this.playerChips = 200;
                this.clearSprites();
                this.resetRound();
                return;
            case 3:
                // Draw the menu with the sound item highlighted.
                this.drawMenu(graphics, true);
                return;
            case 4:
                try {
                    // Draw the help screen image.
                    System.out.println("help");
                    graphics.drawImage(Image.createImage("/help.png"), this.getWidth() >> 1, this.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case 5:
                try {
                    // Draw the about screen image.
                    System.out.println("help");
                    graphics.drawImage(Image.createImage("/about.png"), this.getWidth() >> 1, this.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case 6:
                try {
                    // Exit: saves the same three values as hideNotify, in the same order, before
                    // shutting down.
                    this.store.open("mankatha");
                    // No bet placed yet, save current chip totals.
                    if (!this.betPlaced) {
                        // Before a bet, both totals are stored as they are.
                        this.store.write(String.valueOf(this.playerChips));
                        this.store.write(String.valueOf(this.cpuChips));
                    } else {
                        // A bet is on the table; add it back to both totals before saving.
                        this.store.write(String.valueOf(this.playerChips + this.betAmount));
                        this.store.write(String.valueOf(this.cpuChips + this.betAmount));
                    }

                    // Save the currently selected player avatar.
                    this.store.write(String.valueOf(this.playerIndex));
                    this.store.close();
                    this.clearSprites();
                    // Drop the references to the audio objects.
                    this.shotPlayer = null;
                    this.winPlayer = null;
                    this.losePlayer = null;
                    this.shotVolume = null;
                    this.winVolume = null;
                    this.loseVolume = null;
                    // Clearing running ends the while loop in run after its current pass.
                    this.running = false;
                    this.midlet.destroyApp(false);
                } catch (Exception e) {
                    System.out.println("ERROR-------->>>>>" + e);
                }

                // Runs even if saving failed, since it sits outside the try.
                this.midlet.notifyDestroyed();
                return;
            default:
                break;
            case 8:
                // State 8 draws only the table background centred.
                graphics.drawImage(this.menuImage, this.getWidth() >> 1, this.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 9:
                this.drawMenu(graphics, false);
                break;
            case 11:
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                graphics.setColor(0, 0, 0);
                graphics.drawString("YOU LOST", this.getWidth() >> 1, this.getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
                break;
            case 12:
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                graphics.setColor(0, 200, 0);
                graphics.drawString("LEVEL COMPLETED", this.getWidth() >> 1, this.getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
                break;
            case 13:
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                graphics.setColor(0, 0, 0);
                graphics.drawString("YOU WON", this.getWidth() >> 1, this.getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
                break;
            case 14:
                // White fill behind the centred logo for the first splash screen.
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                graphics.drawImage(this.logoImage, this.getWidth() >> 1, this.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 15:
                try {
                    // Show the Mankatha title screen images.
                    System.out.println("draw mankatha logo");
                    graphics.drawImage(Image.createImage("/mankatha.png"), this.getWidth() >> 1, this.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case 17:
                // The table is drawn into the off-screen buffer; show it.
                super.paint(graphics);
                break;
            case 18:
                try {
                    // Let the player choose their avatar before starting a new game.
                    System.out.println("select player");
                    graphics.drawImage(Image.createImage("/selectPlayer.png"), this.getWidth() >> 1, this.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    graphics.setFont(this.largeFont);
                    graphics.setColor(0, 255, 0);
                    // The avatar sprite shows the current frame, which LEFT and RIGHT step in
                    // keyPressed.
                    this.playerSprite.paint(graphics);
                    this.flyingDeck.paint(graphics);
                    graphics.drawImage(this.startImage, (this.getWidth() - this.startImage.getWidth()) / 2, this.getHeight() - this.startImage.getHeight(), 0);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
        }

    }

    // Draw the menu UI and highlight the currently selected option.
    private void drawMenu(Graphics graphics, boolean highlightSound) {
        try {
            // Draws the menu background, then each row in the same colour unless it is
            // highlighted.
            graphics.drawImage(Image.createImage("/menu.png"), this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            graphics.setFont(this.mediumFont);
            graphics.setColor(16631410);
            // Without saved data or a paused game, "Continue" is left out.
            if (this.savedData.size() <= 0 && !this.paused) {
                for (int i = 1; i < this.menuItems.length; ++i) {
                    // On the sound screen (state 3), row 2 is drawn in white to show that it is
                    // being edited.
                    if (highlightSound && i == 2) {
                        graphics.setColor(255, 255, 255);
                    } else {
                        graphics.setColor(16631410);
                    }

                    graphics.drawString(this.menuItems[i], this.screenWidth / 2, this.menuTop + this.menuSpacing * i, Graphics.HCENTER | Graphics.TOP);
                }
                // Draw a rectangle around the currently selected menu item.
                graphics.drawRect(this.screenWidth / 4, this.menuTop - this.menuSpacing + this.menuSpacing * this.menuSelection, this.screenWidth / 2, this.largeFont.getHeight());
            } else {
                // Full menu including "Continue".
                for (int i = 0; i < this.menuItems.length; ++i) {
                    if (highlightSound && i == 2) {
                        graphics.setColor(255, 255, 255);
                    } else {
                        graphics.setColor(16631410);
                    }

                    graphics.drawString(this.menuItems[i], this.screenWidth / 2, this.menuTop + this.menuSpacing * i, Graphics.HCENTER | Graphics.TOP);
                }

                graphics.drawRect(this.screenWidth / 4, this.menuTop - this.menuSpacing + this.menuSpacing * this.menuSelection, this.screenWidth / 2, this.largeFont.getHeight());
            }

            // Draw the volume indicator only when sound is enabled.
            if (this.soundOn) {
                // The empty indicator is drawn first. The clip then limits the full image to 5 px
                // per level, so level 3 shows 15 px of it.
                graphics.drawImage(this.volZeroImage, 95, 56, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(104, 57, 5 * this.volumeLevel, 15);
                graphics.drawImage(this.volOneImage, 104, 57, Graphics.TOP | Graphics.LEFT);
            }

            // Requesting another repaint from inside paint keeps the menu redrawing for as long as
            // state stays 3 or 9.
            this.repaint();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Release all sprite references.
    private void clearSprites() {
        // Leaves deck empty and every sprite null; resetRound must run before the table is drawn
        // again.
        if (this.deck != null && this.deck.size() > 0) {
            this.deck.removeAllElements();
        }

        this.drawnSprite = null;
        this.cardSprite = null;
        this.dealtSprite = null;
        this.playerSprite = null;
        this.runSprite = null;
        this.bulletSprite = null;
        this.flyingDeck = null;
        this.bottomDeck = null;
        this.sliderSprite = null;
        this.sliderCopySprite = null;
        // Emptying savedData hides Continue on the next menu unless the game is paused.
        if (this.savedData.size() > 0) {
            this.savedData.removeAllElements();
        }

    }

    // Save progress when the app is minimized or interrupted.
    protected final void hideNotify() {
        // Marking paused stops the run loop's updates, and the menu then offers Continue.
        this.paused = true;
        this.store.open("mankatha");
        // No bet placed yet so save current chip totals.
        if (!this.betPlaced) {
            this.store.write(String.valueOf(this.playerChips));
            this.store.write(String.valueOf(this.cpuChips));
        } else {
            // A bet is on the table; add it back to both totals before saving.
            this.store.write(String.valueOf(this.playerChips + this.betAmount));
            this.store.write(String.valueOf(this.cpuChips + this.betAmount));
        }

        // Save the currently selected player avatar.
        this.store.write(String.valueOf(this.playerIndex));
        this.store.close();
    }

    // Reset the saved record when the app resumes and leave the paused state.
    protected final void showNotify() {
        // The record is opened and closed before SaveStore.reset, as in New Game.
        this.store.open("mankatha");
        this.store.close();
        SaveStore.reset("mankatha");
        this.paused = false;
    }

    // Handle all key input based on current state (menu, avatar select, gameplay).
    public final void keyPressed(int keyCode) {
        // Mapping to a game action lets arrow keys and FIRE work the same across devices, with
        // KEY_NUM5 also taken as FIRE.
        int gameAction = this.getGameAction(keyCode);
        // This is the off-screen buffer shared with run; the animations below draw into it and
        // flush only the rectangles they changed.
        Graphics graphics = this.getGraphics();

        try {
            // Pound opens the menu from any state, and pauses a game in progress so the run loop
            // stops drawing.
            if (keyCode == Canvas.KEY_POUND) {
                // Open menu during gameplay and pause the game.
                if (state == 17) {
                    this.paused = true;
                }

                state = 9;
                this.repaint();
            }

            switch (state) {
                case 3:
                    // Sound screen: handle volume adjustments and sound toggle.
                    if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                        if (this.soundOn && this.volumeAdjusted == 0) {
                            this.menuItems[2] = "Sound Off";
                            this.soundOn = false;
                        } else if (!this.soundOn) {
                            this.menuItems[2] = "Sound On";
                            this.soundOn = true;
                        }

                        this.volumeAdjusted = 0;
                        state = 9;
                        this.repaint();
                    }

                    // Lowering stops at 0, and the new level is pushed to every player that has a
                    // volume control.
                    if (gameAction == Canvas.LEFT || keyCode == 4) {
                        if (this.soundOn) {
                            if (this.volumeLevel > 0) {
                                --this.volumeLevel;
                            }

                            if (this.shotVolume != null) {
                                this.shotVolume.setLevel(this.volumeLevel * 20);
                            }

                            if (this.winVolume != null) {
                                this.winVolume.setLevel(this.volumeLevel * 20);
                            }

                            if (this.loseVolume != null) {
                                this.loseVolume.setLevel(this.volumeLevel * 20);
                            }

                            this.volumeAdjusted = 1;
                        }

                        state = 3;
                        this.repaint();
                        break;
                    }

                    // Raising stops at 5, giving a level of 100 at most.
                    if (gameAction == Canvas.RIGHT || keyCode == 32) {
                        if (this.soundOn) {
                            if (this.volumeLevel < 5) {
                                ++this.volumeLevel;
                            }

                            if (this.shotVolume != null) {
                                this.shotVolume.setLevel(this.volumeLevel * 20);
                            }

                            if (this.winVolume != null) {
                                this.winVolume.setLevel(this.volumeLevel * 20);
                            }

                            if (this.loseVolume != null) {
                                this.loseVolume.setLevel(this.volumeLevel * 20);
                            }

                            this.volumeAdjusted = 1;
                        }

                        state = 3;
                        this.repaint();
                    }
                    break;
                case 4:
                    // Help and About both return to the menu on FIRE.
                    if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                        state = 9;
                        this.repaint();
                    }
                    break;
                case 5:
                    if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                        state = 9;
                        this.repaint();
                    }
                    break;
                default:
                    break;
                case 9:
                    // Main menu: move the selection and open the chosen item.
                    if (gameAction == Canvas.DOWN) {
                        if (this.savedData.size() <= 0 && !this.paused) {
                            if (this.menuSelection > 5) {
                                this.menuSelection = 2;
                            } else {
                                ++this.menuSelection;
                            }
                        } else if (this.menuSelection > 5) {
                            this.menuSelection = 1;
                        } else {
                            ++this.menuSelection;
                        }
                    }

                    // Moving up from the first visible row wraps to 6, the Exit row.
                    if (gameAction == Canvas.UP) {
                        --this.menuSelection;
                        if (this.savedData.size() <= 0 && !this.paused) {
                            if (this.menuSelection < 2) {
                                this.menuSelection = 6;
                            }
                        } else if (this.menuSelection <= 0) {
                            this.menuSelection = 6;
                        }
                    }

                    // The chosen row becomes the state, so the next paint performs that action.
                    if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                        state = this.menuSelection;
                    }
                    break;
                case 17:
                    // Gameplay: handle bet selection with left/right and start with fire.
                    if (gameAction == Canvas.RIGHT && !this.betPlaced && !this.awaitingStart) {
                        this.sliderCopySprite.setPosition(-this.sliderSprite.getWidth(), (this.getHeight() - this.sliderSprite.getHeight()) / 2 - 5);
                        this.sliderCopySprite.setVisible(true);
                        // Coin frames 0, 1 and 2 stand for bets of 10, 20 and 50, so the next face
                        // wraps from 2 to 0.
                        int frame = this.sliderSprite.getFrame() + 1;
                        if (frame > 2) {
                            frame = 0;
                        }

                        this.sliderCopySprite.setFrame(frame);

                        // The copy moves 10 px per step until its box overlaps the centred coin.
                        // On a 240-pixel-wide screen the coin is at x = 105 and the copy starts at
                        // -30, so they meet at x = 80 after 11 steps.
                        for (int step = 0; step < 20; ++step) {
                            if (this.sliderSprite.collidesWith(this.sliderCopySprite, false)) {
                                // Once touching, the centred coin moves 10 px right for 20 steps,
                                // while the copy moves 5 px for only the first 6.
                                for (int slide = 0; slide < 20; ++slide) {
                                    if (slide < 6) {
                                        this.sliderCopySprite.move(5, 0);
                                        this.sliderCopySprite.paint(graphics);
                                        this.flushGraphics(this.sliderCopySprite.getX(), this.sliderCopySprite.getY(), this.sliderCopySprite.getWidth(), this.sliderCopySprite.getHeight());
                                    }

                                    this.sliderSprite.move(10, 0);
                                    this.sliderSprite.paint(graphics);
                                    this.flushGraphics(this.sliderSprite.getX(), this.sliderSprite.getY(), this.sliderSprite.getWidth(), this.sliderSprite.getHeight());
                                    Thread.sleep(30L);
                                }

                                this.sliderCopySprite.setVisible(false);
                                // The centred coin advances to the next face and snaps back to
                                // centre, so its frame now holds the chosen bet.
                                this.sliderSprite.nextFrame();
                                this.sliderSprite.setPosition((this.getWidth() - this.sliderSprite.getWidth()) / 2, (this.getHeight() - this.sliderSprite.getHeight()) / 2 - 5);
                                this.sliderSprite.paint(graphics);
                                break;
                            }

                            this.sliderCopySprite.move(10, 0);
                            this.sliderCopySprite.paint(graphics);
                            this.flushGraphics(this.sliderCopySprite.getX(), this.sliderCopySprite.getY(), this.sliderCopySprite.getWidth(), this.sliderCopySprite.getHeight());
                            Thread.sleep(30L);
                        }
                    } else if (gameAction == Canvas.LEFT && !this.betPlaced && !this.awaitingStart) {
                        // LEFT mirrors RIGHT: the copy starts off the right edge, and the frame
                        // steps down, wrapping from 0 to 2.
                        this.sliderCopySprite.setPosition(this.getWidth(), (this.getHeight() - this.sliderSprite.getHeight()) / 2 - 5);
                        this.sliderCopySprite.setVisible(true);
                        int frame = this.sliderSprite.getFrame() - 1;
                        if (frame < 0) {
                            frame = 2;
                        }

                        this.sliderCopySprite.setFrame(frame);

                        for (int step = 0; step <= 20; ++step) {
                            if (this.sliderSprite.collidesWith(this.sliderCopySprite, false)) {
                                for (int slide = 0; slide < 20; ++slide) {
                                    if (slide < 6) {
                                        this.sliderCopySprite.move(-5, 0);
                                        this.sliderCopySprite.paint(graphics);
                                        this.flushGraphics(this.sliderCopySprite.getX(), this.sliderCopySprite.getY(), this.sliderCopySprite.getWidth(), this.sliderCopySprite.getHeight());
                                    }

                                    this.sliderSprite.move(-10, 0);
                                    this.sliderSprite.paint(graphics);
                                    this.flushGraphics(this.sliderSprite.getX(), this.sliderSprite.getY(), this.sliderSprite.getWidth(), this.sliderSprite.getHeight());
                                    Thread.sleep(30L);
                                }

                                this.sliderCopySprite.setVisible(false);
                                this.sliderSprite.prevFrame();
                                this.sliderSprite.setPosition((this.getWidth() - this.sliderSprite.getWidth()) / 2, (this.getHeight() - this.sliderSprite.getHeight()) / 2 - 5);
                                this.sliderSprite.paint(graphics);
                                break;
                            }

                            this.sliderCopySprite.move(-10, 0);
                            this.sliderCopySprite.paint(graphics);
                            this.flushGraphics(this.sliderCopySprite.getX(), this.sliderCopySprite.getY(), this.sliderCopySprite.getWidth(), this.sliderCopySprite.getHeight());
                            Thread.sleep(30L);
                        }
                    }

                    // FIRE has three phases in order: start the round, place the bet and deal,
                    // then reveal a card.
                    if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                        // Start the game or place a bet depending on the current phase.
                        if (this.awaitingStart) {
                            this.awaitingStart = false;
                            if (state != 17 || this.betPlaced) {
                                return;
                            }

                            this.sliderSprite.setVisible(true);
                            this.sliderCopySprite.setVisible(true);
                            break;
                        }

                        // Deals the reference card and takes the bet from both sides.
                        if (!this.betPlaced && !this.awaitingStart) {
                            this.sliderSprite.setVisible(true);
                            this.random.setSeed(System.currentTimeMillis());
                            // The remainder lies between -(size-1) and size-1, and abs brings it
                            // into range. With nextInt -87 and 40 cards, -87 % 40 = -7, so index
                            // 7.
                            this.randomIndex = Math.abs(this.random.nextInt() % this.deck.size());
                            this.dealtSprite = (Sprite) this.deck.elementAt(this.randomIndex);
                            // The round is decided by later cards whose frame equals this one.
                            this.expectedFrame = this.dealtSprite.getFrame();
                            this.dealtSprite.setPosition((this.getWidth() - this.dealtSprite.getWidth()) / 2, 0);
                            // Removing the card keeps it from being drawn again; three cards of
                            // the same frame remain.
                            this.deck.removeElementAt(this.randomIndex);
                            this.dealtSprite.paint(graphics);
                            // Frame 0 uses betAmount as resetRound left it.
                            if (this.sliderSprite.getFrame() == 0) {
                                this.cpuChips -= this.betAmount;
                                this.playerChips -= this.betAmount;
                            }

                            // A bet of 20 needs both sides to hold at least 20; otherwise it falls
                            // back to 10 and the coin shows frame 0.
                            if (this.sliderSprite.getFrame() == 1) {
                                if (this.cpuChips >= 20 && this.playerChips >= 20) {
                                    this.betAmount = 20;
                                } else {
                                    this.betAmount = 10;
                                    this.sliderSprite.setFrame(0);
                                }

                                this.cpuChips -= this.betAmount;
                                this.playerChips -= this.betAmount;
                            }

                            // Steps down from 50 to 20 to 10 until both sides can cover it. With
                            // cpuChips 30 and playerChips 200, the bet becomes 20, the coin shows
                            // frame 1, and the totals drop to 10 and 180.
                            if (this.sliderSprite.getFrame() == 2) {
                                if (this.cpuChips >= 50 && this.playerChips >= 50) {
                                    this.betAmount = 50;
                                } else if (this.cpuChips >= 20 && this.playerChips >= 20) {
                                    this.betAmount = 20;
                                    this.sliderSprite.setFrame(1);
                                } else {
                                    this.betAmount = 10;
                                    this.sliderSprite.setFrame(0);
                                }

                                this.cpuChips -= this.betAmount;
                                this.playerChips -= this.betAmount;
                            }

                            this.flushGraphics(this.dealtSprite.getX(), this.dealtSprite.getY(), this.dealtSprite.getWidth(), this.dealtSprite.getHeight());
                            // The pause lets the dealt card be seen before play continues.
                            Thread.sleep(500L);
                            // With betPlaced set and revealPending false, the next FIRE reveals a
                            // card; the run loop waits.
                            this.betPlaced = true;
                            this.revealPending = false;
                            break;
                        }

                        // Once bets are placed, the player can reveal the next card.
                        if (this.betPlaced && !this.revealPending) {
                            this.random.setSeed(System.currentTimeMillis());
                            // The index is picked before the animations and used afterwards;
                            // nothing in this handler changes deck in between.
                            this.randomIndex = Math.abs(this.random.nextInt() % this.deck.size());
                            this.bulletSprite.setVisible(true);
                            this.bulletSprite.setPosition(this.getWidth() - this.gunImage.getWidth() - 5, this.getHeight() - this.gunImage.getHeight());
                            // Stopping first makes the shot sound start again on each press.
                            if (this.shotPlayer != null && this.soundOn) {
                                try {
                                    // Replay the gun sound each time the gun is fired.
                                    this.shotPlayer.stop();
                                    this.shotPlayer.start();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Animate the bullet leaving the gun to the left.
                            for (int step = 0; step < 10; ++step) {
                                this.bulletSprite.move(-5, 0);
                                this.bulletSprite.paint(graphics);
                                this.flushGraphics(this.bulletSprite.getX(), this.bulletSprite.getY(), this.bulletSprite.getWidth(), this.bulletSprite.getHeight());
                                Thread.sleep(10L);
                            }

                            // Snap the bullet back to its starting position for the next shot.
                            this.bulletSprite.setPosition(this.getWidth() - this.gunImage.getWidth() - 5, this.getHeight() - this.gunImage.getHeight());
                            this.bulletSprite.setVisible(false);

                            // Lift the deck while flipping it, then slide it right.
                            for (int step = 0; step < 15; ++step) {
                                if (step < 12) {
                                    this.flyingDeck.move(0, -5);
                                } else {
                                    this.flyingDeck.move(step, 0);
                                }

                                this.flyingDeck.paint(graphics);
                                this.flyingDeck.nextFrame();
                                this.flushGraphics(this.flyingDeck.getX(), this.flyingDeck.getY(), this.flyingDeck.getWidth(), this.flyingDeck.getHeight());
                                Thread.sleep(20L);
                            }

                            // Return the deck to its resting position.
                            this.flyingDeck.setPosition((this.getWidth() - this.flyingDeck.getWidth()) / 2, this.getHeight() - this.flyingDeck.getHeight());
                            // Pick a random card from the deck to reveal.
                            this.drawnSprite = (Sprite) this.deck.elementAt(this.randomIndex);
                            this.deck.removeElementAt(this.randomIndex);
                            // The revealed card sits at the top right, 10 px from the edge; the
                            // run loop's card sits at the top left.
                            this.drawnSprite.setPosition(this.getWidth() - this.drawnSprite.getWidth() - 10, 20);
                            this.drawnSprite.paint(graphics);
                            this.flushGraphics(this.drawnSprite.getX(), this.drawnSprite.getY(), this.drawnSprite.getWidth(), this.drawnSprite.getHeight());

                            // Lift the deck again while flipping it, then slide it left.
                            for (int step = 0; step < 15; ++step) {
                                if (step < 12) {
                                    this.flyingDeck.move(0, -5);
                                } else {
                                    this.flyingDeck.move(-step, 0);
                                }

                                this.flyingDeck.paint(graphics);
                                this.flyingDeck.nextFrame();
                                this.flushGraphics(this.flyingDeck.getX(), this.flyingDeck.getY(), this.flyingDeck.getWidth(), this.flyingDeck.getHeight());
                                Thread.sleep(20L);
                            }

                            // Return the deck to its resting position.
                            this.flyingDeck.setPosition((this.getWidth() - this.flyingDeck.getWidth()) / 2, this.getHeight() - this.flyingDeck.getHeight());
                            Thread.sleep(100L);

                            // A card of the same rank as the dealt card ends the round.
                            if (this.expectedFrame == this.drawnSprite.getFrame()) {
                                this.paused = true;
                                // Both sides put in betAmount, so the pot is twice the bet. With
                                // 180 each after a bet of 20, cpuChips becomes 220.
                                this.cpuChips += this.betAmount << 1;
                                if (this.soundOn && this.winPlayer != null) {
                                    this.winPlayer.start();
                                }

                                // The round ends the game when playerChips is exactly 0; it then
                                // shows game over, resets chips to 200 and returns to the menu.
                                if (this.playerChips == 0) {
                                    graphics.drawImage(this.gameOverImage, (this.getWidth() - this.gameOverImage.getWidth()) / 2, (this.getHeight() - this.gameOverImage.getHeight()) / 2 - 20, 0);
                                    graphics.drawImage(this.uWonImage, (this.getWidth() - this.uWonImage.getWidth()) / 2, (this.getHeight() - this.uWonImage.getHeight()) / 2, 0);
                                    this.flushGraphics();
                                    Thread.sleep(2000L);
                                    this.clearSprites();
                                    if (this.soundOn && this.winPlayer != null) {
                                        this.winPlayer.stop();
                                    }

                                    state = 9;
                                    // The new round leaves no bet on the table to be saved.
                                    this.resetRound();
                                    this.playerChips = 200;
                                    this.cpuChips = 200;
                                    this.repaint();
                                    this.paused = false;
                                    break;
                                }

                                // Shows the result for two seconds, then starts a new round in
                                // state 17 with the current chips.
                                graphics.drawImage(this.uWonImage, (this.getWidth() - this.uWonImage.getWidth()) / 2, (this.getHeight() - this.uWonImage.getHeight()) / 2, 0);
                                this.flushGraphics();
                                Thread.sleep(2000L);
                                this.clearSprites();
                                if (this.soundOn && this.winPlayer != null) {
                                    this.winPlayer.stop();
                                }

                                this.repaint();
                                // resetRound must follow clearSprites. clearSprites empties the
                                // deck, nulls every sprite and empties savedData, and resetRound
                                // rebuilds all three.
                                this.resetRound();
                            }

                            // Hands the turn to the run loop, which draws the other side's card on
                            // its next pass.
                            this.revealPending = true;
                        }
                    }
                    break;
                case 18:
                    // Avatar selection.
                    if (gameAction == Canvas.RIGHT) {
                        this.playerSprite.nextFrame();
                    }

                    if (gameAction == Canvas.LEFT) {
                        this.playerSprite.prevFrame();
                    }

                    if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                        // The chosen frame is stored and used when run draws the table.
                        this.playerIndex = this.playerSprite.getFrame();
                        state = 17;
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Key repeats do nothing beyond looking up the game action.
    public final void keyRepeated(int keyCode) {
        this.getGameAction(keyCode);
    }

    // Start the background update thread exactly once.
    public final void startThread() {
        // The null check keeps a second call from starting another loop.
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }

    }

    // Main update loop: controls animation timing and periodic refreshes.
    public final void run() {
        // Uses the same off-screen buffer as keyPressed, so both threads draw onto one image.
        Graphics graphics = this.getGraphics();

        // The loop continues until exit clears running.
        while (this.running) {
            try {
                // While paused, nothing advances, not even the splash screens; only the 20 ms
                // sleep below runs.
                if (!this.paused) {
                    // Timed splash sequence: logo, title, then menu.
                    if (state == 7) {
                        state = 14;
                        Thread.sleep(2000L);
                        this.repaint();
                    }

                    // The checks run one after another in a single pass, so the logo shows 2 s,
                    // the title another 2 s, and then the menu opens.
                    if (state == 14) {
                        Thread.sleep(2000L);
                        state = 15;
                        this.repaint();
                    }

                    if (state == 15) {
                        Thread.sleep(2000L);
                        state = 9;
                        this.repaint();
                    }

                    // Keeps the avatar screen repainting so its frame changes appear.
                    if (state == 18) {
                        this.repaint();
                    }

                    // Each pass redraws the whole table into the buffer and flushes it at the end.
                    if (state == 17) {
                        // Gameplay: redraw the table and let the other side draw its card.
                        try {
                            // The background is drawn first so that it covers the previous frame.
                            graphics.drawImage(this.menuImage, 0, 0, 0);
                            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                            graphics.setColor(255, 255, 255);
                            this.playerSprite.setPosition(this.getWidth() - this.playerSprite.getWidth(), this.getHeight() - 60);
                            this.playerSprite.setFrame(this.playerIndex);
                            this.playerSprite.paint(graphics);
                            graphics.drawImage(this.compImage, 0, this.getHeight() - 60, 0);
                            // playerChips is printed at the left beside compImage, and cpuChips at
                            // the right beside the avatar.
                            graphics.drawString("" + this.playerChips, 0, this.getHeight() - 25, 0);
                            graphics.drawString("" + this.cpuChips, this.getWidth() - 20, this.getHeight() - 25, 0);
                            this.bottomDeck.paint(graphics);
                            // These sprites are null until dealt, and clearSprites nulls them
                            // again.
                            if (this.dealtSprite != null) {
                                this.dealtSprite.paint(graphics);
                            }

                            if (this.drawnSprite != null) {
                                this.drawnSprite.paint(graphics);
                            }

                            if (this.runSprite != null) {
                                this.runSprite.paint(graphics);
                            }

                            if (this.flyingDeck != null) {
                                this.flyingDeck.paint(graphics);
                            }

                            // Before the start FIRE, the start prompt shows; once a bet is placed,
                            // the gun and bullet show instead.
                            if (!this.betPlaced && this.awaitingStart) {
                                graphics.drawImage(this.startImage, (this.getWidth() - this.startImage.getWidth()) / 2, this.getHeight() - this.startImage.getHeight(), 0);
                            } else if (this.betPlaced && !this.awaitingStart) {
                                graphics.drawImage(this.gunImage, this.getWidth() - this.gunImage.getWidth(), this.getHeight() - this.gunImage.getHeight(), 0);
                                this.bulletSprite.paint(graphics);
                            }

                            // The bet prompt and arrows appear only between starting the round and
                            // placing the bet.
                            if (this.sliderSprite.isVisible() && !this.betPlaced) {
                                graphics.drawImage(this.placeBetImage, (this.getWidth() - this.placeBetImage.getWidth()) / 2, (this.getHeight() - this.placeBetImage.getHeight()) / 2 - 30, 0);
                                graphics.drawImage(this.arrowLeftImage, (this.getWidth() - this.sliderSprite.getWidth()) / 2 - 25, (this.getHeight() - this.sliderSprite.getHeight()) / 2 + 10, 0);
                                graphics.drawImage(this.arrowRightImage, (this.getWidth() - this.sliderSprite.getWidth()) / 2 + 55, (this.getHeight() - this.sliderSprite.getHeight()) / 2 + 10, 0);
                                graphics.drawImage(this.startImage, (this.getWidth() - this.startImage.getWidth()) / 2, this.getHeight() - this.startImage.getHeight(), 0);
                            }

                            this.sliderSprite.paint(graphics);
                            this.sliderCopySprite.paint(graphics);
                            // This is the other side's draw, taken once after each player reveal
                            // while revealPending is set.
                            if (this.betPlaced && this.revealPending) {
                                this.random.setSeed(System.currentTimeMillis());
                                this.randomIndex = Math.abs(this.random.nextInt() % this.deck.size());
                                this.runSprite = (Sprite) this.deck.elementAt(this.randomIndex);
                                this.deck.removeElementAt(this.randomIndex);
                                // The card is shown at the top left.
                                this.runSprite.setPosition(10, 20);
                                this.runSprite.paint(graphics);
                                this.flushGraphics(this.runSprite.getX(), this.runSprite.getY(), this.runSprite.getWidth(), this.runSprite.getHeight());
                                // The card stays visible before the match check and before the
                                // player's next turn.
                                Thread.sleep(200L);
                                // The same frame as the reference card ends the round in this
                                // side's favour.
                                if (this.expectedFrame == this.runSprite.getFrame()) {
                                    this.paused = true;
                                    // The pot of twice the bet goes to playerChips. For example,
                                    // 180 becomes 220 with a bet of 20.
                                    this.playerChips += this.betAmount << 1;
                                    if (this.soundOn && this.losePlayer != null) {
                                        this.losePlayer.start();
                                    }

                                    // The game ends only when cpuChips is exactly 0.
                                    if (this.cpuChips == 0) {
                                        graphics.drawImage(this.gameOverImage, (this.getWidth() - this.gameOverImage.getWidth()) / 2, (this.getHeight() - this.gameOverImage.getHeight()) / 2 - 20, 0);
                                        graphics.drawImage(this.pWonImage, (this.getWidth() - this.pWonImage.getWidth()) / 2, (this.getHeight() - this.pWonImage.getHeight()) / 2, 0);
                                        this.flushGraphics();
                                        Thread.sleep(2000L);
                                        if (this.soundOn && this.losePlayer != null) {
                                            this.losePlayer.stop();
                                        }

                                        this.clearSprites();
                                        state = 9;
                                        this.resetRound();
                                        this.repaint();
                                        this.paused = false;
                                        // The chips are set after resetRound, which does not touch
                                        // them; each side starts again with 200.
                                        this.playerChips = 200;
                                        this.cpuChips = 200;
                                    } else {
                                        graphics.drawImage(this.pWonImage, (this.getWidth() - this.pWonImage.getWidth()) / 2, (this.getHeight() - this.pWonImage.getHeight()) / 2, 0);
                                        this.flushGraphics();
                                        Thread.sleep(2000L);
                                        if (this.soundOn && this.losePlayer != null) {
                                            this.losePlayer.stop();
                                        }

                                        this.clearSprites();
                                        this.repaint();
                                        this.resetRound();
                                    }
                                }

                                // Hands the turn back, so the next reveal comes from FIRE in
                                // keyPressed.
                                this.revealPending = false;
                            }
                        } catch (Exception e) {
                        }

                        // Copies the whole buffer to the screen, including any pass cut short by
                        // an exception.
                        this.flushGraphics();
                    }
                }

                try {
                    // Paces the loop at 20 ms per pass while idle or paused, on top of any sleeps
                    // above.
                    Thread.sleep(20L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (InterruptedException e) {
                // Only the splash and draw sleeps in the try can reach here; the loop then
                // continues.
                e.printStackTrace();
            }
        }
    }
}
