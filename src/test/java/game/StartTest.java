package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: the host starts the MIDlet; the splash, the logo, then the main menu. */
public class StartTest {

    @Test
    public void splashThenLogoThenMainMenu() throws Exception {
        long started = System.currentTimeMillis();
        start();
        until("splash canvas", () -> current() != null, 2000);
        assertEquals("unnamed.LoadingCanvas", current().getClass().getName());
        assertNull(call("unnamed.LoadingCanvas", "getCurrentOther"));
        // The splash image (its palette colour 0) shows in the middle once revealed.
        until("splash image", () -> pixel(current().getWidth() / 2, current().getHeight() / 2) == 0x362B00, 3000);

        until("game canvas", () -> call("unnamed.LoadingCanvas", "getCurrentOther") != null, 6000);
        assertTrue(System.currentTimeMillis() - started >= 2900);
        assertEquals("game.MainCanvas", current().getClass().getName());
        until("logo", () -> pixel(88, 70) == 0xC82828, 2000);

        until("main menu", () -> menu() != null && frame() > 2, 5000);
        assertEquals(1, num(get("MainScreen", "screen")));
        until("menu background", () -> pixel(10, 10) == 0x28285A, 2000);
    }
}
