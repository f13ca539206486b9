import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** The packs /1../7 as the game's own reader (GameUtil) and loaders read them. */
public class PacksTest {

    @Test
    public void bootReadsEveryPackAndNoKeepsSilent() throws Exception {
        System.setProperty("nullAudio", "true");
        // 1 -> 2 (splash, /1 /3 /5) -> 12 (menu loader, /3 /6 /4 /5 /1 /2 /7) -> 14 -> 12 -> 15 -> 16
        GameDriver.toMainMenu(false);
        assertFalse(GameCanvas.soundEnabled);
        assertFalse("no sound after No", SoundPlayer.isPlaying(0));
        assertTrue("a loading tip, wrapped for the loading screens", GameCanvas.loadingText.length > 0);

        // /1: angle (cosine) table, font metrics, part categories.
        assertEquals(4096, GameUtil.sinTable[0]);
        assertEquals(0, GameUtil.sinTable[512]);
        assertEquals(-4096, GameUtil.sinTable[1024]);
        for (int f = 0; f < 3; f++) {
            assertTrue("font " + f + " glyph height", GameCanvas.fonts[f].metrics[2] > 0);
        }
        for (int i = 0; i < 8; i++) {
            assertTrue("part category " + i, GameCanvas.tileCounts[i] > 0);
        }
        // /2: per-track event parameters of the four worlds.
        assertEquals(4, GameCanvas.eventParams.length);
        for (int[][] world : GameCanvas.eventParams) {
            assertTrue(world.length > 0);
            for (int[] track : world) {
                assertTrue("race mode " + track[0], track[0] >= 0 && track[0] <= 8);
            }
        }
        // /6: each car's paint colours.
        for (int[] colours : GameCanvas.choices) {
            assertTrue(colours.length > 0);
        }
        // /3: every text id the code reads, in the menus' table and in the race's own (entry 2,
        // as the race loader reads it), drawn only with glyphs all three fonts have.
        String menuText = GameUtil.getString(41);
        for (int block = 2; block >= 0; block -= 2) {
            GameUtil.loadTexts(block, 0);
            for (int id = 0; id <= 348; id++) {
                String s = GameUtil.getString(id);
                assertTrue("text " + id, s.length() > 0);
                for (int i = 0; i < s.length(); i++) {
                    char c = s.charAt(i);
                    if (c != ' ' && c != '\n') {
                        int g = c < GameCanvas.fonts[0].charMap.length ? GameCanvas.fonts[0].charMap[c] & 0xff : 0;
                        assertTrue("text " + id + " char '" + c + "'", g != 0 || c == '0');
                        for (int f = 0; f < 3; f++) {
                            assertTrue("font " + f + " glyph '" + c + "'", GameCanvas.fonts[f].getPartCount(g) > 0);
                        }
                    }
                }
            }
            assertEquals("block " + block, block == 0, GameUtil.getString(41).equals(menuText));
        }
        // /4 and /5: every entry opens as an image or parses as a sprite.
        for (int p = 4; p <= 5; p++) {
            GameUtil.openPack("/" + p);
            for (int i = 0; i < GameUtil.count; i++) {
                byte[] b = GameUtil.loadData(i);
                if (b[0] == (byte) 0x89) {
                    assertTrue(GameUtil.loadImage(i).getWidth() > 0);
                } else {
                    Sprite sp = new Sprite();
                    sp.load(b, 0, 0, -1);
                    assertTrue("/" + p + " entry " + i, sp.getFrameWidth(0) > 0);
                }
            }
            GameUtil.closePack();
        }
        // /7: every sound loads and MicroEmulator's Player opens it.
        for (int i = 0; i < 9; i++) {
            SoundPlayer.loadSound("/7", i);
            assertEquals("audio/midi", SoundPlayer.soundTypes[i]);
            SoundPlayer.setTrack(i, 0);
            assertEquals("sound " + i, i, SoundPlayer.getCurrentIndex(0));
            assertEquals(Player.PREFETCHED, SoundPlayer.currentPlayer.getState());
        }
    }
}
