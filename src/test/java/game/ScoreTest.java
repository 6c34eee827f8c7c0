/*
 * Checks the high score's path through the record store SCORE: the value found at start, writing
 * with setHighScore, reading back with getHighScores and clearing with resetHighScore. The record
 * and score helpers read and write a record as one four-byte big-endian int through the Data
 * streams, and the private highScore field is reached by reflection.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ScoreTest {

    private static int record(int id) throws Exception {
        // Opening with false needs the store to exist already; the MIDlet's start makes it.
        RecordStore store = RecordStore.openRecordStore("SCORE", false);
        int value = new DataInputStream(new ByteArrayInputStream(store.getRecord(id))).readInt();
        store.closeRecordStore();
        return value;
    }

    private static byte[] score(int value) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        new DataOutputStream(buffer).writeInt(value);
        return buffer.toByteArray();
    }

    @Test
    public void theScoreIsReadAtStartResetAndSet() throws Exception {
        ALineThreeMidlet midlet = Phone.start().midlet;
        Field highScore = ALineThreeMidlet.class.getDeclaredField("highScore");
        highScore.setAccessible(true);
        // the start found an empty store and left a zero in record 1
        assertEquals(0, highScore.getInt(midlet));
        assertEquals(0, record(1));

        // setHighScore writes the field into record 1, as the read back shows.
        highScore.setInt(midlet, 7);
        midlet.setHighScore();
        assertEquals(7, record(1));
        highScore.setInt(midlet, 0);
        RecordStore store = RecordStore.openRecordStore("SCORE", false);
        // A second record holding 3 shows which record getHighScores keeps.
        store.addRecord(score(3), 0, 4);
        store.closeRecordStore();
        // read from the last record down, so record 1 is what stays
        midlet.getHighScores();
        assertEquals(7, highScore.getInt(midlet));

        // Reset zeroes the field and record 1 but leaves record 2 at 3.
        midlet.resetHighScore();
        assertEquals(0, highScore.getInt(midlet));
        assertEquals(0, record(1));
        assertEquals(3, record(2));
    }
}
