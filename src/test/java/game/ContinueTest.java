/*
 * Plays to the continue prompt through the Phone helpers, which drive the emulated phone and read
 * game fields by reflection. The first test accepts with the left soft key and captures the
 * restarted level's values on the first walk-in frame. It then reaches the prompt again and lets
 * it run out to the main menu. The second test declines with the right soft key and checks that
 * the hall of fame is left as it was.
 */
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
        // Read on the first frame of the new walk-in, before the timer or a hit can change it.
        int[][] restart = {null};
        onFrame(() -> {
            if (restart[0] == null && game() != null && state() == 1 && num(get(player(), "phase")) == 0) {
                restart[0] = new int[] {num(get(game(), "levelIndex")), num(get("GameScreen", "lives")), num(get(game(), "timeLeft")),
                    num(get(player(), "health")), num(get(player(), "posX"))};
            }
        });
        press(SOFT_LEFT);
        until("the level restarts", () -> restart[0] != null);
        onFrame(null);
        assertEquals(1, state());
        assertEquals(3, restart[0][0]);
        assertEquals(2, restart[0][1]);
        assertEquals(99, restart[0][2]);
        assertEquals(50, restart[0][3]);
        assertTrue(restart[0][4] < 0);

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
