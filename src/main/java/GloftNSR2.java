/*
 * MIDlet lifecycle: the first start builds and initializes one GameCanvas, every start resumes it,
 * pause pauses it, and destroy quits it if it exists, then notifies the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftNSR2 extends MIDlet  {

    static GameCanvas screen = null;
    static Display display;
    static GloftNSR2 instance = null;

    public GloftNSR2() {
        instance = this;
    }

    @Override
    public void startApp() {
        // Only the first start initializes the canvas; starts after a pause reuse it.
        if (screen == null) {
            screen = new GameCanvas(this, Display.getDisplay(this));
            screen.initGame();
        }
        screen.resumeGame();
    }

    @Override
    public void pauseApp() {
        screen.pauseGame();
    }

    @Override
    public void destroyApp(boolean unconditional) {
        if (screen != null) {
            GameCanvas.quit();
        }
        notifyDestroyed();
    }
}
