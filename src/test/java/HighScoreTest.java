/*
 * Runs in order on one emulator, started by the first test, so each test begins with the screen
 * and score table the previous one left. The first test opens the table from the main menu. The
 * others reach it by forcing a game over with a chosen score, then check both the vectors and
 * record store "B".
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Menu's high-score table and its name entry. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HighScoreTest extends GameHarness {

    /**
     * Starts level 0 with 5, then sets the score, one life and a timeLeft of 40, which ends the
     * game; the right soft key leaves the game-over screen.
     */
    static void gameOverWith(int score) {
        newGame();
        press(KEY_5);
        run(() -> {
            GameScreen.score = score;
            GameScreen.lives = 1;
            GameScreen.timeLeft = 40;
        });
        waitFor(() -> GameScreen.screenState == GAME_OVER);
        press(SOFT_RIGHT);
    }

    /**
     * Rows as "name score" strings; callers do not rely on their order.
     */
    static List<String> storedScores() throws Exception {
        List<String> rows = new ArrayList<>();
        for (DataInputStream record : records("B")) {
            rows.add(record.readUTF() + " " + record.readInt());
        }
        return rows;
    }

    @Test
    @Order(1)
    void theTableShowsTheBestFiveAndBackReturnsToTheMainMenu() {
        startToMainMenu(null);
        press(KEY_8, KEY_8, KEY_8, KEY_8, KEY_5);
        waitFor(() -> display.getCurrent() instanceof Menu);
        // While Menu is current the game's screen state is NONE.
        assertEquals(NONE, GameScreen.screenState);
        Menu menu = MidletApp.canvas.menu;
        assertEquals(List.of(20000, 15000, 10000, 5000, 1000), new ArrayList<>(MidletApp.canvas.scoreValues));
        press(KEY_2);
        assertEquals(0, menu.selectedIndex);
        press(KEY_8, KEY_8);
        assertEquals(2, menu.selectedIndex);
        press(SOFT_LEFT);
        waitFor(() -> display.getCurrent() == MidletApp.canvas);
        assertEquals(MAIN_MENU, GameScreen.screenState);
        assertEquals(5, GameScreen.menuIndex);
    }

    @Test
    @Order(2)
    void aNewHighScoreIsNamedStoredAndShown() throws Exception {
        gameOverWith(12000);
        waitFor(() -> display.getCurrent() instanceof Menu);
        Menu menu = MidletApp.canvas.menu;
        // "A" turns into "B", 6 appends "A", down makes it "Z", 6 appends again, and the right
        // soft key removes that letter, leaving "BZ" for the left soft key to store at rank 2.
        press(KEY_2, KEY_6, KEY_8, KEY_6);
        press(SOFT_RIGHT);
        press(SOFT_LEFT);
        List<String> stored = storedScores();
        assertEquals(5, stored.size());
        assertTrue(stored.contains("BZ 12000"), stored.toString());
        assertEquals("BZ", MidletApp.canvas.scoreNames.elementAt(2));
        assertEquals(2, menu.selectedIndex);
        press(SOFT_LEFT);
        waitFor(() -> display.getCurrent() == MidletApp.canvas);
        assertEquals(5, GameScreen.menuIndex);
    }

    @Test
    @Order(3)
    void anEmptyNameIsNotStoredAndTheTableKeepsFive() throws Exception {
        gameOverWith(11000);
        waitFor(() -> display.getCurrent() instanceof Menu);
        // Deleting the only letter empties the name, so the left soft key stores nothing.
        press(SOFT_RIGHT, SOFT_LEFT);
        assertTrue(storedScores().contains("BZ 12000"));
        assertEquals(5, storedScores().size());
        assertTrue(!storedScores().contains("A 11000"));
        // The fifth score is now 5000, so 11000 ranks after 12000 and pushes that row out.
        press(KEY_6, SOFT_LEFT);
        assertEquals(List.of("player", "player", "BZ", "A", "player"), new ArrayList<>(MidletApp.canvas.scoreNames));
        assertEquals(List.of(20000, 15000, 12000, 11000, 10000), new ArrayList<>(MidletApp.canvas.scoreValues));
        assertTrue(storedScores().contains("A 11000"));
        assertTrue(!storedScores().contains("player 5000"));
        press(SOFT_LEFT);
        waitFor(() -> display.getCurrent() == MidletApp.canvas);
    }

    @Test
    @Order(4)
    void aScoreBelowTheFifthGoesStraightToTheMainMenu() {
        // The fifth score is now 10000, so 9000 creates no Menu.
        gameOverWith(9000);
        assertEquals(MAIN_MENU, GameScreen.screenState);
        assertSame(MidletApp.canvas, display.getCurrent());
        assertNull(MidletApp.canvas.menu);
    }
}
