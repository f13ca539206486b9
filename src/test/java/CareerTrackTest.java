import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** World select (26) and track select (27) on a new career: only the first world and track are open. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTrackTest {

    @BeforeClass
    public static void boot() throws Exception {
        GameDriver.toMainMenu(false);
        GameDriver.tap(120, 125);
        assertTrue(GameDriver.waitFor(22, 5000));
        GameDriver.tap(210, 310);
        assertTrue(GameDriver.waitFor(23, 5000));
    }

    private static void to(int screen) throws Exception {
        assertTrue("screen " + screen + ", at " + GameCanvas.screenId, GameDriver.waitFor(screen, 5000));
    }

    /** A locked world can't be entered; the first one opens its tracks. */
    @Test
    public void a_worldSelect() throws Exception {
        GameDriver.tap(120, 109);
        to(26);
        GameDriver.key('6');
        GameDriver.key('5');
        Thread.sleep(300);
        assertEquals("locked world", 26, GameCanvas.screenId);
        GameDriver.key('4');
        GameDriver.key('5');
        to(27);
        assertEquals(0, GameCanvas.buttons[1]);
    }

    /**
     * A tap on the scrolled row picks the track it shows (a locked one here); back returns to the
     * worlds and their select opens the tracks again; the open track starts a race.
     */
    @Test
    public void b_trackSelect() throws Exception {
        for (int i = 0; i < 5; i++) {
            GameDriver.key('6');
        }
        GameDriver.tap(68, 58);                            // the row has scrolled: its first cell is track 2
        Thread.sleep(300);
        assertEquals("locked track tapped", 27, GameCanvas.screenId);
        GameDriver.key('6');
        GameDriver.key('5');
        Thread.sleep(300);
        assertEquals("locked track", 27, GameCanvas.screenId);
        GameDriver.key('4');
        GameDriver.tap(210, 310);
        to(26);
        GameDriver.key('5');
        to(27);
        GameDriver.key('5');
        long end = System.currentTimeMillis() + 5000;
        while (GameCanvas.screenId == 27 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        int s = GameCanvas.screenId;
        assertTrue("race set-up, at " + s, s == 40 || s == 13 || s == 41);
        assertEquals(0, GameCanvas.buttons[2]);
        assertEquals(2, GameCanvas.trackStates[0][0]);
    }
}
