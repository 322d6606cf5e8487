package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 18: a ranking score goes to the name entry; left and right move, up and down change the
 * letter with wrap-around, other keys advance; the third letter saves it and the hall of fame
 * shows the new row blinking; the next start has it.
 */
public class RankingTest {

    private static char letter(int i) {
        return ((char[]) get(game(), "nameChars"))[i];
    }

    @Test
    public void nameEntrySavesAndTheHallOfFameShowsIt() {
        toRide(1);
        toLevel(3);
        fastest();
        onFrame(Phone::fightBot);
        until("a ranking score", () -> num(get("GameScreen", "score")) > 40, 120000);
        stopBot();
        // A blow already on its way may still score: the score is read once play has stopped.
        toContinuePrompt();
        int score = num(get("GameScreen", "score"));
        press(SOFT_RIGHT);
        assertEquals(9, state());
        int rank = num(get("GameScreen", "rankIndex"));
        assertTrue(rank >= 0);
        char first = letter(0);
        assertEquals('A', letter(1));

        press(UP, DOWN, DOWN);
        assertEquals(first - 1, letter(0));
        press(LEFT);
        assertEquals(0, num(get(game(), "nameCursor")));
        press(RIGHT, DOWN);
        assertEquals('Z', letter(1));
        press(UP, UP);
        assertEquals('B', letter(1));
        press('5');
        assertEquals(2, num(get(game(), "nameCursor")));
        char third = letter(2);
        String name = "" + (char) (first - 1) + 'B' + third;
        press('5');
        until("hall of fame", () -> game() == null && menu() != null, 5000);
        assertEquals(5, num(get("MainScreen", "screen")));
        assertEquals(rank, num(get("MainScreen", "highlightRank")));
        assertEquals(name, ((String[]) get("MainScreen", "rankNames"))[rank]);
        assertEquals(score, ((int[]) get("MainScreen", "rankScores"))[rank]);
        // The new row blinks once the list is at rest.
        until("rows at rest", () -> num(get("MainScreen", "rankingFrame")) > 52);
        boolean[] seen = new boolean[2];
        onFrame(() -> seen[pixel(31, 52 + 16 * rank) == 0xFFFFFF ? 1 : 0] = true);
        until("blinking", () -> seen[0] && seen[1], 5000);
        onFrame(null);

        start();
        until("main menu", () -> menu() != null);
        assertEquals(name, ((String[]) get("MainScreen", "rankNames"))[rank]);
        assertEquals(score, ((int[]) get("MainScreen", "rankScores"))[rank]);
    }
}
