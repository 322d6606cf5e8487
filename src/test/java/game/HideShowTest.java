package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 20: while another screen hides the canvas the game idles; back, the pause menu is up. */
public class HideShowTest {

    @Test
    public void hiddenGameIdlesAndShowsThePauseMenu() throws Exception {
        toRide();
        toLevel(1);
        Displayable canvas = current();
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Let the loop compile while it runs, as on a long play.
        fastest();
        frames(3000);
        display.setCurrent(new Form("Incoming call"));
        until("hidden", () -> (Boolean) get("MainCanvas", "hidden"));
        long frame = frame();
        int timer = num(get(game(), "stateTimer"));
        Thread.sleep(500);
        assertEquals(frame, frame());
        assertEquals(timer, num(get(game(), "stateTimer")));

        display.setCurrent(canvas);
        until("shown again", () -> frame() > frame + 5, 5000);
        assertTrue((Boolean) get(game(), "showMenu"));
        assertEquals(1, state());
    }
}
