import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceChaseTest {

    /**
     * Track select (world 1, track 5: chase, mode 7): the car to catch starts ahead; a player who
     * holds the brake lets it reach the finish first, which loses the chase (medal 1): the retry
     * dialog (46) follows.
     */
    @Test
    public void chasedCarFinishingFirstFails() throws Exception {
        GameDriver.toMainMenu(false);
        GameDriver.toRace(1, 5);
        assertEquals(7, GameCanvas.gameMode);
        GameDriver.canvas().keyPressed('8');
        assertTrue("race over", GameDriver.waitFor(46, 400000));
        GameDriver.canvas().keyReleased('8');
        assertEquals("chase lost", 1, GameCanvas.medal);
        assertTrue("chased car finished", GameCanvas.marker.lap > GameCanvas.lapLimit);
    }
}
