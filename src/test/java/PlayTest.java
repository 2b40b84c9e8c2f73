/*
 * Plays one game through five tests that run in order and share the emulator and the game's state.
 * They start level 0, move and fire, pop bubbles by aiming the harpoon, pause and quit with a
 * save, continue it, then lose every remaining life. The static saved fields carry the game as it
 * stood at quitting over to the continue test.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** One game: play, pause, save, continue, lose. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlayTest extends GameHarness {

    static int savedLevel;
    static int savedScore;
    static int savedLives;
    static int[] savedBubbles;

    @Test
    @Order(1)
    void playALevel() {
        startToMainMenu(null);
        newGame();
        assertEquals(0, GameScreen.level);
        assertEquals(3, GameScreen.lives);
        assertEquals(1, bubbleCount(2));
        // 4 on the level intro changes nothing; 5 starts play.
        press(KEY_4);
        assertEquals(LEVEL_INTRO, GameScreen.screenState);
        press(KEY_5);
        assertEquals(GAME_SCREEN, GameScreen.screenState);
        int start = GameScreen.scrollX;
        hold(KEY_4);
        // scrollX has 5 fractional bits; holding 4 walks left until its whole part drops below 40.
        waitFor(() -> GameScreen.scrollX >> 5 < 40);
        release(KEY_4);
        assertTrue(GameScreen.scrollX < start);
        hold(KEY_5);
        // shotX leaves NO_SLOT once a harpoon is out.
        waitFor(() -> GameScreen.shotX != NO_SLOT);
        release(KEY_5);
        int shotY = GameScreen.shotY;
        // The harpoon either rises, growing shotY, or is gone.
        waitFor(() -> GameScreen.shotY > shotY || GameScreen.shotX == NO_SLOT);
        assertEquals(GAME_SCREEN, GameScreen.screenState);
    }

    @Test
    @Order(2)
    void aHitBubbleSplitsIntoTwoOfTheNextSizeAndTheSmallestVanish() {
        aimAt(bubble(2));
        // Hits on sizes 2, 1 and 0 give 20, 30 and 40 points, so the score runs 20, 50, 90; a
        // size-0 bubble vanishes instead of splitting.
        waitFor(() -> bubbleCount(1) == 2);
        assertEquals(0, bubbleCount(2));
        assertEquals(20, GameScreen.score);
        aimAt(bubble(1));
        waitFor(() -> bubbleCount(0) == 2);
        assertEquals(1, bubbleCount(1));
        assertEquals(50, GameScreen.score);
        aimAt(bubble(0));
        waitFor(() -> bubbleCount(0) == 1);
        assertEquals(1, bubbleCount(1));
        assertEquals(90, GameScreen.score);
    }

    @Test
    @Order(3)
    void pauseMenu() {
        press(SOFT_LEFT);
        assertEquals(PAUSE_MENU, GameScreen.screenState);
        press(KEY_4);
        assertEquals(PAUSE_MENU, GameScreen.screenState);
        assertEquals(0, GameScreen.menuIndex);
        press(KEY_5);
        assertEquals(GAME_SCREEN, GameScreen.screenState);
        // Hiding the canvas behind a Form pauses the game without a key; the canvas is then
        // brought back.
        display.setCurrent(new Form(""));
        waitFor(() -> GameScreen.screenState == PAUSE_MENU);
        display.setCurrent(MidletApp.canvas);
        waitFor(() -> display.getCurrent() == MidletApp.canvas);
        press(KEY_8, KEY_8);
        press(SELECT);
        assertEquals(PAUSE_OPTIONS, GameScreen.screenState);
        press(SOFT_LEFT);
        assertEquals(PAUSE_MENU, GameScreen.screenState);
        // Taken on the event thread, so all four values come from one frame.
        run(() -> {
            savedLevel = GameScreen.level;
            savedScore = GameScreen.score;
            savedLives = GameScreen.lives;
            savedBubbles = GameScreen.dropX.clone();
        });
        // The fourth pause item quits; the save makes index 0 the choice that continues.
        press(KEY_8, KEY_8, KEY_8);
        press(SELECT);
        assertEquals(MAIN_MENU, GameScreen.screenState);
        assertTrue(GameScreen.saveExists);
        assertEquals(0, GameScreen.menuIndex);
    }

    @Test
    @Order(4)
    void continueRestoresTheSavedGame() {
        // Overwritten first, so equal values afterwards can only come from the save.
        run(() -> {
            GameScreen.level = 5;
            GameScreen.score = 0;
            GameScreen.lives = 1;
            Arrays.fill(GameScreen.dropX, NO_SLOT);
        });
        press(SELECT);
        assertEquals(LEVEL_INTRO, GameScreen.screenState);
        assertEquals(savedLevel, GameScreen.level);
        assertEquals(savedScore, GameScreen.score);
        assertEquals(savedLives, GameScreen.lives);
        assertArrayEquals(savedBubbles, GameScreen.dropX);
    }

    @Test
    @Order(5)
    void aTouchingBubbleOrTheTimeCostsALifeUntilTheGameIsOver() {
        press(KEY_5);
        run(() -> {
            int i = bubbleSlot();
            // Moves the bubble onto the player: x from scrollX's whole part plus walkHalfWidth, in
            // dropX's 8-bit fixed point, and y walkHalfHeight above groundTop.
            GameScreen.dropX[i] = ((GameScreen.scrollX >> 5) + GameScreen.walkHalfWidth) << 8;
            GameScreen.dropY[i] = (GameScreen.groundTop - GameScreen.walkHalfHeight) << 8;
        });
        waitFor(() -> GameScreen.screenState == LIFE_LOST);
        assertEquals(savedLives - 1, GameScreen.lives);
        press(KEY_5);
        assertEquals(GAME_SCREEN, GameScreen.screenState);
        // A lost life restarts the level with its one big bubble.
        assertEquals(1, bubbleCount(2));
        while (GameScreen.lives > 0) {
            int lives = GameScreen.lives;
            // A timeLeft of 40 costs a life; the loop repeats until no life is left.
            run(() -> GameScreen.timeLeft = 40);
            waitFor(() -> GameScreen.lives == lives - 1);
            if (GameScreen.lives > 0) {
                assertEquals(LIFE_LOST, GameScreen.screenState);
                press(SOFT_RIGHT);
            }
        }
        assertEquals(GAME_OVER, GameScreen.screenState);
        // Game over deletes store "C"; 5 is ignored there, and the right soft key returns to the
        // main menu at index 1.
        assertFalse(storeExists("C"));
        press(KEY_5);
        assertEquals(GAME_OVER, GameScreen.screenState);
        press(SOFT_RIGHT);
        assertEquals(MAIN_MENU, GameScreen.screenState);
        assertEquals(1, GameScreen.menuIndex);
    }

    private static int bubbleSlot() {
        // Called inside run, so it reads dropX on the event thread.
        for (int i = 0; i < GameScreen.dropX.length; i++) {
            if (GameScreen.dropX[i] != NO_SLOT) {
                return i;
            }
        }
        throw new AssertionError("no bubble");
    }
}
