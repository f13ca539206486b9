/*
 * Drives the game by taps to check that quitting writes progress and that loadGame reads it back.
 * Progress fields of GameCanvas are filled, partly by four taps on the cheat corner and partly by
 * direct writes, and the units option is toggled. The quit prompt is answered No, then Yes. Once
 * the MIDlet context is gone, the fields are overwritten and loadGame must restore each one. Last,
 * record 1 is shrunk, and loadGame must fail and write a fresh record of Layout.recordSize with
 * starting progress.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;
import org.junit.Test;

/** Quit (17) asks, saves to record store "NSR2" and ends the MIDlet; loadGame brings the progress back. */
public class SaveAndQuitTest {

    @Test
    public void quitSavesAndLoadRestores() throws Exception {
        GameDriver.toMainMenu(false);
        // Non-null here, so the null check after Yes shows that quitting destroyed the MIDlet.
        assertNotNull(MIDletBridge.getMIDletContext(GloftNSR2.instance));
        for (int i = 0; i < 4; i++) {
            GameDriver.tap(20, 20);   // cheat corner: money, cars, tracks, parts
        }
        GameCanvas.carStates[2] = 2;          // a car owned
        GameCanvas.buildingSlots[1][2] = 1;    // a medal
        GameCanvas.bestScores[1][2] = 12345;   // a record
        GameCanvas.bestScore = 777;            // points
        GameCanvas.eventCode = 3 << 16 | 1;    // story cell 3
        GameCanvas.allowMore = false;          // first run over
        // Row 3 of the main menu opens options (18).
        GameDriver.tap(120, 175);
        assertTrue(GameDriver.waitFor(18, 5000));
        GameDriver.tap(120, 119);              // units
        boolean units = GameCanvas.useAltLabel;
        // Leaves options for the main menu (16).
        GameDriver.tap(210, 310);
        assertTrue(GameDriver.waitFor(16, 5000));
        GameDriver.tap(120, 200);
        assertTrue("quit prompt", GameDriver.waitFor(17, 5000));
        // Answering No must leave the game running at the main menu.
        GameDriver.tap(120, 125);
        assertTrue("No stays", GameDriver.waitFor(16, 5000));
        GameDriver.tap(120, 200);
        assertTrue(GameDriver.waitFor(17, 5000));
        GameDriver.tap(120, 150);
        assertTrue("game ended", GameDriver.waitFor(-1, 5000));
        // Polls up to 50 times at 100 ms, about 5 s, for the context to clear.
        for (int i = 0; i < 50 && MIDletBridge.getMIDletContext(GloftNSR2.instance) != null; i++) {
            Thread.sleep(100);
        }
        assertNull("MIDlet destroyed", MIDletBridge.getMIDletContext(GloftNSR2.instance));

        // Copies of the state as saved, taken before the fields below are spoiled so that loadGame
        // has to restore them.
        byte[] cars = GameCanvas.carStates.clone();
        byte[] tracks = GameCanvas.trackStates[3].clone();
        byte[] parts = GameCanvas.partStates[7].clone();
        GameCanvas.gold = 0;
        GameCanvas.carStates[2] = 0;
        GameCanvas.trackStates[3][5] = 0;
        GameCanvas.partStates[7][3] = 0;
        GameCanvas.buildingSlots[1][2] = -1;
        GameCanvas.bestScores[1][2] = -1;
        GameCanvas.bestScore = 0;
        GameCanvas.eventCode = 0;
        GameCanvas.allowMore = true;
        // Flipped so that only a restore can bring back the saved value.
        GameCanvas.useAltLabel = !units;
        assertTrue("record read", GameCanvas.loadGame());
        assertEquals(99999999, GameCanvas.gold);
        assertArrayEquals(cars, GameCanvas.carStates);
        assertArrayEquals(tracks, GameCanvas.trackStates[3]);
        assertArrayEquals(parts, GameCanvas.partStates[7]);
        assertEquals(1, GameCanvas.buildingSlots[1][2]);
        assertEquals(12345, GameCanvas.bestScores[1][2]);
        assertEquals(777, GameCanvas.bestScore);
        assertEquals(3 << 16 | 1, GameCanvas.eventCode);
        assertFalse(GameCanvas.allowMore);
        assertEquals(units, GameCanvas.useAltLabel);

        // A record of another size is replaced by a fresh one.
        RecordStore store = RecordStore.openRecordStore("NSR2", false);
        // Ten bytes differs from Layout.recordSize, so loadGame rejects this record.
        store.setRecord(1, new byte[10], 0, 10);
        store.closeRecordStore();
        assertFalse(GameCanvas.loadGame());
        store = RecordStore.openRecordStore("NSR2", false);
        assertEquals(Layout.recordSize, store.getRecord(1).length);
        // The first loadGame had set this back to 2, so 0 shows the reset rather than leftover
        // state.
        assertEquals("cars back to the start", 0, GameCanvas.carStates[2]);
        assertEquals("tracks locked", 0, GameCanvas.trackStates[3][5]);
        assertTrue(GameCanvas.allowMore);
        store.closeRecordStore();
    }
}
