/*
 * Checks each pause menu entry on level 1 by its effect on game fields, and checks saves through
 * the record store. spoil writes 9 into byte 73 of the first record and saved reports whether that
 * byte reads 3 again, so a spoil before an action and a true saved after it show that the action
 * saved. The second test picks exit with a raw key event and waits for the loop and the MIDlet to
 * end.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 19: the pause menu's resume, sound, help, main menu and exit entries, and its back key. */
public class PauseMenuTest {

    /** Spoils the stored volume, so that a save shows. */
    private static void spoil() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("TinklePit", false);
        byte[] data = rs.getRecord(1);
        data[73] = 9;
        rs.setRecord(1, data, 0, data.length);
        rs.closeRecordStore();
    }

    private static boolean saved() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("TinklePit", false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        // True only if byte 73 holds 3, which after spoil means the game wrote the record again.
        return data[73] == 3;
    }

    private static int selection() {
        return num(get("GameScreen", "menuSelection"));
    }

    private static void choose(int entry) {
        // Relies on DOWN wrapping round to reach entries above the current selection.
        while (selection() != entry) {
            press(DOWN);
        }
        press(FIRE);
    }

    @Test
    public void resumeSoundHelpBackAndMainMenu() throws Exception {
        toRide();
        toLevel(1);
        press(SOFT_LEFT);
        assertTrue((Boolean) get(game(), "showMenu"));
        int timer = num(get(game(), "timeLeft"));
        int x = num(get(player(), "posX"));
        press(UP);
        // UP from the first entry wraps to the last one, 4; then 8 moves down and wraps back to 0.
        assertEquals(4, selection());
        press('8');
        assertEquals(0, selection());
        spoil();
        press(FIRE);
        assertFalse((Boolean) get(game(), "showMenu"));
        assertTrue(saved());

        press(SOFT_LEFT);
        choose(1);
        assertTrue((Boolean) get("GameScreen", "soundOff"));
        // The selection stays on sound, so FIRE toggles it back on.
        press(FIRE);
        assertFalse((Boolean) get("GameScreen", "soundOff"));

        choose(2);
        assertEquals(8, state());
        java.util.Vector lines = (java.util.Vector) get("MainScreen", "helpInf");
        assertTrue(lines.size() > 10);
        assertEquals(((String) get("MainScreen", "helpText")).replace("\n", ""), String.join("", lines));
        press(DOWN);
        assertEquals(1, num(get("MainScreen", "helpTextScroll")));
        press(SOFT_RIGHT);
        assertEquals(1, state());
        // Nothing moved while the menu was up.
        assertEquals(timer, num(get(game(), "timeLeft")));
        assertEquals(x, num(get(player(), "posX")));

        spoil();
        // With the menu up after help, the right soft key closes it and saves.
        press(SOFT_RIGHT);
        assertFalse((Boolean) get(game(), "showMenu"));
        assertTrue(saved());

        press(SOFT_LEFT);
        spoil();
        choose(3);
        until("main menu", () -> game() == null && menu() != null, 5000);
        assertEquals(1, num(get("MainScreen", "screen")));
        assertTrue(saved());
    }

    @Test
    public void exitSavesAndEndsTheMidlet() throws Exception {
        toRide();
        toLevel(1);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        press(SOFT_LEFT);
        // UP from the first entry selects the last one, exit.
        press(UP);
        spoil();
        // The MIDlet ends on this frame, so no further frames come.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(FIRE);
        java.lang.reflect.Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        until("MIDlet ends", () -> !loopRunning() && (Boolean) destroyed.get(midlet), 5000);
        assertTrue(saved());
    }
}
