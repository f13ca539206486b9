import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTimeLimitTest {

    /**
     * World 0, track 5 (mode 5, two laps; a chaser sets off behind the player as lap 2 begins): a
     * player who keeps ahead of it to the line gets medal 0 and passes; the money screen (36) shows
     * the world's mode-5 prize (90000) and the mode's reward (30000, paid once however long the
     * result waits for select), its rows add up to the total, and gold grows by it.
     */
    @Test
    public void keepingAheadOfTheChaserPasses() throws Exception {
        GameDriver.toMainMenu(false);
        GameDriver.toRace(0, 5);
        int gold = GameCanvas.gold;
        assertEquals(5, GameCanvas.gameMode);
        long end = System.currentTimeMillis() + 400000;
        while (!GameCanvas.raceFinished && System.currentTimeMillis() < end) {
            GameDriver.drive(1000);
        }
        assertTrue("chaser out", GameCanvas.cursor.lap >= 2);
        assertEquals("first", 0, GameCanvas.medal);
        while (GameCanvas.screenId != 36 && GameCanvas.screenId != 46 && System.currentTimeMillis() < end + 60000) {
            GameDriver.key('5');
        }
        assertEquals(36, GameCanvas.screenId);
        while (GameCanvas.resultRows[0][0] == 0 && System.currentTimeMillis() < end + 70000) {
            Thread.sleep(20); // the rows are set up on the screen's first frame, then count up
        }
        int shown = 0;
        for (int row = 0; row < 10; row++) {
            shown += GameCanvas.resultRows[row][1];
        }
        assertEquals(90000, GameCanvas.resultRows[0][1]);
        assertEquals(30000, GameCanvas.resultRows[9][1]);
        assertEquals(shown, GameCanvas.bonus);
        assertEquals(gold + GameCanvas.bonus, GameCanvas.gold);
    }
}
