/*
 * Follows which player the game holds as current through story, ride and effects: it checks the
 * six loaded players, that skipping the story swaps music tracks, and that hits leave the music
 * current while sound is off but bring an effect once it is back on.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 22: music and effects play through the host's players, and nothing starts with sound off. */
public class SoundTest {

    private static Object current() {
        return get("GameScreen", "currentSound");
    }

    /**
     * Opens the in-game menu, walks down to entry 1, selects it to flip soundOff and closes the
     * menu again.
     */
    private static void toggleSound() {
        press(SOFT_LEFT);
        while (num(get("GameScreen", "menuSelection")) != 1) {
            press(DOWN);
        }
        press(FIRE);
        press(SOFT_RIGHT);
    }

    @Test
    public void musicLoopsEffectsPlayAndSoundOffSilences() {
        newGame();
        Player[] sounds = (Player[]) get("GameScreen", "sounds");
        assertEquals(6, sounds.length);
        for (int i = 0; i < 6; i++) {
            assertEquals(i < 2 ? "audio/midi" : "audio/x-wav", sounds[i].getContentType());
        }
        assertSame(sounds[0], current());
        assertEquals(Player.STARTED, sounds[0].getState());
        while (state() != 13) {
            press(SOFT_RIGHT);
        }
        assertNotEquals(Player.STARTED, sounds[0].getState());
        assertSame(sounds[1], current());
        assertEquals(Player.STARTED, sounds[1].getState());
        until("ride", () -> state() == 1);

        toggleSound();
        assertTrue((Boolean) get("GameScreen", "soundOff"));
        onFrame(Phone::rideBot);
        // Health under 9 on the targeted rider, or on the player when none is targeted, shows a
        // blow has landed.
        until("a rider hit", () -> num(get(get(game(), "targetActor") == null ? get(game(), "player") : get(game(), "targetActor"), "health")) < 9);
        assertSame(sounds[1], current());

        stopBot();
        toggleSound();
        assertFalse((Boolean) get("GameScreen", "soundOff"));
        onFrame(Phone::rideBot);
        until("an effect", () -> current() == sounds[2] || current() == sounds[3]);
        stopBot();
    }
}
