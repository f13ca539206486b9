import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTimeTrialTest {

    /**
     * World 0, track 0 (mode 3, time trial over two laps): a player who never steers is carried to
     * the wall in the first bend and scrapes along it at the verge's speed; the clock ends past the
     * bronze time, so the medal is 3 and the retry dialog (46) follows.
     */
    @Test
    public void slowTwoLapsFail() throws Exception {
        GameDriver.toMainMenu(false);
        GameDriver.toRace(0, 0);
        assertEquals(3, GameCanvas.gameMode);
        assertTrue("targets ascend", GameCanvas.targets[0] < GameCanvas.targets[1] && GameCanvas.targets[1] < GameCanvas.targets[2]);
        long end = System.currentTimeMillis() + 400000;
        while (GameCanvas.screenId != 46 && System.currentTimeMillis() < end) {
            if (GameCanvas.raceFinished && GameCanvas.screenId == 50) {
                GameDriver.key('5');
            }
            Thread.sleep(100);
        }
        assertEquals("time " + GameCanvas.raceTime + ", lap " + GameCanvas.player.lap, 46, GameCanvas.screenId);
        assertTrue("time " + GameCanvas.raceTime, GameCanvas.raceTime > GameCanvas.targets[2]);
        assertEquals(3, GameCanvas.medal);
        assertEquals("two laps", GameCanvas.lapLimit + 1, GameCanvas.player.lap);
    }
}
