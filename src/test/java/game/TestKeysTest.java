/*
 * Drives the game through the Phone helpers to check the pause-menu keys: star freezes scrolling
 * and the timer, 9 advances a level, 7 turns on fast mode, and 9 on level 4 changes nothing.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 21: * pauses; while paused 1-5 start levels 0-4, 9 the next one, 7 toggles fast mode. */
public class TestKeysTest {

    private static int level() {
        return num(get(game(), "levelIndex"));
    }

    @Test
    public void pauseLevelJumpsNextLevelAndFastMode() {
        toRide();
        press(STAR);
        assertTrue((Boolean) get(game(), "paused"));
        int view = num(get("TileMap", "viewX"));
        int time = num(get(game(), "timeLeft"));
        // While paused, a hundred frames must leave both the view and the timer unchanged.
        frames(100);
        assertEquals(view, num(get("TileMap", "viewX")));
        assertEquals(time, num(get(game(), "timeLeft")));
        press(STAR);
        assertFalse((Boolean) get(game(), "paused"));
        assertTrue(num(get("TileMap", "viewX")) > view);

        toLevel(2);
        assertFalse((Boolean) get(game(), "paused"));
        press(STAR);
        press('9');
        awaitLevel(3);

        press(STAR);
        press('7');
        assertTrue((Boolean) get(game(), "fastMode"));
        // Pressing 7 also ends the pause, so no second star press is needed.
        assertFalse((Boolean) get(game(), "paused"));

        toLevel(4);
        // There is no level after the last: 9 leaves it as it is.
        press(STAR);
        press('9');
        assertEquals(4, level());
        press(STAR);
        // After unpausing, frames must keep advancing with the level still 4 and the state still
        // 1.
        long frame = frame();
        frames(20);
        assertEquals(4, level());
        assertEquals(1, state());
        assertTrue(frame() > frame);

        toLevel(0);
        assertEquals(1, state());
        assertEquals(11, num(get(player(), "defId")));
    }
}
