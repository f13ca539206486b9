import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTargetTest {

    /**
     * Track select (world 1, track 1: hit the target, mode 4, one lap, three rams stop the
     * target): a player who keeps the car on the verge, at its off-road top speed, never rams
     * the target; after the lap the target is still running, the event is failed (46) and not
     * recorded.
     */
    @Test
    public void lapWithoutRamsFails() throws Exception {
        GameDriver.toMainMenu(false);
        GameDriver.toRace(1, 1);
        assertEquals(4, GameCanvas.gameMode);
        assertTrue("finished", GameDriver.holdUntilFinished('4', 400000));
        assertFalse("target stopped", GameCanvas.targetHit);
        assertEquals("rams left", 3, Actor.hitsLeft[0][0]);
        // FAILED, then the dialog's RACE FAILED, in white over the targets panel's palette.
        assertTrue("end text drawn", GameDriver.inkShows(60, 150, 120, 20, 0xffffff));
        assertTrue("retry dialog, at " + GameCanvas.screenId, GameDriver.waitFor(46, 60000));
        assertTrue("dialog title drawn", GameDriver.inkShows(0, 100, 240, 40, 0xffffff));
        assertEquals(-1, GameCanvas.buildingSlots[1][1]);
    }
}
