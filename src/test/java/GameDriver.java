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
        Thread.sleep(150);
        canvas().keyReleased(code);
        Thread.sleep(250);
    }

    /** Taps the screen at (x, y). */
    static void tap(int x, int y) throws InterruptedException {
        Thread.sleep(150);
        GloftNSR2.screen.pointerPressed(x, y);
        Thread.sleep(150);
        GloftNSR2.screen.pointerReleased(x, y);
        Thread.sleep(250);
    }

    /** From the main menu: CAREER (past its story intro on a first visit), then its WORLDS row. */
    static void toWorldSelect() throws InterruptedException {
        tap(120, 125);
        if (waitFor(22, 5000)) {
            tap(210, 310);
        }
        waitFor(23, 5000);
        tap(120, 109);
        waitFor(26, 5000);
    }

    /**
     * From the main menu: the cheat (2, 1, 6, 8, then 3) opens every track; the career hub's world
     * select and track select start the race on the given track; its loader, event card and intro
     * are passed with select until the race screen (50) shows.
     */
    static void toRace(int world, int track) throws InterruptedException {
        key('2'); key('1'); key('6'); key('8'); key('3');
        toWorldSelect();
        for (int i = 0; i < world; i++) {
            key('6');
        }
        key('5');
        waitFor(27, 5000);
        for (int i = 0; i < track; i++) {
            key('6');
        }
        key('5');
        long end = System.currentTimeMillis() + 60000;
        while (GameCanvas.screenId != 50 && System.currentTimeMillis() < end) {
            int s = GameCanvas.screenId;
            if (s == 41 || s == 22 || s == 48 || s == 49) {
                key('5');
            }
            Thread.sleep(50);
        }
    }

    /**
     * Drives as a player watching the car: holds 4 (left) or 6 (right) while the car is off the
     * road's middle, until the screen is one of the given ones or the time runs out; returns the
     * screen reached.
     */
    static int drive(long millis, int... screens) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        int held = 0;
        try {
            while (System.currentTimeMillis() < end) {
                int s = GameCanvas.screenId;
                for (int i = 0; i < screens.length; i++) {
                    if (s == screens[i]) {
                        return s;
                    }
                }
                int lateral = GameCanvas.player.lateral;
                int want = s != 50 ? 0 : lateral > 30 ? '4' : lateral < -30 ? '6' : 0;
                if (want != held) {
                    if (held != 0) {
                        canvas().keyReleased(held);
                    }
                    if (want != 0) {
                        canvas().keyPressed(want);
                    }
                    held = want;
                }
                Thread.sleep(30);
            }
        } finally {
            if (held != 0) {
                canvas().keyReleased(held);
            }
        }
        return GameCanvas.screenId;
    }

    /**
     * Waits up to 5 s for more than 20 pixels of colour rgb in the rectangle of the emulator's
     * screen (176 x 220 without a window: the rectangle is cut to it), as the game paints it.
     */
    static boolean inkShows(int x, int y, int w, int h, int rgb) throws Exception {
        java.lang.reflect.Field f = org.microemu.app.Common.class.getDeclaredField("emulatorContext");
        f.setAccessible(true);
        java.awt.image.BufferedImage screen = (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage)
                ((org.microemu.EmulatorContext) f.get(org.microemu.MIDletBridge.getMicroEmulator()))
                .getDisplayComponent().getDisplayImage()).getImage();
        for (int t = 0; t < 50; t++, Thread.sleep(100)) {
            int n = 0;
            for (int j = y; j < Math.min(y + h, screen.getHeight()); j++) {
                for (int i = x; i < Math.min(x + w, screen.getWidth()); i++) {
                    n += (screen.getRGB(i, j) & 0xffffff) == rgb ? 1 : 0;
                }
            }
            if (n > 20) {
                return true;
            }
        }
        return false;
    }

    /** Holds a key down until the race is finished or the time runs out; true if it finished. */
    static boolean holdUntilFinished(int code, long millis) throws InterruptedException {
        canvas().keyPressed(code);
        long end = System.currentTimeMillis() + millis;
        while (!GameCanvas.raceFinished && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        canvas().keyReleased(code);
        return GameCanvas.raceFinished;
    }
}
