import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RaceTimeLimitTest {

    /**
     * World 0, track 5 (mode 5, one lap): no chaser is out when the lap ends, so the medal is 0 and
     * the event is passed; the money screen (36) adds the world's mode-5 prize (90000) to the race's
     * earnings, and gold grows by the total.
     */
    @Test
    public void lapWithNoChaserAlongsidePasses() throws Exception {
        GameDriver.toMainMenu(false);
        GameDriver.toRace(0, 5);
        int gold = GameCanvas.gold;
        assertEquals(5, GameCanvas.gameMode);
        long end = System.currentTimeMillis() + 150000;
        while (!GameCanvas.raceFinished && System.currentTimeMillis() < end) {
            GameDriver.drive(1000);
        }
        assertEquals("first", 0, GameCanvas.medal);
        while (GameCanvas.screenId != 36 && GameCanvas.screenId != 46 && System.currentTimeMillis() < end + 60000) {
            GameDriver.key('5');
        }
        assertEquals(36, GameCanvas.screenId);
        assertEquals(GameCanvas.scores[16] + 90000, GameCanvas.bonus);
        assertEquals(gold + GameCanvas.bonus, GameCanvas.gold);
    }
}
