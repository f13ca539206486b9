import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Main menu (16): options (18), help (19), credits (20), reset (35) and the cheat. Each test ends on 16. */
public class MainMenuTest {

    @BeforeClass
    public static void boot() throws Exception {
        GameDriver.toMainMenu(true);
    }

    private static void back(int screen) throws Exception {
        GameDriver.tap(210, 310);
        assertTrue("back to " + screen, GameDriver.waitFor(screen, 5000));
    }

    /** Options toggles sound and units; help turns pages; credits roll with a version; Back leads home. */
    @Test
    public void optionsHelpAndCredits() throws Exception {
        GameDriver.tap(120, 175);
        assertTrue("options", GameDriver.waitFor(18, 5000));
        assertTrue(GameCanvas.soundEnabled);
        GameDriver.tap(120, 94);
        assertFalse("sound off", GameCanvas.soundEnabled);
        boolean units = GameCanvas.useAltLabel;
        GameDriver.tap(120, 119);
        assertTrue("units changed", units != GameCanvas.useAltLabel);
        assertTrue("first run: no reset row", GameCanvas.allowMore);
        GameDriver.key('2');
        GameDriver.key('8');
        GameDriver.key('8');
        assertEquals("8 steps over the hidden row", 3, GameCanvas.selectionIndex[1]);
        GameDriver.key('5');
        assertTrue("help", GameDriver.waitFor(19, 5000));
        GameDriver.key('6');
        GameDriver.key('6');
        assertEquals(2, GameCanvas.selectionIndex[0]);
        GameDriver.tap(40, 150);
        assertEquals(1, GameCanvas.selectionIndex[0]);
        back(18);
        GameDriver.tap(120, 169);   // fourth row: credits while the reset row is hidden
        assertTrue("credits", GameDriver.waitFor(20, 5000));
        Thread.sleep(500);
        assertNotNull("version line", GameCanvas.version);
        back(18);
        back(16);
    }

    /** 2, 1, 6, 8 toggles cheat mode; 3 then grants money, cars, tracks and parts; four corner taps toggle it back. */
    @Test
    public void cheatCode() throws Exception {
        boolean before = GameCanvas.cheatMode;
        GameDriver.key('2');
        GameDriver.key('1');
        GameDriver.key('6');
        GameDriver.key('8');
        assertTrue("toggled", before != GameCanvas.cheatMode);
        if (!GameCanvas.cheatMode) {
            for (int i = 0; i < 4; i++) {
                GameDriver.tap(20, 20);
            }
            assertTrue(GameCanvas.cheatMode);
        }
        GameDriver.key('3');
        assertEquals(99999999, GameCanvas.gold);
        for (int car = 1; car < GameCanvas.carStates.length; car++) {
            assertTrue("car buyable", GameCanvas.carStates[car] >= 1);
        }
        assertTrue("last track open", GameCanvas.trackStates[3][5] >= 1);
        assertTrue("part buyable", GameCanvas.partStates[7][3] >= 1);
        for (int i = 0; i < 4; i++) {
            GameDriver.tap(20, 20);
        }
        assertFalse("off again", GameCanvas.cheatMode);
        assertEquals(16, GameCanvas.screenId);
    }

    /** Reset progress (offered once the first run is over) asks; No keeps, Yes resets money and cars. */
    @Test
    public void resetProgress() throws Exception {
        GameCanvas.allowMore = false;   // the first run is over
        GameCanvas.gold = 5000;
        GameCanvas.carStates[1] = 2;
        GameDriver.tap(120, 175);
        assertTrue("options", GameDriver.waitFor(18, 5000));
        GameDriver.tap(120, 144);
        assertTrue("reset prompt", GameDriver.waitFor(35, 5000));
        GameDriver.tap(120, 125);
        assertTrue(GameDriver.waitFor(18, 5000));
        assertEquals("No keeps", 5000, GameCanvas.gold);
        GameDriver.tap(120, 144);
        assertTrue(GameDriver.waitFor(35, 5000));
        GameDriver.tap(120, 150);
        assertTrue(GameDriver.waitFor(18, 5000));
        assertEquals(0, GameCanvas.gold);
        assertEquals("car 1 locked again", 0, GameCanvas.carStates[1]);
        assertTrue("first run again", GameCanvas.allowMore);
        back(16);
    }
}
