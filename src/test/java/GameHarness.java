/*
 * Runs the game in MicroEmulator's headless runner for the JUnit tests. start launches the MIDlet
 * with in-memory record stores, after an optional seed, and sets the static display and access
 * that every later helper uses, so it must run first. The key helpers inject events and then wait
 * for the event thread. Reads and writes of GameScreen's static state go through onEventThread, so
 * they happen between frames, while waitFor polls from the test thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game as the host does (MicroEmulator's Headless, through EmulatorStart) and presses keys on its keypad. */
abstract class GameHarness {

    /**
     * Soft-key and select codes as given to the canvas, and the MIDP digit-key codes, which equal
     * the character codes of '2' to '8'.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, SELECT = -5;
    static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;
    // GameScreen's screen states
    static final int NONE = 0, SPLASH_BLANK = 1, SPLASH_LOGO = 2, MAIN_MENU = 3, GAME_SCREEN = 5, LEVEL_CLEARED = 6,
            OPTIONS_MENU = 8, INSTRUCTIONS = 11, LIFE_LOST = 12, LEVEL_INTRO = 13, GAME_COMPLETE = 14, GAME_OVER = 15,
            LOAD_PROGRESS = 16, PAUSE_MENU = 17, PAUSE_OPTIONS = 18, SOUND_PROMPT = 19, GALLERY = 20;
    /**
     * Value the tests compare dropX and shotX against for an empty slot.
     */
    static final int NO_SLOT = -1979;

    static Display display;
    static DisplayAccess access;

    /** The start class with a seed that fills record stores inside the MIDlet, before the game reads them. */
    public static class Seeded extends EmulatorStart {
        /**
         * Cleared after its first run, so a later startApp, as on resume, does not seed again.
         */
        static Runnable seed;

        public void startApp() {
            if (seed != null) {
                seed.run();
                seed = null;
            }
            super.startApp();
        }
    }

    static void start(Runnable seed) {
        Seeded.seed = seed;
        // A 208 by 208 device with memory record stores; with no seed the plain start class is
        // launched.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "208", "208",
                seed == null ? "EmulatorStart" : "GameHarness$Seeded"});
        display = Display.getDisplay(MidletApp.instance);
        access = MIDletBridge.getMIDletAccess(MidletApp.instance).getDisplayAccess();
        waitFor(() -> GameScreen.screenState == SOUND_PROMPT && display.getCurrent() == MidletApp.canvas);
    }

    /** Sound off at the prompt, 5 through the splash and the loading screen, to the main menu. */
    static void startToMainMenu(Runnable seed) {
        start(seed);
        // The right soft key answers the sound prompt with sound off, and 5 passes the splash.
        press(SOFT_RIGHT, KEY_5);
        waitFor(() -> GameScreen.screenState == LOAD_PROGRESS);
        press(KEY_5);
        waitFor(() -> GameScreen.screenState == MAIN_MENU);
    }

    /** Main menu to a new game's level intro, chosen with the joystick's SELECT. */
    static void newGame() {
        while (GameScreen.menuIndex != 1) {
            press(KEY_8);
        }
        press(SELECT);
        waitFor(() -> GameScreen.screenState == LEVEL_INTRO);
    }

    static void press(int... codes) {
        for (int code : codes) {
            // Each code is pressed and released before the next, and idle then lets queued events
            // finish, so the caller's next assertion sees the effect.
            access.keyPressed(code);
            access.keyReleased(code);
        }
        idle();
    }

    static void hold(int code) {
        // Pressed without release, so the game sees the key as held until release runs.
        access.keyPressed(code);
        idle();
    }

    static void release(int code) {
        access.keyReleased(code);
        idle();
    }

    /** Runs the task on the emulator's event thread, between two frames of the game. */
    static <T> T onEventThread(Callable<T> task) {
        // callSerially runs the task on the event thread. A timeout after 10 seconds or any
        // exception from the task, a failed assertion included, comes back wrapped in an
        // AssertionError.
        FutureTask<T> future = new FutureTask<>(task);
        display.callSerially(future);
        try {
            return future.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void run(Runnable task) {
        onEventThread(() -> {
            task.run();
            return null;
        });
    }

    /** Waits until the event thread has handled everything queued before. */
    static void idle() {
        run(() -> { });
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls every 10 ms for up to 20 seconds, then fails with the current screen state.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + GameScreen.screenState);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void clearBubbles() {
        // Emptying every slot leaves no bubble, which the tests use to clear a level at once.
        run(() -> Arrays.fill(GameScreen.dropX, NO_SLOT));
    }

    static int bubbleCount(int size) {
        return onEventThread(() -> {
            int count = 0;
            for (int i = 0; i < GameScreen.dropX.length; i++) {
                if (GameScreen.dropX[i] != NO_SLOT && GameScreen.dropSize[i] == size) {
                    count++;
                }
            }
            return count;
        });
    }

    /** The slot of the first bubble of that size. */
    static int bubble(int size) {
        return onEventThread(() -> {
            for (int i = 0; i < GameScreen.dropX.length; i++) {
                if (GameScreen.dropX[i] != NO_SLOT && GameScreen.dropSize[i] == size) {
                    return i;
                }
            }
            throw new AssertionError("no bubble of size " + size);
        });
    }

    /** Puts the harpoon's tip on bubble i, so that the next frame hits it. */
    static void aimAt(int i) {
        run(() -> {
            // dropX and dropY have 8 fractional bits, so a dropX of 25600 gives shotX 100. shotY
            // is the bubble's height above groundTop in the same fixed point: y 50 with groundTop
            // 180 gives (180 - 50) << 8 = 33280.
            GameScreen.shotX = GameScreen.dropX[i] >> 8;
            GameScreen.shotY = (GameScreen.groundTop - (GameScreen.dropY[i] >> 8)) << 8;
            GameScreen.shotCount = 1;
        });
    }

    static boolean storeExists(String name) {
        return onEventThread(() -> {
            String[] names = RecordStore.listRecordStores();
            // listRecordStores returns null when no store exists.
            return names != null && Arrays.asList(names).contains(name);
        });
    }

    /** The records of a store. */
    static DataInputStream[] records(String name) {
        return onEventThread(() -> {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // Without a comparator the order is not defined, so callers read [0] only of
            // one-record stores or test membership.
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            DataInputStream[] result = new DataInputStream[records.numRecords()];
            for (int i = 0; i < result.length; i++) {
                result[i] = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
            }
            store.closeRecordStore();
            return result;
        });
    }

    /** Seeds record store "A" as GameScreen writes it. */
    static void writeSettings(int maxLevel, boolean sound, boolean music, boolean vibrate) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(maxLevel);
            out.writeBoolean(sound);
            // The two bytes are fixed values; the field order matches the settings record that
            // OptionsTest reads back.
            out.writeByte(25);
            out.writeBoolean(music);
            out.writeByte(50);
            out.writeBoolean(vibrate);
            // Run through Seeded's seed inside the MIDlet, so the record is in the emulator's
            // store before the game loads it.
            RecordStore store = RecordStore.openRecordStore("A", true);
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
            store.closeRecordStore();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
