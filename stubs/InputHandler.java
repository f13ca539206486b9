import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the "more games" promotion portal, an outside ad service that is not part of the
 * game and is not rebuilt. It offers itself to the main menu, shows one plain page that says it
 * is a stand-in, and reports done on a key or a touch, so that the game's way into the portal
 * (states 4, 6, 7 and 8) and back to the main menu runs. It also takes the pointer events that
 * the canvas passes on from every screen.
 */
final class InputHandler {
    private static int width;
    private static int height;
    /** Title the game hands over when it opens the page. */
    private static String title;
    /** True while the page is shown. */
    private static boolean shown;
    /** A touch on the page; the next handleKey reports done. */
    private static boolean touched;

    /**
     * Called once at boot with the MIDlet, its Display and the screen size.
     */
    static void init(MIDlet midlet, Display display, int screenWidth, int screenHeight) {
        width = screenWidth;
        height = screenHeight;
    }

    /**
     * The stand-in has nothing to load.
     */
    static boolean isLoaded() {
        return true;
    }

    /**
     * True, so the main menu shows the portal entry.
     */
    static boolean isSupported() {
        return true;
    }

    /**
     * The game waits for this before it opens the portal.
     */
    static boolean isReady() {
        return true;
    }

    /**
     * Opens the page with the given title. The stand-in has one page, so the second argument is
     * not used.
     */
    static void showText(String text, int page) {
        title = text;
        shown = true;
        touched = false;
    }

    /**
     * Opens the page again.
     */
    static void refresh() {
        shown = true;
        touched = false;
    }

    /**
     * Draws the page over the whole screen.
     */
    static void draw(Graphics g) {
        Font font = Font.getDefaultFont();
        int lineHeight = font.getHeight();
        g.setClip(0, 0, width, height);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.setFont(font);
        int y = height / 3;
        if (title != null) {
            g.drawString(title, width / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight * 2;
        }
        g.drawString("Stand-in for the", width / 2, y, Graphics.TOP | Graphics.HCENTER);
        g.drawString("\"more games\" portal.", width / 2, y + lineHeight, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Press a key or tap", width / 2, y + lineHeight * 3, Graphics.TOP | Graphics.HCENTER);
        g.drawString("to go back.", width / 2, y + lineHeight * 4, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Takes the game's portal key for this frame (0 = none) and returns true once the page is
     * done: after any key or a touch.
     */
    static boolean handleKey(byte key) {
        if (key != 0 || touched) {
            shown = false;
            touched = false;
            return true;
        }
        return false;
    }

    /**
     * A touch pressed while the page is shown ends it. The page acts on the press, so that the
     * release falls on the loading screen 12, which ignores touches: acting on the release would
     * leave its point for the main menu's rows to take as a tap.
     */
    static void onPress(int x, int y) {
        if (shown) {
            touched = true;
        }
    }

    /**
     * The page ends on the press (see onPress).
     */
    static void onRelease(int x, int y) {
    }
}
