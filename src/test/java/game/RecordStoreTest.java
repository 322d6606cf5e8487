package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 9: defaults on the first run, read back later, a damaged record replaced by defaults. */
public class RecordStoreTest {

    private static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("TinklePit", false);
        try {
            assertEquals(1, rs.getNumRecords());
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    private static void write(byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("TinklePit", false);
        rs.setRecord(1, data, 0, data.length);
        rs.closeRecordStore();
    }

    @Test
    public void firstRunLaterRunAndDamagedRecord() throws Exception {
        startToMenu();
        byte[] data = record();
        assertEquals(75, data.length);
        assertEquals(500, (data[0] & 0xFF) | (data[1] & 0xFF) << 8);
        assertEquals("UAA", new String(data, 4, 3));
        assertEquals(5, data[7]);
        assertEquals(30, data[63] & 0xFF);
        assertEquals(2, data[72]);
        assertEquals(3, data[73]);
        assertEquals(1, data[74]);

        // A later run reads the stored table.
        data[0] = (byte) 0xE7;
        data[1] = 0x03;
        data[4] = 'X';
        data[73] = 5;
        write(data);
        startToMenu();
        assertEquals(999, ((int[]) get("MainScreen", "rankScores"))[0]);
        assertEquals("XAA", ((String[]) get("MainScreen", "rankNames"))[0]);
        assertEquals(5, num(get("MainScreen", "volume")));

        // A short record is dropped and the defaults come back, in memory and in the store.
        write(new byte[10]);
        startToMenu();
        assertEquals(500, ((int[]) get("MainScreen", "rankScores"))[0]);
        assertEquals("UAA", ((String[]) get("MainScreen", "rankNames"))[0]);
        assertEquals(75, record().length);
        assertEquals(500, (record()[0] & 0xFF) | (record()[1] & 0xFF) << 8);
    }
}
