package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 10: loading, the opening story, the location names and the opening dialogues reach level 0. */
public class NewGameTest {

    @Test
    public void newGameReachesLevelZeroThroughTheStory() {
        startToMenu();
        fast();
        press(FIRE);
        until("loading", () -> game() != null && state() == 6 && num(get(game(), "loadProgress")) > 5);
        // The bar fills one image a frame.
        assertEquals(0xCC0000, pixel(27, 124));
        until("opening story", () -> state() == 11, 20000);
        frames(1);
        Image[] images = (Image[]) get("GameScreen", "images");
        for (int i : new int[] {0, 1, 2, 3, 5, 6, 7, 8, 9, 10, 11, 14, 39, 40, 41, 42, 43, 44, 45, 46, 51, 52, 53, 54}) {
            assertNotNull("image " + i, images[i]);
        }
        Object[] defs = (Object[]) get("Sprite", "spriteDefs");
        int[] sequences = {16, 8, 8, 7, 0, 7, 7, 8, 9, 18, 2, 7};
        for (int i = 0; i < 12; i++) {
            assertEquals("animation " + i, sequences[i], i == 4 ? 0 : num(get(defs[i], "seqCount")));
        }
        assertTrue(((java.util.Vector) get(game(), "textLines")).size() > 3);

        press(SOFT_RIGHT);
        assertEquals(12, state());
        assertEquals(0, num(get(game(), "locationIndex")));
        press(SOFT_RIGHT);
        assertEquals(10, state());
        assertEquals(0, num(get(game(), "dialogScene")));
        // The wrapped first entry keeps every character but its line breaks, the last one too.
        String entry = ((String[][]) get(game(), "dialogueLines"))[1][0];
        assertEquals(entry.replace("\n", ""), String.join("", (java.util.Vector) get(game(), "textLines")));
        // The backdrop and a portrait.
        assertEquals(0x3C3228, pixel(150, 50));
        assertEquals(0xC8AA8C, pixel(10, 60));
        // Any key advances the text, so does the timer.
        press('1');
        assertEquals(1, num(get(game(), "textScroll")) + num(get(game(), "dialogLine")));
        until("timer advances", () -> num(get(game(), "textScroll")) + num(get(game(), "dialogLine")) == 2);
        while (state() == 10) {
            press(FIRE);
        }
        assertEquals(12, state());
        assertEquals(1, num(get(game(), "locationIndex")));
        until("level 0", () -> state() == 13);
        assertEquals(0, num(get(game(), "levelIndex")));
        until("the ride", () -> state() == 1);
        assertNotNull(get(game(), "player"));
    }
}
