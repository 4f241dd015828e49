import javax.microedition.lcdui.Graphics;

/**
 * An object on the map: the player, the shadow, crates, blocks, items, skulls,
 * switches, pits, doors and creatures. Fixtures (pits, doors, switches) stand
 * still; everything else steps one 24-pixel tile at a time.
 */
public final class Sprite {

    // Directions as in GameCanvas: 0 up, 1 right, 2 down, 3 left.
    private static final int[] DX = {0, 1, 0, -1};
    private static final int[] DY = {-1, 0, 1, 0};

    public int id;
    public int kind;
    public int param;
    public int mode;
    public int targetX;
    public int targetY;
    public int savedValue = -1;  // id of the partner sprite or the value to restore, -1 for none
    public int state;            // 0 idle, 1 bump, 3 step, 4 pit ride, 5 action, 6 lost, 7 caught,
                                 // 14 switch that has shown its target, 15 appear, 16 disappear
    public int tileX, tileY;     // the tile the sprite stands on, updated when a step ends
    public int cellX, cellY;     // the tile the sprite stands on or steps into
    public int pixelX, pixelY;
    public boolean raised;       // on a walkway
    public int groundTile;
    public boolean onTop;        // drawn above the overlay tiles
    public int frame;            // doors: 0 open, 1 closed, 2 done; switches: 1 pressed

    private int direction;
    private int counter;         // frames left of the running animation or pause
    private int offset;          // pixels sunk into a pit
    private Sprite pit;          // the pit being ridden

    public Sprite(int id) {
        this.id = id;
    }

    public void init(int x, int y, int orientation, int kind) {
        this.kind = kind;
        jumpTo(x, y, orientation);
        // A shadow's orientation picks its way: 0 keeps away from the player (param 0), 1 and up
        // follow it (param below 0).
        param = kind == 16 ? -orientation : 0;
        mode = 0;
        targetX = 0;
        targetY = 0;
        savedValue = -1;
        raised = false;
        onTop = false;
        // Doors start closed; refreshLevelState opens them.
        frame = kind == 11 ? 1 : 0;
    }

    /** Brings the player into the level with the appear animation. */
    public void activate() {
        appear();
    }

    public void appear() {
        state = 15;
        counter = 8;
    }

