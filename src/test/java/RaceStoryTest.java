import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceStoryTest {

    /**
     * STORY on the main menu loads the pending story race (cell 1, a time trial: rolling start),
     * shows the story intro, dialog and event card, runs the intro and starts the race; the car
     * crosses the start line into lap 1 and the race clock runs. The dialog's lines are given 13
     * rows of text here, so each takes two pages.
     */
    @Test
    public void storyStartsTheTimeTrial() throws Exception {
        GameDriver.toMainMenu(false);
        GameDriver.key('5');
        assertTrue("race loader", GameDriver.waitFor(41, 20000));
        long end = System.currentTimeMillis() + 120000;
        while (GameCanvas.screenId != 53 && System.currentTimeMillis() < end) {
            if (GameCanvas.screenId == 48) {
                longDialog();
            }
            GameDriver.key('5');
        }
        assertEquals(53, GameCanvas.screenId);
        assertEquals(3, GameCanvas.gameMode);
        assertEquals(-1, GameCanvas.player.lap);
        assertEquals(50, GameDriver.drive(20000, 50));
        long speed = GameCanvas.player.speed;
        GameDriver.drive(15000, 51);
        assertTrue("moving: " + GameCanvas.player.speed, GameCanvas.player.speed > speed || GameCanvas.screenId == 51);
        while (GameCanvas.player.lap < 1 && System.currentTimeMillis() < end + 60000) {
            GameDriver.drive(1000, 46);
        }
        assertEquals("lap 1 after the start line", 1, GameCanvas.player.lap);
        assertTrue("race clock", GameCanvas.raceTime > 0);
    }

    /** Cell 1's dialog lines (race texts 151 to 155) as 13 rows each. */
    private static void longDialog() throws Exception {
        java.lang.reflect.Field f = GameUtil.class.getDeclaredField("strings");
        f.setAccessible(true);
        String[] strings = (String[]) f.get(null);
        for (int id = 151; id <= 155; id++) {
            strings[id] = "1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12\n13";
        }
    }
}
