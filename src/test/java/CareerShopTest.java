import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Career hub (23), car dealer (28), tuning (30) and part shop (31), with the cheat's money. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerShopTest {

    @BeforeClass
    public static void boot() throws Exception {
        GameDriver.toMainMenu(false);
        GameDriver.key('2');
        GameDriver.key('1');
        GameDriver.key('6');
        GameDriver.key('8');
        GameDriver.key('3');
        assertEquals(99999999, GameCanvas.gold);
    }

    private static void to(int screen) throws Exception {
        assertTrue("screen " + screen + ", at " + GameCanvas.screenId, GameDriver.waitFor(screen, 5000));
    }

    /** The first visit shows the story intro; the hub's rows open their screens and Back returns. */
    @Test
    public void a_hub() throws Exception {
        GameDriver.tap(120, 125);
        to(22);
        GameDriver.tap(210, 310);
        to(23);
        GameDriver.tap(120, 59);
        to(28);
        GameDriver.tap(210, 310);
        to(23);
        // After Back the hub's next row still follows the hub's own menu node.
        GameDriver.key('8');
        GameDriver.key('5');
        to(30);
        GameDriver.tap(210, 310);
        to(23);
        GameDriver.tap(210, 310);
        to(16);
        GameDriver.tap(120, 125);
        to(23);
    }

    /** A tap left over does not answer the buy dialog; NO buys nothing; YES costs the car's price and owns it; selecting it equips it. */
    @Test
    public void b_carDealer() throws Exception {
        GameDriver.key('5');
        to(28);
        GameDriver.key('6');
        assertEquals(1, GameCanvas.carStates[1]);
        int gold = GameCanvas.gold;
        GameDriver.tap(120, 184);                          // a tap on no zone stays unused
        GameDriver.key('5');                               // the buy dialog waits for an answer
        assertEquals("bought with no answer", gold, GameCanvas.gold);
        GameDriver.canvas().pointerPressed(120, 215);      // a quick tap on NO
        GameDriver.canvas().pointerReleased(120, 215);
        Thread.sleep(500);
        assertEquals("nothing bought", gold, GameCanvas.gold);
        assertEquals(1, GameCanvas.carStates[1]);
        GameDriver.tap(120, 185);                          // YES
        assertEquals(gold - 15000, GameCanvas.gold);
        assertEquals(2, GameCanvas.carStates[1]);
        GameDriver.key('5');
        to(23);
        assertEquals(1, GameCanvas.buttons[0]);
    }

    /** A bought and equipped engine costs its price and raises the tuning screen's stat bars. */
    @Test
    public void c_tuningAndPartShop() throws Exception {
        GameDriver.key('8');
        GameDriver.key('5');
        to(30);
        int[] before = (int[]) GameCanvas.fittedStats.clone();
        GameDriver.key('6');
        GameDriver.key('5');
        to(31);
        GameDriver.key('8');
        int gold = GameCanvas.gold;
        GameDriver.key('5');
        GameDriver.key('5');
        assertEquals(gold - 5000, GameCanvas.gold);
        assertEquals(2, GameCanvas.partStates[1][1]);
        GameDriver.key('5');
        to(30);
        Thread.sleep(300);
        assertTrue("top speed bar", GameCanvas.fittedStats[1] > before[1]);
        assertTrue("power bar", GameCanvas.fittedStats[2] > before[2]);
    }

    /** Without the money a buyable car only gets the refusal, which closes and charges nothing; Back leaves. */
    @Test
    public void d_notEnoughMoney() throws Exception {
        GameDriver.tap(210, 310);
        to(23);
        GameCanvas.gold = 1000;
        GameDriver.key('5');
        to(28);
        GameDriver.key('6');
        GameDriver.key('6');
        GameDriver.key('6');
        assertEquals(4, GameCanvas.selectionIndex[3]);
        GameDriver.key('5');
        GameDriver.key('5');
        assertEquals(1000, GameCanvas.gold);
        assertEquals(1, GameCanvas.carStates[4]);
        // Back releases this car's model frames (one per colour and a locked one) first.
        GameDriver.tap(210, 310);
        to(23);
    }
}
