import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Sound through SoundPlayer, with a silent audio output (NullAudio) so that Players open. */
public class SoundTest {

    /** Waits up to 5 s for the game thread to bring about c (opening a Player can take a while). */
    private static boolean until(java.util.concurrent.Callable<Boolean> c) throws Exception {
        for (int t = 0; t < 100 && !c.call(); t++) {
            Thread.sleep(50);
        }
        return c.call();
    }

    /** Whether sound i plays, once the game thread has had time to start it. */
    private static boolean plays(final int i) throws Exception {
        return until(() -> SoundPlayer.currentPlayer != null && SoundPlayer.currentIndex == i
                && SoundPlayer.currentPlayer.getState() == Player.STARTED);
    }

    @Test
    public void yesStartsMenuMusicAndTheOptionGovernsSound() throws Exception {
        System.setProperty("nullAudio", "true");
        GameDriver.start();
        assertTrue(GameDriver.waitFor(14, 30000));
        GameDriver.key('8');
        GameDriver.key('5');
        assertTrue(GameDriver.waitFor(15, 30000));
        assertTrue("menu music after Yes", plays(0));

        // The application hidden and shown again: the music pauses and goes on.
        GameDriver.canvas().hideNotify();
        assertEquals(Player.PREFETCHED, SoundPlayer.currentPlayer.getState());
        GameDriver.canvas().showNotify();
        assertTrue("resumed", plays(0));

        GameDriver.key('5');
        assertTrue(GameDriver.waitFor(16, 10000));
        for (int i = 0; i < 3; i++) {
            GameDriver.key('8');
        }
        GameDriver.key('5');
        assertTrue("options", GameDriver.waitFor(18, 5000));
        assertTrue(until(() -> SoundPlayer.currentPlayer != null));
        // Sound off: the menu's select click plays no more.
        Player before = SoundPlayer.currentPlayer;
        GameDriver.key('5');
        assertTrue("sound off", until(() -> !GameCanvas.soundEnabled));
        assertFalse(SoundPlayer.isPlaying(0));
        assertSame("no new sound with sound off", before, SoundPlayer.currentPlayer);
        // Sound on again: the same key's click plays.
        GameDriver.key('5');
        assertTrue("sound on", until(() -> GameCanvas.soundEnabled));
        assertTrue("click with sound on", plays(8) || until(() -> SoundPlayer.currentPlayer != before
                && SoundPlayer.currentIndex == 8));

        // World select's confirm sound, for an open world.
        GameDriver.tap(210, 310);
        assertTrue(GameDriver.waitFor(16, 5000));
        GameDriver.toWorldSelect();
        assertTrue(GameDriver.waitFor(26, 5000));
        assertTrue(until(() -> SoundPlayer.currentPlayer == null || SoundPlayer.currentPlayer.getState() != Player.STARTED));
        SoundPlayer.currentIndex = -2;                   // as mode 1 does: the next sound gets a fresh Player
        GameDriver.key('5');
        assertTrue("confirm sound on world select", until(() -> SoundPlayer.currentIndex == 8));

        // A finished race hands over to the results loader (state 12 bound for 36, as state 42
        // does), which ends with the race jingle: 7 after a race that was not a win.
        GameCanvas.goToScreen(12, 36);
        assertTrue("results", GameDriver.waitFor(36, 20000));
        assertTrue("result jingle", until(() -> SoundPlayer.currentIndex == 7 && SoundPlayer.currentPlayer != null));
    }
}
