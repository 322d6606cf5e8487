/*
 * Plays all levels on the easy setting with the fighting bot while a per-frame watcher checks
 * spawn rows and camera markers against the frame before. The watcher also logs each dialogue as
 * level:scene and caps its faults at ten. The test waits for the view to go past a marker that was
 * passed, then for each level in turn and the ending. It then checks the ending index, the fault
 * list and the dialogue order, and that the final score lands in the hall of fame at rankIndex.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * Job 14: spawn rows appear as the view reaches them, camera markers hold the view until the
 * enemies are gone, each mid-level dialogue plays once, each cleared level starts the next, and
 * the ending is followed by the score's entry in the hall of fame.
 */
public class LevelFlowTest {

    private final List<String> faults = new CopyOnWriteArrayList<>();
    private final List<String> dialogues = new CopyOnWriteArrayList<>();
    /**
     * Last frame's copy of spawnFlags; it is null before the first ride frame and after a restart,
     * which skips the row check for one frame.
     */
    private byte[] flags;
    private int level = -1;
    private int viewX;
    private int viewY;
    private int state;
    private Object marker;
    private int markerX;

    private void fault(String what) {
        if (faults.size() < 10) {
            faults.add(what);
        }
    }

    private static boolean overlaps(int x, int y, int[] row) {
        // A row with bit 4 set always counts. Otherwise the 176 by 184 view box at x,y must meet
        // the row's box from row[5],row[6] to row[7],row[8]; a view at 0,0 meets a box starting at
        // x 176 but not one starting at 177.
        return (row[2] & 4) != 0 || x <= row[7] && y <= row[8] && x + 176 >= row[5] && y + 184 >= row[6];
    }

    private void watch() {
        Object game = game();
        if (game == null) {
            return;
        }
        int now = state();
        int lv = num(get(game, "levelIndex"));
        if (now == 10 && state != 10) {
            dialogues.add(lv + ":" + num(get(game, "dialogScene")));
        }
        if (now == 1 && state == 3) {
            // The level starts again.
            flags = null;
        }
        state = now;
        if (now != 1) {
            return;
        }
        byte[] rowsDone = (byte[]) get(game, "spawnFlags");
        int[][] rows = (int[][]) get(game, "currentSpawns");
        boolean sameRun = lv == level && flags != null;
        if (sameRun) {
            // A pending row comes in on the frame after the view first reaches its box, and
            // only then; a row that came in stays done until the level starts again.
            for (int i = 0; i < rows.length; i++) {
                boolean pending = rowsDone[i] == -1;
                // A row pending last frame must be done now exactly when last frame's view
                // overlapped it; a row already done must never be pending again.
                if (flags[i] == -1 ? pending == overlaps(viewX, viewY, rows[i]) : pending) {
                    fault("level " + lv + " row " + i + " at view " + viewX + "," + viewY);
                }
            }
        }
        level = lv;
        flags = rowsDone.clone();
        // The view is read only after the row check, so that check used the previous frame's view.
        viewX = num(get("TileMap", "viewX"));
        viewY = num(get("TileMap", "viewY"));
        Object held = null;
        for (Object m : group(7)) {
            held = m != null ? m : held;
        }
        // The view's left edge may go no further than 176 px short of the marker, so at most 324
        // for a marker at x 500.
        if (held != null && viewX > num(get(held, "posX")) - 176) {
            fault("view passed a marker");
        }
        if (sameRun && marker != null && held == null) {
            boolean arrow = false;
            for (Object effect : group(8)) {
                arrow |= effect != null && num(get(effect, "animIndex")) == 6;
            }
            if (!arrow || num(get(game, "enemiesRemaining")) != 0) {
                fault("marker left without the go arrow");
            }
        }
        if (held != null) {
            markerX = num(get(held, "posX"));
        }
        marker = held;
    }

    @Test
    public void levelsFlowToTheEndingAndTheHallOfFame() {
        toRide(1);
        toLevel(1);
        fastest();
        int[] passed = {0};
        onFrame(() -> {
            Object before = marker;
            watch();
            if (before != null && marker == null) {
                passed[0] = markerX;
            }
            if (game() == null || state() == 10) {
                botHold(0);
            } else {
                fightBot();
            }
        });
        until("a marker passed", () -> passed[0] > 0 && num(get("TileMap", "viewX")) > passed[0] - 176);
        until("level 2", () -> num(get(game(), "levelIndex")) == 2, 120000);
        until("level 3", () -> num(get(game(), "levelIndex")) == 3, 120000);
        until("level 4", () -> num(get(game(), "levelIndex")) == 4, 120000);
        until("the ending", () -> state() == 11, 120000);
        stopBot();
        assertEquals(1, num(get(game(), "endingIndex")));
        assertEquals("[]", faults.toString());
        assertEquals("[1:2, 3:3, 4:4]", dialogues.toString());

        fast();
        int score = num(get("GameScreen", "score"));
        assertTrue(score > 30);
        press(SOFT_RIGHT);
        assertEquals(9, state());
        int rank = num(get("GameScreen", "rankIndex"));
        assertEquals(score, ((int[]) get("MainScreen", "rankScores"))[rank]);
    }
}
