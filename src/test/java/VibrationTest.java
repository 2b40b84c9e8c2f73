/*
 * Copies every line printed through System.out into a shared buffer, then drives the game into the
 * options, toggles vibration, fires at bubbles and checks for startVibra lines. takePrinted
 * returns the buffer and empties it, so each check sees only lines printed since the previous
 * call.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** The vibrator stand-in's line appears only with vibration on. */
class VibrationTest extends GameHarness {

    /**
     * Both the println override and takePrinted lock this buffer, so a read and clear never
     * interleaves with a write.
     */
    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    static String takePrinted() {
        synchronized (printed) {
            String text = printed.toString();
            printed.reset();
            return text;
        }
    }

    @Test
    void vibrationFollowsTheOption() {
        PrintStream out = System.out;
        System.setOut(new PrintStream(out, true) {
            public void println(String line) {
                synchronized (printed) {
                    printed.writeBytes((line + "\n").getBytes());
                }
                super.println(line);
            }
        });
        startToMainMenu(null);
        press(KEY_8, KEY_8, KEY_8, KEY_5);
        assertEquals(0, GameScreen.optionIndex);
        press(KEY_5);
        assertFalse(GameScreen.vibrateOn);
        takePrinted();
        // Turning vibration back on vibrates at once, at frequency 100 for 200.
        press(KEY_5);
        assertTrue(takePrinted().contains("startVibra frequency=100 duration=200"));
        press(SOFT_RIGHT);
        newGame();
        press(KEY_5);
        hold(KEY_4);
        // scrollX is shifted down 5 bits, so the wait ends once the raw value drops below 1280.
        waitFor(() -> GameScreen.scrollX >> 5 < 40);
        release(KEY_4);
        aimAt(bubble(2));
        waitFor(() -> GameScreen.score > 0);
        // A scoring hit vibrates for 300, and a shorter 50 follows later.
        assertTrue(takePrinted().contains("startVibra frequency=100 duration=300"));
        waitFor(() -> takePrinted().contains("duration=50"));

        press(SOFT_LEFT, KEY_8, KEY_8, KEY_5);
        assertEquals(PAUSE_OPTIONS, GameScreen.screenState);
        press(KEY_5, SOFT_RIGHT, KEY_5);
        assertEquals(GAME_SCREEN, GameScreen.screenState);
        assertFalse(GameScreen.vibrateOn);
        takePrinted();
        aimAt(bubble(1));
        // Passing 20 needs a further scoring hit, which must now print nothing.
        waitFor(() -> GameScreen.score > 20);
        assertFalse(takePrinted().contains("startVibra"));
    }
}
