package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 17: continue restarts the level, back records the score, the countdown ends the game. */
public class ContinueTest {

    @Test
    public void continueRestartsTheLevelAndTheCountdownEndsTheGame() {
        toRide();
        toContinuePrompt();
        assertEquals(-1, num(get("GameScreen", "lives")));
        press(SOFT_LEFT);
        assertEquals(1, state());
        assertEquals(3, num(get(game(), "levelIndex")));
        assertEquals(2, num(get("GameScreen", "lives")));
        assertEquals(99, num(get(game(), "timeLeft")));
        assertEquals(50, num(get(player(), "health")));
        assertTrue(num(get(player(), "posX")) < 0);

        toContinuePrompt();
        until("main menu", () -> game() == null && menu() != null, 5000);
        assertEquals(1, num(get("MainScreen", "screen")));
    }

    @Test
    public void backWithALowScoreGoesToTheMainMenu() {
        toRide();
        toContinuePrompt();
        int[] scores = ((int[]) get("MainScreen", "rankScores")).clone();
        press(SOFT_RIGHT);
        until("main menu", () -> game() == null && menu() != null, 5000);
        assertEquals(1, num(get("MainScreen", "screen")));
        assertEquals(-1, num(get("GameScreen", "rankIndex")));
        assertArrayEquals(scores, (int[]) get("MainScreen", "rankScores"));
    }
}
