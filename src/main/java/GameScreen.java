/*
 * Runs a full-screen game on a 208 by 208 canvas. The player walks along a floor and fires a
 * vertical harpoon to pop bouncing bubbles, which split into smaller ones, across 24 scrolling
 * levels; walls divide some levels and open once the bubbles on their side are gone. A run loop
 * that queues itself again through Display.callSerially advances the current screenState at most
 * once per 40 ms. keyPressed and keyReleased drive menu navigation and keep a bit mask of held
 * directions, which updatePlayer reads each frame. Nearly all state is static: parallel fixed-size
 * arrays for bubbles, pickups, walls and particles, where -1979 marks a free slot, and positions
 * in fixed point (1/256 pixel for bubbles, pickups and the shot, 1/32 pixel for the player). paint
 * draws the playfield, then menu overlays, then splash screens, according to screenState; settings
 * and one saved game go to record stores, high scores are read from a third, and bubble sprites
 * are built in memory as indexed-colour PNGs.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Serves as the Runnable passed to Display.callSerially for its frame loop and as the
 * PlayerListener of its sound-effect players, so both roles work on the same static game state
 * below.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    /**
     * Number of wall slots; every wall array is sized by it. Each level adds at most three inner
     * walls plus the two end walls that buildLevel always adds, so five slots at most are in use.
     */
    private static final int TARGET_LEN = 10;

    /**
     * Splash and loading delay in milliseconds; run subtracts 40 per frame, so 3000 lasts 75
     * frames.
     */
    private static final int SPLASH_WAIT = 3 * 1000;

    /**
     * Glyph order of the digit strip in images[0]; drawDigits uses a character's index in this
     * string as its column in the strip.
     */
    private static final String NUMBER_SET = "0123456789";

    // Screen states
    private static final int STATE_NONE = 0;
    /**
     * State values are not contiguous. Every switch below handles only the states it names and
     * ignores the rest, so with STATE_NONE the run loop, the painters and the key handlers all do
     * nothing.
     */
    private static final int SPLASH_BLANK = 1;
    private static final int SPLASH_LOGO = 2;
    private static final int MAIN_MENU = 3;
    private static final int GAME_SCREEN = 5;
    private static final int LEVEL_CLEARED = 6;
    private static final int OPTIONS_MENU = 8;
    private static final int INSTRUCTIONS = 11;
    private static final int LIFE_LOST = 12;
    private static final int LEVEL_INTRO = 13;
    private static final int GAME_COMPLETE = 14;
    private static final int GAME_OVER = 15;
    private static final int LOAD_PROGRESS = 16;
    private static final int PAUSE_MENU = 17;
    private static final int PAUSE_OPTIONS = 18;
    private static final int SOUND_PROMPT = 19;
    private static final int GALLERY = 20;
    private static final int TIME_BONUS = 21;

    /**
     * Full-screen image behind the splash screens and the menus, replaced through loadImage at the
     * end of each splash step; the old image is nulled first so it can be collected before the
     * next one is decoded.
     */
    public static Image backgroundImage = null;

    public static final Random random;

    /**
     * Scratch buffer reused for HUD numbers, soft-key labels, page counters and the instructions
     * text; every user resets its length before appending, so its contents hold only until the
     * next such use.
     */
    public static final StringBuffer textBuffer;

    /**
     * Indexed by resource number: loadAssets fills 0 to 6 from '/n.png' files and buildTileImage
     * generates slot 7. paintPlayfield uses 0 as the digit strip, 3 as the harpoon tip, 4 once per
     * life, 5 beside the level number and 6 at the left end of the time bar; 1 and 2 become sprite
     * strips.
     */
    public Image[] images = new Image[8];
    /**
     * imageCount and imageIndex drive the LOAD_PROGRESS bar while loadImages runs.
     */
    public int imageCount = 0;
    public int imageIndex = 0;

    // Strings loaded from the resource table, by key
    public Hashtable stringCache = new Hashtable();

    /**
     * Every text draw and width measurement uses this one small system font; lineHeight, its
     * height plus one pixel, sets the row spacing of all menus and popups.
     */
    public static Font font;
    public static int lineHeight;
    /**
     * screenState selects the branch taken by run, paint and each key handler; timer counts down
     * the splash and loading delays in milliseconds.
     */
    public static int screenState;
    public static int timer;
    /**
     * Time the last full frame finished; run does no work until 40 ms have passed since then.
     */
    private static long lastFrameTime;

    /**
     * Per-press key flags recomputed by setKeyFlags; they are true only while a press is being
     * handled and are cleared on release or by resetKeys.
     */
    public static boolean keySoftLeft;
    public static boolean keySoftRight;
    public static boolean keyFire;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean keyUp;
    public static boolean keyDown;

    /**
     * Left inset and total horizontal margin of menu panels. clearScreen sets them to 41 and 82,
     * so panels are 126 px wide in the middle of the screen; the pause screens don't call
     * clearScreen and reuse whatever an earlier menu left.
     */
    public int panelX = 0;
    public int panelMargin = 0;
    public int particleCapacity = 200;

    // Settings
    public static boolean soundOn;
    /**
     * Volumes are percentages, stepped by 5 between 0 and 100 on the options screen and stored as
     * single bytes in the settings record.
     */
    public static byte volume;
    public static boolean musicOn;
    public static byte musicVolume;
    public static boolean vibrateOn;
    /**
     * settingsStore holds record store 'A' and progressStore record store 'C'; each access opens
     * and closes the store instead of keeping it open.
     */
    public static RecordStore settingsStore;
    public static RecordStore progressStore;

    // High score table
    public Vector scoreNames = new Vector();
    /**
     * Parallel lists of names and Integer scores; sortScores keeps them aligned by always swapping
     * both at the same index.
     */
    public Vector scoreValues = new Vector();

    // Particle pool
    public int[] particleX = new int[200];
    /**
     * Parallel particle arrays indexed by the same slot; a slot is free when particleX holds
     * -1979. Positions are world pixels, velocities are tenths of a pixel per frame, and
     * accelerations are added to the velocities each frame.
     */
    public int[] particleY = new int[200];
    public int[] particleVelX = new int[200];
    public int[] particleVelY = new int[200];
    public int[] particleAccX = new int[200];
    public int[] particleAccY = new int[200];
    public int[] particleColor = new int[200];
    public int[] particleSize = new int[200];
    public int[] particleLife = new int[200];

    /**
     * Lookup table for the CRC-32 of PNG chunks, filled once in the static initializer below.
     */
    public static int[] crcTable;

    // PNG encoder state
    public static int pngPos;
    /**
     * encodePng writes through these: pngPos is the next free byte in pngBuffer, chunkStart the
     * offset of the current chunk's type field where its CRC begins, and pngLength the buffer
     * size. Because they are static, only one image can be encoded at a time.
     */
    public static int chunkStart;
    public static int pngLength;
    public static byte[] pngBuffer;
    /**
     * pngHeader is copied to the start of every image, after which encodePng overwrites bytes 19
     * and 23 with the size; pngFooter ends every image.
     */
    public static byte[] pngHeader;
    public static byte[] pngFooter;

    /**
     * Priority of the sound most recently started; playSound compares new requests with it while a
     * player is running.
     */
    private int lastSoundPriority = 0;
    /**
     * Two sound-effect channels: the player, the resource path it was created for, and whether its
     * STARTED event has arrived without an END_OF_MEDIA yet.
     */
    private Player[] players = new Player[2];
    private String[] playerSounds = new String[2];
    private boolean[] playerStarted = new boolean[2];
    /**
     * Background music player; only one exists at a time because playMidi calls stopMusic before
     * creating another.
     */
    private Player midiPlayer = null;

    /**
     * Created only when needed by createMenu and set back to null afterwards so its memory can be
     * reclaimed.
     */
    public Menu menu = null;
    /**
     * Slots 1 and 2 hold the player walk strip and the pickup strip; loadSprites builds them once
     * images are loaded.
     */
    public Sprite[] sprites = null;

    /**
     * Set once loadAssets finishes, so LOAD_PROGRESS loads images and sprites only on its first
     * frame.
     */
    public static boolean assetsLoaded = false;
    /**
     * Mirrors hasSaveGame as of the last openMainMenu and decides whether main menu item 0 is
     * shown and selectable.
     */
    public static boolean saveExists;
    /**
     * Bottom of the HUD strip in screen pixels and so the top of the play area; most vertical
     * layout is derived from it.
     */
    public static int groundY;
    /**
     * Holds a gallery picture: either the one unlocked by the level just cleared or the gallery
     * page on display; nulling it makes the next painter load '/b<n>.png' again.
     */
    public static Image pageImage;
    /**
     * Records the first key press on the level-cleared screen, which hides the message popup; a
     * second press moves on.
     */
    public static boolean splashDismissed;
    /**
     * galleryPage is 0-based. maxLevel counts unlocked pictures, one per three levels cleared, and
     * is persisted with the settings.
     */
    public static int galleryPage = 0;
    public static int maxLevel = 0;

    public static boolean playerMovingLeft;
    public static boolean playerMovingRight;
    public static boolean playerFiring;
    /**
     * Walk speed in 1/32 pixel per frame; resetAndEnterLevel sets 208, which moves the player 6.5
     * px per frame.
     */
    public static int playerStep;
    /**
     * Player's left edge in 1/32 pixel; setScroll derives viewX from it.
     */
    public static int scrollX;
    /**
     * Walk animation step, cycling 0 to 3 while a direction is held.
     */
    public static int walkFrame;
    /**
     * Starts at 3; a life pickup raises it to at most 5, and reaching 0 ends the game.
     */
    public static int lives;

    /**
     * shotX is the world x of the harpoon, or -1979 when none is out; shotY is its length in 1/256
     * pixel, growing by shotSpeed each frame; shotCount is how many more bubbles it may pop before
     * it is removed.
     */
    public static int shotX;
    public static int shotSpeed;
    public static int shotY;
    public static int shotCount;

    /**
     * digitWidth and digitHeight come from the digit strip; tileSize is the generated background
     * tile; heartSpacing is half a life icon's width.
     */
    public static int digitWidth;
    public static int digitHeight;
    public static int tileSize;
    public static int heartSpacing;
    /**
     * Pickup frame size and its halves; barX, half the frame width, is where the power-up bar
     * starts, so the icon drawn at x 0 overlaps the bar's left end.
     */
    public static int pickupWidth;
    public static int barX;
    public static int pickupHeight;
    public static int pickupHalfHeight;
    /**
     * Player frame size and its halves, used for collisions with bubbles, walls and pickups.
     */
    public static int walkWidth;
    public static int walkHeight;
    public static int walkHalfWidth;
    public static int walkHalfHeight;

    /**
     * 0-based level index, 0 to 23 in play; the HUD shows level + 1.
     */
    public static int level;
    /**
     * timeLeft is in milliseconds and drops by 40 per frame; levelWidth is the scrolling world
     * width in pixels, never less than the 208 px screen in any level layout.
     */
    public static int timeLeft;
    public static int levelWidth;
    /**
     * groundHeight is the height of the ceiling and floor bands; groundTop, 208 - groundHeight, is
     * the floor surface the player stands on.
     */
    public static int groundHeight;
    public static int groundTop;
    /**
     * shakeTimer jitters popups while it is 5 or more and decays by 2 per frame; hudDirty asks for
     * a redraw of the HUD strip, which is otherwise left as painted.
     */
    public static int shakeTimer;
    public static boolean hudDirty;
    public static int score;
    /**
     * World x of the screen's left edge; every world coordinate is drawn at x - viewX.
     */
    public static int viewX;

    /**
     * Diameters in pixels for bubble sizes 0 to 3, filled by loadSprites as 11, 19, 31 and 53.
     */
    public static int[] bubbleDiameters = new int[4];
    // Bubbles: position, speed and gravity in 1/256 pixel; size 0-3 picks from bubbleDiameters
    public static int[] dropX = new int[50];
    /**
     * A bubble slot is free when dropX holds -1979. dropMinVY is the upward speed given at each
     * floor bounce, dropAcc is added to dropVY every frame, and dropColor indexes the bubble
     * colour tables.
     */
    public static int[] dropY = new int[50];
    public static int[] dropVX = new int[50];
    public static int[] dropVY = new int[50];
    public static int[] dropMinVY = new int[50];
    public static int[] dropAcc = new int[50];
    public static int[] dropColor = new int[50];
    public static int[] dropSize = new int[50];
    // Pickups from popped bubbles: type 0 life, 1 time, 2 slow motion, 3 a harpoon that pops three
    public static int[] pickupX = new int[5];
    /**
     * pickupY is in 1/256 pixel while pickupX is in whole pixels; pickupTimer is the milliseconds
     * left before the pickup disappears.
     */
    public static int[] pickupY = new int[5];
    public static int[] pickupType = new int[5];
    public static int[] pickupTimer = new int[5];
    /**
     * powerTimer counts the active power-up down from 10000 ms; powerType is 2 or 3 while one is
     * active and -1979 otherwise.
     */
    public static int powerTimer;
    public static int powerType;

    // Walls: state 0 closed, 1 opening, 2 open (-1979 for the level's ends); mode 0 guards its left side, 1 its right
    public static int[] targetX = new int[TARGET_LEN];
    /**
     * Wall arrays, free when targetX is -1979: world x of the left edge, width in segments of
     * segmentWidth pixels, colour, state, opening progress 0 to 10, and mode.
     */
    public static int[] targetWidthUnits = new int[TARGET_LEN];
    public static int[] targetColor = new int[TARGET_LEN];
    public static int[] targetState = new int[TARGET_LEN];
    public static int[] targetProgress = new int[TARGET_LEN];
    public static int[] targetMode = new int[TARGET_LEN];
    /**
     * Fixed at 13 by resetAndEnterLevel, so a one-segment wall is 13 px wide.
     */
    public static int segmentWidth;

    /**
     * Outline colour for each bubble colour index, also used for its pop particles; bubbleColorsB
     * at the same index fills the bubble.
     */
    public static int[] bubbleColorsA = {
        2293944, 41912, 47124, 11712512, 12058757, 12083200, 12058665, 7274680
    };
    public static int[] bubbleColorsB = {
        7030783, 4712959, 4718429, 16252743, 16730058, 16755015, 16729967, 12142591
    };
    /**
     * Prebuilt bubble images by colour index and size, drawn every frame; loadSprites fills the
     * first eight colour rows, one per entry of the colour tables.
     */
    public static Image[][] bubbleImages = new Image[TARGET_LEN][4];
    /**
     * Colour 0 of the palette the current tile image was built with; -1 forces the first build.
     */
    public static int cachedPaletteKey = -1;

    public static int[] shotSlots = new int[20];
    public static int[] unusedSlots = new int[20];
    public static int[] targetSlots = new int[20];
    public static int[] fillSlots = new int[20];
    public static int[] clearSlots = new int[20];
    /**
     * 9999 matches no game action and no key code, so it stands for none. keyMask holds GameCanvas
     * *_PRESSED bits of directions held in play; keyActive is true between a press and its
     * release.
     */
    private int lastGameAction = 9999;
    private int keyMask = 0;
    private boolean keyActive = false;
    /**
     * Wrapped instruction lines, how many fit on one page, the page shown and the number of pages.
     */
    public Vector helpLines;
    public int pageSize;
    public int pageIndex;
    public int pageCount;
    /**
     * menuIndex is shared by the main and pause menus, and callers set it just before openMainMenu
     * to highlight the item they came back from; optionIndex is the options row, 0 to 4.
     */
    public static int menuIndex;
    public static int optionIndex;
    /**
     * Menu labels loaded in the constructor; their order matches the index checks in
     * selectMainMenuItem and selectPauseMenuItem.
     */
    private Vector mainMenuItems = null;
    private Vector pauseMenuItems = null;

    static {
        random = new Random();
        textBuffer = new StringBuffer();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight() + 1;
        // Starts the first splash countdown; the sound prompt resets it again when it moves on to
        // the splash.
        timer = SPLASH_WAIT;
        lastFrameTime = 0L;
        settingsStore = null;
        progressStore = null;

        // PNG signature and IHDR chunk (8-bit indexed colour)
        pngHeader = new byte[] {
            (byte) 0x89,
            (byte) 0x50,
            (byte) 0x4E,
            (byte) 0x47,
            (byte) 0x0D,
            (byte) 0x0A,
            (byte) 0x1A,
            (byte) 0x0A,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x0D,
            (byte) 0x49,
            (byte) 0x48,
            (byte) 0x44,
            (byte) 0x52,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x08,
            (byte) 0x03,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00
        };

        // IEND chunk
        pngFooter = new byte[] {
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x49,
            (byte) 0x45,
            (byte) 0x4E,
            (byte) 0x44,
            (byte) 0xAE,
            (byte) 0x42,
            (byte) 0x60,
            (byte) 0x82
        };

        // Table-driven CRC-32: entry i is the remainder of byte value i after eight shift-and-xor
        // rounds with the reflected polynomial, so crc32 can fold in a whole byte with one lookup
        // instead of eight bit steps.
        crcTable = new int[256];
        for (int i = 0; i < 256; i++) {
            int r = i;
            int t = 8;
            while (--t >= 0) {
                if ((r & 1) != 0) {
                    r = 0xEDB88320 ^ (r >>> 1);
                } else {
                    r >>>= 1;
                }
            }
            crcTable[i] = r;
        }
    }

    /**
     * Loads each listed resource '/<n>.png' into images[n], repainting before each load so the
     * progress bar advances; a load that fails leaves that slot as it was and the loop moves on.
     */
    private void loadImages(byte[] data) {
        final int length = data.length;
        this.imageCount = length;
        for (int i = 0; i < length; i++) {
            this.imageIndex = i;
            // serviceRepaints blocks until paint has run, so the bar shows the current imageIndex
            // before the slow decode starts.
            this.requestRepaint();
            this.serviceRepaints();
            // Collects garbage before each decode to leave the most free heap for the image.
            System.gc();
            try {
                images[data[i]] = Image.createImage(new StringBuffer().append("/").append(data[i]).append(".png").toString());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Starts the menu music, loads images 0 to 6 and marks the assets loaded; slot 7 is not a
     * resource and is generated later by buildTileImage.
     */
    private void loadAssets() {
        this.playMenuMusic();
        loadImages(new byte[] {
            0,
            1,
            2,
            3,
            4,
            5,
            6
        });
        assetsLoaded = true;
    }

    /**
     * Looks a key up in the '/s.b' resource, which holds an int count followed by that many pairs
     * of modified-UTF-8 key and value strings. Pairs are read in order and the first match is
     * returned trimmed; a missing key or any read error gives null, and the stream is closed on
     * every path. Each call rereads the resource from its start.
     */
    private String loadString(String key) {
        final String path = "/s.b";
        InputStream input = null;
        try {
            input = this.getClass().getResourceAsStream(path);
            final DataInputStream data = new DataInputStream(input);
            for (int count = data.readInt(); count > 0; --count) {
                final String currentKey = data.readUTF();
                final String value = data.readUTF();
                if (currentKey.equals(key)) {
                    return value.trim();
                }
            }
        } catch (Throwable t) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable t2) {
                }
            }
        }
        return null;
    }

    /**
     * Memoises loadString per key in stringCache, so the resource is scanned only on the first
     * request for each key.
     */
    private String getText(String key) {
        if (stringCache.containsKey(key)) {
            return (String) stringCache.get(key);
        }
        final String loadedstring = this.loadString(key);
        stringCache.put(key, loadedstring);
        return loadedstring;
    }

    /**
     * Maps sound indices 0 and 1 to their WAV resources.
     */
    private static String getSoundPath(int soundIndex) {
        if (soundIndex == 0) {
            return "/p.wav";
        }
        if (soundIndex == 1) {
            return "/b.wav";
        }
        return "";
    }

    /**
     * Previews a sound-on or sound-volume change; music is stopped first so the preview is heard
     * alone, and playSound does nothing while sound is off.
     */
    private void playSoundSample() {
        stopMusic();
        this.playSound(0, 0, 0);
    }

    /**
     * Starts the looping track used on the game-complete screen; -1 makes playMidi repeat it until
     * stopped.
     */
    private void playGameMusic() {
        this.playMidi("/mgc.mid", -1);
    }

    /**
     * Starts the menu track only when no music is playing, so going back to a menu does not
     * restart a track already running.
     */
    private void playMenuMusic() {
        if (!this.isMidiPlaying()) {
            this.playMidi("/mm.mid", -1);
        }
    }

    private static void updateLineHeight() {
        lineHeight = font.getHeight() + 1;
    }

    /**
     * Centres within the current clip rectangle: for a clip from 0 to 208 and a 60 px label, x =
     * (208 - 60) / 2 = 74. Callers set the clip first to centre text inside a button or row.
     */
    private static void drawCenteredText(String label, int y, Graphics g) {
        final int x = g.getClipX() + (g.getClipWidth() - font.stringWidth(label)) / 2;
        g.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Centres across the canvas width rather than the clip width, so text drawn again under a
     * narrower clip lands at the same x; the loading bar relies on this to draw its label twice in
     * two colours.
     */
    private static void drawCenteredTextOnCanvas(String label, int y, Graphics g, Canvas canvas) {
        final int x = (g.getClipX() + canvas.getWidth() - font.stringWidth(label)) / 2;
        g.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Left-aligns 3 px in from the clip's left edge.
     */
    private static void drawLeftText(String label, int y, Graphics g) {
        g.drawString(label, g.getClipX() + 3, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Right-aligns so the text ends 3 px in from the clip's right edge.
     */
    private static void drawRightText(String label, int y, Graphics g) {
        final int x = g.getClipX() + (g.getClipWidth() - font.stringWidth(label) - 3);
        g.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws numbers from a strip of ten equal glyphs by clipping to one cell and shifting the
     * strip left by digit × cell width; with an 80 px strip, a '7' is drawn with the strip at x -
     * 56. Other characters leave a 3 px gap, and each digit advances one cell plus 1 px. The clip
     * is left on the last cell, so callers reset it before drawing anything else.
     */
    private void drawDigits(String digits, int x, int y, Graphics g) {
        final Image digitImage = images[0];
        final int digitWidth = images[0].getWidth() / 10;
        final int digitHeight = images[0].getHeight();
        for (int i = 0; i < digits.length(); ++i) {
            final int digit = GameScreen.NUMBER_SET.indexOf(digits.charAt(i));
            if (digit < 0) {
                x += 3;
            } else {
                g.setClip(x, y, digitWidth, digitHeight);
                g.drawImage(digitImage, x - digitWidth * digit, y, Graphics.TOP | Graphics.LEFT);
                x += digitWidth + 1;
            }
        }
    }

    /**
     * Decodes UTF-8 into chars: a lead byte below 128 is a char by itself, one below 224 starts a
     * two-byte sequence and any higher one a three-byte sequence. The output never has more chars
     * than the input has bytes, so an array sized to the byte count is enough and only its used
     * part becomes the String.
     */
    private static String decodeUtf8(byte[] b) {
        final int length = b.length;
        char[] c = new char[length];
        int index = 0;
        for (int i = 0; i < length; ++i) {
            int x = b[i] & 0xFF;
            if (x >= 128) {
                if (x < 224) {
                    // Two-byte case, e.g. 0xC3 0xA9: (0x03 << 6) | 0x29 = 192 + 41 = 233.
                    x = ((x & 0x1F) << 6 | (b[++i] & 0x3F));
                } else {
                    x = ((x & 0xF) << 12 | (b[++i] & 0x3F) << 6 | (b[++i] & 0x3F));
                    // skip the byte order mark
                    if (x == 65279) {
                        continue;
                    }
                }
            }
            c[index++] = (char) x;
        }
        return new String(c, 0, index);
    }

    /**
     * Frame loop: each call performs one step for the current screen and, except on the paths that
     * return early, queues itself again with callSerially, so steps run at most once per 40 ms,
     * about 25 per second.
     */
    public final void run() {
        Thread.yield();
        // Too soon since the last completed frame: requeue without doing anything and without
        // touching lastFrameTime.
        if (System.currentTimeMillis() - GameScreen.lastFrameTime < 40L) {
            Display.getDisplay(MidletApp.instance).callSerially(this);
            return;
        }
        // While another Displayable is current, the loop stops queuing itself; showNotify restarts
        // it when this canvas is shown again.
        if (Display.getDisplay(MidletApp.instance).getCurrent() != this) {
            return;
        }
        switch (GameScreen.screenState) {
            // Each splash step counts the timer down by 40 per frame and then swaps in the next
            // image: the blank step loads '/l.png' for the logo step, and the logo step loads
            // '/s.png', which stays behind the loading bar.
            case SPLASH_BLANK: {
                if (GameScreen.timer > 0) {
                    GameScreen.timer -= 40;
                } else {
                    GameScreen.backgroundImage = null;
                    System.gc();
                    GameScreen.backgroundImage = loadImage("/l.png");
                    GameScreen.screenState = SPLASH_LOGO;
                    GameScreen.timer = GameScreen.SPLASH_WAIT;
                    this.requestRepaint();
                }
                Display.getDisplay(MidletApp.instance).callSerially(this);
                break;
            }
            case SPLASH_LOGO: {
                if (GameScreen.timer > 0) {
                    GameScreen.timer -= 40;
                } else {
                    GameScreen.backgroundImage = null;
                    System.gc();
                    GameScreen.backgroundImage = loadImage("/s.png");
                    GameScreen.screenState = LOAD_PROGRESS;
                    GameScreen.timer = GameScreen.SPLASH_WAIT;
                    this.requestRepaint();
                }
                Display.getDisplay(MidletApp.instance).callSerially(this);
                break;
            }
            // No break: a playing frame continues into the branch below, which decays the shake
            // timer, repaints and queues the next frame like the popup states.
            case GAME_SCREEN: {
                this.updateGame();
            }
            case LEVEL_CLEARED:
            case LIFE_LOST:
            case GAME_OVER: {
                // Decays by 2 per frame; from 25 it falls below 5 after eleven frames, when the
                // popup jitter stops.
                if (GameScreen.shakeTimer > 0) {
                    GameScreen.shakeTimer -= 2;
                }
                this.requestRepaint();
                Display.getDisplay(MidletApp.instance).callSerially(this);
                break;
            }
            // The intro popup must not shake, so any leftover shake is cleared.
            case LEVEL_INTRO: {
                GameScreen.shakeTimer = 0;
                this.requestRepaint();
                Display.getDisplay(MidletApp.instance).callSerially(this);
                break;
            }
            // Assets load synchronously on the first LOAD_PROGRESS frame, repainting the bar once
            // per image; the remaining timer then keeps the loading screen up before the main menu
            // opens. This path returns without updating lastFrameTime.
            case LOAD_PROGRESS: {
                if (!GameScreen.assetsLoaded) {
                    this.playMenuMusic();
                    this.loadAssets();
                    this.loadSprites();
                }
                if (GameScreen.timer > 0) {
                    GameScreen.timer -= 40;
                    Display.getDisplay(MidletApp.instance).callSerially(this);
                    break;
                }
                this.openMainMenu();
                return;
            }
            // Level finished: remaining time is converted at 2000 ms per frame into 10 points
            // each, with sparkles, so 30000 ms left takes 15 frames and gives 150 points. Once the
            // time is used up and the last particles have expired, the next level is set up.
            case TIME_BONUS: {
                final boolean particlesLeft = this.countParticles() > 0;
                if (GameScreen.timeLeft <= 0 && !particlesLeft) {
                    GameScreen.level++;
                    GameScreen.splashDismissed = false;
                    // Every third cleared level unlocks a picture: clearing level index 2 makes
                    // level 3, which loads '/b0.png' and raises maxLevel to at least 1.
                    if (GameScreen.level % 3 == 0) {
                        try {
                            GameScreen.pageImage = Image.createImage(new StringBuffer().append("/b").append(GameScreen.level / 3 - 1).append(".png").toString());
                        } catch (Exception ex) {
                            GameScreen.pageImage = null;
                        }
                        if (GameScreen.level / 3 > GameScreen.maxLevel) {
                            GameScreen.maxLevel = GameScreen.level / 3;
                        }
                    }
                    GameScreen.screenState = LEVEL_CLEARED;
                    GameScreen.shakeTimer = 25;
                } else {
                    if (GameScreen.timeLeft > 0) {
                        // convert remaining time into points, sparkling at the time bar's end
                        GameScreen.timeLeft -= 2000;
                        // x = 208 × timeLeft / timeLimit in 8.8 fixed point (53248 is 208 << 8),
                        // so the sparkle follows the right end of the shrinking time bar: with
                        // 30000 of 60000 ms left, (300 << 16) / (600 << 8) = 128, and 128 × 53248
                        // >> 16 = 104. Adding viewX turns that screen x into the world x that
                        // paintParticles expects.
                        this.spawnEffectAt(((GameScreen.timeLeft / 100 << 8 << 8) / (getTimeLimit() / 100 << 8) * 53248 >> 8 >> 8) + GameScreen.viewX, GameScreen.groundY, 16776960, 2);
                        addPoints(10);
                    } else {
                        // Time is used up but particles remain; the HUD keeps being redrawn until
                        // they fade.
                        GameScreen.hudDirty = true;
                    }
                    this.updateParticles();
                }
                this.requestRepaint();
                Display.getDisplay(MidletApp.instance).callSerially(this);
                break;
            }
            default:
                break;
        }
        GameScreen.lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Each flag is true only during a press (keyActive) and matches either the numeric key or the
     * game action mapped from the key; soft keys arrive as codes -6 and -7, for which
     * lastGameAction stays 9999.
     */
    private void setKeyFlags(int keycode) {
        GameScreen.keySoftLeft = (this.keyActive && keycode == -6);
        GameScreen.keySoftRight = (this.keyActive && keycode == -7);
        GameScreen.keyFire = (this.keyActive && (keycode == Canvas.KEY_NUM5 || this.lastGameAction == Canvas.FIRE));
        GameScreen.keyLeft = (this.keyActive && (keycode == Canvas.KEY_NUM4 || this.lastGameAction == Canvas.LEFT));
        GameScreen.keyRight = (this.keyActive && (keycode == Canvas.KEY_NUM6 || this.lastGameAction == Canvas.RIGHT));
        GameScreen.keyUp = (this.keyActive && (keycode == Canvas.KEY_NUM2 || this.lastGameAction == Canvas.UP));
        GameScreen.keyDown = (this.keyActive && (keycode == Canvas.KEY_NUM8 || this.lastGameAction == Canvas.DOWN));
    }

    /**
     * Clears every flag for the rest of the current dispatch, since 9999 matches no key code and
     * no game action.
     */
    private void resetKeys() {
        this.lastGameAction = 9999;
        this.setKeyFlags(9999);
    }

    /**
     * Called after a menu key is acted on: clearing the flags stops the same press from also
     * acting in the next handler or in a state just entered, then a repaint and a frame are
     * queued.
     */
    private void refreshMenu() {
        this.resetKeys();
        this.requestRepaint();
        Display.getDisplay(MidletApp.instance).callSerially(this);
    }

    /**
     * In play, keys only build keyMask, which updatePlayer reads every frame, so movement
     * continues while a key is held until keyReleased clears its bit. The popup states react to a
     * soft key or fire.
     */
    private void handleGameKey(int keycode) {
        this.setKeyFlags(keycode);
        switch (GameScreen.screenState) {
            case GAME_SCREEN: {
                // Corner keys 1, 3, 7 and 9 set two direction bits and clear the opposite two;
                // left and right alone also clear each other, so the most recent direction wins.
                if (keycode == Canvas.KEY_NUM9) {
                    this.keyMask = this.keyMask | GameCanvas.DOWN_PRESSED | GameCanvas.RIGHT_PRESSED;
                    this.keyMask &= ~(GameCanvas.UP_PRESSED | GameCanvas.LEFT_PRESSED);
                } else if (keycode == Canvas.KEY_NUM3) {
                    this.keyMask = this.keyMask | GameCanvas.UP_PRESSED | GameCanvas.RIGHT_PRESSED;
                    this.keyMask &= ~(GameCanvas.DOWN_PRESSED | GameCanvas.LEFT_PRESSED);
                } else if (keycode == Canvas.KEY_NUM7) {
                    this.keyMask = this.keyMask | GameCanvas.DOWN_PRESSED | GameCanvas.LEFT_PRESSED;
                    this.keyMask &= ~(GameCanvas.UP_PRESSED | GameCanvas.RIGHT_PRESSED);
                } else if (keycode == Canvas.KEY_NUM1) {
                    this.keyMask = this.keyMask | GameCanvas.UP_PRESSED | GameCanvas.LEFT_PRESSED;
                    this.keyMask &= ~(GameCanvas.DOWN_PRESSED | GameCanvas.RIGHT_PRESSED);
                } else if (keycode == Canvas.KEY_NUM8 || this.lastGameAction == Canvas.DOWN) {
                    this.keyMask |= GameCanvas.DOWN_PRESSED;
                } else if (keycode == Canvas.KEY_NUM2 || this.lastGameAction == Canvas.UP) {
                    this.keyMask |= GameCanvas.UP_PRESSED;
                } else if (keycode == Canvas.KEY_NUM4 || this.lastGameAction == Canvas.LEFT) {
                    this.keyMask |= GameCanvas.LEFT_PRESSED;
                    this.keyMask &= ~GameCanvas.RIGHT_PRESSED;
                } else if (keycode == Canvas.KEY_NUM6 || this.lastGameAction == Canvas.RIGHT) {
                    this.keyMask |= GameCanvas.RIGHT_PRESSED;
                    this.keyMask &= ~GameCanvas.LEFT_PRESSED;
                } else if (keycode == Canvas.KEY_NUM5 || this.lastGameAction == Canvas.FIRE) {
                    this.keyMask += GameCanvas.FIRE_PRESSED;
                }
                // Either soft key pauses the game.
                if (!GameScreen.keySoftLeft && !GameScreen.keySoftRight) {
                    break;
                }
                this.openPauseMenu();
                return;
            }
            case LEVEL_CLEARED: {
                if (!GameScreen.keySoftRight && !GameScreen.keyFire) {
                    break;
                }
                // The first press hides the cleared-level popup over an unlocked picture; only the
                // next press continues.
                if (GameScreen.pageImage != null && !GameScreen.splashDismissed) {
                    GameScreen.splashDismissed = true;
                    this.requestRepaint();
                    return;
                }
                // There is no level 24, so after index 23 the game is complete and the saved game
                // is deleted; otherwise the next level starts and is saved straight away, so a
                // later load resumes at its beginning.
                if (GameScreen.level >= 24) {
                    GameScreen.screenState = GAME_COMPLETE;
                    clearSaveProgress();
                    this.playGameMusic();
                } else {
                    this.beginLevel();
                    this.saveGame();
                }
                // Persists maxLevel, which may have grown when the level was cleared.
                saveSettings();
                this.requestRepaint();
                return;
            }
            case LIFE_LOST: {
                if (!GameScreen.keySoftRight && !GameScreen.keyFire) {
                    break;
                }
                // Rebuilds the current level with a full timer, keeping the score and the reduced
                // lives, and skips the intro popup.
                this.resetAndEnterLevel();
                GameScreen.screenState = GAME_SCREEN;
                this.refreshMenu();
                return;
            }
            case LEVEL_INTRO: {
                if (GameScreen.keyFire) {
                    GameScreen.screenState = GAME_SCREEN;
                    this.refreshMenu();
                    return;
                }
                break;
            }
            // When isHighScore accepts the score, the score is entered and the Menu object becomes
            // the current Displayable; either way the main menu state is then set up, with item 0
            // or 1 highlighted.
            case GAME_COMPLETE: {
                if (!GameScreen.keySoftRight && !GameScreen.keyFire) {
                    break;
                }
                collectGarbage();
                this.createMenu();
                if (this.menu.isHighScore(GameScreen.score)) {
                    this.menu.enterScore(GameScreen.score);
                    Display.getDisplay(MidletApp.instance).setCurrent(this.menu);
                    this.menu.show();
                    Thread.yield();
                } else {
                    this.menu = null;
                    collectGarbage();
                }
                this.openMainMenu();
                // Item 0 exists only with a saved game, so the highlight falls back to item 1
                // otherwise.
                GameScreen.menuIndex = (GameScreen.saveExists ? 0 : 1);
                return;
            }
            // Game over reacts to the right soft key only, while the other popups also accept
            // fire.
            case GAME_OVER: {
                if (GameScreen.keySoftRight) {
                    collectGarbage();
                    this.createMenu();
                    if (this.menu.isHighScore(GameScreen.score)) {
                        this.menu.enterScore(GameScreen.score);
                        Display.getDisplay(MidletApp.instance).setCurrent(this.menu);
                        this.menu.show();
                        Thread.yield();
                    } else {
                        this.menu = null;
                        collectGarbage();
                    }
                    this.openMainMenu();
                    GameScreen.menuIndex = (GameScreen.saveExists ? 0 : 1);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Called after a release, when keyActive is already false, so every per-press flag ends up
     * false.
     */
    private void handleKeyUpdate(int keycode) {
        this.setKeyFlags(keycode);
    }

    /**
     * Passes a press to the title, menu and game handlers in turn, each only if the ones before
     * left screenState unchanged, so a key that switches screens is not handled again by the
     * screen it switched to.
     */
    public final void keyPressed(int keycode) {
        this.keyActive = true;
        this.lastGameAction = 9999;
        // Soft keys are not mapped to game actions, which keeps lastGameAction at 9999 for them.
        if (keycode != -6 && keycode != -7) {
            this.lastGameAction = this.getGameAction(keycode);
        }
        final int state = GameScreen.screenState;
        this.handleTitleKey(keycode);
        if (GameScreen.screenState == state) {
            this.handleMenuKey(keycode);
        }
        if (GameScreen.screenState == state) {
            this.handleGameKey(keycode);
        }
    }

    /**
     * Fire skips the rest of the blank splash or loading wait by zeroing the timer; run makes the
     * switch on its next frame.
     */
    private void handleTitleKey(int keycode) {
        switch (GameScreen.screenState) {
            case SPLASH_BLANK:
            case LOAD_PROGRESS: {
                this.setKeyFlags(keycode);
                if (GameScreen.keyFire) {
                    GameScreen.timer = 0;
                    return;
                }
                break;
            }
            // The left soft key turns music and sound on and the right one turns both off; either
            // choice is saved and starts the splash sequence, while other keys only repaint.
            case SOUND_PROMPT: {
                if (keycode == -6) {
                    GameScreen.musicOn = true;
                    GameScreen.soundOn = true;
                    saveSettings();
                    GameScreen.screenState = SPLASH_BLANK;
                    GameScreen.timer = GameScreen.SPLASH_WAIT;
                }
                if (keycode == -7) {
                    GameScreen.musicOn = false;
                    GameScreen.soundOn = false;
                    saveSettings();
                    GameScreen.screenState = SPLASH_BLANK;
                    GameScreen.timer = GameScreen.SPLASH_WAIT;
                }
                this.refreshMenu();
                return;
            }
            default:
                break;
        }
    }

    /**
     * Item indices follow the mainMenuItems order set in the constructor: 0 loads the saved game,
     * 1 starts a new game, 2 opens the gallery, 3 the instructions, 4 the options, 5 hands the
     * display to a Menu object, 6 shuts the app down.
     */
    private void selectMainMenuItem() {
        if (GameScreen.menuIndex == 0) {
            // After loadGame no other branch matches, because menuIndex is still 0; the game is
            // left at the loaded level's intro popup.
            this.stopMusic();
            this.loadGame();
        }
        if (GameScreen.menuIndex == 1) {
            this.stopMusic();
            this.startNewGame();
            return;
        }
        if (GameScreen.menuIndex == 2) {
            GameScreen.galleryPage = 0;
            GameScreen.pageImage = null;
            GameScreen.screenState = GALLERY;
            return;
        }
        if (GameScreen.menuIndex == 3) {
            this.helpLines = null;
            System.gc();
            this.readOrFallback("/ins.d");
            // Lines per page leave room for the title and soft-key rows: with lineHeight 14, rows
            // are 15 px and (208 - 30) / 15 - 1 = 10 lines. Text is wrapped to 182 px, and
            // pageCount rounds up, so 23 lines give 3 pages.
            final int rowHeight = GameScreen.lineHeight + 1;
            this.pageSize = (208 - 2 * rowHeight) / rowHeight - 1;
            this.helpLines = justifyText(GameScreen.textBuffer.toString(), 182);
            this.pageCount = this.helpLines.size() / this.pageSize + ((this.helpLines.size() % this.pageSize > 0) ? 1 : 0);
            this.pageIndex = 0;
            GameScreen.screenState = INSTRUCTIONS;
            return;
        }
        if (GameScreen.menuIndex == 4) {
            GameScreen.screenState = OPTIONS_MENU;
            return;
        }
        // STATE_NONE stops the loop, painting and key handling here while the Menu object is the
        // current Displayable; onMenuClosed is the way back to the canvas.
        if (GameScreen.menuIndex == 5) {
            GameScreen.screenState = STATE_NONE;
            this.createMenu();
            Display.getDisplay(MidletApp.instance).setCurrent(this.menu);
            this.menu.show();
            Thread.yield();
            return;
        }
        if (GameScreen.menuIndex == 6) {
            // STATE_NONE is set before shutdown so no handler or frame acts on this screen while
            // the app closes.
            GameScreen.screenState = STATE_NONE;
            MidletApp.shutdown();
        }
    }

    /**
     * Pause menu indices: 0 resumes, 1 restarts the game from level 0 with a fresh score and
     * lives, 2 opens the options, 3 saves the game and returns to the main menu.
     */
    private void selectPauseMenuItem() {
        if (GameScreen.menuIndex == 0) {
            GameScreen.screenState = GAME_SCREEN;
            this.requestRepaint();
        }
        if (GameScreen.menuIndex == 1) {
            collectGarbage();
            GameScreen.level = 0;
            this.resetState();
            this.requestRepaint();
        }
        if (GameScreen.menuIndex == 2) {
            GameScreen.screenState = PAUSE_OPTIONS;
            this.requestRepaint();
        }
        if (GameScreen.menuIndex == 3) {
            this.saveGame();
            collectGarbage();
            this.stopMusic();
            // The save just written makes item 0 available, so it is highlighted unless writing
            // failed.
            this.openMainMenu();
            GameScreen.menuIndex = (GameScreen.saveExists ? 0 : 1);
        }
    }

    private void handleMenuKey(int keycode) {
        this.setKeyFlags(keycode);
        switch (GameScreen.screenState) {
            case MAIN_MENU: {
                // Up and down wrap between the lowest visible item and the last: without a save
                // the lowest is 1, so with seven items up from 1 goes to 6 and down from 6 goes
                // back to 1.
                if (GameScreen.keyUp) {
                    if (GameScreen.menuIndex > (GameScreen.saveExists ? 0 : 1)) {
                        --GameScreen.menuIndex;
                    } else {
                        GameScreen.menuIndex = this.mainMenuItems.size() - 1;
                    }
                    this.refreshMenu();
                    return;
                }
                if (GameScreen.keyDown) {
                    GameScreen.menuIndex = GameScreen.menuIndex < this.mainMenuItems.size() - 1 ? GameScreen.menuIndex + 1 : (GameScreen.saveExists ? 0 : 1);
                    this.refreshMenu();
                    return;
                }
                if (GameScreen.keyFire) {
                    this.selectMainMenuItem();
                    // Skips the flag reset and repaint when the selection handed the display away
                    // or exited the app (STATE_NONE).
                    if (GameScreen.screenState != STATE_NONE) {
                        this.refreshMenu();
                        return;
                    }
                }
                break;
            }
            // Option rows are 0 vibration, 1 music on, 2 music volume, 3 sound on, 4 sound volume,
            // the order paintOptions draws them in; up and down wrap over the five.
            case OPTIONS_MENU:
            case PAUSE_OPTIONS: {
                if (GameScreen.keyUp) {
                    if (GameScreen.optionIndex > 0) {
                        --GameScreen.optionIndex;
                    } else {
                        GameScreen.optionIndex = 4;
                    }
                    this.refreshMenu();
                }
                if (GameScreen.keyDown) {
                    if (GameScreen.optionIndex < 4) {
                        ++GameScreen.optionIndex;
                    } else {
                        GameScreen.optionIndex = 0;
                    }
                    this.refreshMenu();
                }
                // Right raises a volume by 5 or toggles an on/off row. A sound change plays a
                // preview, turning vibration on gives a 200 ms buzz, and turning music on restarts
                // the menu track only in the main options, since the pause options are shown over
                // a game.
                if (GameScreen.keyRight) {
                    if (GameScreen.optionIndex == 1) {
                        GameScreen.musicOn = !GameScreen.musicOn;
                        if (!GameScreen.musicOn) {
                            this.stopMusic();
                        } else if (GameScreen.screenState == OPTIONS_MENU) {
                            this.playMenuMusic();
                        }
                    }
                    if (GameScreen.optionIndex == 2) {
                        // Goes up only while below 100, so from 95 it reaches exactly 100 and
                        // stops there.
                        if (GameScreen.musicVolume < 100) {
                            GameScreen.musicVolume += 5;
                        }
                        this.setMidiVolume(GameScreen.musicVolume);
                    }
                    if (GameScreen.optionIndex == 3) {
                        GameScreen.soundOn = !GameScreen.soundOn;
                        this.playSoundSample();
                    }
                    if (GameScreen.optionIndex == 4) {
                        if (GameScreen.volume < 100) {
                            GameScreen.volume += 5;
                        }
                        this.playSoundSample();
                    }
                    if (GameScreen.optionIndex == 0) {
                        GameScreen.vibrateOn = !GameScreen.vibrateOn;
                        if (GameScreen.vibrateOn) {
                            vibrate(200);
                        }
                    }
                    this.refreshMenu();
                }
                // Left lowers a volume by 5 down to 0 and toggles the on/off rows like right does.
                if (GameScreen.keyLeft) {
                    if (GameScreen.optionIndex == 1) {
                        GameScreen.musicOn = !GameScreen.musicOn;
                        if (!GameScreen.musicOn) {
                            this.stopMusic();
                        } else if (GameScreen.screenState == OPTIONS_MENU) {
                            this.playMenuMusic();
                        }
                    }
                    if (GameScreen.optionIndex == 2) {
                        if (GameScreen.musicVolume > 0) {
                            GameScreen.musicVolume -= 5;
                        }
                        this.setMidiVolume(GameScreen.musicVolume);
                    }
                    if (GameScreen.optionIndex == 3) {
                        GameScreen.soundOn = !GameScreen.soundOn;
                    }
                    if (GameScreen.optionIndex == 4) {
                        if (GameScreen.volume > 0) {
                            GameScreen.volume -= 5;
                        }
                        this.playSoundSample();
                    }
                    if (GameScreen.optionIndex == 0) {
                        GameScreen.vibrateOn = !GameScreen.vibrateOn;
                    }
                    this.refreshMenu();
                }
                // Fire toggles only the on/off rows; volume rows need left or right.
                if (GameScreen.keyFire) {
                    if (GameScreen.optionIndex == 0) {
                        GameScreen.vibrateOn = !GameScreen.vibrateOn;
                        if (GameScreen.vibrateOn) {
                            vibrate(200);
                        }
                    }
                    if (GameScreen.optionIndex == 1) {
                        GameScreen.musicOn = !GameScreen.musicOn;
                        if (!GameScreen.musicOn) {
                            this.stopMusic();
                        } else if (GameScreen.screenState == OPTIONS_MENU) {
                            this.playMenuMusic();
                        }
                    }
                    if (GameScreen.optionIndex == 3) {
                        GameScreen.soundOn = !GameScreen.soundOn;
                    }
                    this.refreshMenu();
                }
                // Left soft key discards the edits by stopping music and reloading the stored
                // settings, then returns to whichever menu opened the options, with Options (item
                // 4) highlighted in the main menu; openMainMenu restarts the menu track if the
                // reloaded setting has music on.
                if (GameScreen.keySoftLeft) {
                    // discard changes by reloading the stored settings
                    this.stopMusic();
                    this.loadSettings();
                    if (GameScreen.screenState == OPTIONS_MENU) {
                        GameScreen.menuIndex = 4;
                        this.openMainMenu();
                    }
                    if (GameScreen.screenState == PAUSE_OPTIONS) {
                        this.openPauseMenu();
                    }
                    this.refreshMenu();
                }
                // Right soft key stores the edited settings and returns the same way.
                if (GameScreen.keySoftRight) {
                    saveSettings();
                    if (GameScreen.screenState == OPTIONS_MENU) {
                        GameScreen.menuIndex = 4;
                        this.openMainMenu();
                    }
                    if (GameScreen.screenState == PAUSE_OPTIONS) {
                        this.openPauseMenu();
                    }
                }
                break;
            }
            // Up and down page through the instructions within 0 to pageCount - 1; fire or the
            // left soft key returns to the main menu with Instructions highlighted.
            case INSTRUCTIONS: {
                if (GameScreen.keyDown) {
                    if (this.pageIndex < this.pageCount - 1) {
                        ++this.pageIndex;
                        this.refreshMenu();
                        return;
                    }
                    break;
                }
                if (GameScreen.keyUp) {
                    if (this.pageIndex > 0) {
                        --this.pageIndex;
                        this.refreshMenu();
                        return;
                    }
                    break;
                }
                if (!GameScreen.keyFire && !GameScreen.keySoftLeft) {
                    break;
                }
                GameScreen.menuIndex = 3;
                this.openMainMenu();
                this.refreshMenu();
                return;
            }
            // Pause menu navigation wraps at both ends; fire acts on the highlighted item.
            case PAUSE_MENU: {
                if (GameScreen.keyUp) {
                    if (GameScreen.menuIndex > 0) {
                        --GameScreen.menuIndex;
                    } else {
                        GameScreen.menuIndex = this.pauseMenuItems.size() - 1;
                    }
                    this.refreshMenu();
                }
                if (GameScreen.keyDown) {
                    if (GameScreen.menuIndex < this.pauseMenuItems.size() - 1) {
                        ++GameScreen.menuIndex;
                    } else {
                        GameScreen.menuIndex = 0;
                    }
                    this.refreshMenu();
                }
                if (GameScreen.keyFire) {
                    this.selectPauseMenuItem();
                    this.refreshMenu();
                    return;
                }
                break;
            }
            // Left and right step through unlocked pictures 0 to maxLevel - 1, dropping the cached
            // image so paintGallery loads the new page; fire or the left soft key returns with
            // Gallery highlighted.
            case GALLERY: {
                if (GameScreen.keyLeft) {
                    if (GameScreen.galleryPage > 0) {
                        --GameScreen.galleryPage;
                        GameScreen.pageImage = null;
                        this.refreshMenu();
                        return;
                    }
                    break;
                }
                if (GameScreen.keyRight) {
                    if (GameScreen.galleryPage < GameScreen.maxLevel - 1) {
                        ++GameScreen.galleryPage;
                        GameScreen.pageImage = null;
                        this.refreshMenu();
                        return;
                    }
                    break;
                }
                if (!GameScreen.keyFire && !GameScreen.keySoftLeft) {
                    break;
                }
                GameScreen.menuIndex = 2;
                this.openMainMenu();
                this.refreshMenu();
                return;
            }
            default:
                break;
        }
    }

    /**
     * Releasing a key clears the keyMask bits that its press set, recognising the same keys and
     * game actions as handleGameKey, so a held direction stops only when its own key is let go.
     */
    public final void keyReleased(int keycode) {
        this.lastGameAction = 9999;
        if (keycode != -6 && keycode != -7) {
            this.lastGameAction = this.getGameAction(keycode);
        }
        if (keycode == Canvas.KEY_NUM9) {
            this.keyMask &= ~(GameCanvas.DOWN_PRESSED | GameCanvas.RIGHT_PRESSED);
        } else if (keycode == Canvas.KEY_NUM3) {
            this.keyMask &= ~(GameCanvas.UP_PRESSED | GameCanvas.RIGHT_PRESSED);
        } else if (keycode == Canvas.KEY_NUM7) {
            this.keyMask &= ~(GameCanvas.DOWN_PRESSED | GameCanvas.LEFT_PRESSED);
        } else if (keycode == Canvas.KEY_NUM1) {
            this.keyMask &= ~(GameCanvas.UP_PRESSED | GameCanvas.LEFT_PRESSED);
        } else if (keycode == Canvas.KEY_NUM8 || this.lastGameAction == Canvas.DOWN) {
            this.keyMask &= ~GameCanvas.DOWN_PRESSED;
        } else if (keycode == Canvas.KEY_NUM2 || this.lastGameAction == Canvas.UP) {
            this.keyMask &= ~GameCanvas.UP_PRESSED;
        } else if (keycode == Canvas.KEY_NUM4 || this.lastGameAction == Canvas.LEFT) {
            this.keyMask &= ~GameCanvas.LEFT_PRESSED;
        } else if (keycode == Canvas.KEY_NUM6 || this.lastGameAction == Canvas.RIGHT) {
            this.keyMask &= ~GameCanvas.RIGHT_PRESSED;
        } else if (keycode == Canvas.KEY_NUM5 || this.lastGameAction == Canvas.FIRE) {
            this.keyMask &= ~GameCanvas.FIRE_PRESSED;
        }
        // Clearing keyActive first makes setKeyFlags clear every per-press flag.
        this.keyActive = false;
        this.handleKeyUpdate(keycode);
    }

    private void requestRepaint() {
        this.repaint();
    }

    /**
     * Draws the screens that fill the display without a playfield: the splash images, the loading
     * bar and the sound prompt.
     */
    private void paintScreen(Graphics g) {
        switch (GameScreen.screenState) {
            case SPLASH_BLANK:
            case SPLASH_LOGO: {
                g.setColor(0);
                g.fillRect(0, 0, 208, 208);
                if (GameScreen.backgroundImage != null) {
                    g.drawImage(GameScreen.backgroundImage, 104, 104, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
                break;
            }
            case LOAD_PROGRESS: {
                g.setColor(0);
                g.fillRect(0, 0, 208, 208);
                if (GameScreen.backgroundImage != null) {
                    g.drawImage(GameScreen.backgroundImage, 104, 104, Graphics.HCENTER | Graphics.VCENTER);
                }
                // The bar is drawn only while images remain to load; after the last one it
                // disappears.
                if (this.imageCount > 0 && this.imageIndex < this.imageCount - 1) {
                    g.setColor(0);
                    g.fillRect(0, 208 - GameScreen.lineHeight - 2, 208, GameScreen.lineHeight + 2);
                    // Bar width = 208 × imageIndex / (imageCount - 1) in 8.8 fixed point: at image
                    // 3 of 7, (3 << 16) / (6 << 8) = 128, and 128 × 53248 >> 16 = 104 px.
                    final int barWidth = (this.imageIndex << 8 << 8) / (this.imageCount - 1 << 8) * 53248 >> 8 >> 8;
                    g.setColor(14888972);
                    g.fillRect(0, 208 - GameScreen.lineHeight - 2, barWidth, GameScreen.lineHeight + 2);
                    g.setColor(16777215);
                    // The label is drawn white across the full width, then again in black clipped
                    // to the filled part, so the text changes colour where the bar has passed over
                    // it.
                    drawCenteredTextOnCanvas(this.loadString("25"), 208 - GameScreen.lineHeight - 1, g, this);
                    g.setClip(0, 0, barWidth, 208);
                    g.setColor(0);
                    drawCenteredTextOnCanvas(this.loadString("25"), 208 - GameScreen.lineHeight - 1, g, this);
                    g.setColor(0);
                    g.drawRect(0, 208 - GameScreen.lineHeight - 2, 207, GameScreen.lineHeight + 1);
                }
                break;
            }
            // Shows the question in the middle and the two soft-key answers in the bottom corners;
            // handleTitleKey acts on them.
            case SOUND_PROMPT: {
                g.setColor(0);
                g.fillRect(0, 0, 208, 208);
                g.setColor(16777215);
                drawCenteredText(this.loadString("31"), (208 - GameScreen.lineHeight) / 2, g);
                GameScreen.textBuffer.setLength(0);
                GameScreen.textBuffer.append(this.loadString("32"));
                drawLeftText(GameScreen.textBuffer.toString(), 208 - GameScreen.lineHeight - 1, g);
                GameScreen.textBuffer.setLength(0);
                GameScreen.textBuffer.append(this.loadString("33"));
                drawRightText(GameScreen.textBuffer.toString(), 208 - GameScreen.lineHeight - 1, g);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Draws menus: the main menu, options and instructions first clear to the background image,
     * the pause screens draw over the playfield painted by paintGame, and the gallery fills the
     * screen itself.
     */
    private void paintOverlay(Graphics g) {
        switch (GameScreen.screenState) {
            case MAIN_MENU: {
                this.clearScreen(g);
                this.paintMainMenu(g);
                return;
            }
            case OPTIONS_MENU: {
                this.clearScreen(g);
                this.paintOptions(g);
                break;
            }
            case INSTRUCTIONS: {
                this.clearScreen(g);
                this.paintInstructions(g);
                return;
            }
            case PAUSE_MENU: {
                this.paintPauseMenu(g);
                return;
            }
            case PAUSE_OPTIONS: {
                this.paintOptions(g);
                return;
            }
            case GALLERY: {
                this.paintGallery(g);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Draws a rounded soft-key button, the left one at x 4 and the right one at x 122, each 82 px
     * wide with a 4 px black border and 4 px from the bottom; with lineHeight 14 the button is 17
     * px tall at y 187. The clip is left on the button.
     */
    private void drawSoftKey(Graphics g, String label, boolean left) {
        final int rowHeight = GameScreen.lineHeight + 3;
        final int x = left ? 4 : 122;
        final int y = 208 - rowHeight - 4;
        g.setClip(0, 0, 208, 208);
        g.setColor(0);
        g.fillRoundRect(x - 4, y - 4, 90, rowHeight + 8, 15, 15);
        g.setColor(14888972);
        g.fillRoundRect(x, y, 82, rowHeight, 15, 15);
        g.setClip(x, y, 82, rowHeight);
        g.setColor(0);
        drawCenteredText(label.toLowerCase(), y + 1, g);
    }

    private void drawBackButton(Graphics g) {
        this.drawSoftKey(g, this.loadString("17"), true);
    }

    /**
     * Draws a full-width band across the middle of the screen with the text centred in it.
     */
    private void drawBannerText(Graphics g, String text) {
        g.setClip(0, 0, 208, 208);
        g.setColor(14888972);
        g.fillRect(0, (208 - GameScreen.lineHeight) / 2 - 1, 208, GameScreen.lineHeight + 2);
        g.setColor(0);
        final String label = text.toLowerCase();
        drawCenteredText(label, (208 - GameScreen.lineHeight) / 2, g);
        g.setColor(0);
        g.drawRect(0, (208 - GameScreen.lineHeight) / 2 - 1, 207, GameScreen.lineHeight + 2);
    }

    /**
     * Fills the screen black, centres the background image and sets the panel insets used by the
     * menu painters that follow.
     */
    private void clearScreen(Graphics g) {
        this.panelX = 41;
        this.panelMargin = this.panelX * 2;
        g.setClip(0, 0, 208, 208);
        g.setColor(0);
        g.fillRect(0, 0, 208, 208);
        if (GameScreen.backgroundImage != null) {
            g.drawImage(GameScreen.backgroundImage, 104, 104, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Draws white lowercase text 3 px in from x, clipped to the given column; used for the header
     * row of panels. Overwrites textBuffer.
     */
    private void drawTextClipped(Graphics g, String text, int y, int x, int clipWidth) {
        g.setClip(x, 0, clipWidth, 208);
        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append(text.toLowerCase());
        g.setColor(16777215);
        drawLeftText(GameScreen.textBuffer.toString(), y + 1, g);
    }

    private void drawRowText(Graphics g, String text, int y) {
        this.drawTextClipped(g, text, y, this.panelX, 208 - this.panelMargin);
    }

    /**
     * Draws one list row across the panel, highlighted when selected, with a 2 px black divider
     * under it. The text is centred across the current clip, which callers leave at the full
     * screen; since the panel is symmetric, that is also the panel's centre.
     */
    private void drawSelectableRow(Graphics g, String text, int y, boolean selected) {
        if (selected) {
            g.setColor(14888972);
            g.fillRect(this.panelX, y - 1, 208 - this.panelMargin, GameScreen.lineHeight + 3);
            g.setColor(0);
        } else {
            g.setColor(16500159);
            g.fillRect(this.panelX, y - 1, 208 - this.panelMargin, GameScreen.lineHeight + 3);
            g.setColor(0);
        }
        final String label = text.toLowerCase();
        drawCenteredText(label, y, g);
        g.setColor(0);
        g.fillRect(this.panelX, y + GameScreen.lineHeight, 208 - this.panelMargin, 2);
    }

    /**
     * Draws a settings row with the name at the panel's left and the value at its right, each 3 px
     * from the panel edge.
     */
    private void drawTwoColumnRow(Graphics g, String leftLabel, String rightLabel, int y, boolean selected) {
        g.setClip(this.panelX, 0, 208 - this.panelMargin, 208);
        g.setColor(0);
        if (selected) {
            g.setColor(14888972);
            g.fillRect(this.panelX, y - 1, 208 - this.panelMargin, GameScreen.lineHeight + 2);
            g.setColor(0);
        }
        final String labelA = leftLabel.toLowerCase();
        drawLeftText(labelA, y, g);
        g.setClip(this.panelX, 0, 208 - this.panelMargin, 208);
        drawRightText(rightLabel.toLowerCase(), y, g);
        g.setColor(0);
        g.fillRect(this.panelX, y + GameScreen.lineHeight, 208 - this.panelMargin, 2);
        g.setColor(0);
    }

    /**
     * Panel height is a title row plus one row per item, less one row when item 0 is hidden for
     * lack of a save. The top puts two thirds of the spare height above the panel: with 17 px rows
     * and seven items the height is 136 and top = (208 - 136) / 6 × 4 = 48.
     */
    private void paintMainMenu(Graphics g) {
        final int itemCount = this.mainMenuItems.size();
        final int rowHeight = GameScreen.lineHeight + 3;
        int menuHeight = itemCount * rowHeight + rowHeight;
        menuHeight -= (GameScreen.saveExists ? 0 : rowHeight);
        final int top = (208 - menuHeight) / 6 * 4;
        g.setColor(0);
        g.fillRoundRect(this.panelX - 4, top - 4, 208 - this.panelMargin + 8, menuHeight + 8, 15, 15);
        g.setColor(16500159);
        g.fillRect(this.panelX, top, 208 - this.panelMargin, menuHeight);
        g.setColor(0);
        g.fillRect(this.panelX, top, 208 - this.panelMargin, rowHeight);
        this.drawRowText(g, this.loadString("0"), top);
        int lineY = top + rowHeight;
        g.setClip(0, 0, 208, 208);
        for (int i = 0; i < itemCount; ++i) {
            // Without a save item 0 is skipped, so the rows close up while i still matches
            // menuIndex.
            if (i >= (GameScreen.saveExists ? 0 : 1)) {
                this.drawSelectableRow(g, this.mainMenuItems.elementAt(i).toString(), lineY + 1, i == GameScreen.menuIndex);
                lineY += rowHeight;
            }
        }
    }

    /**
     * Shows the current unlocked picture, loaded the first time it is painted after a page change,
     * with a 'page/total' counter on the right soft key; with nothing unlocked it shows a message
     * band instead.
     */
    private void paintGallery(Graphics g) {
        g.setClip(0, 0, 208, 208);
        g.setColor(16500159);
        g.fillRect(0, 0, 208, 208);
        if (GameScreen.maxLevel > 0) {
            if (GameScreen.pageImage == null) {
                try {
                    GameScreen.pageImage = Image.createImage(new StringBuffer().append("/b").append(GameScreen.galleryPage).append(".png").toString());
                } catch (Exception ex) {
                }
            }
            if (GameScreen.pageImage != null) {
                g.drawImage(GameScreen.pageImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            GameScreen.textBuffer.setLength(0);
            GameScreen.textBuffer.append(GameScreen.galleryPage + 1);
            GameScreen.textBuffer.append("/");
            GameScreen.textBuffer.append(GameScreen.maxLevel);
            g.setColor(5592405);
            g.fillRect(0, 208 - GameScreen.lineHeight - 2, GameScreen.font.stringWidth(GameScreen.textBuffer.toString()) + 4, GameScreen.lineHeight + 2);
            g.setColor(16777215);
            this.drawSoftKey(g, GameScreen.textBuffer.toString(), false);
        } else {
            this.drawBannerText(g, this.loadString("24"));
        }
        this.drawBackButton(g);
    }

    /**
     * Draws one page of wrapped help lines in a rounded box whose height shrinks on the last page:
     * with 10 lines per page and 15 px rows a full page is 11 × 15 + 2 = 167 px tall, and a last
     * page of 3 lines is (3 + 1) × 15 = 60 px. The page counter appears only when there is more
     * than one page.
     */
    private void paintInstructions(Graphics g) {
        final int startIndex = this.pageIndex * this.pageSize;
        final int totalLines = this.helpLines.size();
        final int rowHeight = GameScreen.lineHeight + 1;
        int boxHeight = (this.pageSize + 1) * rowHeight + 2;
        final int remaining = totalLines - startIndex;
        if (remaining < this.pageSize) {
            boxHeight = (remaining + 1) * rowHeight;
        }
        g.setClip(0, 0, 208, 208);
        this.drawBackButton(g);
        if (this.pageCount > 1) {
            GameScreen.textBuffer.setLength(0);
            GameScreen.textBuffer.append(this.pageIndex + 1);
            GameScreen.textBuffer.append("/");
            GameScreen.textBuffer.append(this.pageCount);
            this.drawSoftKey(g, GameScreen.textBuffer.toString(), false);
        }
        g.setClip(0, 0, 208, 208);
        g.setColor(0);
        g.fillRoundRect(0, 0, 208, boxHeight + 8, 15, 15);
        g.setColor(16500159);
        g.fillRoundRect(4, 4, 200, boxHeight, 15, 15);
        g.setColor(0);
        g.fillRect(4, 4, 200, rowHeight);
        this.drawTextClipped(g, this.loadString("5"), 4, 4, 200);
        g.setClip(0, 0, 208, 208);
        g.setColor(0);
        for (int i = startIndex; i < totalLines && i < startIndex + this.pageSize; ++i) {
            final String line = (String) this.helpLines.elementAt(i);
            drawCenteredText(line, 4 + rowHeight + (i - startIndex) * rowHeight, g);
        }
    }

    /**
     * Draws the five settings rows under a title row; the panel is centred for the pause options
     * and placed lower, like the main menu, for the options opened from it.
     */
    private void paintOptions(Graphics g) {
        final int rowHeight = GameScreen.lineHeight + 3;
        this.drawBackButton(g);
        this.drawSoftKey(g, this.loadString("16"), false);
        g.setClip(0, 0, 208, 208);
        final int menuHeight = rowHeight * 6;
        int top = (208 - menuHeight) / 2;
        if (GameScreen.screenState == OPTIONS_MENU) {
            top = (208 - menuHeight) / 6 * 4;
        }
        g.setColor(0);
        g.fillRoundRect(this.panelX - 4, top - 4, 208 - this.panelMargin + 8, menuHeight + 7, 15, 15);
        g.setColor(16500159);
        g.fillRect(this.panelX, top, 208 - this.panelMargin, menuHeight - 1);
        g.setColor(0);
        g.fillRect(this.panelX, top, 208 - this.panelMargin, rowHeight);
        this.drawRowText(g, this.loadString("4"), top);
        int rowY = top + rowHeight;
        g.setColor(61440);
        // Row k counts as selected when its y lies between selectionTop and selectionTop +
        // rowHeight. Since selectionTop is one pixel above row optionIndex, only that row passes:
        // the row before sits rowHeight - 1 px above the range and the row after one pixel below
        // its end.
        final int selectionTop = rowY + GameScreen.optionIndex * rowHeight - 1;
        g.setColor(0);
        this.drawTwoColumnRow(g, this.loadString("11"), GameScreen.vibrateOn ? this.loadString("18") : this.loadString("19"), rowY, rowY >= selectionTop && rowY <= selectionTop + rowHeight);
        rowY += rowHeight;
        this.drawTwoColumnRow(g, this.loadString("12"), GameScreen.musicOn ? this.loadString("18") : this.loadString("19"), rowY, rowY >= selectionTop && rowY <= selectionTop + rowHeight);
        rowY += rowHeight;
        this.drawTwoColumnRow(g, this.loadString("13"), new StringBuffer().append(GameScreen.musicVolume).append("%").toString(), rowY, rowY >= selectionTop && rowY <= selectionTop + rowHeight);
        rowY += rowHeight;
        this.drawTwoColumnRow(g, this.loadString("14"), GameScreen.soundOn ? this.loadString("18") : this.loadString("19"), rowY, rowY >= selectionTop && rowY <= selectionTop + rowHeight);
        rowY += rowHeight;
        this.drawTwoColumnRow(g, this.loadString("15"), new StringBuffer().append(GameScreen.volume).append("%").toString(), rowY, rowY >= selectionTop && rowY <= selectionTop + rowHeight);
    }

    /**
     * The pause panel is centred vertically and has a title row plus one row per item, drawn over
     * the frozen playfield.
     */
    private void paintPauseMenu(Graphics g) {
        final int itemCount = this.pauseMenuItems.size() + 1;
        final int rowHeight = GameScreen.lineHeight + 3;
        final int menuHeight = itemCount * rowHeight;
        final int top = (208 - menuHeight) / 2;
        g.setClip(0, 0, 208, 208);
        g.setColor(0);
        g.fillRoundRect(this.panelX - 4, top - 4, 208 - this.panelMargin + 8, menuHeight + 7, 15, 15);
        g.setColor(0);
        g.fillRect(this.panelX, top, 208 - this.panelMargin, menuHeight - 1);
        g.setColor(0);
        g.fillRect(this.panelX, top, 208 - this.panelMargin, rowHeight);
        this.drawRowText(g, this.loadString("1"), top);
        int rowY = top + rowHeight;
        for (int i = 0; i < itemCount - 1; ++i) {
            this.drawSelectableRow(g, this.pauseMenuItems.elementAt(i).toString(), rowY, i == GameScreen.menuIndex);
            rowY += rowHeight;
        }
    }

    /**
     * Paused, popup and bonus states draw the current playfield under their overlay, while the
     * game-complete screen draws only its own content.
     */
    private void paintGame(Graphics g) {
        switch (GameScreen.screenState) {
            case GAME_SCREEN:
            case PAUSE_MENU:
            case PAUSE_OPTIONS: {
                this.paintPlayfield(g);
                return;
            }
            case LEVEL_CLEARED: {
                this.paintPlayfield(g);
                this.paintLevelSplash(g);
                return;
            }
            case LIFE_LOST: {
                this.paintPlayfield(g);
                this.paintLifeLost(g);
                return;
            }
            case LEVEL_INTRO: {
                this.paintPlayfield(g);
                this.drawPopup(g, this.getText("26"));
                return;
            }
            case GAME_COMPLETE: {
                this.paintGameComplete(g);
                break;
            }
            case GAME_OVER: {
                this.paintPlayfield(g);
                this.paintGameOver(g);
                return;
            }
            case TIME_BONUS: {
                this.paintPlayfield(g);
                return;
            }
            default:
                break;
        }
    }

    /**
     * True when the span from x to x + width overlaps the 208 px view starting at viewX; both are
     * world pixels.
     */
    private static boolean isVisible(int x, int width) {
        if (x > GameScreen.viewX + 208) {
            return false;
        }
        if (x + width < GameScreen.viewX) {
            return false;
        }
        return true;
    }

    /**
     * Draws one frame of play in layers: the HUD strip when it is marked dirty, the tiled back
     * wall, ceiling and floor bands, harpoon, walls, pickups, bubbles, player, time bar and
     * particles, then any power-up bar.
     */
    private void paintPlayfield(Graphics g) {
        g.setClip(0, 0, 208, 208);
        final int infoY = (GameScreen.groundY - GameScreen.digitHeight) / 2;
        // The HUD is repainted only when hudDirty is set, for example by scoring, starting a level
        // or hideNotify; on other frames the strip keeps what was drawn before.
        if (GameScreen.hudDirty) {
            g.setClip(0, 0, 208, GameScreen.groundY);
            g.setColor(7620765);
            g.fillRect(0, 0, 208, GameScreen.groundY);
            g.setColor(2829877);
            g.fillRect(0, 0, 208, 1);
            g.fillRect(0, GameScreen.groundY - 1, 208, 1);
            g.setColor(13608690);
            g.fillRect(0, 1, 208, 1);
            // One heart per life, from x 20 stepping by heartSpacing, half a heart's width, so
            // neighbouring icons overlap.
            int heartX = 20;
            for (int i = 0; i < GameScreen.lives; ++i) {
                g.drawImage(this.images[4], heartX, GameScreen.groundY / 2, Graphics.HCENTER | Graphics.VCENTER);
                heartX += GameScreen.heartSpacing;
            }
            g.setClip(0, 0, 208, 208);
            g.drawImage(this.images[5], 60, GameScreen.groundY / 2 + 1, Graphics.HCENTER | Graphics.VCENTER);
            GameScreen.textBuffer.setLength(0);
            GameScreen.textBuffer.append(GameScreen.level + 1);
            drawDigits(GameScreen.textBuffer.toString(), 70, infoY, g);
            GameScreen.textBuffer.setLength(0);
            GameScreen.textBuffer.append(GameScreen.score);
            // Right-aligns the score with one cell of margin: 4 digits at 8 px per cell give x =
            // 208 - 5 × 8 = 168.
            final int scoreX = 208 - (GameScreen.textBuffer.length() + 1) * GameScreen.digitWidth;
            drawDigits(GameScreen.textBuffer.toString(), scoreX, infoY, g);
            GameScreen.hudDirty = false;
        }
        g.setClip(0, GameScreen.groundY, 208, 208);
        // Tiles are shifted left by viewX % 208 and stacked upwards from the floor; 208 is a
        // multiple of the 52 px tile, so dropping whole screens from the shift keeps the pattern
        // moving with the scrolled world.
        final int offset = GameScreen.viewX % 208;
        final int w = 208 + offset;
        for (int x = 0; x < w; x += GameScreen.tileSize) {
            for (int y = GameScreen.groundTop; y > GameScreen.groundY; y -= GameScreen.tileSize) {
                g.drawImage(this.images[7], x - offset, y, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        g.setColor(paletteColor(4));
        g.fillRect(0, GameScreen.groundTop, 208, GameScreen.groundHeight);
        g.fillRect(0, GameScreen.groundY, 208, GameScreen.groundHeight);
        g.setColor(0);
        g.fillRect(0, GameScreen.groundTop, 208, 2);
        g.fillRect(0, GameScreen.groundY + GameScreen.groundHeight - 2, 208, 2);
        g.setColor(paletteColor(5));
        g.fillRect(0, GameScreen.groundTop + 2, 208, 1);
        g.fillRect(0, GameScreen.groundY + GameScreen.groundHeight - 3, 208, 1);
        g.setColor(paletteColor(6));
        g.fillRect(0, GameScreen.groundTop + 3, 208, 1);
        // The harpoon is a rope from the floor up to its current length with the tip image at the
        // top; shotY is in 1/256 pixel.
        if (GameScreen.shotX != -1979) {
            g.setColor(2236962);
            final int shotYPos = GameScreen.shotY >> 8;
            g.fillRect(GameScreen.shotX - GameScreen.viewX, GameScreen.groundTop - shotYPos, 1, shotYPos);
            g.fillRect(GameScreen.shotX - GameScreen.viewX - 1, GameScreen.groundTop - shotYPos, 1, shotYPos);
            if (GameScreen.shotCount > 1) {
                g.fillRect(GameScreen.shotX - GameScreen.viewX - 1, GameScreen.groundTop - shotYPos, 1, shotYPos);
            }
            if (GameScreen.shotCount > 2) {
                g.fillRect(GameScreen.shotX - GameScreen.viewX + 1, GameScreen.groundTop - shotYPos, 1, shotYPos);
            }
            g.drawImage(this.images[3], GameScreen.shotX - GameScreen.viewX, GameScreen.groundTop - shotYPos, Graphics.TOP | Graphics.HCENTER);
        }
        // Each wall post spans from under the ceiling band down to the floor; inner walls, whose
        // state is not -1979, also get a 30 px box at the bottom that fills upwards while they
        // open.
        final int barHeight = GameScreen.groundTop - GameScreen.groundY - GameScreen.groundHeight + 3;
        for (int i = 0; i < GameScreen.TARGET_LEN; ++i) {
            if (GameScreen.targetX[i] != -1979) {
                final int tw = GameScreen.targetWidthUnits[i] * GameScreen.segmentWidth;
                if (isVisible(GameScreen.targetX[i], tw)) {
                    g.setColor(paletteColor(7));
                    g.fillRect(GameScreen.targetX[i] - GameScreen.viewX, GameScreen.groundY + GameScreen.groundHeight - 2, tw, barHeight);
                    g.setColor(0);
                    g.drawRect(GameScreen.targetX[i] - GameScreen.viewX, GameScreen.groundY + GameScreen.groundHeight - 2, tw, barHeight);
                    if (GameScreen.targetState[i] != -1979) {
                        final int barY = GameScreen.groundTop - 30;
                        g.setColor(paletteColor(8));
                        g.fillRect(GameScreen.targetX[i] - GameScreen.viewX, barY, tw, 30);
                        g.setColor(0);
                        g.drawRect(GameScreen.targetX[i] - GameScreen.viewX, barY, tw, 30);
                        if (GameScreen.targetState[i] != 0) {
                            // Fill height = 30 × progress / 10 in 8.8 fixed point (2560 is 10 <<
                            // 8, 7680 is 30 << 8): progress 5 gives (5 << 16) / 2560 = 128, and
                            // 128 × 7680 >> 16 = 15 px.
                            final int filledHeight = ((GameScreen.targetProgress[i] << 8 << 8) / 2560 * 7680 >> 8 >> 8);
                            final int filledY = barY + (30 - filledHeight);
                            g.setColor(paletteColor(9));
                            g.fillRect(GameScreen.targetX[i] - GameScreen.viewX, filledY, tw, filledHeight);
                            g.setColor(0);
                            g.drawRect(GameScreen.targetX[i] - GameScreen.viewX, filledY, tw, filledHeight);
                        }
                    }
                }
            }
        }
        for (int length = GameScreen.pickupX.length, j = 0; j < length; ++j) {
            // pickups blink during their last moments
            if (GameScreen.pickupX[j] != -1979 && isVisible(GameScreen.pickupX[j], GameScreen.pickupWidth) && (GameScreen.pickupTimer[j] > 1666 || GameScreen.pickupTimer[j] % 120 != 0)) {
                this.sprites[2].setFrame(GameScreen.pickupType[j]);
                this.sprites[2].setPosition(GameScreen.pickupX[j] - GameScreen.viewX, GameScreen.pickupY[j] >> 8);
                this.sprites[2].paint(g);
            }
        }
        g.setColor(16777215);
        for (int length = GameScreen.dropX.length, k = 0; k < length; ++k) {
            if (GameScreen.dropX[k] != -1979) {
                // Bubble positions are centres in 1/256 pixel. The highlight sits a quarter
                // diameter up and left of the centre, drawn as a plus sign for the 31 and 53 px
                // sizes, a small corner for 19 px and a single pixel for 11 px.
                final int centerX = GameScreen.dropX[k] >> 8;
                final int centerY = GameScreen.dropY[k] >> 8;
                final int drawSize = GameScreen.bubbleDiameters[GameScreen.dropSize[k]];
                if (isVisible(centerX - drawSize / 2, drawSize)) {
                    g.drawImage(GameScreen.bubbleImages[GameScreen.dropColor[k]][GameScreen.dropSize[k]], centerX - GameScreen.viewX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                    final int imgSize = GameScreen.bubbleDiameters[GameScreen.dropSize[k]];
                    final int imgOffset = imgSize / 4;
                    final int px = (GameScreen.dropX[k] >> 8) - imgOffset - GameScreen.viewX;
                    final int py = (GameScreen.dropY[k] >> 8) - imgOffset;
                    if (imgSize >= 24) {
                        g.fillRect(px - 1, py, 3, 1);
                        g.fillRect(px, py - 1, 1, 3);
                    } else if (imgSize >= 16) {
                        g.fillRect(px, py, 2, 1);
                        g.fillRect(px, py, 1, 2);
                    } else {
                        g.fillRect(px, py, 1, 1);
                    }
                }
            }
        }
        // Frames 0 to 3 walk left, 5 to 8 walk right and frame 4 stands; the sprite's left edge is
        // scrollX / 32 and its feet rest on groundTop.
        if (GameScreen.playerMovingLeft) {
            this.sprites[1].setFrame(GameScreen.walkFrame);
        } else if (GameScreen.playerMovingRight) {
            this.sprites[1].setFrame(5 + GameScreen.walkFrame);
        } else {
            this.sprites[1].setFrame(4);
        }
        this.sprites[1].setPosition((GameScreen.scrollX >> 5) - GameScreen.viewX, GameScreen.groundTop - GameScreen.walkHeight);
        this.sprites[1].paint(g);
        g.setClip(0, 0, 208, 208);
        // Time bar along the bottom of the HUD; both values are divided by 100 so that value << 16
        // inside drawBar stays within int range, which 90000 << 16 would exceed.
        drawBar(g, 16777062, 13421568, 0, GameScreen.groundY - 2, 208, GameScreen.timeLeft / 100, getTimeLimit() / 100);
        g.drawImage(this.images[6], 0, GameScreen.groundY + 1, Graphics.VCENTER | Graphics.LEFT);
        this.paintParticles(g);
        // Active power-up: its icon at the left of the floor band and a bar from barX showing
        // powerTimer out of 10000 ms, in a colour pair chosen by type 2 or 3.
        if (GameScreen.powerType != -1979) {
            final int powerBarY = 208 - GameScreen.groundHeight + (GameScreen.groundHeight - GameScreen.pickupHeight) / 2;
            final int centerY = powerBarY + GameScreen.pickupHalfHeight - 2;
            int colorFill = 0;
            int colorBorder = 0;
            if (GameScreen.powerType == 2) {
                colorFill = 65280;
                colorBorder = 52224;
            }
            if (GameScreen.powerType == 3) {
                colorFill = 48895;
                colorBorder = 39116;
            }
            drawBar(g, colorFill, colorBorder, GameScreen.barX, centerY, 208 - GameScreen.barX, GameScreen.powerTimer, 10000);
            this.sprites[2].setFrame(GameScreen.powerType);
            this.sprites[2].setPosition(0, powerBarY);
            this.sprites[2].paint(g);
        }
    }

    /**
     * Draws a 5 px gauge of the given width filled to value / max in 8.8 fixed point: value 300 of
     * 600 over 208 px gives (300 << 16) / (600 << 8) = 128, and 128 × (208 << 8) >> 16 = 104. max
     * must not be 0, and value must stay below 32768 for value << 16 to fit an int.
     */
    private static void drawBar(Graphics g, int fillColor, int fillColor2, int x, int y, int width, int value, int max) {
        final int filledWidth = ((value << 8 << 8) / (max << 8) * (width << 8) >> 8 >> 8);
        g.setColor(11184810);
        g.fillRect(x, y, width, 5);
        g.setColor(fillColor);
        g.fillRect(x, y, filledWidth, 4);
        g.setColor(fillColor2);
        g.fillRect(x, y + 4, filledWidth, 1);
        g.setColor(0);
        g.drawRect(x, y, width - 1, 5);
    }

    /**
     * Draws a rounded popup box moved by a random offset of up to shakeTimer / 5 - 1 pixels either
     * way; randomInt can return negatives, so with shakeTimer 25 each axis moves by -4 to 4.
     */
    private static void drawButtonBox(Graphics g, int x, int y, int width, int height, String label) {
        final int shakeAmount = GameScreen.shakeTimer / 5;
        if (shakeAmount > 0) {
            x += randomInt(shakeAmount);
            y += randomInt(shakeAmount);
        }
        g.setColor(0);
        g.fillRoundRect(x - 4, y - 4, width + 8, height + 8, 15, 15);
        g.setColor(16500159);
        g.fillRoundRect(x, y, width, height, 15, 15);
        g.setColor(0);
        g.drawRect(x, y, width, height);
        g.setColor(0);
        g.drawString(label, x + 20, y + 3, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Sizes the box to the text plus 40 px and centres it horizontally and within the area below
     * the HUD.
     */
    private void drawPopup(Graphics g, String message) {
        final int width = GameScreen.font.stringWidth(message) + 40;
        final int height = GameScreen.lineHeight + 6;
        final int x = (208 - width) / 2;
        final int y = GameScreen.groundY + (208 - GameScreen.groundY - height) / 2;
        drawButtonBox(g, x, y, width, height, message);
    }

    /**
     * Shows the unlocked picture, if any, with the cleared-level message until the first key press
     * dismisses it.
     */
    private void paintLevelSplash(Graphics g) {
        g.setClip(0, 0, 208, 208);
        if (GameScreen.pageImage != null) {
            g.drawImage(GameScreen.pageImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (!GameScreen.splashDismissed) {
            this.drawPopup(g, this.getText("27"));
        }
    }

    /**
     * Game-complete screen: background image, a message band and the right soft-key label; no
     * playfield underneath.
     */
    private void paintGameComplete(Graphics g) {
        this.clearScreen(g);
        g.setClip(0, 0, 208, 208);
        this.drawBannerText(g, this.getText("30"));
        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append(this.getText("3"));
        this.drawSoftKey(g, GameScreen.textBuffer.toString().toLowerCase(), false);
    }

    /**
     * Popup over the playfield with the right soft-key label for continuing; handleGameKey also
     * accepts fire here.
     */
    private void paintLifeLost(Graphics g) {
        g.setClip(0, 0, 208, 208);
        this.drawPopup(g, this.getText("28"));
        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append(this.getText("3"));
        this.drawSoftKey(g, GameScreen.textBuffer.toString().toLowerCase(), false);
    }

    /**
     * Same layout as the life-lost popup; here only the right soft key moves on.
     */
    private void paintGameOver(Graphics g) {
        g.setClip(0, 0, 208, 208);
        this.drawPopup(g, this.getText("29"));
        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append(this.getText("3"));
        this.drawSoftKey(g, GameScreen.textBuffer.toString().toLowerCase(), false);
    }

    /**
     * Runs all three painters every time; each switches on screenState and draws nothing for
     * states it doesn't list, so at most the playfield and one overlay appear.
     */
    public final void paint(Graphics g) {
        g.setFont(GameScreen.font);
        this.paintGame(g);
        this.paintOverlay(g);
        this.paintScreen(g);
    }

    /**
     * Values used when no settings record can be read; loadSettings then stores them.
     */
    private static void loadDefaults() {
        GameScreen.soundOn = true;
        GameScreen.volume = 25;
        GameScreen.musicOn = true;
        GameScreen.musicVolume = 50;
        GameScreen.vibrateOn = true;
    }

    /**
     * Creates store 'A' and, when it is empty, adds a single record written from the current
     * values; loadSettings calls it only after reading failed, so the defaults just loaded are
     * what gets stored.
     */
    private static void createSettingsStore() {
        try {
            GameScreen.settingsStore = RecordStore.openRecordStore("A", true);
            if (GameScreen.settingsStore.getNumRecords() == 0) {
                final ByteArrayOutputStream os = new ByteArrayOutputStream();
                final DataOutputStream dos = new DataOutputStream(os);
                dos.writeInt(GameScreen.maxLevel);
                dos.writeBoolean(GameScreen.soundOn);
                dos.writeByte(GameScreen.volume);
                dos.writeBoolean(GameScreen.musicOn);
                dos.writeByte(GameScreen.musicVolume);
                dos.writeBoolean(GameScreen.vibrateOn);
                GameScreen.settingsStore.addRecord(os.toByteArray(), 0, os.toByteArray().length);
            }
        } catch (Exception e) {
        } finally {
            if (GameScreen.settingsStore != null) {
                try {
                    GameScreen.settingsStore.closeRecordStore();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Reads the first record of store 'A' in the order int maxLevel, boolean sound on, byte
     * volume, boolean music on, byte music volume, boolean vibrate on; any failure, such as a
     * missing store, falls back to the defaults and creates the store.
     */
    private void loadSettings() {
        boolean recordsLoaded = true;
        try {
            GameScreen.settingsStore = RecordStore.openRecordStore("A", false);
            final RecordEnumeration renum = GameScreen.settingsStore.enumerateRecords(null, null, false);
            final int rid = renum.nextRecordId();
            final byte[] bytes = GameScreen.settingsStore.getRecord(rid);
            final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
            GameScreen.maxLevel = dis.readInt();
            GameScreen.soundOn = dis.readBoolean();
            GameScreen.volume = dis.readByte();
            GameScreen.musicOn = dis.readBoolean();
            GameScreen.musicVolume = dis.readByte();
            GameScreen.vibrateOn = dis.readBoolean();
            GameScreen.settingsStore.closeRecordStore();
        } catch (Exception ex) {
            recordsLoaded = false;
        }
        if (!recordsLoaded) {
            loadDefaults();
            createSettingsStore();
        }
    }

    /**
     * Rewrites record 1 with the same layout loadSettings reads; record stores give their first
     * record id 1, which is the one createSettingsStore added. Failures are ignored, so without a
     * store the settings stay unsaved.
     */
    private static void saveSettings() {
        try {
            GameScreen.settingsStore = RecordStore.openRecordStore("A", false);
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(os);
            dos.writeInt(GameScreen.maxLevel);
            dos.writeBoolean(GameScreen.soundOn);
            dos.writeByte(GameScreen.volume);
            dos.writeBoolean(GameScreen.musicOn);
            dos.writeByte(GameScreen.musicVolume);
            dos.writeBoolean(GameScreen.vibrateOn);
            GameScreen.settingsStore.setRecord(1, os.toByteArray(), 0, os.toByteArray().length);
            GameScreen.settingsStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Writes the dynamic game state in a fixed order that readGameState reads back field for
     * field, so a change to one must be made in the other. level and lives are single bytes, and
     * the fixed arrays are written in full, used slots or not, making each record 1798 bytes.
     */
    private static void writeGameState(DataOutputStream dos) throws IOException {
        dos.writeByte(GameScreen.level);
        dos.writeInt(GameScreen.timeLeft);
        dos.writeInt(GameScreen.score);
        dos.writeByte(GameScreen.lives);
        dos.writeInt(GameScreen.scrollX);
        dos.writeInt(GameScreen.viewX);
        dos.writeInt(GameScreen.shotX);
        dos.writeInt(GameScreen.shotY);
        dos.writeInt(GameScreen.shotCount);
        for (int length = GameScreen.dropX.length, i = 0; i < length; ++i) {
            dos.writeInt(GameScreen.dropX[i]);
            dos.writeInt(GameScreen.dropY[i]);
            dos.writeInt(GameScreen.dropVX[i]);
            dos.writeInt(GameScreen.dropVY[i]);
            dos.writeInt(GameScreen.dropMinVY[i]);
            dos.writeInt(GameScreen.dropAcc[i]);
            dos.writeInt(GameScreen.dropColor[i]);
            dos.writeInt(GameScreen.dropSize[i]);
        }
        for (int length2 = GameScreen.pickupX.length, j = 0; j < length2; ++j) {
            dos.writeInt(GameScreen.pickupX[j]);
            dos.writeInt(GameScreen.pickupY[j]);
            dos.writeInt(GameScreen.pickupType[j]);
            dos.writeInt(GameScreen.pickupTimer[j]);
        }
        dos.writeInt(GameScreen.powerTimer);
        dos.writeInt(GameScreen.powerType);
        // Walls keep only state and progress; positions, widths and modes come from buildLevel
        // when the level is rebuilt on load, so each level's order of addTarget calls must not
        // change.
        for (int length3 = GameScreen.targetState.length, k = 0; k < length3; ++k) {
            dos.writeInt(GameScreen.targetState[k]);
            dos.writeInt(GameScreen.targetProgress[k]);
        }
    }

    /**
     * Deletes store 'C' and writes it again with a single record, so at most one saved game ever
     * exists; if writing fails the store is deleted once more so no partial save remains.
     */
    private void saveGame() {
        clearSaveProgress();
        try {
            GameScreen.progressStore = RecordStore.openRecordStore("C", true);
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(os);
            writeGameState(dos);
            GameScreen.progressStore.addRecord(os.toByteArray(), 0, os.toByteArray().length);
            GameScreen.progressStore.closeRecordStore();
        } catch (Exception e) {
            clearSaveProgress();
        } finally {
            if (GameScreen.progressStore != null) {
                try {
                    GameScreen.progressStore.closeRecordStore();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Deletes the saved game; a store that doesn't exist throws and is ignored.
     */
    private static void clearSaveProgress() {
        try {
            RecordStore.deleteRecordStore("C");
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the saved level first with resetAndEnterLevel, which also resets walls and slots,
     * then overwrites the dynamic state in the order writeGameState wrote it.
     */
    private void readGameState(DataInputStream dis) throws IOException {
        GameScreen.level = dis.readByte();
        this.resetAndEnterLevel();
        GameScreen.timeLeft = dis.readInt();
        GameScreen.score = dis.readInt();
        GameScreen.lives = dis.readByte();
        GameScreen.scrollX = dis.readInt();
        GameScreen.viewX = dis.readInt();
        GameScreen.shotX = dis.readInt();
        GameScreen.shotY = dis.readInt();
        GameScreen.shotCount = dis.readInt();
        for (int length = GameScreen.dropX.length, i = 0; i < length; ++i) {
            GameScreen.dropX[i] = dis.readInt();
            GameScreen.dropY[i] = dis.readInt();
            GameScreen.dropVX[i] = dis.readInt();
            GameScreen.dropVY[i] = dis.readInt();
            GameScreen.dropMinVY[i] = dis.readInt();
            GameScreen.dropAcc[i] = dis.readInt();
            GameScreen.dropColor[i] = dis.readInt();
            GameScreen.dropSize[i] = dis.readInt();
        }
        for (int length2 = GameScreen.pickupX.length, j = 0; j < length2; ++j) {
            GameScreen.pickupX[j] = dis.readInt();
            GameScreen.pickupY[j] = dis.readInt();
            GameScreen.pickupType[j] = dis.readInt();
            GameScreen.pickupTimer[j] = dis.readInt();
        }
        GameScreen.powerTimer = dis.readInt();
        GameScreen.powerType = dis.readInt();
        for (int length3 = GameScreen.targetState.length, k = 0; k < length3; ++k) {
            GameScreen.targetState[k] = dis.readInt();
            GameScreen.targetProgress[k] = dis.readInt();
        }
    }

    /**
     * Starts a new game, then replaces it with the saved state; if the store is missing or
     * unreadable, the new game at level 0 remains. Either way the game waits at the level intro
     * popup.
     */
    private void loadGame() {
        collectGarbage();
        this.resetState();
        try {
            GameScreen.progressStore = RecordStore.openRecordStore("C", false);
            final RecordEnumeration renum = GameScreen.progressStore.enumerateRecords(null, null, false);
            final int rid = renum.nextRecordId();
            byte[] bytes = GameScreen.progressStore.getRecord(rid);
            this.readGameState(new DataInputStream(new ByteArrayInputStream(bytes)));
            GameScreen.progressStore.closeRecordStore();
        } catch (Exception e) {
        } finally {
            if (GameScreen.progressStore != null) {
                try {
                    GameScreen.progressStore.closeRecordStore();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * True only when store 'C' opens and holds at least one record; the store is closed and the
     * static reference dropped on every path.
     */
    private static boolean hasSaveGame() {
        boolean result;
        try {
            GameScreen.progressStore = RecordStore.openRecordStore("C", false);
            final RecordEnumeration renum = GameScreen.progressStore.enumerateRecords(null, null, false);
            result = (renum.numRecords() > 0);
            GameScreen.progressStore.closeRecordStore();
            GameScreen.progressStore = null;
            System.gc();
        } catch (Exception ex) {
            result = false;
        }
        if (GameScreen.progressStore != null) {
            try {
                GameScreen.progressStore.closeRecordStore();
            } catch (Exception ex2) {
            }
        }
        GameScreen.progressStore = null;
        System.gc();
        return result;
    }

    private void clearScores() {
        this.scoreNames.removeAllElements();
        this.scoreValues.removeAllElements();
    }

    /**
     * Seeds five default entries so the table is full before any score is stored; loadScores
     * replaces them when store 'B' has records.
     */
    private void initScores() {
        this.clearScores();
        this.addScore("player", 1000);
        this.addScore("player", 5000);
        this.addScore("player", 10000);
        this.addScore("player", 15000);
        this.addScore("player", 20000);
        this.sortScores(this.scoreValues, this.scoreNames);
    }

    private void addScore(String name, int value) {
        this.scoreNames.addElement(name);
        this.scoreValues.addElement(new Integer(value));
    }

    /**
     * Swaps the entries of both lists at once so every name stays paired with its score.
     */
    private static void swapScores(Vector values, Vector names, int indexA, int indexB) {
        final Integer oldValue = (Integer) values.elementAt(indexA);
        final Integer swapValue = (Integer) values.elementAt(indexB);
        final String oldName = (String) names.elementAt(indexA);
        final String swapName = (String) names.elementAt(indexB);
        values.setElementAt(swapValue, indexA);
        names.setElementAt(swapName, indexA);
        values.setElementAt(oldValue, indexB);
        names.setElementAt(oldName, indexB);
        System.gc();
    }

    /**
     * Exchange sort into descending order: position i ends up with the largest remaining value
     * because any later bigger value is swapped in, then entries past the fifth are dropped. The
     * defaults 1000 to 20000 become 20000, 15000, 10000, 5000, 1000.
     */
    private void sortScores(Vector values, Vector names) {
        for (int i = 0; i < values.size() - 1; ++i) {
            for (int j = i + 1; j < values.size(); ++j) {
                final Integer a = (Integer) values.elementAt(i);
                final Integer b = (Integer) values.elementAt(j);
                if (b.intValue() > a.intValue()) {
                    swapScores(values, names, i, j);
                }
            }
        }
        if (values.size() > 5) {
            do {
                values.removeElementAt(5);
                names.removeElementAt(5);
            } while (values.size() > 5);
        }
    }

    /**
     * Reads every record of store 'B' as a UTF name followed by an int score, replacing the
     * current table only when the store has records; the result is sorted and cut to five. A
     * missing store leaves the defaults in place.
     */
    private void loadScores() {
        RecordStore store = null;
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        try {
            store = RecordStore.openRecordStore("B", false);
            if (store.getNumRecords() > 0) {
                this.clearScores();
                try {
                    final RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
                    do {
                        final byte[] bytes = store.getRecord(enumeration.nextRecordId());
                        byteArrayInputStream = new ByteArrayInputStream(bytes);
                        dataInputStream = new DataInputStream(byteArrayInputStream);
                        dataInputStream.reset();
                        this.addScore(dataInputStream.readUTF(), dataInputStream.readInt());
                        byteArrayInputStream = null;
                        dataInputStream = null;
                    } while (enumeration.hasNextElement());
                    System.gc();
                    this.sortScores(this.scoreValues, this.scoreNames);
                } catch (RecordStoreNotOpenException rsnoe) {
                }
            }
        } catch (IOException ex) {
        } catch (RecordStoreException rse) {
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (IOException ex2) {
                }
            }
            if (byteArrayInputStream != null) {
                try {
                    byteArrayInputStream.close();
                } catch (IOException ex3) {
                }
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException re) {
                }
            }
        }
    }

    /**
     * Claims the first free particle slot with a life of 5 to 9 updates and returns its index, or
     * -1 when all 200 slots are taken, in which case the particle is not added.
     */
    private int addParticle(int x, int y, int velX, int velY, int accX, int accY, int size, int color) {
        for (int length = this.particleX.length, i = 0; i < length; ++i) {
            if (this.particleX[i] == -1979) {
                this.particleX[i] = x;
                this.particleY[i] = y;
                this.particleVelX[i] = velX;
                this.particleVelY[i] = velY;
                this.particleAccX[i] = accX;
                this.particleAccY[i] = accY;
                this.particleSize[i] = size;
                this.particleColor[i] = color;
                this.particleLife[i] = 5 + randomNonNeg(5);
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves each live particle by a tenth of its velocity, then accelerates it; a particle is
     * freed on the update after its life reaches 0.
     */
    private void updateParticles() {
        for (int length = this.particleX.length, i = 0; i < length; ++i) {
            if (this.particleX[i] != -1979) {
                if (this.particleLife[i] <= 0) {
                    this.particleX[i] = -1979;
                } else {
                    --this.particleLife[i];
                    this.particleX[i] += this.particleVelX[i] / 10;
                    this.particleY[i] += this.particleVelY[i] / 10;
                    this.particleVelX[i] += this.particleAccX[i];
                    this.particleVelY[i] += this.particleAccY[i];
                }
            }
        }
    }

    /**
     * Draws each live particle as a square centred on its world position, shifted by viewX.
     */
    private void paintParticles(Graphics g) {
        for (int length = this.particleX.length, i = 0; i < length; ++i) {
            if (this.particleX[i] != -1979) {
                g.setColor(this.particleColor[i]);
                final int half = this.particleSize[i] / 2;
                g.fillRect(this.particleX[i] - half - GameScreen.viewX, this.particleY[i] - half, this.particleSize[i], this.particleSize[i]);
            }
        }
    }

    /**
     * Level completion waits until this is 0, so pop effects finish before the bonus starts.
     */
    private int countParticles() {
        return countActive(this.particleX);
    }

    private static void collectGarbage() {
        System.gc();
    }

    /**
     * Returns null instead of throwing when the image can't be created; garbage is collected
     * before and after to give the decoder room.
     */
    private static Image loadImage(String name) {
        Image image = null;
        collectGarbage();
        try {
            image = Image.createImage(name);
        } catch (Throwable t) {
        }
        collectGarbage();
        return image;
    }

    /**
     * Cuts the image into columns × rows equal frames; a null image or an unusable frame size
     * gives null.
     */
    private static Sprite createSprite(Image image, int columns, int rows) {
        Sprite sprite;
        try {
            final int frameWidth = image.getWidth() / columns;
            final int frameHeight = image.getHeight() / rows;
            sprite = new Sprite(image, frameWidth, frameHeight);
        } catch (Exception e) {
            sprite = null;
        }
        return sprite;
    }

    /**
     * Word-wraps text into lines narrower than maxWidth pixels in the current font, breaking at
     * spaces and always at newlines; lines are not padded or justified.
     */
    private static Vector justifyText(String input, int maxWidth) {
        final char[] allChars = input.toCharArray();
        final Vector hResult = new Vector();
        final int totalLength = allChars.length;
        int endOfLastLine = 0;
        int wordBreak = 0;
        for (int k = 0; k < totalLength; ++k) {
            // At a space or newline: if the text since the line start still fits, a newline ends
            // the line there and a space becomes the latest break candidate. If it doesn't fit,
            // the line is cut at the previous candidate, and a newline is visited again (k is
            // stepped back) so it still ends the new line.
            if (allChars[k] == ' ' || allChars[k] == '\n') {
                if (GameScreen.font.charsWidth(allChars, endOfLastLine, k - endOfLastLine) < maxWidth) {
                    if (allChars[k] == '\n') {
                        hResult.addElement(new String(allChars, endOfLastLine, k - endOfLastLine));
                        endOfLastLine = k + 1;
                        wordBreak = endOfLastLine;
                    } else {
                        wordBreak = k;
                    }
                } else {
                    hResult.addElement(new String(allChars, endOfLastLine, wordBreak - endOfLastLine));
                    endOfLastLine = wordBreak + 1;
                    wordBreak = k;
                    if (allChars[k] == '\n') {
                        --k;
                    }
                }
            }
        }
        // Text after the last break becomes one line if it fits, otherwise it is split once at the
        // last candidate; text ending right after a newline adds nothing here.
        if (endOfLastLine < totalLength) {
            if (GameScreen.font.charsWidth(allChars, endOfLastLine, allChars.length - endOfLastLine) < maxWidth) {
                hResult.addElement(new String(allChars, endOfLastLine, totalLength - endOfLastLine));
            } else {
                hResult.addElement(new String(allChars, endOfLastLine, wordBreak - endOfLastLine));
                hResult.addElement(new String(allChars, wordBreak + 1, allChars.length - wordBreak - 1));
            }
        }
        collectGarbage();
        return hResult;
    }

    /**
     * Reads a resource into textBuffer one char at a time, then re-encodes those chars with the
     * platform default and decodes the bytes with decodeUtf8; returns whether the read finished
     * without an exception.
     */
    private boolean readOrFallback(String path) {
        boolean ok = false;
        GameScreen.textBuffer.setLength(0);
        try {
            InputStream is = this.getClass().getResourceAsStream(path);
            InputStreamReader reader = new InputStreamReader(is);

            for (int nextChar = reader.read(); nextChar != -1; nextChar = reader.read()) {
                GameScreen.textBuffer.append((char) nextChar);
            }
            reader.close();

            ok = true;
            collectGarbage();
        } catch (Exception ex) {
        }
        String textContent = decodeUtf8(GameScreen.textBuffer.toString().getBytes());
        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append(textContent);
        collectGarbage();
        return ok;
    }

    // Builds an indexed-colour PNG in memory; orientation 0-5 selects mirroring/rotation of the pixel data
    private static Image encodePng(int width, int height, int paletteSize, byte[] pixels, byte[] palette, int transparentCount, int orientation, int dataOffset, int paletteOffset) {
        int tmp;
        // Orientations 4 and 5 transpose the pixels, so the output image has width and height
        // swapped.
        if (orientation > 3) {
            tmp = width;
            width = height;
            height = tmp;
        }
        // Exact buffer size: 80 bytes cover the 29-byte header, the IHDR CRC, the PLTE, IDAT and
        // IEND framing, the zlib and stored-block headers and the Adler-32. A tRNS chunk adds 12
        // bytes of framing plus transparentCount + 1 entries, and each row carries one filter
        // byte, hence (width + 1) × height.
        GameScreen.pngLength = paletteSize * 3 + (width + 1) * height + 80;
        if (transparentCount > -1) {
            GameScreen.pngLength += 13 + transparentCount;
        }
        GameScreen.pngBuffer = new byte[GameScreen.pngLength];
        for (int i = 0; i < GameScreen.pngHeader.length; ++i) {
            GameScreen.pngBuffer[i] = GameScreen.pngHeader[i];
        }
        // Only the low byte of each big-endian size field is written, the other three staying zero
        // from the header, so width and height must be below 256; bubble images are at most 54 px.
        GameScreen.pngBuffer[19] = (byte) width;
        GameScreen.pngBuffer[23] = (byte) height;
        GameScreen.pngPos = 29;
        // The IHDR CRC covers its 4-byte type and 13 data bytes, offsets 12 to 28.
        writeInt32(crc32(GameScreen.pngBuffer, 12, 17));
        writeInt32(paletteSize * 3);
        GameScreen.chunkStart = GameScreen.pngPos;
        // "PLTE"
        writeInt32(1347179589L);
        // Copies paletteSize RGB triples starting at entry paletteOffset of the palette array.
        for (int i = 0; i < paletteSize * 3; ++i) {
            GameScreen.pngBuffer[GameScreen.pngPos++] = palette[i + paletteOffset * 3];
        }
        writeInt32(crc32(GameScreen.pngBuffer, GameScreen.chunkStart, GameScreen.pngPos - GameScreen.chunkStart));
        // The transparency chunk lists transparentCount fully opaque entries (-1 is byte 0xFF)
        // followed by one fully transparent entry, so palette index transparentCount is the
        // transparent one; with 0, index 0 is transparent.
        if (transparentCount > -1) {
            writeInt32(transparentCount + 1);
            GameScreen.chunkStart = GameScreen.pngPos;
            // "tRNS"
            writeInt32(1951551059L);
            for (int i = 0; i < transparentCount; ++i) {
                GameScreen.pngBuffer[GameScreen.pngPos++] = -1;
            }
            GameScreen.pngBuffer[GameScreen.pngPos++] = 0;
            writeInt32(crc32(GameScreen.pngBuffer, GameScreen.chunkStart, GameScreen.pngPos - GameScreen.chunkStart));
        }
        // The single stored block holds every row's filter byte and pixels uncompressed; its
        // length field has 16 bits, so (width + 1) × height must stay below 65536.
        final int dataLength = (width + 1) * height;
        writeInt32(dataLength + 11);
        GameScreen.chunkStart = GameScreen.pngPos;
        // "IDAT" holding a zlib stream with one stored block
        writeInt32(1229209940L);
        GameScreen.pngBuffer[GameScreen.pngPos++] = 120;
        GameScreen.pngBuffer[GameScreen.pngPos++] = -38;
        GameScreen.pngBuffer[GameScreen.pngPos++] = 1;
        // The block length is written little-endian and followed by its ones' complement, each
        // complement byte inverting the byte written two positions earlier.
        GameScreen.pngBuffer[GameScreen.pngPos++] = (byte) (dataLength & 0xFF);
        GameScreen.pngBuffer[GameScreen.pngPos++] = (byte) (dataLength >>> 8 & 0xFF);
        GameScreen.pngBuffer[GameScreen.pngPos] = (byte) ~GameScreen.pngBuffer[GameScreen.pngPos - 2];
        ++GameScreen.pngPos;
        GameScreen.pngBuffer[GameScreen.pngPos] = (byte) ~GameScreen.pngBuffer[GameScreen.pngPos - 2];
        ++GameScreen.pngPos;
        final int sumStart = GameScreen.pngPos;
        // Every row starts with filter byte 0, meaning none. Orientation 0 copies rows unchanged,
        // 1 mirrors each row, 2 takes rows bottom-up, 3 does both, 4 emits original columns read
        // upwards (a quarter turn clockwise) and 5 emits original columns from the last one, read
        // downwards (a quarter turn anticlockwise).
        switch (orientation) {
            case 0: {
                int i = dataOffset;
                for (int y = 0; y < height; ++y) {
                    GameScreen.pngBuffer[GameScreen.pngPos++] = 0;
                    for (int x = 0; x < width; ++x) {
                        GameScreen.pngBuffer[GameScreen.pngPos++] = pixels[i++];
                    }
                }
                break;
            }
            case 1: {
                for (int y = 0; y < height; ++y) {
                    int i = (y + 1) * width - 1 + dataOffset;
                    GameScreen.pngBuffer[GameScreen.pngPos++] = 0;
                    for (int x = 0; x < width; ++x) {
                        GameScreen.pngBuffer[GameScreen.pngPos++] = pixels[i--];
                    }
                }
                break;
            }
            case 2: {
                for (int y = 0; y < height; ++y) {
                    int i = (height - y - 1) * width + dataOffset;
                    GameScreen.pngBuffer[GameScreen.pngPos++] = 0;
                    for (int x = 0; x < width; ++x) {
                        GameScreen.pngBuffer[GameScreen.pngPos++] = pixels[i++];
                    }
                }
                break;
            }
            case 3: {
                for (int y = 0; y < height; ++y) {
                    int i = (height - y) * width - 1 + dataOffset;
                    GameScreen.pngBuffer[GameScreen.pngPos++] = 0;
                    for (int x = 0; x < width; ++x) {
                        GameScreen.pngBuffer[GameScreen.pngPos++] = pixels[i--];
                    }
                }
                break;
            }
            // Example: a 3 × 2 source a b c / d e f becomes 2 × 3 output rows d a, e b, f c,
            // starting at the first pixel of the last source row and stepping back one source row
            // per output pixel.
            case 4: {
                final int start = (width - 1) * height + dataOffset;
                for (int y = 0; y < height; ++y) {
                    int i = start + y;
                    GameScreen.pngBuffer[GameScreen.pngPos++] = 0;
                    for (int x = 0; x < width; ++x) {
                        GameScreen.pngBuffer[GameScreen.pngPos++] = pixels[i];
                        i -= height;
                    }
                }
                break;
            }
            case 5: {
                final int start = height + dataOffset - 1;
                for (int y = 0; y < height; ++y) {
                    int i = start - y;
                    GameScreen.pngBuffer[GameScreen.pngPos++] = 0;
                    for (int x = 0; x < width; ++x) {
                        GameScreen.pngBuffer[GameScreen.pngPos++] = pixels[i];
                        i += height;
                    }
                }
                break;
            }
            default:
                break;
        }
        // Adler-32 of the uncompressed data
        int c = 1;
        // Reducing both sums modulo 65521 after every byte keeps them from overflowing; the result
        // is written with d in the high half and c in the low half.
        int d = 0;
        for (int i = 0; i < dataLength; ++i) {
            c += (GameScreen.pngBuffer[sumStart + i] & 0xFF);
            d += c;
            c %= 65521;
            d %= 65521;
        }
        writeInt32(d << 16 | c);
        // The IDAT CRC runs from its type field through the checksum just written.
        writeInt32(crc32(GameScreen.pngBuffer, GameScreen.chunkStart, GameScreen.pngPos - GameScreen.chunkStart));
        for (int i = 0; i < GameScreen.pngFooter.length; ++i) {
            GameScreen.pngBuffer[GameScreen.pngPos++] = GameScreen.pngFooter[i];
        }
        collectGarbage();
        // Decodes the assembled bytes, then drops the static buffer so the next call allocates a
        // fresh one.
        final Image image = Image.createImage(GameScreen.pngBuffer, 0, GameScreen.pngPos);
        collectGarbage();
        GameScreen.pngBuffer = null;
        collectGarbage();
        return image;
    }

    /**
     * Appends the value big-endian at pngPos; taking a long lets chunk-type constants and unsigned
     * CRCs be passed without sign trouble.
     */
    private static void writeInt32(long value) {
        GameScreen.pngBuffer[GameScreen.pngPos++] = (byte) (value >>> 24 & 0xFFL);
        GameScreen.pngBuffer[GameScreen.pngPos++] = (byte) (value >>> 16 & 0xFFL);
        GameScreen.pngBuffer[GameScreen.pngPos++] = (byte) (value >>> 8 & 0xFFL);
        GameScreen.pngBuffer[GameScreen.pngPos++] = (byte) (value & 0xFFL);
    }

    /**
     * Table-driven CRC-32: start with all bits set, fold in each byte through crcTable, invert at
     * the end and widen to an unsigned long.
     */
    private static long crc32(byte[] bytes, int offset, int length) {
        int r = -1;
        for (int t = length; --t >= 0;) {
            r = GameScreen.crcTable[(r ^ bytes[offset++]) & 0xFF] ^ r >>> 8;
        }
        return ~r & 0xFFFFFFFFL;
    }

    /**
     * Tracks which sound channels are playing from player events; playSound reads these flags when
     * deciding whether a new sound may interrupt.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event == PlayerListener.STARTED) {
            for (int i = 0; i < 2; ++i) {
                if (player == this.players[i]) {
                    this.playerStarted[i] = true;
                }
            }
        }
        if (event == PlayerListener.END_OF_MEDIA) {
            for (int i = 0; i < 2; ++i) {
                if (player == this.players[i]) {
                    this.playerStarted[i] = false;
                }
            }
        }
    }

    /**
     * Plays a WAV on one of two channels. A channel's player is reused, rewound to the start, when
     * the same sound is asked for again, and replaced for a different sound; volume is applied on
     * every play. While any channel is playing, a request whose priority is not above the last
     * sound's is dropped, so a priority-1 sound can cut in over priority-0 sounds but not the
     * reverse. Errors are ignored.
     */
    private void playSound(int channel, int soundIndex, int priority) {
        if (!GameScreen.soundOn) {
            return;
        }
        final String soundPath = getSoundPath(soundIndex);
        try {
            for (int j = 0; j < 2; ++j) {
                if (this.players[j] != null && this.playerStarted[j] && priority <= this.lastSoundPriority) {
                    return;
                }
            }
            if (this.playerSounds[channel] != soundPath && this.players[channel] != null) {
                stopPlayer(this.players[channel]);
                closePlayer(this.players[channel]);
                this.players[channel] = null;
            }
            if (this.players[channel] == null) {
                this.playerSounds[channel] = soundPath;
                this.players[channel] = Manager.createPlayer(this.getClass().getResourceAsStream(soundPath), "audio/x-wav");
                this.players[channel].addPlayerListener(this);
                this.players[channel].realize();
                this.players[channel].prefetch();
            } else {
                stopPlayer(this.players[channel]);
                this.players[channel].setMediaTime(0L);
            }
            ((VolumeControl) this.players[channel].getControl("VolumeControl")).setLevel(GameScreen.volume);
            this.players[channel].start();
            this.lastSoundPriority = priority;
        } catch (Exception ex) {
        }
    }

    /**
     * Replaces any current track with the given MIDI resource at the stored music volume; a loop
     * count of -1 repeats it until stopped. Does nothing while music is off.
     */
    private void playMidi(String midi, int loop) {
        if (!GameScreen.musicOn) {
            return;
        }
        this.stopMusic();
        try {
            this.midiPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(midi), "audio/midi");
            this.midiPlayer.realize();
            this.midiPlayer.prefetch();
            this.setMidiVolume(GameScreen.musicVolume);
            this.midiPlayer.setLoopCount(loop);
            this.midiPlayer.start();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Applies only to an existing music player; otherwise the stored level takes effect when
     * playMidi next starts a track.
     */
    private void setMidiVolume(int vol) {
        if (this.midiPlayer != null) {
            ((VolumeControl) this.midiPlayer.getControl("VolumeControl")).setLevel(vol);
        }
    }

    private boolean isMidiPlaying() {
        if (this.midiPlayer == null) {
            return false;
        }
        if ((this.midiPlayer.getState() & Player.STARTED) == Player.STARTED) {
            return true;
        }
        return false;
    }

    /**
     * Vibrates at a fixed intensity for the given duration, only when vibration is enabled; where
     * the device call throws, the exception is ignored.
     */
    private static void vibrate(int duration) {
        if (GameScreen.vibrateOn) {
            try {
                DeviceControl.startVibra(100, duration);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops, deallocates and closes the music player and drops the reference so a new one can be
     * created; does nothing when none exists.
     */
    public final void stopMusic() {
        try {
            if (this.midiPlayer != null) {
                this.midiPlayer.stop();
                this.midiPlayer.deallocate();
                this.midiPlayer.close();
                this.midiPlayer = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops a running player and waits until it no longer reports STARTED before the caller
     * rewinds or closes it.
     */
    private static void stopPlayer(Player player) {
        if (player != null) {
            if (player.getState() == Player.STARTED) {
                try {
                    player.stop();
                } catch (Exception e) {
                }
            }
            while (player.getState() == Player.STARTED) {
            }
        }
    }

    private static void closePlayer(Player player) {
        player.close();
    }

    /**
     * Builds the Menu object with a box height of whole text lines not above 146 px, centred
     * vertically: with lineHeight 14, 146 / 14 × 14 = 140 px starting at y 34. Its list and input
     * areas are then narrowed by 5 px on each side.
     */
    private void createMenu() {
        final int menuHeight = 146 / GameScreen.lineHeight * GameScreen.lineHeight;

        this.menu = new Menu("XBubblez", this, GameScreen.font, -6, -7, 1, 5, (208 - menuHeight) / 2, 198, menuHeight);
        this.menu.setTitleHeight(3 * GameScreen.font.getHeight());
        this.menu.listX += 5;
        this.menu.listWidth -= 10;
        this.menu.inputX += 5;
        this.menu.inputWidth -= 10;
        this.menu.setListTop(this.menu.titleHeight + (this.getPaddingX() << 1) + GameScreen.font.getHeight());
        this.menu.scrollOffset = 0;
        this.menu.selectedIndex = 0;
        this.menu.messageX = 10;
        this.menu.messageY = 104 + 2 * GameScreen.font.getHeight();
        this.menu.messageWidth = 188;
        this.menu.frameColor = 15562339;
    }

    /**
     * Paints the background, a rounded frame around the Menu's box with a title row above it, and
     * the title text in white; leaves the colour black.
     */
    public final void drawMenuTitle(Graphics g) {
        this.clearScreen(g);
        final int rowHeight = GameScreen.lineHeight + 3;
        final int top = this.menu.boxY - 4 - rowHeight;
        g.setColor(0);
        g.fillRoundRect(this.menu.boxX - 4, top, this.menu.boxWidth + 8, this.menu.boxHeight + 8 + rowHeight, 15, 15);
        g.setColor(16500159);
        g.fillRect(this.menu.boxX, this.menu.boxY, this.menu.boxWidth, this.menu.boxHeight);
        g.setFont(GameScreen.font);
        g.setClip(this.menu.boxX, 0, this.menu.boxWidth, 208);
        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append(this.getText("7").toLowerCase());
        g.setColor(16777215);
        drawLeftText(GameScreen.textBuffer.toString(), this.menu.boxY - rowHeight + 1, g);
        g.setColor(0);
    }

    /**
     * Fills a frame inset by 2 px and outlines it 1 px in.
     */
    public final void drawFrame(Graphics g, int x, int y, int width, int height) {
        g.setColor(15562339);
        g.fillRect(x + 2, y + 2, width - 3, height - 3);
        g.setColor(0);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(0);
    }

    /**
     * Soft-key button at the left position.
     */
    public final void drawButton(Graphics g, String buttonLabel) {
        this.drawSoftKey(g, buttonLabel, true);
    }

    /**
     * Soft-key button at the right position.
     */
    public final void drawLabelOnly(Graphics g, String label) {
        this.drawSoftKey(g, label, false);
    }

    /**
     * Row background, where pressed wins over highlighted, with a 2 px divider along the bottom.
     */
    public final void drawRow(Graphics g, int x, int y, int width, int height, boolean highlighted, boolean pressed) {
        if (pressed) {
            g.setColor(14888972);
        } else if (highlighted) {
            g.setColor(15562339);
        } else {
            g.setColor(16500159);
        }
        g.fillRect(x, y, width, height);
        g.setColor(0);
        g.fillRect(x, y + height - 2, width, 2);
        g.setColor(0);
    }

    /**
     * Fixed spacing values; createMenu also uses getPaddingX for the list's top gap.
     */
    public final int getPaddingX() {
        return 3;
    }

    public final int getPaddingY() {
        return 3;
    }

    public final int getBorderWidth() {
        return 2;
    }

    /**
     * Maps indices 0 to 12 to string keys through getText; any other index gives null.
     */
    public final String getMenuText(int index) {
        switch (index) {
            case 0: {
                return this.getText("38");
            }
            case 1: {
                return this.getText("37");
            }
            case 2: {
                return this.getText("39");
            }
            case 3: {
                return this.getText("40");
            }
            case 4: {
                return this.getText("36");
            }
            case 5: {
                return this.getText("41");
            }
            case 6: {
                return this.getText("42");
            }
            case 7: {
                return this.getText("43");
            }
            case 8: {
                return this.getText("44");
            }
            case 9: {
                return this.getText("45");
            }
            case 10: {
                return this.getText("17");
            }
            case 11: {
                return this.getText("46");
            }
            case 12: {
                return this.getText("47");
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Takes the display back from the Menu object, releases it and returns to the main menu with
     * item 5, the one that opened it, highlighted.
     */
    public final void onMenuClosed() {
        Display.getDisplay(MidletApp.instance).setCurrent(this);
        this.menu = null;
        collectGarbage();
        GameScreen.menuIndex = 5;
        this.openMainMenu();
    }

    /**
     * Sets up a full-screen canvas that still receives key events (super(false)), loads settings
     * over the defaults, reads both menus' labels and the score table, and starts at the sound
     * prompt.
     */
    public GameScreen() {
        super(false);
        this.setFullScreenMode(true);
        updateLineHeight();
        GameScreen.menuIndex = 0;
        GameScreen.optionIndex = 0;
        // Defaults are set first so that when the settings store can't be read, loadSettings
        // stores these values.
        loadDefaults();
        this.loadSettings();
        // Order must match selectMainMenuItem's indices 0 to 6.
        this.mainMenuItems = new Vector();
        this.mainMenuItems.addElement(this.loadString("3"));
        this.mainMenuItems.addElement(this.loadString("2"));
        this.mainMenuItems.addElement(this.loadString("6"));
        this.mainMenuItems.addElement(this.loadString("5"));
        this.mainMenuItems.addElement(this.loadString("4"));
        this.mainMenuItems.addElement(this.loadString("7"));
        this.mainMenuItems.addElement(this.loadString("8"));
        // Order must match selectPauseMenuItem's indices 0 to 3.
        this.pauseMenuItems = new Vector();
        this.pauseMenuItems.addElement(this.loadString("3"));
        this.pauseMenuItems.addElement(this.loadString("9"));
        this.pauseMenuItems.addElement(this.loadString("4"));
        this.pauseMenuItems.addElement(this.loadString("10"));
        this.initScores();
        this.loadScores();
        GameScreen.screenState = SPLASH_BLANK;
        // The sound prompt is the first screen shown; its answer leads into SPLASH_BLANK.
        GameScreen.screenState = SOUND_PROMPT;
    }

    /**
     * Repaints at once and restarts the frame loop, which stops queuing itself whenever the canvas
     * is not current.
     */
    public final void showNotify() {
        this.requestRepaint();
        this.serviceRepaints();
        Display.getDisplay(MidletApp.instance).callSerially(this);
    }

    /**
     * Pauses a running game when the canvas is hidden and marks the HUD for redraw on return.
     */
    public final void hideNotify() {
        if (GameScreen.screenState == GAME_SCREEN) {
            GameScreen.hudDirty = true;
            this.openPauseMenu();
        }
    }

    private void startNewGame() {
        this.resetState();
    }

    /**
     * New game at level 0 with score 0 and three lives; music stops and the first level's intro is
     * shown.
     */
    private void resetState() {
        this.stopMusic();
        GameScreen.level = 0;
        GameScreen.score = 0;
        GameScreen.lives = 3;
        GameScreen.hudDirty = true;
        this.beginLevel();
    }

    /**
     * Drops any gallery picture, builds the level, shows its intro popup and queues a frame so the
     * loop keeps running.
     */
    private void beginLevel() {
        GameScreen.pageImage = null;
        collectGarbage();
        this.resetAndEnterLevel();
        GameScreen.screenState = LEVEL_INTRO;
        this.requestRepaint();
        Display.getDisplay(MidletApp.instance).callSerially(this);
    }

    /**
     * Remainder of a signed random int, so the result lies between -(range - 1) and range - 1.
     */
    private static int randomInt(int range) {
        return GameScreen.random.nextInt() % range;
    }

    /**
     * Result lies between 0 and range - 1.
     */
    private static int randomNonNeg(int range) {
        return Math.abs(GameScreen.random.nextInt() % range);
    }

    /**
     * Refreshes saveExists, moves the highlight off the hidden item 0 when there is no save,
     * starts menu music if none is playing and paints the menu synchronously.
     */
    private void openMainMenu() {
        GameScreen.saveExists = hasSaveGame();
        if (GameScreen.menuIndex == 0 && !GameScreen.saveExists) {
            GameScreen.menuIndex = 1;
        }
        this.playMenuMusic();
        GameScreen.screenState = MAIN_MENU;
        this.requestRepaint();
        this.serviceRepaints();
    }

    /**
     * Enters the pause menu with its first item, resume, highlighted.
     */
    private void openPauseMenu() {
        GameScreen.menuIndex = 0;
        GameScreen.screenState = PAUSE_MENU;
        this.requestRepaint();
    }

    /**
     * Marks every slot free with -1979, the sentinel all slot arrays share.
     */
    private static void clearSlots(int[] slots) {
        for (int length = slots.length, i = 0; i < length; ++i) {
            slots[i] = -1979;
        }
    }

    /**
     * Counts slots not holding -1979.
     */
    private static int countActive(int[] slots) {
        int count = 0;
        for (int i = 0; i < slots.length; ++i) {
            if (slots[i] != -1979) {
                ++count;
            }
        }
        return count;
    }

    // Midpoint circle outline into an indexed pixel buffer
    private static void drawCircle(byte[] buffer, int width, int centerX, int centerY, int radius, byte colorIndex) {
        // Each pass plots four of the eight octant points, moves x and possibly y, then plots the
        // other four, until x passes y. err accumulates the odd numbers 1, 3, 5 and so on, so it
        // grows like x squared; once 2 × err exceeds xx, which starts at 2 × radius - 1, y steps
        // inwards and xx drops by 2. Every point must fall inside the buffer.
        int x = 0;
        int y2 = radius;
        int yy = 1;
        int xx = 2 * radius - 1;
        int err = 0;
        while (x < y2) {
            buffer[centerX + x + width * (centerY + y2)] = colorIndex;
            buffer[centerX + y2 + width * (centerY - x)] = colorIndex;
            buffer[centerX + (-x) + width * (centerY - y2)] = colorIndex;
            buffer[centerX + (-y2) + width * (centerY + x)] = colorIndex;
            x++;
            err += yy;
            yy += 2;
            if (xx < 2 * err) {
                y2--;
                err -= xx;
                xx -= 2;
            }
            if (x > y2) {
                return;
            }
            buffer[centerX + y2 + width * (centerY + x)] = colorIndex;
            buffer[centerX + x + width * (centerY - y2)] = colorIndex;
            buffer[centerX + (-y2) + width * (centerY - x)] = colorIndex;
            buffer[centerX + (-x) + width * (centerY + y2)] = colorIndex;
        }
    }

    /**
     * Renders a bubble of odd diameter d as a three-colour PNG: index 0 transparent, index 1 the
     * outline in the first colour, index 2 the interior in the second. The image is d + 1 px
     * square with centre d / 2 + 1 and radius d / 2, so for 53 the outline runs from 1 to 53,
     * exactly the last column and row.
     */
    private static Image createBubbleImage(int size, int innerColor, int outerColor) {
        final int width = size + 1;
        final int height = size + 1;
        final byte[] data = new byte[width * height];
        final byte[] palette = new byte[9];
        palette[3] = (byte) (innerColor >> 16 & 0xFF);
        palette[4] = (byte) (innerColor >> 8 & 0xFF);
        palette[5] = (byte) (innerColor & 0xFF);
        palette[6] = (byte) (outerColor >> 16 & 0xFF);
        palette[7] = (byte) (outerColor >> 8 & 0xFF);
        palette[8] = (byte) (outerColor & 0xFF);
        final int half = size / 2 + 1;
        try {
            // A drawing error is printed and the image is built from whatever was drawn.
            drawCircle(data, width, half, half, half - 1, (byte) 1);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("FAILURE : ").append(e.toString()).toString());
        }
        for (int y = 0; y < height; ++y) {
            // fill inside the outline, then clear everything right of the last outline pixel
            int startX = -1;
            // Left to right, a run of adjacent outline pixels opens the interior, the next outline
            // pixel after a gap closes it, and empty pixels while it is open become fill (2).
            for (int x = 0; x < width; ++x) {
                final int index = width * y + x;
                if (data[index] != 0) {
                    if (startX == -1) {
                        startX = x;
                    } else if (x - startX > 1) {
                        startX = -1;
                    } else {
                        startX = x;
                    }
                } else if (startX != -1) {
                    data[index] = 2;
                }
            }
            // Scanning back from the right edge clears everything up to the rightmost outline
            // pixel, removing fill written past it on rows where the outline has only one point or
            // span, such as the top and bottom rows.
            for (int endX = width - 1; endX >= 0; --endX) {
                final int index = width * y + endX;
                if (data[index] != 1) {
                    data[index] = 0;
                } else {
                    endX = 0;
                }
            }
        }
        // Three palette entries with index 0 transparent, and no rotation.
        return encodePng(width, height, 3, data, palette, 0, 0, 0, 0);
    }

    /**
     * Colours for palette indices: 0 to 3 change with the level band (levels 0 to 7, 8 to 15, 16
     * and up) and colour the background tile, while 4 to 9 are the same for every level and colour
     * the bands, wall posts and wall gauges; other indices give 0.
     */
    private static int paletteColor(int index) {
        if (GameScreen.level < 8) {
            switch (index) {
                case 0: {
                    return 16773102;
                }
                case 1: {
                    return 16569554;
                }
                case 2: {
                    return 16775673;
                }
                case 3: {
                    return 13931151;
                }
                default:
                    break;
            }
        } else if (GameScreen.level < 16) {
            switch (index) {
                case 0: {
                    return 15660031;
                }
                case 1: {
                    return 13819644;
                }
                case 2: {
                    return 16382975;
                }
                case 3: {
                    return 9413588;
                }
                default:
                    break;
            }
        } else {
            switch (index) {
                case 0: {
                    return 16775918;
                }
                case 1: {
                    return 16576722;
                }
                case 2: {
                    return 16776697;
                }
                case 3: {
                    return 13942927;
                }
                default:
                    break;
            }
        }
        switch (index) {
            case 4: {
                return 13082826;
            }
            case 5: {
                return 16773882;
            }
            case 6: {
                return 16767986;
            }
            case 7: {
                return 16767986;
            }
            case 8: {
                return 16031957;
            }
            case 9: {
                return 16773626;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Regenerates the 52 px background tile only when the band's first colour differs from the one
     * it was built with, so levels within a band reuse it.
     */
    private void buildTileImage() {
        if (GameScreen.cachedPaletteKey != paletteColor(0)) {
            this.images[7] = null;
            System.gc();
            GameScreen.tileSize = 52;
            if (GameScreen.tileSize % 2 > 0) {
                ++GameScreen.tileSize;
            }
            this.images[7] = Image.createImage(GameScreen.tileSize, GameScreen.tileSize);
            final Graphics g = this.images[7].getGraphics();
            g.setColor(paletteColor(0));
            g.fillRect(0, 0, GameScreen.tileSize, GameScreen.tileSize);
            final int size = GameScreen.tileSize / 2;
            // Draws two half-size bevelled squares, at (0, 0) and (26, 26), on the base colour,
            // which tile into a checkerboard.
            for (int i = 0; i <= size; i += size) {
                g.setColor(paletteColor(1));
                g.fillRect(i, i, size, size);
                g.setColor(paletteColor(2));
                g.fillRect(i, i, 1, size - 1);
                g.fillRect(i, i, size - 1, 1);
                g.fillRect(i + 3, i + 3, 3, 1);
                g.fillRect(i + 3, i + 3, 1, 3);
                g.setColor(paletteColor(3));
                g.fillRect(i + size - 1, i, 1, size);
                g.fillRect(i, i + size - 1, size, 1);
            }
            GameScreen.cachedPaletteKey = paletteColor(0);
        }
    }

    /**
     * Builds the pickup and player sprites, the layout sizes taken from them, the four bubble
     * diameters and the 8 × 4 bubble images; needs images 1, 2 and 4 already loaded.
     */
    private void loadSprites() {
        this.sprites = new Sprite[8];
        this.sprites[2] = createSprite(this.images[2], 4, 1);
        GameScreen.pickupWidth = this.sprites[2].getWidth();
        GameScreen.pickupHeight = this.sprites[2].getHeight();
        GameScreen.barX = GameScreen.pickupWidth / 2;
        GameScreen.pickupHalfHeight = GameScreen.pickupHeight / 2;
        this.sprites[1] = createSprite(this.images[1], 9, 1);
        GameScreen.walkWidth = this.sprites[1].getWidth();
        GameScreen.walkHeight = this.sprites[1].getHeight();
        GameScreen.walkHalfWidth = GameScreen.walkWidth / 2;
        GameScreen.walkHalfHeight = GameScreen.walkHeight / 2;
        GameScreen.heartSpacing = this.images[4].getWidth() / 2;
        int size = 52;
        ++size;
        GameScreen.bubbleDiameters[3] = size;
        for (int i = 2; i >= 0; --i) {
            // each smaller bubble is 3/5 of the next, kept odd
            size = ((size << 8) / 5 * 3 >> 8);
            if (size % 2 == 0) {
                ++size;
            }
            GameScreen.bubbleDiameters[i] = size;
        }
        for (int length = GameScreen.bubbleColorsA.length, j = 0; j < length; ++j) {
            for (int k = 3; k >= 0; --k) {
                // One image per colour and size, built from the largest size down.
                GameScreen.bubbleImages[j][k] = createBubbleImage(GameScreen.bubbleDiameters[k], GameScreen.bubbleColorsA[j], GameScreen.bubbleColorsB[j]);
            }
        }
    }

    /**
     * Places a bubble of size 0 to 3 at world x, moving right when forward, and returns its slot,
     * or -1 when all 50 slots are taken.
     */
    private static int addDrop(int x, boolean forward, int size, int color) {
        // The gravity unit is one sixth of the play height, at least 1: with a 154 px play area,
        // (154 << 8) / 6 = 6570 and step = 25, so the per-frame acceleration in 1/256 px runs from
        // 50 for size 0 to 125 for size 3.
        final int gravityStep = (208 - GameScreen.groundY - 2 * GameScreen.groundHeight << 8) / 6;
        int step = gravityStep >> 8;
        if (step == 0) {
            ++step;
        }
        final int fieldTop = GameScreen.groundY + GameScreen.groundHeight;
        final int fieldBottom = 208 - GameScreen.groundHeight;
        final int clearance = (GameScreen.walkHeight << 8) / 3 * 5 >> 8;
        final int bounceRange = fieldBottom - fieldTop - clearance - GameScreen.bubbleImages[0][3].getWidth() / 2;
        for (int length = GameScreen.dropX.length, i = 0; i < length; ++i) {
            if (GameScreen.dropX[i] == -1979) {
                GameScreen.dropX[i] = x << 8;
                // The start height rises by a quarter of bounceRange per size step above a gap of
                // 5/3 of the player's height over the floor; the whole difference is shifted into
                // 1/256 pixel.
                GameScreen.dropY[i] = fieldBottom - clearance - ((size << 8 << 8) / 1024 * (bounceRange << 8) >> 8 >> 8) << 8;
                switch (size) {
                    // Smaller bubbles move faster sideways, from 416 down to 208 in 1/256 px per
                    // frame, but fall with less gravity.
                    case 0: {
                        GameScreen.dropVX[i] = 416;
                        GameScreen.dropAcc[i] = step * 2;
                        break;
                    }
                    case 1: {
                        GameScreen.dropVX[i] = 312;
                        GameScreen.dropAcc[i] = step * 3;
                        break;
                    }
                    case 2: {
                        GameScreen.dropVX[i] = 260;
                        GameScreen.dropAcc[i] = step * 4;
                        break;
                    }
                    case 3: {
                        GameScreen.dropVX[i] = 208;
                        GameScreen.dropAcc[i] = step * 5;
                        break;
                    }
                    default:
                        break;
                }
                // Starts with an upward speed of 15 gravity units.
                GameScreen.dropVY[i] = -(15 * step);
                GameScreen.dropSize[i] = size;
                GameScreen.dropColor[i] = color;
                // simulate a fall to the floor to find the bounce speed
                int y = GameScreen.dropY[i];
                int vy = GameScreen.dropVY[i];
                final int radius = GameScreen.bubbleImages[0][GameScreen.dropSize[i]].getWidth() / 2 << 8;
                final int floor = fieldBottom << 8;
                // Simulates the first arc with this bubble's gravity until its centre is within
                // one radius of the floor; the speed reached there, negated, becomes the bounce
                // speed, so every later bounce rises as high as this arc.
                do {
                    vy += GameScreen.dropAcc[i];
                    y += vy;
                } while (floor - y > radius);
                GameScreen.dropMinVY[i] = -vy;
                if (!forward) {
                    GameScreen.dropVX[i] = -GameScreen.dropVX[i];
                }
                return i;
            }
        }
        return -1;
    }

    private static int countDrops() {
        return countActive(GameScreen.dropX);
    }

    /**
     * Fills the first free wall slot and returns its index, or -1 when all are taken; progress is
     * set when openClearedTargets starts opening the wall.
     */
    private static int addTarget(int x, int color, int widthUnits, int state, int mode) {
        for (int len = GameScreen.targetX.length, i = 0; i < len; ++i) {
            if (GameScreen.targetX[i] == -1979) {
                GameScreen.targetX[i] = x;
                GameScreen.targetColor[i] = color;
                GameScreen.targetWidthUnits[i] = widthUnits;
                GameScreen.targetState[i] = state;
                GameScreen.targetMode[i] = mode;
                return i;
            }
        }
        return -1;
    }

    /**
     * One pop in ten drops a pickup: randomNonNeg(40) gives 0 to 39 and only 0, 10, 20 and 30
     * pass, so types 0 to 3 are equally likely. The pickup starts at the bubble's position with
     * 5000 ms to live; -1 means none was placed.
     */
    private static int addPickup(int x, int y) {
        int pickup = randomNonNeg(40);
        if (pickup % 10 != 0) {
            return -1;
        }
        pickup /= 10;
        for (int length = GameScreen.pickupX.length, i = 0; i < length; ++i) {
            if (GameScreen.pickupX[i] == -1979) {
                GameScreen.pickupX[i] = x;
                GameScreen.pickupY[i] = y << 8;
                GameScreen.pickupType[i] = pickup;
                GameScreen.pickupTimer[i] = 5000;
                return i;
            }
        }
        return -1;
    }

    /**
     * 60 seconds for levels 0 to 15 and 90 from level 16 on, returned in milliseconds.
     */
    private static int getTimeLimit() {
        int seconds = 60;
        if (GameScreen.level > 15) {
            seconds = 90;
        }
        return seconds * 1000;
    }

    /**
     * Resets the timer and clears bubbles, walls and pickups, then lays out the current level: its
     * width, inner walls (state 0 with a side mode), bubbles given as x, direction, size and
     * colour index, and the player's start position in 1/32 pixel.
     */
    private void buildLevel() {
        GameScreen.timeLeft = getTimeLimit();
        clearSlots(GameScreen.dropX);
        clearSlots(GameScreen.targetX);
        clearSlots(GameScreen.pickupX);
        switch (GameScreen.level) {
            case 0: {
                GameScreen.levelWidth = 208;
                addDrop(GameScreen.levelWidth / 2, true, 2, 2);
                setScroll(GameScreen.levelWidth / 2 << 5);
                break;
            }
            case 1: {
                GameScreen.levelWidth = 312;
                // Positions are fractions of the width in 8.8 fixed point, rounded down: 312 × 3 /
                // 4 gives (79872 / 4) × 3 >> 8 = 234.
                addDrop((GameScreen.levelWidth << 8) / 4 * 1 >> 8, true, 2, 2);
                addDrop((GameScreen.levelWidth << 8) / 4 * 3 >> 8, false, 2, 2);
                setScroll(GameScreen.levelWidth / 2 << 5);
                break;
            }
            case 2: {
                GameScreen.levelWidth = 312;
                addDrop((GameScreen.levelWidth << 8) / 4 * 1 >> 8, true, 1, 2);
                addDrop((GameScreen.levelWidth << 8) / 4 * 2 >> 8, true, 2, 1);
                addDrop((GameScreen.levelWidth << 8) / 4 * 3 >> 8, false, 1, 2);
                setScroll(GameScreen.levelWidth / 2 << 5);
                break;
            }
            case 3: {
                GameScreen.levelWidth = 312;
                addTarget(GameScreen.levelWidth / 2, 12302813, 1, 0, 0);
                addDrop((GameScreen.levelWidth << 8) / 4 * 1 >> 8, true, 2, 2);
                addDrop((GameScreen.levelWidth << 8) / 4 * 3 >> 8, false, 2, 2);
                setScroll(GameScreen.levelWidth / 4 << 5);
                break;
            }
            case 4: {
                GameScreen.levelWidth = 416;
                addDrop((GameScreen.levelWidth << 8) / 6 * 1 >> 8, true, 1, 2);
                addDrop((GameScreen.levelWidth << 8) / 6 * 2 >> 8, false, 1, 3);
                addDrop((GameScreen.levelWidth << 8) / 6 * 3 >> 8, true, 1, 2);
                addDrop((GameScreen.levelWidth << 8) / 6 * 4 >> 8, false, 1, 3);
                addDrop((GameScreen.levelWidth << 8) / 6 * 5 >> 8, true, 1, 2);
                setScroll(GameScreen.levelWidth / 2 << 5);
                break;
            }
            case 5: {
                GameScreen.levelWidth = 416;
                addTarget((GameScreen.levelWidth << 8) / 3 * 1 >> 8, 12302813, 1, 0, 1);
                addTarget((GameScreen.levelWidth << 8) / 3 * 2 >> 8, 12302813, 1, 0, 0);
                addDrop((GameScreen.levelWidth << 8) / 6 * 1 >> 8, true, 2, 2);
                addDrop((GameScreen.levelWidth << 8) / 6 * 3 >> 8, true, 2, 2);
                addDrop((GameScreen.levelWidth << 8) / 6 * 5 >> 8, true, 2, 2);
                setScroll(GameScreen.levelWidth / 2 << 5);
                break;
            }
            case 6: {
                GameScreen.levelWidth = 416;
                addTarget((GameScreen.levelWidth << 8) / 4 * 2 >> 8, 12302813, 1, 0, 0);
                addTarget((GameScreen.levelWidth << 8) / 4 * 3 >> 8, 12302813, 1, 0, 0);
                addDrop((GameScreen.levelWidth << 8) / 7 * 1 >> 8, true, 2, 4);
                addDrop((GameScreen.levelWidth << 8) / 7 * 3 >> 8, true, 2, 4);
                addDrop((GameScreen.levelWidth << 8) / 7 * 4 >> 8, true, 3, 3);
                addDrop((GameScreen.levelWidth << 8) / 7 * 6 >> 8, true, 2, 1);
                setScroll(GameScreen.levelWidth / 4 << 5);
                break;
            }
            case 7: {
                GameScreen.levelWidth = 416;
                addDrop((GameScreen.levelWidth << 8) / 4 * 1 >> 8, true, 2, 4);
                addDrop((GameScreen.levelWidth << 8) / 4 * 2 >> 8, false, 3, 5);
                addDrop((GameScreen.levelWidth << 8) / 4 * 3 >> 8, true, 2, 4);
                setScroll(GameScreen.levelWidth / 2 << 5);
                break;
            }
            case 8: {
                GameScreen.levelWidth = 416;
                addTarget(GameScreen.levelWidth / 2, 12302813, 1, 0, 0);
                addDrop((GameScreen.levelWidth << 8) / 6 * 1 >> 8, true, 2, 2);
                addDrop((GameScreen.levelWidth << 8) / 6 * 2 >> 8, false, 2, 2);
                addDrop((GameScreen.levelWidth << 8) / 6 * 4 >> 8, true, 2, 2);
                addDrop((GameScreen.levelWidth << 8) / 6 * 5 >> 8, false, 2, 2);
                setScroll(GameScreen.levelWidth / 4 << 5);
                break;
            }
            case 9: {
                GameScreen.levelWidth = 520;
                addTarget(GameScreen.levelWidth / 4 * 1, 12302813, 1, 0, 1);
                addTarget(GameScreen.levelWidth / 4 * 2, 12302813, 1, 0, 1);
                addTarget(GameScreen.levelWidth / 4 * 3, 12302813, 1, 0, 0);
                addDrop((GameScreen.levelWidth << 8) / 8 * 1 >> 8, true, 2, 2);
                addDrop((GameScreen.levelWidth << 8) / 8 * 3 >> 8, false, 2, 2);
                addDrop((GameScreen.levelWidth << 8) / 8 * 5 >> 8, true, 2, 2);
                addDrop((GameScreen.levelWidth << 8) / 8 * 7 >> 8, false, 2, 2);
                setScroll(GameScreen.levelWidth / 8 * 5 << 5);
                break;
            }
            case 10: {
                GameScreen.levelWidth = 520;
                addDrop((GameScreen.levelWidth << 8) / 4 * 1 >> 8, true, 3, 4);
                addDrop((GameScreen.levelWidth << 8) / 4 * 2 >> 8, false, 3, 4);
                addDrop((GameScreen.levelWidth << 8) / 4 * 3 >> 8, true, 3, 4);
                setScroll(GameScreen.levelWidth / 2 << 5);
                break;
            }
            case 11: {
                GameScreen.levelWidth = 624;
                addTarget(GameScreen.levelWidth / 2, 12302813, 1, 0, 0);
                addDrop((GameScreen.levelWidth << 8) / 8 * 1 >> 8, true, 2, 2);
                addDrop((GameScreen.levelWidth << 8) / 8 * 2 >> 8, false, 2, 2);
                addDrop((GameScreen.levelWidth << 8) / 8 * 3 >> 8, true, 2, 2);
                addDrop((GameScreen.levelWidth << 8) / 8 * 5 >> 8, true, 2, 2);
                addDrop((GameScreen.levelWidth << 8) / 8 * 6 >> 8, false, 2, 2);
                addDrop((GameScreen.levelWidth << 8) / 8 * 7 >> 8, true, 2, 2);
                setScroll(GameScreen.levelWidth / 4 << 5);
                break;
            }
            case 12: {
                GameScreen.levelWidth = 416;
                addDrop((GameScreen.levelWidth << 8) / 4 * 1 >> 8, true, 3, 6);
                addDrop((GameScreen.levelWidth << 8) / 4 * 2 >> 8, false, 3, 4);
                addDrop((GameScreen.levelWidth << 8) / 4 * 3 >> 8, true, 3, 6);
                setScroll(GameScreen.levelWidth / 2 << 5);
                break;
            }
            case 13: {
                GameScreen.levelWidth = 832;
                addTarget((GameScreen.levelWidth << 8) / 3 * 1 >> 8, 12302813, 1, 0, 1);
                addTarget((GameScreen.levelWidth << 8) / 3 * 2 >> 8, 12302813, 1, 0, 0);
                addDrop((GameScreen.levelWidth << 8) / 6 * 1 >> 8, true, 2, 2);
                addDrop((GameScreen.levelWidth << 8) / 6 * 3 >> 8, true, 2, 2);
                addDrop((GameScreen.levelWidth << 8) / 6 * 5 >> 8, true, 2, 2);
                // Bubbles may share an x when they move in opposite directions, as here and in
                // levels 22 and 23.
                addDrop((GameScreen.levelWidth << 8) / 6 * 1 >> 8, false, 3, 5);
                addDrop((GameScreen.levelWidth << 8) / 6 * 3 >> 8, false, 3, 5);
                addDrop((GameScreen.levelWidth << 8) / 6 * 5 >> 8, false, 3, 5);
                setScroll(GameScreen.levelWidth / 2 << 5);
                break;
            }
            case 14: {
                GameScreen.levelWidth = 624;
                addDrop((GameScreen.levelWidth << 8) / 10 * 1 >> 8, true, 2, 2);
                addDrop((GameScreen.levelWidth << 8) / 10 * 2 >> 8, false, 1, 2);
                addDrop((GameScreen.levelWidth << 8) / 10 * 3 >> 8, true, 2, 2);
                addDrop((GameScreen.levelWidth << 8) / 10 * 4 >> 8, false, 1, 2);
                addDrop((GameScreen.levelWidth << 8) / 10 * 5 >> 8, true, 2, 2);
                addDrop((GameScreen.levelWidth << 8) / 10 * 6 >> 8, false, 1, 2);
                addDrop((GameScreen.levelWidth << 8) / 10 * 7 >> 8, true, 2, 2);
                addDrop((GameScreen.levelWidth << 8) / 10 * 8 >> 8, false, 1, 2);
                setScroll(GameScreen.levelWidth / 2 << 5);
                break;
            }
            case 15: {
                GameScreen.levelWidth = 624;
                addDrop((GameScreen.levelWidth << 8) / 10 * 1 >> 8, true, 2, 2);
                addDrop((GameScreen.levelWidth << 8) / 10 * 2 >> 8, false, 2, 1);
                addDrop((GameScreen.levelWidth << 8) / 10 * 3 >> 8, true, 2, 2);
                addDrop((GameScreen.levelWidth << 8) / 10 * 4 >> 8, false, 3, 4);
                addDrop((GameScreen.levelWidth << 8) / 10 * 5 >> 8, true, 2, 2);
                addDrop((GameScreen.levelWidth << 8) / 10 * 6 >> 8, false, 3, 4);
                addDrop((GameScreen.levelWidth << 8) / 10 * 7 >> 8, true, 2, 2);
                addDrop((GameScreen.levelWidth << 8) / 10 * 8 >> 8, false, 2, 1);
                setScroll(GameScreen.levelWidth / 2 << 5);
                break;
            }
            case 16: {
                GameScreen.levelWidth = 624;
                addTarget((GameScreen.levelWidth << 8) / 3 * 1 >> 8, 12302813, 1, 0, 1);
                addTarget((GameScreen.levelWidth << 8) / 3 * 2 >> 8, 12302813, 1, 0, 0);
                addDrop((GameScreen.levelWidth << 8) / 9 * 1 >> 8, true, 1, 2);
                addDrop((GameScreen.levelWidth << 8) / 9 * 2 >> 8, false, 1, 2);
                addDrop((GameScreen.levelWidth << 8) / 9 * 4 >> 8, true, 1, 2);
                addDrop((GameScreen.levelWidth << 8) / 9 * 5 >> 8, false, 1, 2);
                addDrop((GameScreen.levelWidth << 8) / 9 * 7 >> 8, true, 1, 2);
                addDrop((GameScreen.levelWidth << 8) / 9 * 8 >> 8, false, 1, 2);
                addDrop((GameScreen.levelWidth << 8) / 6 * 1 >> 8, false, 3, 5);
                addDrop((GameScreen.levelWidth << 8) / 6 * 3 >> 8, false, 3, 5);
                addDrop((GameScreen.levelWidth << 8) / 6 * 5 >> 8, false, 3, 5);
                setScroll(GameScreen.levelWidth / 2 << 5);
                break;
            }
            case 17: {
                GameScreen.levelWidth = 416;
                addTarget((GameScreen.levelWidth << 8) / 5 * 2 >> 8, 12302813, 1, 0, 1);
                addTarget((GameScreen.levelWidth << 8) / 5 * 3 >> 8, 12302813, 1, 0, 0);
                addDrop((GameScreen.levelWidth << 8) / 3 * 1 >> 8, false, 3, 5);
                addDrop((GameScreen.levelWidth << 8) / 2 * 1 >> 8, false, 2, 5);
                addDrop((GameScreen.levelWidth << 8) / 3 * 2 >> 8, false, 3, 5);
                setScroll(GameScreen.levelWidth / 2 << 5);
                break;
            }
            case 18: {
                GameScreen.levelWidth = 624;
                addDrop((GameScreen.levelWidth << 8) / 12 * 1 >> 8, true, 1, 5);
                addDrop((GameScreen.levelWidth << 8) / 12 * 2 >> 8, false, 2, 5);
                addDrop((GameScreen.levelWidth << 8) / 12 * 3 >> 8, true, 1, 5);
                addDrop((GameScreen.levelWidth << 8) / 12 * 4 >> 8, false, 2, 5);
                addDrop((GameScreen.levelWidth << 8) / 12 * 5 >> 8, true, 1, 5);
                addDrop((GameScreen.levelWidth << 8) / 12 * 6 >> 8, false, 2, 5);
                addDrop((GameScreen.levelWidth << 8) / 12 * 7 >> 8, true, 1, 5);
                addDrop((GameScreen.levelWidth << 8) / 12 * 8 >> 8, false, 2, 5);
                addDrop((GameScreen.levelWidth << 8) / 12 * 9 >> 8, true, 1, 5);
                addDrop((GameScreen.levelWidth << 8) / 12 * 10 >> 8, false, 2, 5);
                setScroll(GameScreen.levelWidth / 2 << 5);
                break;
            }
            case 19: {
                GameScreen.levelWidth = 624;
                addDrop((GameScreen.levelWidth << 8) / 8 * 1 >> 8, true, 0, 5);
                addDrop((GameScreen.levelWidth << 8) / 8 * 2 >> 8, false, 1, 5);
                addDrop((GameScreen.levelWidth << 8) / 8 * 3 >> 8, true, 0, 5);
                addDrop((GameScreen.levelWidth << 8) / 8 * 4 >> 8, false, 1, 5);
                addDrop((GameScreen.levelWidth << 8) / 8 * 5 >> 8, true, 0, 5);
                addDrop((GameScreen.levelWidth << 8) / 8 * 6 >> 8, false, 1, 5);
                addDrop((GameScreen.levelWidth << 8) / 3 * 1 >> 8, false, 2, 4);
                addDrop((GameScreen.levelWidth << 8) / 3 * 2 >> 8, false, 2, 4);
                addDrop((GameScreen.levelWidth << 8) / 2 * 1 >> 8, true, 3, 5);
                setScroll(GameScreen.levelWidth / 2 << 5);
                break;
            }
            case 20: {
                GameScreen.levelWidth = 520;
                addTarget(GameScreen.levelWidth / 4 * 1, 12302813, 1, 0, 1);
                addTarget(GameScreen.levelWidth / 4 * 2, 12302813, 1, 0, 1);
                addTarget(GameScreen.levelWidth / 4 * 3, 12302813, 1, 0, 0);
                addDrop((GameScreen.levelWidth << 8) / 8 * 1 >> 8, true, 3, 3);
                addDrop((GameScreen.levelWidth << 8) / 8 * 3 >> 8, false, 3, 4);
                addDrop((GameScreen.levelWidth << 8) / 8 * 5 >> 8, true, 3, 3);
                addDrop((GameScreen.levelWidth << 8) / 8 * 7 >> 8, false, 3, 4);
                setScroll(GameScreen.levelWidth / 8 * 5 << 5);
                break;
            }
            case 21: {
                GameScreen.levelWidth = 208;
                addDrop((GameScreen.levelWidth << 8) / 8 * 3 >> 8, true, 3, 3);
                addDrop((GameScreen.levelWidth << 8) / 8 * 5 >> 8, false, 3, 3);
                setScroll(GameScreen.levelWidth / 2 * 1 << 5);
                break;
            }
            case 22: {
                GameScreen.levelWidth = 832;
                addTarget((GameScreen.levelWidth << 8) / 3 * 1 >> 8, 12302813, 1, 0, 1);
                addTarget((GameScreen.levelWidth << 8) / 3 * 2 >> 8, 12302813, 1, 0, 0);
                addDrop((GameScreen.levelWidth << 8) / 6 * 1 >> 8, false, 3, 5);
                addDrop((GameScreen.levelWidth << 8) / 6 * 3 >> 8, false, 3, 5);
                addDrop((GameScreen.levelWidth << 8) / 6 * 5 >> 8, false, 3, 5);
                addDrop((GameScreen.levelWidth << 8) / 6 * 1 >> 8, true, 3, 5);
                addDrop((GameScreen.levelWidth << 8) / 6 * 3 >> 8, true, 3, 5);
                addDrop((GameScreen.levelWidth << 8) / 6 * 5 >> 8, true, 3, 5);
                setScroll(GameScreen.levelWidth / 2 << 5);
                break;
            }
            case 23: {
                GameScreen.levelWidth = 624;
                addTarget(GameScreen.levelWidth / 2, 12302813, 1, 0, 0);
                addDrop((GameScreen.levelWidth << 8) / 8 * 1 >> 8, true, 2, 1);
                addDrop((GameScreen.levelWidth << 8) / 8 * 1 >> 8, false, 2, 3);
                addDrop((GameScreen.levelWidth << 8) / 8 * 2 >> 8, true, 2, 1);
                addDrop((GameScreen.levelWidth << 8) / 8 * 2 >> 8, false, 2, 3);
                addDrop((GameScreen.levelWidth << 8) / 8 * 3 >> 8, true, 2, 1);
                addDrop((GameScreen.levelWidth << 8) / 8 * 3 >> 8, false, 2, 3);
                addDrop((GameScreen.levelWidth << 8) / 8 * 5 >> 8, true, 2, 1);
                addDrop((GameScreen.levelWidth << 8) / 8 * 5 >> 8, false, 2, 3);
                addDrop((GameScreen.levelWidth << 8) / 8 * 6 >> 8, true, 2, 1);
                addDrop((GameScreen.levelWidth << 8) / 8 * 6 >> 8, false, 2, 3);
                addDrop((GameScreen.levelWidth << 8) / 8 * 7 >> 8, true, 2, 1);
                addDrop((GameScreen.levelWidth << 8) / 8 * 7 >> 8, false, 2, 3);
                setScroll(GameScreen.levelWidth / 4 << 5);
                break;
            }
            default:
                break;
        }
        // walls at both ends of the level
        addTarget(0, 12302813, 1, -1979, -1979);
        // End walls never open, because their state -1979 is neither 0 nor 2, so they always block
        // the player; the right one sits one segment's width inside the level edge.
        addTarget(GameScreen.levelWidth - GameScreen.segmentWidth, 12302813, 1, -1979, -1979);
    }

    /**
     * Derives the layout from the digit strip's height, resets the shot and power-up, builds the
     * current level and its tile, and marks the HUD dirty. With 10 px digits: groundY 16,
     * groundHeight (192 << 8) / 10 >> 8 = 19, groundTop 189, and shotSpeed (154 << 8) / 20 = 1971,
     * about 7.7 px per frame, so the harpoon is removed on its 21st frame.
     */
    private void resetAndEnterLevel() {
        GameScreen.digitWidth = this.images[0].getWidth() / 10;
        GameScreen.digitHeight = this.images[0].getHeight();
        GameScreen.groundY = GameScreen.digitHeight + 6;
        GameScreen.groundHeight = (208 - GameScreen.groundY << 8) / 10 >> 8;
        GameScreen.segmentWidth = 13;
        GameScreen.groundTop = 208 - GameScreen.groundHeight;
        GameScreen.shotSpeed = (208 - GameScreen.groundY - 2 * GameScreen.groundHeight << 8) / 20;
        clearSlots(GameScreen.shotSlots);
        clearSlots(GameScreen.unusedSlots);
        clearSlots(GameScreen.targetSlots);
        clearSlots(GameScreen.fillSlots);
        clearSlots(GameScreen.clearSlots);
        GameScreen.playerStep = 208;
        GameScreen.shotX = -1979;
        GameScreen.powerType = -1979;
        this.buildLevel();
        this.buildTileImage();
        GameScreen.hudDirty = true;
    }

    /**
     * Adds to the score and marks the HUD for redraw.
     */
    private static void addPoints(int points) {
        GameScreen.score += points;
        GameScreen.hudDirty = true;
    }

    // position is in 1/32 pixel units
    private static void setScroll(int position) {
        // Keeps the player's left edge 104 px from the screen's left, clamped to the level: in a
        // 312 px level a player at x 300 gives 196, clamped to 312 - 208 = 104, and in a 208 px
        // level the view stays at 0.
        GameScreen.scrollX = position;
        GameScreen.viewX = (GameScreen.scrollX >> 5) - 104;
        if (GameScreen.viewX < 0) {
            GameScreen.viewX = 0;
        }
        if (GameScreen.viewX + 208 > GameScreen.levelWidth) {
            GameScreen.viewX = GameScreen.levelWidth - 208;
        }
    }

    /**
     * Runs only in play: moves the player from keyMask, pushes it out of walls that are not fully
     * open, launches the harpoon and extends it.
     */
    private void updatePlayer() {
        if (GameScreen.screenState != GAME_SCREEN) {
            return;
        }
        GameScreen.playerMovingLeft = ((this.keyMask & GameCanvas.LEFT_PRESSED) != 0);
        GameScreen.playerMovingRight = ((this.keyMask & GameCanvas.RIGHT_PRESSED) != 0);
        GameScreen.playerFiring = ((this.keyMask & GameCanvas.FIRE_PRESSED) != 0);
        if (GameScreen.playerMovingLeft) {
            setScroll(GameScreen.scrollX - GameScreen.playerStep);
            if (GameScreen.walkFrame < 3) {
                ++GameScreen.walkFrame;
            } else {
                GameScreen.walkFrame = 0;
            }
        }
        if (GameScreen.playerMovingRight) {
            setScroll(GameScreen.scrollX + GameScreen.playerStep);
            if (GameScreen.walkFrame < 3) {
                ++GameScreen.walkFrame;
            } else {
                GameScreen.walkFrame = 0;
            }
        }
        for (int i = 0; i < GameScreen.TARGET_LEN; ++i) {
            if (GameScreen.targetX[i] != -1979 && GameScreen.targetState[i] != 2) {
                // A closed, opening or end wall stops the player: approaching from the left, the
                // player's left edge is kept walkWidth before the wall, and overlapping from the
                // right, it is pushed to the wall's right edge.
                final int position = GameScreen.scrollX >> 5;
                final int places = GameScreen.segmentWidth * GameScreen.targetWidthUnits[i];
                final int width = GameScreen.walkWidth;
                if (position < GameScreen.targetX[i]) {
                    if (GameScreen.targetX[i] - position < width) {
                        GameScreen.scrollX = GameScreen.targetX[i] - width << 5;
                    }
                } else if (position - (GameScreen.targetX[i] + places) < 0) {
                    GameScreen.scrollX = GameScreen.targetX[i] + places << 5;
                }
            }
        }
        // Only one harpoon exists at a time; it rises from the player's centre and may pop one
        // bubble, or three with power-up 3.
        if (GameScreen.playerFiring && GameScreen.shotX == -1979) {
            GameScreen.shotX = (GameScreen.scrollX >> 5) + GameScreen.walkHalfWidth;
            GameScreen.shotY = 0;
            GameScreen.shotCount = 1;
            if (GameScreen.powerType == 3) {
                GameScreen.shotCount = 3;
            }
        }
        if (GameScreen.shotX != -1979) {
            GameScreen.shotY += GameScreen.shotSpeed;
            // Removed once its length reaches the play height between the floor and the ceiling
            // band.
            if (GameScreen.shotY >= 208 - GameScreen.groundY - 2 * GameScreen.groundHeight << 8) {
                GameScreen.shotX = -1979;
            }
        }
    }

    /**
     * Spawns particles at a world position with velocities from -24 to 24 in steps of 8; each
     * accelerates in the direction of its velocity, zero counting as negative, and is 2 to 4 px in
     * size.
     */
    private void spawnEffectAt(int x, int y, int color, int amount) {
        for (int i = 0; i < amount; ++i) {
            final int velX = randomInt(4) * 8;
            final int velY = randomInt(4) * 8;
            this.addParticle(x, y, velX, velY, velX <= 0 ? -1 : 1, velY <= 0 ? -1 : 1, 2 + randomNonNeg(3), color);
        }
    }

    /**
     * Pop feedback: sound 0 at priority 0 and ten particles in the bubble's outline colour.
     */
    private void spawnEffectAtDrop(int x, int y, int colorIndex) {
        this.playSound(0, 0, 0);
        this.spawnEffectAt(x, y, GameScreen.bubbleColorsA[colorIndex], 10);
    }

    /**
     * Advances every bubble, bouncing it off the floor and walls, then tests it against the
     * player, which costs a life and ends the update, and against the harpoon, which pops it.
     */
    private void updateDrops() {
        final int length = GameScreen.dropX.length;
        final int playerX = (GameScreen.scrollX >> 5) + GameScreen.walkHalfWidth;
        final int playerY = GameScreen.groundTop - GameScreen.walkHalfHeight;
        for (int i = 0; i < length; ++i) {
            if (GameScreen.dropX[i] != -1979) {
                final int speedX = GameScreen.dropVX[i] >> 8;
                int vx = GameScreen.dropVX[i];
                int vy = GameScreen.dropVY[i];
                int ay = GameScreen.dropAcc[i];
                // slow-motion pickup
                if (GameScreen.powerType == 2) {
                    // Only this frame's step is slowed: dropVX and dropVY keep their full values,
                    // and gravity builds up a third as fast.
                    vx /= 3;
                    vy /= 3;
                    ay /= 3;
                }
                GameScreen.dropX[i] += vx;
                GameScreen.dropY[i] += vy;
                GameScreen.dropVY[i] += ay;
                // The upward speed never exceeds the bounce speed.
                if (GameScreen.dropVY[i] < GameScreen.dropMinVY[i]) {
                    GameScreen.dropVY[i] = GameScreen.dropMinVY[i];
                }
                final int radius = GameScreen.bubbleImages[0][GameScreen.dropSize[i]].getWidth() / 2;
                final int bubbleX = GameScreen.dropX[i] >> 8;
                final int bubbleY = GameScreen.dropY[i] >> 8;
                // On reaching the floor the bubble is put back on it and launched upwards at its
                // bounce speed; vibration happens only when the bubble is on screen.
                if (bubbleY + radius >= GameScreen.groundTop) {
                    GameScreen.dropY[i] = GameScreen.groundTop - radius << 8;
                    GameScreen.dropVY[i] -= GameScreen.dropAcc[i];
                    GameScreen.dropVY[i] = GameScreen.dropMinVY[i];
                    if (bubbleX > GameScreen.viewX && bubbleX < GameScreen.viewX + 208) {
                        vibrate(50);
                    }
                }
                // Hit box: the player's half sizes plus two thirds of the bubble radius on each
                // axis, so a bubble's edge can graze the player without effect.
                final int hit = (radius << 8) / 3 * 2 >> 8;
                if (Math.abs(bubbleX - playerX) < GameScreen.walkHalfWidth + hit && Math.abs(bubbleY - playerY) < GameScreen.walkHalfHeight + hit) {
                    this.loseLife();
                    return;
                }
                for (int j = 0; j < GameScreen.TARGET_LEN; ++j) {
                    if (GameScreen.targetX[j] != -1979) {
                        final int w = GameScreen.segmentWidth * GameScreen.targetWidthUnits[j];
                        // A bubble left of a wall within one radius of it is moved to touch it,
                        // and one right of the wall within a radius of its right face is moved
                        // out; either way its horizontal speed is reversed. Walls reflect bubbles
                        // whatever their open state.
                        if (Math.abs(bubbleX - GameScreen.targetX[j]) >= speedX) {
                            if (bubbleX < GameScreen.targetX[j]) {
                                if (GameScreen.targetX[j] - bubbleX < radius) {
                                    GameScreen.dropX[i] = GameScreen.targetX[j] - radius << 8;
                                    GameScreen.dropVX[i] = -GameScreen.dropVX[i];
                                    GameScreen.dropX[i] += GameScreen.dropVX[i];
                                }
                            } else if (bubbleX - (GameScreen.targetX[j] + w) < radius) {
                                GameScreen.dropX[i] = GameScreen.targetX[j] + w + radius << 8;
                                GameScreen.dropVX[i] = -GameScreen.dropVX[i];
                                GameScreen.dropX[i] += GameScreen.dropVX[i];
                            }
                        }
                    }
                }
                if (GameScreen.shotX != -1979) {
                    final int shotLength = GameScreen.shotY >> 8;
                    final int shotTipY = 208 - GameScreen.groundHeight - shotLength;
                    // The harpoon hits when it is within one radius sideways and its tip has risen
                    // to no more than a radius below the bubble's centre.
                    if (Math.abs(bubbleX - GameScreen.shotX) <= radius && shotTipY - bubbleY <= radius) {
                        // Smaller bubbles are worth more: size 0 gives 40 points and size 3 gives
                        // 10; vibration lasts 100 ms more per size step, from 100 to 400.
                        addPoints((4 - GameScreen.dropSize[i]) * 10);
                        vibrate((GameScreen.dropSize[i] + 1) * 100);
                        this.spawnEffectAtDrop(bubbleX, bubbleY, GameScreen.dropColor[i]);
                        // A bubble above size 0 splits into two of the next size at the same spot,
                        // moving apart, each with the fresh upward kick addDrop gives.
                        if (GameScreen.dropSize[i] > 0) {
                            final int p1 = addDrop(bubbleX, true, GameScreen.dropSize[i] - 1, GameScreen.dropColor[i]);
                            GameScreen.dropY[p1] = GameScreen.dropY[i];
                            final int p2 = addDrop(bubbleX, false, GameScreen.dropSize[i] - 1, GameScreen.dropColor[i]);
                            GameScreen.dropY[p2] = GameScreen.dropY[i];
                        }
                        GameScreen.dropX[i] = -1979;
                        GameScreen.shotCount--;
                        if (GameScreen.shotCount == 0) {
                            GameScreen.shotX = -1979;
                        }
                        addPickup(bubbleX, bubbleY);
                        // Any wall whose guarded side has just been emptied starts opening.
                        this.openClearedTargets();
                    }
                }
            }
        }
    }

    /**
     * Index of the nearest closed or end wall (state 0 or -1979) strictly left of x, or -1 if
     * there is none; -1979 in nearestX means no candidate has been found yet.
     */
    private static int findNearestLeftTarget(int x) {
        int nearestX = -1979;
        int nearestIndex = -1;
        for (int i = 0; i < GameScreen.TARGET_LEN; ++i) {
            if (GameScreen.targetX[i] != -1979 && GameScreen.targetState[i] <= 0 && GameScreen.targetX[i] < x) {
                if (nearestX == -1979) {
                    nearestX = x - GameScreen.targetX[i];
                    nearestIndex = i;
                } else if (x - GameScreen.targetX[i] < nearestX) {
                    nearestX = x - GameScreen.targetX[i];
                    nearestIndex = i;
                }
            }
        }
        return nearestIndex;
    }

    /**
     * Same search as findNearestLeftTarget for walls strictly right of x.
     */
    private static int findNearestRightTarget(int x) {
        int nearestX = -1979;
        int nearestIndex = -1;
        for (int i = 0; i < GameScreen.TARGET_LEN; ++i) {
            if (GameScreen.targetX[i] != -1979 && GameScreen.targetState[i] <= 0 && GameScreen.targetX[i] > x) {
                if (nearestX == -1979) {
                    nearestX = GameScreen.targetX[i] - x;
                    nearestIndex = i;
                } else if (GameScreen.targetX[i] - x < nearestX) {
                    nearestX = GameScreen.targetX[i] - x;
                    nearestIndex = i;
                }
            }
        }
        return nearestIndex;
    }

    /**
     * Opening walls advance one step per frame; progress reaches 10 after ten frames and the wall
     * becomes open (state 2) on the next.
     */
    private static void updateOpeningTargets() {
        for (int i = 0; i < GameScreen.TARGET_LEN; i++) {
            if (GameScreen.targetX[i] != -1979 && GameScreen.targetState[i] == 1) {
                if (GameScreen.targetProgress[i] < 10) {
                    GameScreen.targetProgress[i]++;
                } else {
                    GameScreen.targetState[i] = 2;
                }
            }
        }
    }

    // opens every closed wall that no longer has a bubble on its guarded side
    private void openClearedTargets() {
        for (int i = 0; i < GameScreen.TARGET_LEN; i++) {
            // In mode 0 a bubble counts when this wall is the nearest closed wall to its right, so
            // the bubble is in the compartment on the wall's left; mode 1 checks the compartment
            // on the right. Only state-0 walls are tested, so end walls never open.
            if (GameScreen.targetState[i] == 0) {
                int found = 0;
                for (int j = 0; j < 50 && found == 0; j++) {
                    if (GameScreen.dropX[j] != -1979) {
                        if (GameScreen.targetMode[i] == 0 && findNearestRightTarget(GameScreen.dropX[j] >> 8) == i) {
                            found++;
                        }
                        if (GameScreen.targetMode[i] == 1 && findNearestLeftTarget(GameScreen.dropX[j] >> 8) == i) {
                            found++;
                        }
                    }
                }
                if (found == 0) {
                    GameScreen.targetState[i] = 1;
                    GameScreen.targetProgress[i] = 0;
                }
            }
        }
    }

    /**
     * Ages, drops and collects pickups, then counts down any active power-up.
     */
    private void updatePickups() {
        final int length = GameScreen.pickupX.length;
        for (int i = 0; i < length; ++i) {
            if (GameScreen.pickupX[i] != -1979) {
                // Each pickup lives 125 frames (5000 ms at 40 per frame) and is freed when its
                // time runs out or when collected; it falls a fifteenth of a gravity unit per
                // frame and comes to rest on the floor.
                GameScreen.pickupTimer[i] -= 40;
                if (GameScreen.pickupTimer[i] > 0) {
                    GameScreen.pickupY[i] += (208 - GameScreen.groundY - 2 * GameScreen.groundHeight << 8) / 6 / 15;
                    final int centerY = (GameScreen.pickupY[i] >> 8) + GameScreen.pickupHalfHeight;
                    final int walkY = GameScreen.groundTop - GameScreen.walkHalfHeight;
                    final int walkX = (GameScreen.scrollX >> 5) + GameScreen.walkHalfWidth;
                    if (centerY + GameScreen.pickupHalfHeight >= GameScreen.groundTop) {
                        GameScreen.pickupY[i] = GameScreen.groundTop - GameScreen.pickupHeight << 8;
                    }
                    // Not touching the player's box yet, so the pickup is kept.
                    if (Math.abs(walkX - GameScreen.pickupX[i]) > GameScreen.walkHalfWidth || Math.abs(walkY - centerY) > GameScreen.walkHalfHeight) {
                        continue;
                    }
                    // Pickup sound at priority 1, which may cut in over a pop sound.
                    this.playSound(1, 1, 1);
                    switch (GameScreen.pickupType[i]) {
                        // Type 0 adds a life up to 5 plus 100 points, type 1 adds 15 s capped at
                        // the level's limit, and types 2 and 3 start that power-up for 10 s,
                        // replacing any active one.
                        case 0: {
                            if (GameScreen.lives < 5) {
                                GameScreen.lives++;
                            }
                            addPoints(100);
                            break;
                        }
                        case 1: {
                            GameScreen.timeLeft += 15000;
                            final int timeLimit = getTimeLimit();
                            if (GameScreen.timeLeft > timeLimit) {
                                GameScreen.timeLeft = timeLimit;
                            }
                            break;
                        }
                        case 2:
                        case 3: {
                            GameScreen.powerTimer = 10000;
                            GameScreen.powerType = GameScreen.pickupType[i];
                            break;
                        }
                        default:
                            break;
                    }
                }
                GameScreen.pickupX[i] = -1979;
            }
        }
        if (GameScreen.powerType != -1979) {
            GameScreen.powerTimer -= 40;
            if (GameScreen.powerTimer <= 0) {
                GameScreen.powerType = -1979;
            }
        }
    }

    /**
     * Shakes the next popup; at zero lives the saved game is deleted and the game is over,
     * otherwise the level can be retried.
     */
    private void loseLife() {
        GameScreen.lives--;
        GameScreen.shakeTimer = 25;
        if (GameScreen.lives == 0) {
            GameScreen.screenState = GAME_OVER;
            clearSaveProgress();
        } else {
            GameScreen.screenState = LIFE_LOST;
        }
        this.requestRepaint();
    }

    /**
     * Counts down 40 ms per frame; the level is won once no bubbles and no particles remain, and a
     * life is lost on the first frame that starts with no time left.
     */
    private void updateTimer() {
        if (GameScreen.timeLeft > 0) {
            GameScreen.timeLeft -= 40;
            final boolean hasParticles = this.countParticles() > 0;
            if (countDrops() == 0 && !hasParticles) {
                GameScreen.screenState = TIME_BONUS;
                this.requestRepaint();
            }
            return;
        }
        this.loseLife();
    }

    /**
     * Order matters: the player moves and the harpoon grows before bubbles are tested against
     * them, pickups and walls follow the pops, and the timer checks for an emptied level
     * afterwards.
     */
    private void updateGame() {
        this.updatePlayer();
        this.updateDrops();
        this.updatePickups();
        updateOpeningTargets();
        this.updateTimer();
        this.updateParticles();
    }
}
