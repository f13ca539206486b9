import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Menu text and cursor, and the game's fonts and sprites drawing through Sprite. */
public class TextTest {

    /** A black 240x40 image to draw on. */
    private static Image black() {
        Image img = Image.createImage(240, 40);
        img.getGraphics().fillRect(0, 0, 240, 40);
        return img;
    }

    /** Columns of img that hold a non-black pixel: {first, last}, or {-1, -1}. */
    private static int[] inkColumns(Image img) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        int first = -1;
        int last = -1;
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xffffff) != 0) {
                int x = i % w;
                first = first < 0 || x < first ? x : first;
                last = Math.max(last, x);
            }
        }
        return new int[] {first, last};
    }

    @Test
    public void menuCursorFollowsKeysAndTouchesAndTextDraws() throws Exception {
        GameDriver.toMainMenu(false);
        GameDriver.key('8');
        assertEquals("cursor down with 8", 1, GameCanvas.selectionIndex[0]);
        GameDriver.key('2');
        assertEquals("cursor up with 2", 0, GameCanvas.selectionIndex[0]);
        // Holding a touch on row 3 moves the cursor there; letting go selects it (options).
        GameDriver.canvas().pointerPressed(120, 175);
        Thread.sleep(300);
        assertEquals("cursor on the touched row", 3, GameCanvas.selectionIndex[0]);
        GameDriver.canvas().pointerReleased(120, 175);
        assertTrue("options", GameDriver.waitFor(18, 5000));

        // The game stands still while hidden, so Sprite's shared state is the test's.
        GameDriver.canvas().hideNotify();
        Thread.sleep(300);
        Sprite font = GameCanvas.fonts[1];
        String s = GameUtil.getString(144);
        font.measureText(s, 0, s.length());
        int w = Sprite.lastWidth;
        assertTrue(w > s.length());
        font.measureText(s + " " + s, 0, 2 * s.length() + 1);
        assertEquals(2 * w + font.metrics[3], Sprite.lastWidth);

        Image img = black();
        font.setPalette(0);
        font.drawString(img.getGraphics(), s, 120, 20, Graphics.HCENTER | Graphics.VCENTER, false);
        int[] ink = inkColumns(img);
        assertTrue("centred text drawn from x " + ink[0], ink[0] >= 120 - w / 2 && ink[0] < 120 - w / 2 + 3);
        assertTrue("to x " + ink[1], ink[1] <= 120 + w / 2 && ink[1] > 120 + w / 2 - 5);

        // The menu row highlight (sprite 38, frame 8) drawn where the menus put it.
        Sprite ui = GameCanvas.sprites[38];
        img = black();
        ui.drawFrame(img.getGraphics(), 8, 32, 10, 0);
        ink = inkColumns(img);
        assertEquals(32, ink[0]);
        assertEquals(32 + ui.getFrameWidth(8) - 1, ink[1]);
        GameDriver.canvas().showNotify();
    }
}
