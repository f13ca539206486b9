import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Main menu item MORE GAMES (150) opens the portal stand-in (4, 6); a touch or a key returns to 16. */
public class PortalTest {

    @Test
    public void moreGamesAndBack() throws Exception {
        GameDriver.toMainMenu(false);
        GameCanvas.gold = 4321;
        GameDriver.tap(120, 150);
        assertTrue("portal page", GameDriver.waitFor(6, 5000));
        GameDriver.canvas().pointerPressed(120, 160);      // a quick tap: both land on the page
        GameDriver.canvas().pointerReleased(120, 160);
        assertTrue("main menu after a touch", GameDriver.waitFor(16, 20000));
        Thread.sleep(1000);
        assertEquals("and it stays", 16, GameCanvas.screenId);
        GameDriver.key('8');
        GameDriver.key('8');
        GameDriver.key('5');
        assertTrue("portal again", GameDriver.waitFor(6, 5000));
        GameDriver.key('8');
        assertTrue("main menu after a key", GameDriver.waitFor(16, 20000));
        assertEquals("money kept", 4321, GameCanvas.gold);
    }
}
