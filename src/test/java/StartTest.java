/*
 * Drives one start of the game through ordered tests that share a single running game, so each
 * test begins on the screen the previous one left: the sound prompt and its saved settings, the
 * splash and loading screens up to the main menu, menu movement, and exit.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** One start of the game, from the sound prompt to exit. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest extends GameHarness {

    @Test
    @Order(1)
    void soundPromptSavesTheChoice() throws Exception {
        start(null);
        // KEY_2 leaves the sound prompt unchanged; only the left soft key answers it, turning on
        // both sound and music.
        press(KEY_2);
        assertEquals(SOUND_PROMPT, GameScreen.screenState);
        press(SOFT_LEFT);
        assertEquals(SPLASH_BLANK, GameScreen.screenState);
        assertTrue(GameScreen.soundOn);
        assertTrue(GameScreen.musicOn);
        // The first record of store A reads back as int 0, true, byte 25 and true, in that order.
        DataInputStream settings = records("A")[0];
        assertEquals(0, settings.readInt());
        assertTrue(settings.readBoolean());
        assertEquals(25, settings.readByte());
        assertTrue(settings.readBoolean());
    }

    @Test
    @Order(2)
    void splashAndLoadingLeadToTheMainMenu() {
        press(KEY_5);
        waitFor(() -> GameScreen.screenState == SPLASH_LOGO);
        assertNotNull(GameScreen.backgroundImage);
        waitFor(() -> GameScreen.screenState == LOAD_PROGRESS);
        press(KEY_5);
        waitFor(() -> GameScreen.screenState == MAIN_MENU);
        for (int i = 0; i < 7; i++) {
            assertNotNull(MidletApp.canvas.images[i], "image " + i);
        }
        assertEquals(9, MidletApp.canvas.sprites[1].getRawFrameCount());
        // Each bubble image is one pixel wider than its diameter.
        assertEquals(GameScreen.bubbleDiameters[3] + 1, GameScreen.bubbleImages[0][3].getWidth());
    }

    @Test
    @Order(3)
    void mainMenuMovesAndWraps() {
        assertFalse(GameScreen.saveExists);
        assertEquals(1, GameScreen.menuIndex);
        press(KEY_8);
        assertEquals(2, GameScreen.menuIndex);
        // With no save, index 1 is the top entry: from 2, two presses up go to 1 and then wrap to
        // 6, and one press down from 6 wraps back to 1.
        press(KEY_2, KEY_2);
        assertEquals(6, GameScreen.menuIndex);
        press(KEY_8);
        assertEquals(1, GameScreen.menuIndex);
    }

    @Test
    @Order(4)
    void exitEndsTheMidlet() {
        press(KEY_2);
        assertEquals(6, GameScreen.menuIndex);
        access.keyPressed(KEY_5);
        waitFor(() -> MidletApp.instance == null);
        assertEquals(NONE, GameScreen.screenState);
    }
}
