/*
 * Builds Font, Dialog and MenuList objects by reflection in the class loader of the game's loaded
 * font, so they are the running game's own classes. The font is taken from GameCanvas once it has
 * loaded, and every width is measured with the game's stringWidth.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Font, MenuList and Dialog, made in the running game's class loader with the game's font. */
public class TextTest {
    /**
     * Shared by every test; set in startGame before any test runs.
     */
    private static Object font;

    @BeforeClass
    public static void startGame() {
        GameHarness.start();
        GameHarness.waitUntil("the font loads", () -> GameHarness.get("GameCanvas", "font") != null,
                60000);
        font = GameHarness.get("GameCanvas", "font");
    }

    /**
     * Uses whichever constructor getConstructors lists first, so the arguments must match that
     * constructor's parameters in order.
     */
    private static Object make(String cls, Object... args) throws Exception {
        return font.getClass().getClassLoader().loadClass(cls).getConstructors()[0]
                .newInstance(args);
    }

    private static int width(String text) {
        return (Integer) GameHarness.invoke(font, "stringWidth", text);
    }

    /**
     * Scrolls by one step with argument 2 and returns the new topLine.
     */
    private static int topLine(Object dialog) {
        GameHarness.invoke(dialog, "scroll", 2);
        return (Integer) GameHarness.field(dialog, "topLine");
    }

    @Test
    public void digitsAdvanceSixPixels() {
        // Three digits measure 17 pixels, one less than three 6-pixel advances.
        assertEquals(17, width("007"));
    }

    @Test
    public void dialogWrapsWithinTheBoxAndPagesLongText() throws Exception {
        String text = "Push the crates onto the plates to open the door, then leave the room.";
        // The text is doubled and ends with a word wider than the box, which must be broken inside
        // the word.
        text = text + ' ' + text + " Aneverendingwordmuchwiderthanthewholepanelofthisdialog.";
        Object dialog = make("Dialog", text, null, 170, 60, font);
        String[] lines = (String[]) GameHarness.field(dialog, "lines");
        assertTrue(lines.length > 5);
        for (int i = 0; i < lines.length; i++) {
            // Each line fits the 170-pixel box less 8 pixels of margin.
            assertTrue(lines[i], width(lines[i]) <= 170 - 8);
        }
        // Compared without spaces, the joined lines equal the text, so wrapping drops no
        // character, not even where the long word is split.
        assertEquals(text.replace(" ", ""), String.join("", lines).replace(" ", ""));

        GameHarness.invoke(dialog, "layout");
        assertEquals(2, (Integer) GameHarness.invoke(dialog, "getFlags") & 2);
        assertEquals(60, GameHarness.field(dialog, "height"));
        int page = topLine(dialog);
        int pages = 1;
        // Each scroll moves topLine on by one page until it wraps to 0, and the number of pages is
        // the line count divided by the page, rounded up. With 13 lines at 4 a page, topLine goes
        // 4, 8, 12, then 0: four pages, and (13 + 3) / 4 = 4.
        for (int top = page; top != 0; top = topLine(dialog)) {
            assertEquals(page * pages++, top);
        }
        assertEquals((lines.length + page - 1) / page, pages);

        // With 204 pixels of room, a short text needs no paging: its flags are 0 and the box
        // shrinks to under 30 pixels.
        Object shortDialog = make("Dialog", "Well done!", null, 170, 204, font);
        GameHarness.invoke(shortDialog, "layout");
        assertEquals(0, GameHarness.invoke(shortDialog, "getFlags"));
        assertTrue((Integer) GameHarness.field(shortDialog, "height") < 30);
    }

    @Test
    public void menuSelectionWrapsAndItemBoxesFit() throws Exception {
        Object menu = make("MenuList", "Quit the game?", new String[] {"Yes", "No", "Later"}, font, 3);
        // From the first item, a step of 0 wraps to the last item, index 2, and a step of 1 wraps
        // back to 0, so both ends wrap.
        GameHarness.invoke(menu, "moveSelection", 0);
        assertEquals(2, GameHarness.field(menu, "selected"));
        GameHarness.invoke(menu, "moveSelection", 1);
        assertEquals(0, GameHarness.field(menu, "selected"));

        int width = (Integer) GameHarness.field(menu, "width");
        int height = (Integer) GameHarness.field(menu, "height");
        int bottom = 0;
        // Each item box, as x, y, width and height, must lie inside the menu and start no higher
        // than the previous box's bottom.
        for (int i = 0; i < 3; i++) {
            int[] box = (int[]) GameHarness.invoke(menu, "getItemBounds", i);
            assertTrue(box[0] >= 0 && box[1] >= bottom && box[0] + box[2] <= width
                    && box[1] + box[3] <= height);
            bottom = box[1] + box[3];
        }
    }
}
