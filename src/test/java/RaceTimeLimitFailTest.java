import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTimeLimitFailTest {

    /**
     * World 0, track 5 (mode 5) driven on the verge: the chaser gets past the slow car in lap 2
     * and is still ahead at the line, so the event is failed (medal 1) and the retry dialog (46)
     * follows.
     */
    @Test
    public void chaserAheadAtTheLineFails() throws Exception {
        GameDriver.toMainMenu(false);
        GameDriver.toRace(0, 5);
        assertTrue("finished", GameDriver.holdUntilFinished('4', 400000));
        assertTrue("chaser ahead", GameCanvas.cursor.distanceTo(GameCanvas.player) > -100);
        assertEquals(1, GameCanvas.medal);
        assertTrue("retry dialog", GameDriver.waitFor(46, 60000));
    }
}
