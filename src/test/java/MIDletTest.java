/*
 * Drives the running MIDlet through MicroEmulator's MIDletBridge. Once the menus show, pausing
 * must end the canvas thread, and resuming must start a new thread on the same canvas instance.
 * The quit menu, opened with the right soft key, then ends the MIDlet: the canvas drops its thread
 * reference and the resumed thread dies later.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class MIDletTest {
    @Test
    public void resumeRestartsTheThreadAndQuitEndsTheMidlet() throws Exception {
        GameHarness.start();
        Object canvas = GameHarness.get("GameCanvas", "instance");
        // The canvas thread runs the loading screen and the intro up to the menus.
        GameHarness.toMainMenu(0);
        // Kept before pausing, so the test can wait for this thread to die and then compare it
        // with the one startApp makes.
        Thread thread = (Thread) GameHarness.field(canvas, "thread");

        MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        access.pauseApp();
        GameHarness.waitUntil("the thread stops on pause", () -> !thread.isAlive(), 5000);
        access.startApp();
        // Resuming reuses the canvas instance rather than building a new one.
        assertSame(canvas, GameHarness.get("GameCanvas", "instance"));
        Thread resumed = (Thread) GameHarness.field(canvas, "thread");
        assertNotSame(thread, resumed);

        GameHarness.press(Play.RIGHT_SOFT);
        GameHarness.waitUntil("the quit menu shows", () -> menuState() == 2, 5000);
        // DOWN then FIRE picks the second item of the quit menu, which ends the MIDlet.
        GameHarness.press(Play.DOWN);
        GameHarness.press(Play.FIRE);
        // The MIDlet counts as ended once the current MIDlet's class is no longer PMOrigins.
        GameHarness.waitUntil("the MIDlet ends", () -> !MIDletBridge.getCurrentMIDlet().getClass()
                .getName().equals("PMOrigins"), 5000);
        assertNull(GameHarness.field(canvas, "thread"));
        // A repaint of the hidden canvas waits until MicroEmulator interrupts the thread, 5 s on.
        GameHarness.waitUntil("the thread stops", () -> !resumed.isAlive(), 10000);
    }

    /**
     * Reads GameCanvas.menuState by reflection; this test takes 2 as the quit menu.
     */
    private static int menuState() {
        return (Integer) GameHarness.get("GameCanvas", "menuState");
    }
}
