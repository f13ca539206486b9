import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RacePlacedTest {

    /**
     * Track select (world 0, track 1: mode 0, three laps against seven cars): a player who keeps
     * the car on the verge, at its off-road top speed, sees the whole field pull away from the
     * grid and crosses the line last; the place stands after the line, the event is failed (46)
     * and not recorded.
     */
    @Test
    public void lastPlaceFails() throws Exception {
        GameDriver.toMainMenu(false);
        GameDriver.toRace(0, 1);
        assertEquals(0, GameCanvas.gameMode);
        assertTrue("finished", GameDriver.holdUntilFinished('4', 400000));
        assertEquals(7, GameCanvas.medal);
        assertTrue("retry dialog, at " + GameCanvas.screenId, GameDriver.waitFor(46, 60000));
        assertEquals(7, GameCanvas.medal);
        assertEquals(-1, GameCanvas.buildingSlots[0][1]);
    }
}