    public void disappear() {
        if (state != 16) {
            state = 16;
            counter = 8;
        }
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void jumpTo(int x, int y, int direction) {
        tileX = cellX = x;
        tileY = cellY = y;
        pixelX = x * 24;
        pixelY = y * 24;
        this.direction = direction;
        groundTile = GameCanvas.getTile(x, y);
        state = 0;
        counter = 0;
    }

    public void teleportIn() {
        appear();
        counter = 20;
    }

    public void startAction(int action) {
        state = action;
        counter = 6;
    }

    public void bump() {
        state = 1;
        counter = 3;
    }

    /** Starts a step of one tile; the sprite holds both tiles until it arrives. */
    public void move(int direction, int destTile, boolean raised, boolean pushed) {
        // Leaving a switch lets it go.
        Sprite fixture = GameCanvas.spriteAt(tileX, tileY);
        if (fixture != null && fixture.kind == 12 && fixture.frame == 1 && pressesSwitches()) {
            fixture.frame = 0;
            GameCanvas.revertSprite(fixture);
        }
        this.direction = direction;
        cellX = tileX + DX[direction];
        cellY = tileY + DY[direction];
        this.raised = raised;
        groundTile = destTile;
        if (raised) {
            onTop = true;
        }
        state = 3;
    }

    /** Tells whether this sprite stands in the way on the given tile and level. */
    public boolean blocks(int x, int y, boolean raised, int direction) {
        // Pits, doors and switches lie on the floor; a sprite on a walkway and one below it pass.
        if (state == 16 || (kind >= 10 && kind <= 12) || this.raised != raised) {
            return false;
        }
        return tileX == x && tileY == y || cellX == x && cellY == y;
    }

    public void update() {
        switch (state) {
            case 0:
                // Creatures walk ahead, pausing between steps, and turn back when blocked.
                if (kind >= 17) {
                    if (counter > 0) {
                        counter--;
                    }
                    else if (!GameCanvas.tryMove(this, direction)) {
                        direction = (direction + 2) & 3;
                        counter = 4;
                    }
                }
                break;
            case 3:
                step();
                break;
            case 4:
                ride();
                break;
            case 7:
                // Once the wait of the catch is over, the try is lost.
                if (GameCanvas.waitTicks == 0) {
                    state = 6;
                }
                break;
            case 1:
            case 5:
            case 15:
                if (--counter == 0) {
                    state = 0;
                    releaseFocus();
                }
                break;
            case 16:
                if (--counter == 0) {
                    releaseFocus();
                    GameCanvas.destroySprite(id);
                }
                break;
        }
    }

    private void releaseFocus() {
        if (GameCanvas.focusSprite == this) {
            GameCanvas.focusSprite = null;
        }
    }

    private void step() {
        // Creatures walk at 4 pixels a frame, everything else at 6.
        int speed = kind >= 17 ? 4 : 6;
        pixelX += DX[direction] * speed;
        pixelY += DY[direction] * speed;
        if (pixelX == cellX * 24 && pixelY == cellY * 24) {
            tileX = cellX;
            tileY = cellY;
            onTop = raised;
            state = 0;
            counter = 4;
            arrive();
        }
    }

    /** What happens when a step ends on a tile. */
    private void arrive() {
        Sprite player = GameCanvas.player;
        if (this == player) {
            // Items and skulls on the tile are taken.
            for (int i = GameCanvas.specialCount; --i >= 0;) {
                Sprite item = GameCanvas.specialSprites[i];
                if (item.tileX == tileX && item.tileY == tileY && item.state == 0) {
                    GameCanvas.applyTileEffect(item);
                }
            }
            for (int i = GameCanvas.markerCount; --i >= 0;) {
                GameCanvas.markerSprites[i].catchPlayer();
            }
            // Walking into the shadow lets it take the last item.
            Sprite shadow = GameCanvas.shadow;
            if (GameCanvas.hasShadow && shadow.tileX == tileX && shadow.tileY == tileY && shadow.state != 16) {
                GameCanvas.popIcon();
            }
            if (GameCanvas.getTile(tileX, tileY) == 53) {
                GameCanvas.completeLevel();
                return;
            }
        }
        else {
            catchPlayer();
        }
        Sprite fixture = GameCanvas.spriteAt(tileX, tileY);
        if (fixture == null) {
            return;
        }
        switch (fixture.kind) {
            case 10:
                pit = fixture;
                offset = 0;
                state = 4;
                GameCanvas.selectSprite(this);
                break;
            case 11:
                if (this == player) {
                    GameCanvas.changeLevel(fixture.param);
                }
                break;
            case 12:
                if (fixture.frame == 0 && pressesSwitches()) {
                    fixture.frame = 1;
                    GameCanvas.queueSpriteMove(fixture);
                    // Later presses act at once, without showing the target again.
                    fixture.state = 14;
                }
                break;
        }
    }

    private boolean pressesSwitches() {
        return this == GameCanvas.player || kind == 13 || kind == 14;
    }

    /** A creature that shares the player's tile holds it for the wait and the shake, then ends the try. */
    private void catchPlayer() {
        Sprite player = GameCanvas.player;
        if (kind >= 17 && state != 16 && cellX == player.cellX && cellY == player.cellY && player.state != 6
                && player.state != 7) {
            player.state = 7;
            GameCanvas.waitTicks = 10;
            GameCanvas.setShake(10, 2);
        }
    }

    /** Sinks into the pit, comes up in the linked pit and steps out downwards. */
    private void ride() {
        if (pit != null) {
            offset += 3;
            if (offset == 24) {
                Sprite exit = GameCanvas.findSpriteByKind(10, pit.targetX);
                pit = null;
                jumpTo(exit.tileX, exit.tileY, direction);
                state = 4;
                GameCanvas.selectSprite(this);
            }
            return;
        }
        offset -= 3;
        if (offset == 0) {
            GameCanvas.deselectSprite(this);
            state = 0;
            if (GameCanvas.canMoveTo(tileX, tileY, kind, 2, raised)) {
                GameCanvas.moveSprite(this, 2);
            }
            else if (this == GameCanvas.player) {
                GameCanvas.needsAim = true;
            }
        }
    }

    public void draw(Graphics g) {
        // Appearing and disappearing sprites blink.
        if ((state == 15 || state == 16) && (counter & 1) == 0) {
            return;
        }
        int x = pixelX;
        int y = pixelY;
        if (state == 4) {
            y += offset;
        }
        else if (state == 1) {
            x += DX[direction] * 2;
            y += DY[direction] * 2;
        }
        // 2 is the MIDP transform TRANS_MIRROR.
        int transform = this == GameCanvas.player && GameCanvas.mirrored ? 2 : 0;
        int column = kind >= 15 ? direction : frame;
        g.drawRegion(GameCanvas.spriteSheet, column * 24, kind * 24, 24, 24, transform, x, y,
                Graphics.TOP | Graphics.LEFT);
    }
}
