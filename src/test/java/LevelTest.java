/*
 * Plays the game through the Play helpers and GameHarness, checking game fields after key presses.
 * A single new game is started once for the class, and the tests run in name order on that one
 * game, so each test begins where the previous one left the player. That order is why the test
 * named with "a" sees the untouched opening map and why the other tests enter their level first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The map, its doors, the opening of a new game and the 39 levels, played with the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    /** A way through each level, ending in its gate. */
    static final String[] SOLUTIONS = {null,
        "U5 L1 R4 D3 L1 U6", "U6 L2 R6 U1 L1 U1", "U7 L1 U1 R1 L4 R4 U1",
        "L4 U1 R4 U6 L3 U1 R3 U1", "L4 U1 R5 U5 R1 L4 U4 L1 R4 U4 L4 R4 U1", "L3 R2 U6 R1 U1 L1 U1",
        "L2 U2 R4 U1 L1 U4 L4 U1 R4 U1", "L3 U6 R4 L1 U2", "U2 R4 L1 U2", "U3 L2 D2 L1 D2 L2 U1 L2 R1 U2",
        "R4 L4 U7 R4 L1 U1", "L1 R3 U7 L2 R2 D7 R6 U7 R1 U1", "R3 U3 D1 L1 D1 L1 U5 R1 U1 R2 U1",
        "U3 R7 D2 L1 U6 L1 U1", "D3 R5 D4 L3 U2", "U5 L2 U1 R4 D3 U5", "L3 U1 R5 L1 U3 U4 L3 U1 R3 U1",
        "U2 L1 R4 U3 L5 U1 R4 U2", "U2 R2 D4 R5 L1 U2", "R4 U6 L2 U2", "L2 U7 R5 D4 U4 L1 U1",
        "U5 L1 R4 U3", "U2 C U1 R2 U4 L1 U1", "U6 L1 U1 D1 R6 L2 U2", "U7 R1 U1 L1 R2 D1 L7 R5 U2",
        "L4 U1 R4 U6 R1 L5 U1 R4 U1", "L4 U1 R5 U5 R1 L4 U4 L1 R6 L2 U4 L3 R3 U1",
        "L3 R2 U6 R2 U1 L6 R4 U1", "L2 U2 R4 U1 L1 U4 R2 L6 U1 R4 U1", "U2 L2 R7 L2 U2",
        "U3 L2 D2 L1 D2 L2 U1 R1 L3 R1 U2", "R4 L4 U6 R5 U1 L6 R4 U1", "R6 U2 L4 D1 L1 U6 L1 R4 U1",
        "U6 R7 D1 U2 L2 U1", "D3 L1 D4 R7 L4 U2", "U3 L2 U3 R4 U2", "D1 R4 U8 L6 R4 U1",
        "R4 U6 L6 R4 U2", "L2 U6 R1 U1 R4 U1"};

    @BeforeClass
    public static void newGame() {
        // Shared by every test below; no test restarts the game.
        Play.newGame();
    }

    @Test
    public void aNewGameOpensOnTheSavedMap() {
        assertEquals(0, Play.i("currentLevel"));
        // Reference equality: on the map the live tile array is the saved map array itself.
        assertTrue(Play.g("tiles") == Play.g("savedTiles"));
        assertEquals("9,8", Play.at());
    }

    @Test
    public void closedDoorTellsTheSkullsItNeedsAndAnOpenOneLeadsToItsLevel() {
        Play.go("R5 U6 L12");
        GameHarness.press(Play.UP);
        // State 66 is the dialog state that the hint and minimap tests also wait for; dialogType
        // tells the dialogs apart.
        Play.until("door 2 tells the skulls it needs", () -> GameHarness.state() == 66);
        assertEquals(1, Play.i("dialogType"));
        Play.closeDialog();
        // With the dialog closed, these steps reach the open door beside door 2, which leads to
        // level 1.
        Play.go("L1 U1");
        assertEquals(1, Play.i("currentLevel"));
    }

    @Test
    public void levelsCanAllBeFinishedAndLeadBackBelowTheirDoors() {
        // Read once, as a reference to the game's own array, so the times written during the loop
        // show up in it.
        int[] best = (int[]) Play.g("bestTimes");
        for (int level = 1; level < SOLUTIONS.length; level++) {
            Play.enter(level);
            Play.keys(SOLUTIONS[level]);
            Play.until("level " + level + " shows its time", () -> GameHarness.state() == 10);
            // The time shown must already equal the stored best time, so the finish has updated
            // bestTimes before state 10 shows.
            assertEquals("the time shown is the best time of level " + level, best[level], Play.i("elapsedTime"));
            // The return to the map comes after the time screen, so the position is read only once
            // play has settled.
            Play.until("play goes on", Play::settled);
            assertEquals("level " + level + " ends on the map", 0, Play.i("currentLevel"));
            assertTrue("best time of level " + level, best[level] > 0);
            // The player comes back one row below the level's door, as belowDoor works out.
            assertEquals(belowDoor(level), Play.at());
        }
    }

    @Test
    public void hintTileShowsTheLevelHint() {
        Play.enter(1);
        Play.go("L2 U7 L1");
        assertEquals("the wall at 0,1 stops the step left", "1,1", Play.at());
        Play.go("R1");
        GameHarness.press(Play.UP);
        Play.until("the hint shows", () -> GameHarness.state() == 66);
        assertTrue(((String) Play.g("hintText")).startsWith("Take every skull."));
        Play.closeDialog();
    }

    @Test
    public void pauseMenuLeadsBackToTheMapAndItsKeysMoveNothing() {
        Play.enter(1);
        Play.go("U1");
        GameHarness.press(Play.RIGHT_SOFT);
        Play.until("the pause menu shows", () -> GameHarness.state() == 2 && Play.i("menuState") == 1);
        GameHarness.press(Play.DOWN);
        GameHarness.press(Play.DOWN);
        GameHarness.press(Play.UP);
        GameHarness.press(Play.FIRE);
        // If the menu opens on its first item, down, down, up ends on the second, and picking it
        // returns to the map below door 1.
        Play.until("the map waits for a key", () -> Play.i("currentLevel") == 0 && Play.settled());
        assertEquals(belowDoor(1), Play.at());
    }

    @Test
    public void key3ShowsTheBannersInALevelAndKey5TheMinimapOnTheMap() {
        Play.enter(1);
        Play.go("U1");
        GameHarness.press(Play.KEY_3);
        assertTrue("key 3 slides the banners out at once", Play.i("bannerOffset") > 0);
        // 63 is the offset at which the banners stop sliding.
        Play.until("the banners are out", () -> Play.i("bannerOffset") == 63);
        GameHarness.press(Play.UP);
        assertEquals("a step hides the banners", 0, Play.i("bannerOffset"));
        // Level 0 is the map, where key 5 opens the minimap (dialogType 4).
        Play.enter(0);
        GameHarness.press(Play.KEY_5);
        Play.until("the minimap shows", () -> GameHarness.state() == 66 && Play.i("dialogType") == 4);
        GameHarness.press(Play.RIGHT_SOFT);
        Play.until("play goes on", Play::settled);
    }

    /** The tile below the map's door to the level, as "x,y". */
    private static String belowDoor(int level) {
        // Kind 11 is a door; the door matched is the one whose number is this level.
        Object door = GameHarness.call("GameCanvas", "findSpriteByKind", 11, level);
        // Up lowers y, so the tile below a door at 4,2 is "4,3".
        return Play.of(door, "tileX") + "," + (Play.of(door, "tileY") + 1);
    }
}
