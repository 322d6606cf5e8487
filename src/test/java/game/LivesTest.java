package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * Job 16: every third hit in a row knocks the player down; at zero health he dies, a life is
 * spent and he walks back in; with no life left the continue prompt comes.
 */
public class LivesTest {

    @Test
    public void knockdownsDeathsRespawnsAndContinuePrompt() {
        toRide();
        // Level 3 sends crowds before the timer runs out.
        toLevel(3);
        fastest();
        List<Integer> hurts = new CopyOnWriteArrayList<>();
        List<String> faults = new CopyOnWriteArrayList<>();
        List<Integer> lives = new CopyOnWriteArrayList<>();
        // the player's phase and health on the last frame
        int[] last = {num(get(player(), "phase")), 50};
        boolean[] prompt = {false};
        onFrame(() -> {
            if (game() != null && state() == 3) {
                prompt[0] = true;
                fast();
            }
            if (game() == null || state() != 1) {
                return;
            }
            Object p = player();
            int phase = num(get(p, "phase"));
            // Each hit takes 3 health and shows as the hurt or the knockdown animation.
            if (num(get(p, "health")) < last[1]) {
                hurts.add(num(get(p, "animIndex")));
            }
            last[1] = num(get(p, "health"));
            if (last[0] == 7 && phase != 7) {
                lives.add(num(get("GameScreen", "lives")));
                int x = num(get(p, "posX")) - num(get("TileMap", "viewX"));
                if (phase != 0 || x > -40 || num(get(p, "health")) != 50) {
                    faults.add("respawn in phase " + phase + " at " + x);
                }
            }
            if (phase == 7 && last[0] != 7 && num(get(p, "health")) > 0) {
                faults.add("died with health left");
            }
            last[0] = phase;
        });
        until("continue prompt", () -> prompt[0], 120000);
        stopBot();
        assertEquals("[]", faults.toString());
        assertEquals("[1, 0]", lives.toString());
        assertEquals(-1, num(get("GameScreen", "lives")));
        assertTrue(hurts.size() >= 9);
        for (int i = 0; i < hurts.size(); i++) {
            assertEquals("hit " + (i + 1) + " of " + hurts, i % 3 == 2 ? 12 : 11, (int) hurts.get(i));
        }
    }
}
