package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** Job 15: the timer counts down from 99, warns at 20, 15, 10 and 5, and at 0 asks to continue. */
public class TimeLimitTest {

    /** Whether the hurry warning's green shows where it is drawn. */
    private static boolean warning() {
        BufferedImage screen = screen();
        for (int y = 28; y < 52; y++) {
            for (int x = 30; x < 146; x++) {
                if ((screen.getRGB(x, y) & 0xFFFFFF) == 0x02FF00) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void timerWarnsAndRunsOut() {
        toRide();
        // Level 1 has no enemy until the view moves on.
        toLevel(1);
        fastest();
        List<int[]> frames = new CopyOnWriteArrayList<>();
        boolean[] prompt = {false};
        onFrame(() -> {
            if (game() != null && state() == 3) {
                // The prompt counts down in frames: slowed, it waits for the test.
                prompt[0] = true;
                fast();
            } else if (game() != null && state() == 1) {
                frames.add(new int[] {num(get(game(), "timeLeft")), num(get(game(), "stateTimer")), warning() ? 1 : 0,
                    num(get(game(), "frameCounter"))});
            }
        });
        until("time out", () -> prompt[0], 120000);
        assertEquals(3, state());
        stopBot();
        int changes = 0;
        for (int i = 1; i < frames.size(); i++) {
            int[] before = frames.get(i - 1);
            int[] now = frames.get(i);
            if (now[0] != before[0]) {
                changes++;
                assertEquals(before[0] - 1, now[0]);
                // stateTimer counts on after the check, so it shows one past the multiple of 40.
                assertEquals(1, now[1] % 40);
            }
            boolean hurry = now[0] == 20 || now[0] == 15 || now[0] == 10 || now[0] == 5;
            assertEquals("warning at " + now[0], hurry && now[3] % 10 != 0, now[2] == 1);
        }
        assertTrue(changes > 90);
        assertEquals(1, frames.get(frames.size() - 1)[0]);
    }
}
