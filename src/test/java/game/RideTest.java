package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: the ride scrolls by itself, riders come and are beaten, and the ride ends in level 1. */
public class RideTest {

    @Test
    public void rideBeatsRidersAndEndsInLevelOne() {
        toRide();
        int view = num(get("TileMap", "viewX"));
        frames(5);
        assertEquals(view + 5 * 24, num(get("TileMap", "viewX")));
        onFrame(Phone::rideBot);
        until("a rider beaten", () -> num(get("GameScreen", "score")) > 0);
        until("level 1", () -> num(get(game(), "levelIndex")) == 1, 120000);
        onFrame(null);
        until("level 1 starts", () -> state() == 1);
        assertEquals(2, num(get("GameScreen", "lives")));
    }
}
