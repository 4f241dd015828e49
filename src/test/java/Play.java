import java.util.function.BooleanSupplier;

/** Plays the running game with its keys, as a player does, and reads its state. */
final class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int KEY_3 = 51, KEY_5 = 53;

    private Play() {
    }

    /** Starts the game, picks English, starts a new game and lets its opening run to its end. */
    static void newGame() {
        GameHarness.start();
        GameHarness.toMainMenu(0);
        GameHarness.press(FIRE);
        until("the opening shows the instructions", () -> GameHarness.state() == 66);
        closeDialog();
        until("the opening ends", Play::settled);
    }

    static void closeDialog() {
        boolean buttons = ((Integer) GameHarness.invoke(g("dialog"), "getFlags") & 2) != 0;
        GameHarness.press(buttons ? LEFT_SOFT : RIGHT_SOFT);
        until("the dialog closes", () -> GameHarness.state() != 66);
    }

    static Object g(String field) {
        return GameHarness.get("GameCanvas", field);
    }

    static int i(String field) {
        return (Integer) g(field);
    }

    static int of(Object sprite, String field) {
        return (Integer) GameHarness.field(sprite, field);
    }

    static int tile(int x, int y) {
        return (Integer) GameHarness.call("GameCanvas", "getTile", x, y);
    }

    /** The player's tile as "x,y". */
    static String at() {
        Object player = g("player");
        return of(player, "tileX") + "," + of(player, "tileY");
    }

    /** The level's own or a spawned sprite of the kind standing on the tile, or null. */
    static Object sprite(int kind, int x, int y) {
        Object[] pool = (Object[]) g("sprites");
        for (int n = i("spriteCount"); --n >= 0;) {
            Object s = pool[n];
            if (of(s, "kind") == kind && of(s, "tileX") == x && of(s, "tileY") == y && of(s, "state") != 16) {
                return s;
            }
        }
        return null;
    }

    /** The game waits for a key: play runs, no script, camera move or animation is pending. */
    static boolean idle() {
        return GameHarness.state() == 6 && i("actionTop") < 0 && g("focusSprite") == null
                && i("targetCameraX") == -1 && i("waitTicks") == 0 && i("undoFrames") == 0
                && of(g("player"), "state") == 0;
    }

    /** Idle twice, 100 ms apart, so a step that ends and queues its effect in one frame is not taken for rest. */
    static boolean settled() {
        if (!idle()) {
            return false;
        }
        try {
            Thread.sleep(100);
        }
        catch (InterruptedException ex) {
            throw new AssertionError(ex);
        }
        return idle();
    }

    static void until(String what, BooleanSupplier cond) {
        GameHarness.waitUntil(what, cond, 60000);
    }

    /** Enters the level the way its door does, and waits until it can be played. */
    static void enter(int level) {
        until("play can go on", Play::settled);
        GameHarness.call("GameCanvas", "changeLevel", level);
        until("level " + level + " starts", () -> i("currentLevel") == level && settled());
    }

    /** Plays the moves and waits for the game again. */
    static void go(String moves) {
        keys(moves);
        until("the game waits for a key after " + moves, Play::settled);
    }

    /**
     * Plays moves such as "U3 L2": one press of the arrow key a step, each once the game waits
     * for a key. C waits until every creature walks left of column 3.
     */
    static void keys(String moves) {
        for (String move : moves.split(" ")) {
            if (move.equals("C")) {
                until("the creatures walk left", () -> {
                    Object[] markers = (Object[]) g("markerSprites");
                    for (int n = i("markerCount"); --n >= 0;) {
                        if (of(markers[n], "cellX") > 2) {
                            return false;
                        }
                    }
                    return true;
                });
                continue;
            }
            int key = new int[] {UP, RIGHT, DOWN, LEFT}["URDL".indexOf(move.charAt(0))];
            for (int n = Integer.parseInt(move.substring(1)); n > 0; n--) {
                until("the game waits for a key before " + move, Play::settled);
                GameHarness.press(key);
            }
        }
    }
}
