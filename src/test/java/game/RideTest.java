/*
 * Drives the ride with rideBot from a per-frame hook on the paint thread, recording the tile map's
 * scroll position meanwhile, then checks the scroll step and waits for level 1.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Job 11: the ride scrolls by itself, riders come and are beaten, and the ride ends in level 1. */
public class RideTest {

    @Test
    public void rideBeatsRidersAndEndsInLevelOne() {
        toRide();
        fastest();
        List<Integer> views = new ArrayList<>();
        onFrame(() -> {
            if (views.size() < 20) {
                views.add(num(get("TileMap", "viewX")));
            }
            rideBot();
        });
        until("a rider beaten", () -> num(get("GameScreen", "score")) > 0);
        // Only the first 20 frames are recorded; each must move viewX on by exactly 24.
        for (int i = 1; i < views.size(); i++) {
            assertEquals(24, views.get(i) - views.get(i - 1));
        }
        until("level 1", () -> num(get(game(), "levelIndex")) == 1, 120000);
        stopBot();
        until("level 1 starts", () -> state() == 1);
    }
}
