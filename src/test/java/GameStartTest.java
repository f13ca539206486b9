import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameStartTest {

    /** The MIDlet builds the canvas, runs its loop and boots through loading to the sound prompt. */
    @Test
    public void bootsToTheSoundPrompt() throws Exception {
        GameDriver.start();
        assertTrue("splash", GameDriver.waitFor(2, 20000));
        assertTrue("menu loader", GameDriver.waitFor(12, 20000));
        assertTrue("sound prompt", GameDriver.waitFor(14, 30000));
    }
}
