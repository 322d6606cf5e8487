package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: left and right cycle the six entries with the blur, select opens the entry. */
public class MainMenuTest {

    @Test
    public void leftRightCycleAndSelectOpens() {
        startToMenu();
        Object menu = menu();
        assertEquals(0, num(get(menu, "menuIndex")));
        hold(LEFT);
        // The blur image stands in for the label right after a move.
        assertEquals(0x808080, pixel(70, 178));
        release(LEFT);
        assertEquals(5, num(get(menu, "menuIndex")));
        press(RIGHT);
        assertEquals(0, num(get(menu, "menuIndex")));
        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals(0, num(get(menu, "menuIndex")));
        frames(5);
        assertEquals(0xFFFFFF, pixel(80, 180));

        press(RIGHT);
        press(FIRE);
        assertEquals(2, num(get("MainScreen", "screen")));
    }
}
