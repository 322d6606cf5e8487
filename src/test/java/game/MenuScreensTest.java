/*
 * Exercises four main menu screens in one emulator session, started once before all tests. Each
 * test opens its entry with openEntry and ends with back, which asserts the return to the main
 * menu at entry 0, so the tests can run in any order.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 4 to 7: the hidden switch, help, hall of fame and about screens of the main menu. */
public class MenuScreensTest {

    @BeforeClass
    public static void startGame() {
        startToMenu();
        fast();
    }

    private static int screenId() {
        return num(get("MainScreen", "screen"));
    }

    private static void back() {
        press(SOFT_RIGHT);
        assertEquals(1, screenId());
        assertEquals(0, num(get(menu(), "menuIndex")));
    }

    @Test
    public void hiddenSwitchTogglesAndBlinks() throws Exception {
        openEntry(1);
        assertEquals(2, screenId());
        boolean before = (Boolean) get("MainCanvas", "cheatEnabled");
        // The sequence is 9, 7, 5 and then a held 5, kept down so the blink can be sampled over
        // the next eight frames.
        press('9', '7', '5');
        hold('5');
        assertEquals(!before, get("MainCanvas", "cheatEnabled"));
        // Odd blink frames blank the whole screen, the volume boxes included.
        boolean blank = false;
        boolean shown = false;
        for (int i = 0; i < 8; i++) {
            blank |= pixel(80, 55) == 0;
            shown |= pixel(80, 55) == 0xFFFFFF;
            frames(1);
        }
        release('5');
        assertTrue(blank && shown);

        // A pause of more than a second starts the sequence over.
        press('9', '7');
        Thread.sleep(1300);
        press('5', '5');
        // This is still the toggled value, because the broken sequence toggled nothing back.
        assertEquals(!before, get("MainCanvas", "cheatEnabled"));
        back();
    }

    @Test
    public void helpIsWrappedAndScrolls() {
        openEntry(2);
        assertEquals(3, screenId());
        Vector lines = (Vector) get("MainScreen", "helpInf");
        assertTrue(lines.size() > 10);
        // Wrapping may drop only the newlines: joined together, the lines give back the text
        // without them.
        assertEquals(((String) get("MainScreen", "helpText")).replace("\n", ""), String.join("", lines));
        Font font = Font.getDefaultFont();
        for (Object line : lines) {
            assertTrue(line.toString(), font.stringWidth((String) line) < 162);
        }
        // The number of lines that fit a 160 px tall area; with a 16 px font that is 10.
        int visible = 160 / font.getHeight();
        press(UP);
        assertEquals(0, num(get("MainScreen", "helpTextScroll")));
        // DOWN and 8 each scroll down one line, 2 scrolls back one, and UP at the top stays at 0.
        press(DOWN, '8');
        assertEquals(2, num(get("MainScreen", "helpTextScroll")));
        press('2');
        assertEquals(1, num(get("MainScreen", "helpTextScroll")));
        for (int i = 0; i < lines.size(); i++) {
            press(DOWN);
        }
        // Scrolling stops with the last line at the bottom; one DOWN per line is more than enough
        // to reach that limit.
        assertEquals(lines.size() - visible, num(get("MainScreen", "helpTextScroll")));
        back();
    }

    @Test
    public void hallOfFameSlidesInAllEightRows() {
        openEntry(3);
        assertEquals(5, screenId());
        int[] scores = (int[]) get("MainScreen", "rankScores");
        assertEquals(500, scores[0]);
        assertEquals(30, scores[7]);
        // The list starts low and slides up; after 50 frames it rests with rows 16 px apart.
        frames(2);
        // Two frames in, the first row has not yet slid up to y 52.
        assertNotEquals(0xFFFFFF, pixel(31, 52));
        until("rows at rest", () -> num(get("MainScreen", "rankingFrame")) > 52);
        for (int row = 0; row < 8; row++) {
            assertEquals("row " + row, 0xFFFFFF, pixel(31, 52 + 16 * row));
        }
        back();
    }

    @Test
    public void aboutScrollsAndBackDropsTheLines() {
        openEntry(4);
        assertEquals(4, screenId());
        assertNotNull(get("MainScreen", "aboutLines"));
        int scroll = num(get("MainScreen", "aboutScroll"));
        frames(10);
        // The about text scrolls by at least one a frame.
        assertTrue(num(get("MainScreen", "aboutScroll")) >= scroll + 10);
        back();
        assertNull(get("MainScreen", "aboutLines"));
    }
}
