import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameStartTest {

    /**
     * The MIDlet builds the canvas, runs its loop and boots through loading to the sound prompt;
     * pausing the MIDlet stops the loop's frames and starting it again resumes them.
     */
    @Test
    public void bootsToTheSoundPromptAndPausesWithTheMidlet() throws Exception {
        GameDriver.start();
        assertTrue("splash", GameDriver.waitFor(2, 20000));
        assertTrue("menu loader", GameDriver.waitFor(12, 20000));
        assertTrue("sound prompt", GameDriver.waitFor(14, 30000));

        GloftNSR2.instance.pauseApp();
        assertTrue(GameCanvas.paused);
        int frames = GameCanvas.frameCounter;
        Thread.sleep(500);
        assertTrue("no frames while paused", GameCanvas.frameCounter - frames <= 1);

        GloftNSR2.instance.startApp();
        Thread.sleep(500);
        assertFalse(GameCanvas.paused);
        assertTrue("frames again", GameCanvas.frameCounter > frames + 2);
    }
}
