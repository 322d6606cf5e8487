package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** Job 12: walking and running, walls, obstacles and the ramp, the swings, thrusts, dash and special. */
public class FightingTest {

    /** Each frame's player animation, position, phase, animation frame and the rage. */
    private static List<int[]> trace() {
        List<int[]> frames = new CopyOnWriteArrayList<>();
        onFrame(() -> {
            Object p = game() == null ? null : player();
            if (p != null) {
                frames.add(new int[] {num(get(p, "animIndex")), num(get(p, "posX")), num(get(p, "posY")), num(get(p, "phase")),
                    num(get(get(p, "player"), "frameIdx")), num(get(game(), "rage"))});
            }
        });
        return frames;
    }

    private static boolean played(List<int[]> frames, int anim) {
        return frames.stream().anyMatch(f -> f[0] == anim);
    }

    @Test
    public void walkRunWallsObstaclesThrustsDashAndRageWarning() {
        toRide();
        // Level 4: its boss waits until the view passes x 200.
        toLevel(4);
        List<int[]> frames = trace();
        int x = num(get(player(), "posX"));
        hold(RIGHT);
        until("stopped by the obstacle", () -> frames.size() > 40 && frames.get(frames.size() - 1)[1] == frames.get(frames.size() - 8)[1]);
        release(RIGHT);
        int i = 0;
        while (frames.get(i)[1] == x) {
            i++;
        }
        for (int k = 0; k < 10; k++, i++) {
            assertEquals(1, frames.get(i)[0]);
            assertEquals(x + 4 * (k + 1), frames.get(i)[1]);
        }
        assertEquals(2, frames.get(i + 1)[0]);
        assertEquals(8, frames.get(i + 1)[1] - frames.get(i)[1]);
        // The obstacle at x 178 is 16 wide; the player's body reaches 10 px to each side.
        int stop = num(get(player(), "posX"));
        assertTrue("stopped at " + stop, stop < 160 && stop >= 150);
        assertEquals(198, num(get(player(), "posY")));

        hold(UP);
        until("stopped by the wall", () -> frames.get(frames.size() - 1)[2] == frames.get(frames.size() - 8)[2]);
        release(UP);
        int top = num(get(player(), "posY"));
        // The wall band ends at map y 80; the body is 20 tall and the HUD 24.
        assertTrue("stopped at " + top, top - 44 >= 80 && top - 44 < 88);

        frames.clear();
        press('7');
        until("back thrust", () -> played(frames, 7) && num(get(player(), "phase")) == 1);
        frames.clear();
        press('9');
        until("forward thrust", () -> played(frames, 6) && num(get(player(), "phase")) == 1);
        assertTrue(frames.stream().anyMatch(f -> f[0] == 6 && f[4] == 6));

        frames.clear();
        hold(RIGHT);
        hold(FIRE);
        release(RIGHT);
        until("dash", () -> played(frames, 8) && num(get(player(), "phase")) == 1);
        release(FIRE);
        int dash = (int) frames.stream().filter(f -> f[0] == 8).count();
        int[] first = frames.stream().filter(f -> f[0] == 8).findFirst().get();
        int[] last = frames.stream().filter(f -> f[0] == 8).reduce((a, b) -> b).get();
        assertEquals(4 * (dash - 1), last[1] - first[1]);

        assertEquals(0, num(get(game(), "rage")));
        press('0');
        assertTrue((Boolean) get(game(), "rageActive"));
        assertFalse(played(frames, 9));
        until("warning ends", () -> !(Boolean) get(game(), "rageActive"));
        stopBot();
    }

    @Test
    public void comboHitsSparksRageAndSpecial() {
        toRide();
        toLevel(1);
        fastest();
        List<Integer> swings = new CopyOnWriteArrayList<>();
        List<String> faults = new CopyOnWriteArrayList<>();
        int[] last = {0, 0, 0};
        java.util.Map<Object, Integer> health = new java.util.HashMap<>();
        onFrame(() -> {
            Object game = game();
            if (game == null || state() != 1) {
                return;
            }
            Object p = player();
            int phase = num(get(p, "phase"));
            if (phase == 3 && last[0] != 3) {
                swings.add(num(get(p, "animIndex")));
            }
            last[0] = phase;
            last[1] = Math.max(last[1], num(get(game, "comboCount")));
            last[2] = Math.max(last[2], num(get(game, "rage")));
            List<Object> struck = new java.util.ArrayList<>();
            for (Object enemy : group(2)) {
                Integer before = enemy == null ? null : health.put(enemy, num(get(enemy, "health")));
                if (before != null && num(get(enemy, "health")) < before) {
                    struck.add(enemy);
                }
            }
            if (!struck.isEmpty()) {
                boolean spark = false;
                for (Object effect : group(8)) {
                    spark |= effect != null && num(get(effect, "animIndex")) <= 1;
                }
                if (!spark) {
                    faults.add("hit without a spark");
                }
                // The HUD shows the bar of the enemy struck last.
                if (!struck.contains(get(game, "targetActor"))) {
                    faults.add("struck enemy not shown");
                }
            }
            if (!swings.contains(5) || last[2] < 5) {
                fightBot();
            }
        });
        until("a three-hit combo and rage for the special", () -> swings.contains(5) && last[2] >= 5);
        stopBot();
        until("standing", () -> num(get(player(), "phase")) == 1);
        assertEquals("[]", faults.toString());
        for (int k = 1; k < swings.size(); k++) {
            // A swing after a connecting one is the next of the combo, else the first.
            int s = swings.get(k);
            assertTrue(swings.toString(), s == 3 || s == swings.get(k - 1) + 1);
        }
        assertTrue(last[1] >= 2);

        fast();
        List<int[]> frames = trace();
        frames(2);
        // A press that comes while a hit holds the player is lost: a player presses again.
        until("special", () -> {
            press('0');
            return played(frames, 9);
        });
        // Hits taken before the key is read add rage; the special takes 5 on its first frame.
        int start = 0;
        while (frames.get(start)[0] != 9) {
            start++;
        }
        assertEquals(frames.get(start - 1)[5] - 5, frames.get(start)[5]);
        stopBot();
    }

    @Test
    public void rampCarriesDiagonallyUntilTheLevelEnds() {
        toRide();
        toLevel(3);
        // Level 3's ramp stands at x 463, y 258; the player gets on at its foot, 84 px to the right.
        press(STAR);
        set(player(), "posX", (short) 557);
        set(player(), "posY", (short) 262);
        press(STAR);
        hold(LEFT);
        until("carried", () -> num(get(player(), "posX")) < 540);
        release(LEFT);
        assertEquals(557 - num(get(player(), "posX")), 262 - num(get(player(), "posY")));
        // The next level starts off the ramp: the player walks in along its row at y 198.
        toLevel(4);
        assertEquals(198, num(get(player(), "posY")));
    }
}
