import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceCollectTest {

    /**
     * Track select (world 0, track 2: mode 1, two laps, a field car passed counts, three for
     * bronze): a player who keeps the car on the verge, at its off-road top speed, never gets
     * past the field, which runs up from the grid and away; after the two laps nothing is
     * counted, the event is failed (46) and not recorded.
     */
    @Test
    public void passingNoCarFails() throws Exception {
        GameDriver.toMainMenu(false);
        GameDriver.toRace(0, 2);
        assertEquals(1, GameCanvas.gameMode);
        assertTrue("finished", GameDriver.holdUntilFinished('4', 400000));
        assertEquals(0, GameCanvas.collected);
        assertTrue("retry dialog, at " + GameCanvas.screenId, GameDriver.waitFor(46, 60000));
        assertEquals(-1, GameCanvas.buildingSlots[0][2]);
    }
}
