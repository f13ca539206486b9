import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Sound through SoundPlayer, with a silent audio output (NullAudio) so that Players open. */
public class SoundTest {

    /** Whether sound i plays, once the game thread has had half a second to act. */
    private static boolean plays(int i) throws InterruptedException {
        Thread.sleep(500);
        Player p = SoundPlayer.currentPlayer;
        return p != null && SoundPlayer.currentChannel == i && p.getState() == Player.STARTED;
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
        Thread.sleep(1000);
        // Sound off: the menu's select click plays no more.
        Player before = SoundPlayer.currentPlayer;
        GameDriver.key('5');
        assertFalse("sound off", GameCanvas.soundEnabled);
        assertFalse(SoundPlayer.isPlaying(0));
        assertSame("no new sound with sound off", before, SoundPlayer.currentPlayer);
        // Sound on again: the same key's click plays.
        GameDriver.key('5');
        assertTrue("sound on", GameCanvas.soundEnabled);
        Thread.sleep(500);
        assertNotSame("click with sound on", before, SoundPlayer.currentPlayer);
        assertEquals(8, SoundPlayer.currentChannel);

        // A finished race hands over to the results loader (state 12 bound for 36, as state 42
        // does), which ends with the race jingle: 7 after a race that was not a win.
        GameCanvas.goToScreen(12, 36);
        assertTrue("results", GameDriver.waitFor(36, 20000));
        Thread.sleep(500);
        assertEquals("result jingle", 7, SoundPlayer.currentChannel);
        assertTrue(SoundPlayer.currentPlayer != null);
    }
}
