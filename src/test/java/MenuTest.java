/*
 * Plays the game in German, language entry 3 of the first menu, and checks four things: the menu
 * strings against res/text/menu_de.txt, the title letters flying in, the paged instructions
 * dialog, and the way from the pause menu to the main menu and its new-game warning.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import org.junit.Test;

/** The menus, the title screen and a long dialog, in the language a player picks. */
public class MenuTest {
    @Test
    public void germanMenusTitleLettersPagedInstructionsAndTheNewGameWarning() throws Exception {
        // Read relative to the working directory, so the test runs from the project root; each
        // file line must land at the same index of menuStrings.
        List<String> german = Files.readAllLines(Paths.get("res/text/menu_de.txt"), StandardCharsets.UTF_8);
        GameHarness.start();
        GameHarness.toMainMenu(3);
        assertEquals(german.get(13), ((String[]) Play.g("menuStrings"))[13]);

        GameHarness.press(Play.FIRE);
        Play.until("the title scrolls in", () -> GameHarness.state() == 88);
        boolean flying = false;
        // Row 0 of textOffsets holds the title letters' offsets, and a negative one shows a letter
        // still away from its place.
        for (int offset : ((int[][]) Play.g("textOffsets"))[0]) {
            flying |= offset < 0;
        }
        assertTrue("the letters start away from their place", flying);
        Play.until("the opening shows the instructions", () -> GameHarness.state() == 66);
        Object dialog = Play.g("dialog");
        // The flag with value 2 marks a dialog with more than one page, where the right soft key
        // pages and the left soft key closes.
        assertEquals(2, (Integer) GameHarness.invoke(dialog, "getFlags") & 2);
        GameHarness.press(Play.RIGHT_SOFT);
        // The first press moves topLine forward and the second wraps it back to 0, so the
        // instructions fill exactly two pages.
        assertTrue(Play.of(dialog, "topLine") > 0);
        GameHarness.press(Play.RIGHT_SOFT);
        assertEquals(0, Play.of(dialog, "topLine"));
        Play.closeDialog();
        Play.until("the opening ends", Play::settled);

        // The right soft key during play opens the pause menu, menuState 1; its second item leads
        // to the main menu.
        GameHarness.press(Play.RIGHT_SOFT);
        Play.until("the pause menu shows", () -> GameHarness.state() == 2 && Play.i("menuState") == 1);
        GameHarness.press(Play.DOWN);
        GameHarness.press(Play.FIRE);
        Play.until("the main menu shows", () -> Play.i("menuState") == 0);
        // The main menu's second item leads to menuState 3, the warning, and FIRE on its first
        // item cancels back to 0.
        GameHarness.press(Play.DOWN);
        GameHarness.press(Play.FIRE);
        assertEquals(3, Play.i("menuState"));
        GameHarness.press(Play.FIRE);
        assertEquals("cancel leads back", 0, Play.i("menuState"));
    }
}
