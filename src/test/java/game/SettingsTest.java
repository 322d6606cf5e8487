/*
 * Opens the settings entry, changes volume and difficulty with keys, and leaves with the back key;
 * then it reads the raw record, and the values after a second start, to see both kept.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 3: settings change within their ranges, are stored on back and read at the next start. */
public class SettingsTest {

    @Test
    public void changeStoreAndReadBackAtNextStart() throws Exception {
        startToMenu();
        fast();
        openEntry(1);
        assertEquals(3, num(get("MainScreen", "volume")));
        assertEquals(2, num(get("MainScreen", "difficulty")));
        press(RIGHT, '6', RIGHT);
        assertEquals(5, num(get("MainScreen", "volume")));
        press(DOWN, LEFT, '4', LEFT);
        assertEquals(1, num(get("MainScreen", "difficulty")));
        press(UP, LEFT);
        assertEquals(4, num(get("MainScreen", "volume")));
        press(SOFT_RIGHT);
        // Screen 1 is the main menu; the record is read right after, so the values must already be
        // written by this back key.
        assertEquals(1, num(get("MainScreen", "screen")));

        RecordStore rs = RecordStore.openRecordStore("TinklePit", false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        // Difficulty sits at byte 72 and volume at byte 73 of the one record.
        assertEquals(1, data[72]);
        assertEquals(4, data[73]);

        start();
        until("main menu", () -> menu() != null);
        assertEquals(4, num(get("MainScreen", "volume")));
        assertEquals(1, num(get("MainScreen", "difficulty")));
    }
}
