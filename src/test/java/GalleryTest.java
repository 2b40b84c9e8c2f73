/*
 * Seeds store "A" with max level 2 and vibration off, then opens the gallery from the main menu
 * and pages right and left, waiting each time for the page image to load.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

/** The gallery, with two pictures unlocked in record store "A" before the start. */
class GalleryTest extends GameHarness {

    @Test
    void theGalleryPagesThroughTheUnlockedPictures() {
        startToMainMenu(() -> writeSettings(2, true, true, false));
        assertEquals(2, GameScreen.maxLevel);
        assertFalse(GameScreen.vibrateOn);
        press(KEY_8, KEY_5);
        assertEquals(GALLERY, GameScreen.screenState);
        waitFor(() -> GameScreen.pageImage != null);
        press(KEY_6);
        assertEquals(1, GameScreen.galleryPage);
        waitFor(() -> GameScreen.pageImage != null);
        press(KEY_6);
        // With two pictures, page 1 is the last, so a second 6 stays there.
        assertEquals(1, GameScreen.galleryPage);
        press(KEY_4);
        assertEquals(0, GameScreen.galleryPage);
        press(KEY_5);
        assertEquals(MAIN_MENU, GameScreen.screenState);
        assertEquals(2, GameScreen.menuIndex);
    }
}
