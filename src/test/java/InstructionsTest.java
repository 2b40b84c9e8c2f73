/*
 * Two tests in order on one emulator. The first pages through the wrapped help text and returns.
 * The second starts from the main menu the first left at index 3.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The instructions, and the gallery with no picture unlocked. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InstructionsTest extends GameHarness {

    @Test
    @Order(1)
    void instructionsAreWrappedIntoPages() {
        startToMainMenu(null);
        press(KEY_8, KEY_8, KEY_5);
        assertEquals(INSTRUCTIONS, GameScreen.screenState);
        GameScreen screen = MidletApp.canvas;
        assertTrue(screen.pageCount > 1);
        assertTrue(((String) screen.helpLines.elementAt(0)).startsWith("Pop every bubble"));
        for (Object line : screen.helpLines) {
            // Each wrapped line must be narrower than 182 pixels in the game font.
            assertTrue(GameScreen.font.stringWidth((String) line) < 182, (String) line);
        }
        // Up on the first page stays there; down moves one page.
        press(KEY_2);
        assertEquals(0, screen.pageIndex);
        press(KEY_8);
        assertEquals(1, screen.pageIndex);
        press(KEY_5);
        assertEquals(MAIN_MENU, GameScreen.screenState);
        assertEquals(3, GameScreen.menuIndex);
    }

    @Test
    @Order(2)
    void theGalleryWithNothingUnlockedShowsOnlyTheBanner() {
        // Up from index 3 selects the gallery; with no picture unlocked, 6 stays on page 0 and no
        // image loads.
        press(KEY_2, KEY_5);
        assertEquals(GALLERY, GameScreen.screenState);
        press(KEY_6);
        assertEquals(0, GameScreen.galleryPage);
        assertNull(GameScreen.pageImage);
        press(SOFT_LEFT);
        assertEquals(MAIN_MENU, GameScreen.screenState);
        assertEquals(2, GameScreen.menuIndex);
    }
}
