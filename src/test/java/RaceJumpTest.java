import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceJumpTest {

    /**
     * Track select (world 1, track 2: jumps, mode 6): the car takes off at each gap in the road
     * and every landing counts a jump, three of them (bronze) within the first lap and a half;
     * at the finish (eight jumps or two laps) the event is passed, and select leaves the result.
     */
    @Test
    public void gapsCountJumps() throws Exception {
        GameDriver.toMainMenu(false);
        GameDriver.toRace(1, 2);
        assertEquals(6, GameCanvas.gameMode);
        long end = System.currentTimeMillis() + 240000;
        while (GameCanvas.jumpScore < 3 && System.currentTimeMillis() < end) {
            GameDriver.drive(1000, 46);
        }
        assertTrue("jumps " + GameCanvas.jumpScore, GameCanvas.jumpScore >= 3);
        while (!GameCanvas.raceFinished && System.currentTimeMillis() < end + 60000) {
            GameDriver.drive(1000, 46);
        }
        assertTrue("finished", GameCanvas.raceFinished);
        while (GameCanvas.screenId == 50 && System.currentTimeMillis() < end + 90000) {
            GameDriver.key('5');
        }
        assertTrue("passed, at " + GameCanvas.screenId, GameCanvas.screenId != 46 && GameCanvas.screenId != 50);
    }
}
