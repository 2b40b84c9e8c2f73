/*
 * Two tests in order on one emulator. The first changes options and checks the settings record in
 * store "A". The second changes more and checks that the left soft key brings back the saved
 * values.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The options, saved by the right soft key and discarded by the left one. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OptionsTest extends GameHarness {

    @Test
    @Order(1)
    void optionsAreSavedWithTheRightSoftKey() throws Exception {
        startToMainMenu(null);
        press(KEY_8, KEY_8, KEY_8, KEY_5);
        assertEquals(OPTIONS_MENU, GameScreen.screenState);
        // Up from index 0 wraps to the last option, 4, and down wraps back to 0.
        press(KEY_2);
        assertEquals(4, GameScreen.optionIndex);
        press(KEY_6, KEY_6);
        press(KEY_8);
        assertEquals(0, GameScreen.optionIndex);
        press(KEY_5);
        press(KEY_8, KEY_6);
        press(SOFT_RIGHT);
        assertEquals(MAIN_MENU, GameScreen.screenState);
        assertEquals(4, GameScreen.menuIndex);
        // Read in writeSettings' order: max level, then flag, byte, flag, byte, flag.
        DataInputStream settings = records("A")[0];
        assertEquals(0, settings.readInt());
        assertFalse(settings.readBoolean());
        assertEquals(35, settings.readByte());
        assertTrue(settings.readBoolean());
        assertEquals(50, settings.readByte());
        assertFalse(settings.readBoolean());
    }

    @Test
    @Order(2)
    void changesAreDiscardedWithTheLeftSoftKey() {
        press(KEY_5);
        assertEquals(1, GameScreen.optionIndex);
        press(KEY_5);
        assertFalse(GameScreen.musicOn);
        // Down, then 4 lowers the music volume by 5, from 50 to 45.
        press(KEY_8, KEY_4);
        assertEquals(45, GameScreen.musicVolume);
        press(SOFT_LEFT);
        assertEquals(MAIN_MENU, GameScreen.screenState);
        // The left soft key restores the values that were saved when options opened.
        assertTrue(GameScreen.musicOn);
        assertEquals(50, GameScreen.musicVolume);
        assertFalse(GameScreen.vibrateOn);
    }
}
