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
        "U5 L1 R4 D3 L1 U6", "U6 L2 U1 D1 R6 U1 L1 U1", "U7 L1 U1 R1 L4 R4 U1",
        "L4 U1 R4 U6 L3 U1 R3 U1", "L4 U1 R5 U5 R1 L4 U4 L1 R4 U4 L4 R4 U1", "L3 R2 U6 R1 U1 L1 U1",
        "L2 U2 R4 U1 L1 U4 L4 U1 R4 U1", "L3 U6 R4 L1 U2", "U2 R4 L1 U2", "U3 L2 D2 L1 D2 L2 U1 L2 R1 U2",
        "R4 L4 U7 R4 L1 U1", "L1 R3 U7 L2 R2 D7 R6 U7 R1 U1", "R3 U3 D1 L1 D1 L1 U5 R1 U1 R2 U1",
        "U3 R7 D2 L1 U6 L1 U1", "D3 R5 D4 L3 U2", "U5 L2 U1 R4 D3 U5", "L3 U1 R5 L1 U3 U4 L3 U1 R3 U1",
        "U2 L1 R4 U3 L5 U1 R4 U2", "U2 R2 D4 R5 L1 U2", "R4 U6 L2 U2", "L2 U7 R5 D4 U4 L1 U1",
        "U5 L1 R4 U3", "U2 C U1 R2 U4 L1 U1", "U6 L2 U1 D1 R7 L2 U2", "U7 R1 U1 L1 R2 D1 L7 R5 U2",
        "L4 U1 R4 U6 R1 L5 U1 R4 U1", "L4 U1 R5 U5 R1 L4 U4 L1 R6 L2 U4 L5 R5 U1",
        "L3 R2 U6 R2 U1 L7 R5 U1", "L2 U2 R4 U1 L1 U4 R2 L6 U1 R4 U1", "U2 L2 U1 D1 R7 L2 U2",
        "U3 L2 D2 L1 D2 L2 U1 R1 L3 R1 U2", "R4 L4 U6 R5 U1 L7 R5 U1", "R6 U2 L4 D1 L1 U6 L2 R5 U1",
        "U7 R7 D2 U2 L2 U1", "D3 L1 D4 R7 L4 U2", "U3 L2 U3 R4 U2", "D1 R4 U8 L7 R5 U1",
        "R4 U6 L6 R4 U2", "L2 U7 R5 U1"};

    @BeforeClass
    public static void newGame() {
        Play.newGame();
    }

    @Test
    public void aNewGameOpensOnTheSavedMap() {
        assertEquals(0, Play.i("currentLevel"));
        assertTrue(Play.g("tiles") == Play.g("savedTiles"));
        assertEquals("9,8", Play.at());
    }

    @Test
    public void closedDoorTellsTheSkullsItNeedsAndAnOpenOneLeadsToItsLevel() {
        Play.go("R5 U6 L12");
        GameHarness.press(Play.UP);
        Play.until("door 2 tells the skulls it needs", () -> GameHarness.state() == 66);
        assertEquals(1, Play.i("dialogType"));
        Play.closeDialog();
        Play.go("L1 U1");
        assertEquals(1, Play.i("currentLevel"));
    }

    @Test
    public void levelsCanAllBeFinishedAndLeadBackBelowTheirDoors() {
        int[] best = (int[]) Play.g("bestTimes");
        for (int level = 1; level < SOLUTIONS.length; level++) {
            Play.enter(level);
            Play.go(SOLUTIONS[level]);
            assertEquals("level " + level + " ends on the map", 0, Play.i("currentLevel"));
            assertTrue("best time of level " + level, best[level] > 0);
            Object door = GameHarness.call("GameCanvas", "findSpriteByKind", 11, level);
            assertEquals(Play.of(door, "tileX") + "," + (Play.of(door, "tileY") + 1), Play.at());
        }
    }

    @Test
    public void hintTileShowsTheLevelHint() {
        Play.enter(1);
        Play.go("L1 U7");
        GameHarness.press(Play.UP);
        Play.until("the hint shows", () -> GameHarness.state() == 66);
        assertTrue(((String) Play.g("hintText")).startsWith("Take every skull."));
        Play.closeDialog();
    }
}
