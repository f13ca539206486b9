import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceSurviveTest {

    /**
     * World 0, track 4 (mode 2, survive the traffic): the race clock runs and the medal counts down
     * from 3 as it passes each target time. Held to a crawl the car only knocks the traffic; past
     * the bronze time it speeds up and rams a car, the wreck ends the race passed, and select leads
     * to the money screen (36).
     */
    @Test
    public void survivingPastBronzeThenCrashingPasses() throws Exception {
        GameDriver.toMainMenu(false);
        GameDriver.toRace(0, 4);
        assertEquals(2, GameCanvas.gameMode);
        assertEquals(3, GameCanvas.medal);
        long end = System.currentTimeMillis() + 400000;
        int held = 0;
        boolean braking = false;
        while (!GameCanvas.raceFinished && System.currentTimeMillis() < end) {
            Actor p = GameCanvas.player;
            boolean crawl = GameCanvas.raceTime < GameCanvas.targets[0] + 1000;
            int aim = 0;
            for (int i = 0; i < GameCanvas.actors.length && !crawl; i++) {
                Actor a = GameCanvas.actors[i];
                if (a.active && a.distanceTo(p) > 0 && a.distanceTo(p) < 6000) {
                    aim = a.lateral;
                }
            }
            int want = p.lateral > aim + 25 ? '4' : p.lateral < aim - 25 ? '6' : 0;
            if (want != held) {
                if (held != 0) {
                    GameDriver.canvas().keyReleased(held);
                }
                if (want != 0) {
                    GameDriver.canvas().keyPressed(want);
                }
                held = want;
            }
            if (braking != (crawl && p.speed > 90000)) {
                braking = !braking;
                if (braking) {
                    GameDriver.canvas().keyPressed('8');
                } else {
                    GameDriver.canvas().keyReleased('8');
                }
            }
            Thread.sleep(30);
        }
        GameDriver.canvas().keyReleased('8');
        assertTrue("finished, race time " + GameCanvas.raceTime, GameCanvas.raceFinished);
        assertTrue("time " + GameCanvas.raceTime, GameCanvas.raceTime >= GameCanvas.targets[0]);
        int passed = 0;
        for (int i = 0; i < 3; i++) {
            passed += GameCanvas.raceTime >= GameCanvas.targets[i] ? 1 : 0;
        }
        assertEquals("medal counts down per time passed", 3 - passed, GameCanvas.medal);
        while (GameCanvas.screenId != 36 && GameCanvas.screenId != 46 && System.currentTimeMillis() < end + 60000) {
            GameDriver.key('5');
        }
        assertEquals(36, GameCanvas.screenId);
    }
}
