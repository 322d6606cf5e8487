package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 8: the exit entry ends the game loop and the MIDlet. */
public class ExitTest {

    @Test
    public void exitEndsLoopAndMidlet() throws Exception {
        startToMenu();
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        assertTrue(loopRunning());
        press(LEFT);
        // The loop ends on this frame, so no further frames come.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(FIRE);
        until("loop ends", () -> !loopRunning(), 5000);
        java.lang.reflect.Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue((Boolean) destroyed.get(midlet));
    }
}
