/*
 * Plays one game, started once for the whole class, and meets each kind of map object in its
 * level. Levels are entered directly through changeLevel, and the player walks with arrow moves.
 * Each test then checks the player's tile, sprites found by kind and tile, map tiles, the icon bar
 * or canvas fields. All tests share this one game, so each test begins by entering the level it
 * needs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The objects on the map, each met in its level as a player meets it. */
public class SpriteTest {
    @BeforeClass
    public static void newGame() {
        Play.newGame();
    }

    @Test
    public void walkingStopsAtTheBorderAWallAndAFence() {
        Play.enter(3);
        // The border stops the walk at column 0, whatever presses remain.
        Play.go("L6");
        assertEquals("0,8", Play.at());
        // Four steps up end on row 5, as the level's wall stops the walk early.
        Play.go("R4 U4");
        assertEquals("4,5", Play.at());
        Play.enter(13);
        Play.go("U3 R2");
        assertEquals("2,5", Play.at());
    }

    @Test
    public void cratesAndBlocksArePushedButNotIntoAWall() {
        Play.enter(2);
        // The fourth step up pushes the crate, kind 13, one tile ahead, to 2,3.
        Play.go("U4");
        assertEquals("2,4", Play.at());
        assertNotNull(Play.sprite(13, 2, 3));
        Play.enter(3);
        // The block, kind 14, ends at 2,5 with the player behind it on 2,6.
        Play.go("L3 U3");
        assertEquals("2,6", Play.at());
        assertNotNull(Play.sprite(14, 2, 5));
    }

    @Test
    public void itemsGoToTheIconBarOrTakeEffect() {
        // The reference is taken once and read after later moves, which relies on the canvas
        // keeping this same array.
        int[] icons = (int[]) Play.g("iconStack");
        Play.enter(4);
        Play.go("L4 U1");
        // The item picked up in level 4 puts icon 0 on the bar; walking on uses it, tile 5,3
        // becomes 59 and the bar is empty again.
        assertEquals(1, Play.i("iconCount"));
        assertEquals(0, icons[0]);
        Play.go("R4 U3");
        assertEquals(59, Play.tile(5, 3));
        assertEquals(0, Play.i("iconCount"));
        Play.enter(16);
        Play.go("U5");
        assertEquals(4, icons[0]);
        assertEquals(13, Play.tile(3, 3));
        assertEquals(14, Play.tile(2, 2));
        Play.enter(18);
        // In level 18 one item turns mirrored on, and a later one turns it off again.
        Play.go("U2 L1");
        assertTrue((Boolean) Play.g("mirrored"));
        Play.go("R3 U3");
        assertFalse((Boolean) Play.g("mirrored"));
        Play.enter(19);
        Play.go("U2");
        assertTrue((Boolean) Play.g("rotated"));
    }

    @Test
    public void switchesActWhilePressedAndRevertWhenLeft() {
        Play.enter(6);
        Play.go("U1 L4 D1");
        // While the switch in level 6 is pressed, tile 5,4 reads 0; stepping off returns it to 59.
        assertEquals(0, Play.tile(5, 4));
        Play.go("U1");
        assertEquals(59, Play.tile(5, 4));
        Play.enter(8);
        Play.go("U1 L4 D1");
        assertEquals(1, Play.tile(7, 3));
        Play.go("U1");
        assertEquals(59, Play.tile(7, 3));
        Play.enter(7);
        Play.go("U3 L2");
        // While pressed, the switch in level 7 keeps a skull, kind 9, at 1,1; once the player
        // leaves, the skull goes again.
        assertNotNull(Play.sprite(9, 1, 1));
        Play.go("D1");
        Play.until("the skull goes again", () -> Play.sprite(9, 1, 1) == null);
        Play.go("R4 U1");
        Play.until("the crate goes", () -> Play.sprite(13, 5, 4) == null);
        Play.enter(10);
        // Looked up once, so targetX is read from the same pit object before and after the step
        // up.
        Object pit = GameHarness.call("GameCanvas", "findSpriteByKind", 10, 1);
        Play.go("L2");
        assertEquals(3, Play.of(pit, "targetX"));
        Play.go("U1");
        assertEquals(2, Play.of(pit, "targetX"));
        Play.enter(11);
        Play.go("R4 U1");
        assertEquals(59, Play.tile(2, 3));
    }

