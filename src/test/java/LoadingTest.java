import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The loading screen reads all of res.dat, then the intro plays and the language menu shows. */
public class LoadingTest {
    @Test
    public void theBarOnlyGrowsThenTheIntroPlaysAndTheLanguageMenuShows() {
        GameHarness.start();
        int shown = 0;
        while (GameHarness.state() == 0) {
            int progress = Play.i("loadProgress");
            assertTrue("the bar went back from " + shown + " to " + progress, progress >= shown);
            shown = progress;
        }
        assertEquals(64, Play.i("loadProgress"));
        Object canvas = Play.g("instance");
        int[] frame = {0};
        Play.until("the intro plays its frames", () -> {
            frame[0] = Math.max(frame[0], (Integer) GameHarness.field(canvas, "frameIndex"));
            return GameHarness.state() != 11;
        });
        assertTrue(frame[0] >= 2);
        GameHarness.toMainMenu(0);
        // The last images of res.dat, read after the intro.
        assertNotNull(Play.g("spriteSheet"));
        assertNotNull(Play.g("blinkImage"));
    }
}
