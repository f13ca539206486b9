import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceEscapeTest {

    /**
     * Track select (world 2, track 2: escape, mode 8): the chaser starts behind and catches the car
     * that keeps to the middle; the crash screen (51) turns black (54), the car is put back on the
     * road (50), and as a crash fails an escape, the retry dialog (46) follows.
     */
    @Test
    public void caughtEscapeCrashesRespawnsAndFails() throws Exception {
        GameDriver.toMainMenu(false);
        GameDriver.toRace(2, 2);
        assertEquals(8, GameCanvas.gameMode);
        assertEquals(51, GameDriver.drive(60000, 51));
        assertEquals(54, GameDriver.drive(10000, 54));
        assertEquals(50, GameDriver.drive(5000, 50));
        assertEquals("respawned racing", 0, GameCanvas.player.state);
        assertEquals("one crash counted", 1, GameCanvas.scores[15]);
        assertEquals(46, GameDriver.drive(10000, 46));
        assertEquals("escape failed", 3, GameCanvas.medal);
    }
}
