/*
 * Three tests share one game in order. The first clears the third level, the second plays the next
 * level with its inner wall, and the third jumps to the last level. Levels are set directly on
 * GameScreen.level, which counts from 0, and clearBubbles empties a level at once.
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

/** Clearing levels, a gallery picture every third level, the inner walls, the game's end. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LevelClearTest extends GameHarness {

    @Test
    @Order(1)
    void clearingTheThirdLevelCountsTheTimeAndUnlocksAPicture() throws Exception {
        startToMainMenu(null);
        newGame();
        // Set before 5 leaves the intro, so index 2, the third level, is played.
        run(() -> GameScreen.level = 2);
        press(KEY_5);
        int score = GameScreen.score;
        clearBubbles();
        waitFor(() -> GameScreen.screenState == LEVEL_CLEARED);
        // The remaining time is counted into the score, at least 290 points here.
        assertTrue(GameScreen.score >= score + 290);
        assertEquals(3, GameScreen.level);
        assertEquals(1, GameScreen.maxLevel);
        assertNotNull(GameScreen.pageImage);
        // The first right soft key only dismisses the picture; 5 then goes on to the next intro.
        press(SOFT_RIGHT);
        assertEquals(LEVEL_CLEARED, GameScreen.screenState);
        assertTrue(GameScreen.splashDismissed);
        press(KEY_5);
        assertEquals(LEVEL_INTRO, GameScreen.screenState);
        assertEquals(1, records("A")[0].readInt());
        DataInputStream save = records("C")[0];
        // The save in store "C" begins with the level byte, now 3.
        assertEquals(3, save.readByte());
    }

    @Test
    @Order(2)
    void anInnerWallOpensOnceNoBubbleIsLeftOnItsSide() {
        // level 4 has one inner wall (slot 0) guarding its left side, and one bubble on each side
        assertEquals(0, GameScreen.targetState[0]);
        int left = bubble(2);
        int right = left + 1;
        // dropX has 8 fractional bits, so the wall's x is shifted by 8 to compare.
        assertTrue(GameScreen.dropX[left] < GameScreen.targetX[0] << 8);
        assertTrue(GameScreen.dropX[right] > GameScreen.targetX[0] << 8);
        // With size 0 the hit removes the bubble instead of splitting it.
        run(() -> GameScreen.dropSize[right] = 0);
        aimAt(right);
        press(KEY_5);
        waitFor(() -> GameScreen.dropX[right] == NO_SLOT);
        assertEquals(0, GameScreen.targetState[0]);
        run(() -> GameScreen.dropSize[left] = 0);
        aimAt(left);
        // 1 is opening; the level may be cleared before the wall stands fully open (2)
        waitFor(() -> GameScreen.targetState[0] > 0);
    }

    @Test
    @Order(3)
    void theLastLevelEndsTheGameAndDeletesTheSave() throws Exception {
        // Picks up the pop of the left bubble, which clears this level.
        waitFor(() -> GameScreen.screenState == LEVEL_CLEARED);
        press(SOFT_RIGHT);
        assertEquals(LEVEL_INTRO, GameScreen.screenState);
        run(() -> GameScreen.level = 23);
        press(KEY_5);
        clearBubbles();
        waitFor(() -> GameScreen.screenState == LEVEL_CLEARED);
        press(SOFT_RIGHT, SOFT_RIGHT);
        assertEquals(GAME_COMPLETE, GameScreen.screenState);
        assertFalse(storeExists("C"));
        // The count of unlocked pictures ends at 8 and the save is gone.
        assertEquals(8, records("A")[0].readInt());
        press(KEY_5);
        assertEquals(MAIN_MENU, GameScreen.screenState);
        assertEquals(1, GameScreen.menuIndex);
    }
}
