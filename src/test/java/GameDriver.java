/**
 * Test helper: starts the MIDlet in MicroEmulator without a window (org.microemu.app.Headless)
 * and plays it through the canvas's own key and pointer handlers, as a player would.
 */
final class GameDriver {

    private static boolean started;

    /** Starts the game once per test JVM (surefire forks a JVM per test class). */
    static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        System.setProperty("java.awt.headless", "true");
        Thread t = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "GloftNSR2"});
            }
        });
        t.setDaemon(true);
        t.start();
    }

    static GameCanvas canvas() {
        return GloftNSR2.screen;
    }

    /** Waits until the game shows the given screen; false after the timeout. */
    static boolean waitFor(int screen, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (GloftNSR2.screen != null && GameCanvas.screenId == screen) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Starts the game and waits for the main menu, answering the sound prompt with the given row. */
    static void toMainMenu(boolean sound) throws InterruptedException {
        start();
        if (!waitFor(14, 30000)) {
            throw new AssertionError("no sound prompt, screen " + GameCanvas.screenId);
        }
        if (sound) {
            key('8');
        }
        key('5');
        if (!waitFor(15, 30000)) {
            throw new AssertionError("no title screen, screen " + GameCanvas.screenId);
        }
        key('5');
        if (!waitFor(16, 10000)) {
            throw new AssertionError("no main menu, screen " + GameCanvas.screenId);
        }
    }

    /** Presses and releases a key, holding each for a few frames. */
    static void key(int code) throws InterruptedException {
        Thread.sleep(150);
        canvas().keyPressed(code);
        frames();
        canvas().keyReleased(code);
        frames();
    }

    /** Taps the screen at (x, y). */
    static void tap(int x, int y) throws InterruptedException {
        Thread.sleep(150);
        GloftNSR2.screen.pointerPressed(x, y);
        frames();
        GloftNSR2.screen.pointerReleased(x, y);
        frames();
    }

    /**
     * Waits at least 150 ms and until a fourth frame starts: a touch is taken in one frame's
     * paint, copied to the key snapshot in the next and acted on in the third; on a slow machine
     * a release and the next press must not fall between the same two frames either.
     */
    private static void frames() throws InterruptedException {
        int start = GameCanvas.frameCounter;
        long end = System.currentTimeMillis() + 5000;
        Thread.sleep(150);
        while (GameCanvas.frameCounter - start < 4 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }
}
