import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The screens around a race, in one game: pause (44) with resume, restart and quit race; the fail
 * prompt (46) with retry; a pass through results (36), points (37) and unlock pages (38) to the hub.
 * The first story race is cell 1, a mode-3 time trial of 2 laps.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceScreensTest {

    /** From the main menu, STORY, then any key through loading, story pages, dialog and event card. */
    static void toRace() throws Exception {
        if (GameCanvas.screenId == 16) {
            GameDriver.key('5');
        }
        for (int i = 0; i < 300 && GameCanvas.screenId != 50; i++) {
            int s = GameCanvas.screenId;
            if (s == 41 || s == 22 || s == 48 || s == 49) {
                GameDriver.key('5');
            } else {
                Thread.sleep(100);
            }
        }
        assertEquals("racing", 50, GameCanvas.screenId);
    }

    /** The phone interrupts the race (the MIDlet is paused and started again): the pause menu opens. */
    static void pause() throws Exception {
        GloftNSR2.instance.pauseApp();
        Thread.sleep(300);
        GloftNSR2.instance.startApp();
        assertTrue("pause menu", GameDriver.waitFor(44, 3000));
    }

    /**
     * Ends the race after the laps, in 1 s (gold) or 10 min (no medal), with the car stopped. Set
     * directly: no player path drives two laps inside a test's time.
     */
    static void finish(boolean pass) throws Exception {
        assertTrue(GameDriver.waitFor(50, 10000));
        GameCanvas.raceTime = pass ? 1000 : 600000;
        GameCanvas.medal = pass ? 0 : 3;
        GameCanvas.player.lap = GameCanvas.lapLimit + 1;
        GameCanvas.player.speed = 0;
    }

    @Test
    public void a_pauseThenResume() throws Exception {
        GameDriver.toMainMenu(false);
        toRace();
        pause();
        GameDriver.key('5');                               // RESUME
        assertTrue("back in the race", GameDriver.waitFor(50, 5000));
        assertFalse(GameCanvas.raceFinished);
    }

    @Test
    public void b_pauseThenRestart() throws Exception {
        GameCanvas.raceTime = 5000;
        pause();
        GameDriver.key('8');
        GameDriver.key('5');                               // RESTART
        assertTrue("confirm", GameDriver.waitFor(45, 3000));
        GameDriver.tap(120, 185);                          // NO
        assertTrue("pause menu again", GameDriver.waitFor(44, 3000));
        GameDriver.key('8');
        GameDriver.key('5');
        assertTrue(GameDriver.waitFor(45, 3000));
        GameDriver.key('8');
        GameDriver.key('5');                               // yes
        assertTrue("race intro again", GameDriver.waitFor(53, 3000));
        assertEquals("clock reset", 0, GameCanvas.raceTime);
    }

    /** The pause corner opens the menu on RESUME, not on the row the last pause was left on. */
    @Test
    public void bb_touchPauseOpensOnResume() throws Exception {
        toRace();
        GameDriver.tap(20, 73);                            // the pause corner
        assertTrue("pause menu", GameDriver.waitFor(44, 3000));
        GameDriver.key('5');                               // RESUME
        assertTrue("back in the race", GameDriver.waitFor(50, 5000));
        // A touch held on the right half steers right only while it is held.
        GameDriver.canvas().pointerPressed(200, 200);
        Thread.sleep(400);
        assertEquals("steering right", 1, GameCanvas.player.steer);
        GameDriver.canvas().pointerReleased(200, 200);
        Thread.sleep(400);
        assertEquals("straight after the release", 0, GameCanvas.player.steer);
        // A boost past the top speed draws its lines, and the race's frames go on.
        GameCanvas.player.lateral = 0;
        GameCanvas.boostBar = 250;
        GameDriver.key('5');
        GameCanvas.player.speed = GameCanvas.player.limits[1];
        int ticks = GameCanvas.frameTicks;
        Thread.sleep(300);
        assertEquals(3, GameCanvas.player.effectLevel);
        assertTrue("frames go on", GameCanvas.frameTicks > ticks);
    }

    @Test
    public void c_failThenRetry() throws Exception {
        finish(false);
        assertTrue("fail prompt", GameDriver.waitFor(46, 30000));
        GameDriver.key('0');                               // no function here; lets go of any held key
        GameDriver.tap(120, 185);                          // YES: retry
        assertTrue("race intro again", GameDriver.waitFor(53, 3000));
        assertFalse(GameCanvas.raceFinished);
    }

    @Test
    public void d_passThenResultsPointsUnlocksHub() throws Exception {
        int gold = GameCanvas.gold;
        GameCanvas.buildingSlots[0][4] = 0;                // world 1's fifth track has a result
        GameCanvas.bestScore = 20;                         // world 2's first track needs 100 points
        finish(true);
        assertTrue("dialog after the race", GameDriver.waitFor(48, 30000));
        int pages = 0;
        for (; pages < 9 && GameCanvas.screenId == 48; pages++) {
            GameDriver.key('5');
        }
        assertEquals("cell 1's two lines after the race", 2, pages);
        assertTrue("results", GameDriver.waitFor(36, 20000));
        // Mode 3, gold medal: prize 90 000 (prizeTable[3][0]) and 80 points (timeBonuses[3][0]).
        assertEquals(gold + 90000, GameCanvas.gold);
        assertEquals(20 + 80, GameCanvas.bestScore);
        assertEquals("next cell opened", 1, GameCanvas.trackStates[0][1]);
        assertEquals("world 2 opened", 1, GameCanvas.trackStates[1][0]);
        GameDriver.key('5');                               // count-up skipped
        GameDriver.key('5');
        assertTrue("points", GameDriver.waitFor(37, 3000));
        GameDriver.key('5');                               // rank shown, then the unlock pages, world 2's first
        assertTrue("unlock pages", GameDriver.waitFor(38, 15000));
        for (int i = 0; i < 6 && GameCanvas.screenId == 38; i++) {
            GameDriver.key('5');
        }
        assertTrue("career hub", GameDriver.waitFor(23, 3000));
        assertEquals(gold + 90000, GameCanvas.gold);
        RecordStore store = RecordStore.openRecordStore("NSR2", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        int at = Layout.goldOffset;
        assertEquals("saved", gold + 90000,
                (saved[at] & 0xff) << 24 | (saved[at + 1] & 0xff) << 16 | (saved[at + 2] & 0xff) << 8 | saved[at + 3] & 0xff);
    }

    @Test
    public void e_pauseThenQuitRace() throws Exception {
        GameDriver.tap(210, 310);                          // Back: hub to main menu
        assertTrue(GameDriver.waitFor(16, 5000));
        toRace();
        assertEquals("STORY goes on to the newest cell, world 2's first", 1, GameCanvas.buttons[1]);
        pause();
        for (int i = 0; i < 5; i++) {
            GameDriver.key('8');
        }
        GameDriver.key('5');                               // QUIT RACE
        assertTrue("confirm", GameDriver.waitFor(45, 3000));
        GameDriver.key('8');
        GameDriver.key('5');
        assertTrue("main menu", GameDriver.waitFor(16, 20000));
    }
}
