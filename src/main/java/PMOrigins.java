import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas and runs its thread while the application is active.
 */
public class PMOrigins extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        // A resume shows the same canvas again and restarts its thread.
        if (canvas == null) {
            Platform.display = Display.getDisplay(this);
            canvas = new GameCanvas(this, Platform.display);
        }
        Platform.display.setCurrent(canvas);
        canvas.startThread();
    }

    protected void pauseApp() {
        canvas.stopThread();
    }

    public void destroyApp(boolean unconditional) {
        canvas.stopThread();
    }
}