    @Test
    public void aFarSwitchShowsItsTargetAndKey5SkipsThat() {
        // In level 12 the near switch changes tile 3,3 and leaves cameraX at 0, while the far one
        // moves the view to 140 and back.
        Play.enter(12);
        Play.go("R2");
        assertEquals(59, Play.tile(3, 3));
        assertEquals(0, Play.i("cameraX"));
        Play.go("L2");
        GameHarness.press(Play.LEFT);
        Play.until("the view reaches the far gate", () -> Play.i("cameraX") == 140);
        Play.until("the view comes back", Play::settled);
        assertEquals(59, Play.tile(9, 3));
        assertEquals(0, Play.i("cameraX"));

        Play.enter(12);
        GameHarness.press(Play.LEFT);
        Play.until("the far switch acts", () -> Play.i("actionTop") >= 0);
        // KEY_5, pressed once the switch's action is queued, cuts the camera trip short, yet the
        // far tile still changes.
        GameHarness.press(Play.KEY_5);
        int far = 0;
        // Samples cameraX until the game settles, keeping the largest value seen.
        while (!Play.settled()) {
            far = Math.max(far, Play.i("cameraX"));
        }
        assertTrue(far < 140);
        assertEquals(59, Play.tile(9, 3));
    }

    @Test
    public void aPitCarriesToItsTwinAndOutDownwards() {
        Play.enter(9);
        // Two steps up carry the player through the pit pair to 2,2.
        Play.go("U2");
        assertEquals("2,2", Play.at());
    }

    @Test
    public void theShadowTakesTheLastItemOfWhoeverWalksIntoIt() {
        Play.enter(17);
        Play.go("L3 U1");
        assertEquals(1, Play.i("iconCount"));
        Object shadow = Play.g("shadow");
        Object player = Play.g("player");
        // The offset between shadow and player is one tile in one direction, and it picks the key
        // that steps into the shadow.
        int dx = Play.of(shadow, "tileX") - Play.of(player, "tileX");
        int dy = Play.of(shadow, "tileY") - Play.of(player, "tileY");
        assertEquals("the shadow follows to the next tile", 1, Math.abs(dx) + Math.abs(dy));
        Play.go((dx > 0 ? "R" : dx < 0 ? "L" : dy > 0 ? "D" : "U") + "1");
        assertEquals(0, Play.i("iconCount"));
    }

    @Test
    public void aCreatureCatchesThePlayerWhoWaitsThroughTheShakeBeforeTheLevelStartsAgain() {
        Play.enter(20);
        Play.go("U2");
        GameHarness.press(Play.UP);
        // shakeFrames counts down after the catch; while it is above 0, state stays 6 and the
        // player keeps the tile where it was caught.
        Play.until("the creature catches the player", () -> Play.i("shakeFrames") > 0);
        String caught = Play.at();
        while (Play.i("shakeFrames") > 0) {
            assertEquals("the level goes on while the screen shakes", 6, GameHarness.state());
            assertEquals(caught, Play.at());
        }
        // The level restarts with the player back on 3,8.
        Play.until("the level starts again", () -> Play.idle() && Play.at().equals("3,8"));
    }

    @Test
    public void theLastSkullOpensTheGate() {
        Play.enter(1);
        Play.go("U5 L1");
        // Tile 5,0 reads 54 while a skull remains and turns to 53 once the last one is taken.
        assertEquals(54, Play.tile(5, 0));
        Play.go("R4 D3");
        Play.until("the gate opens", () -> Play.tile(5, 0) == 53);
    }
}
