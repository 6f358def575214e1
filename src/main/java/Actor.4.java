import javax.microedition.lcdui.Graphics;

class Actor {
    int previousState;
    int type;
    int[] stats;
    int posX;
    int posY;
    int screenX;
    int screenY;
    int[] path;
    int deltaX;
    int velocityY;

    int aimIndex;

    int timer;

    int[] history;

    int animFrame;

    Sprite sprite;
    Sprite actorB;
    Sprite actorC;
    Sprite actorD;

    int state;
    int health;

    Actor owner;
    Actor partner;
    static int[] bounds3 = new int[4];
    static boolean paused;
    int extraState;
    int[] directionFrames = new int[13]; // terrain ids of the tiles around the actor
    static int[] offsets = null;
    static int tickCount = 0;
    int flags;         // entity flags
    // text timing: message index, length, shown characters, ticks left, tick counter, ticks per character
    int[] savedBox;
    public boolean visible = true; // visibility flag, false hides the actor
    String label = null;  // current text being displayed
    static int frameCounter = 0;

    private boolean stepToward(int targetX, int targetY, int speed) {
        // Moves the world position in a straight line toward (targetX, targetY) at speed (8-bit fixed point).
        if (posX == targetX && posY == targetY) return true;
        int angle = Game.angleOf(targetX - posX, targetY - posY);
        deltaX = speed * Game.cos(angle) >> 8;
        velocityY = speed * Game.sin(angle) >> 8;
        boolean done;
        // Snaps when the remaining distance on the dominant axis is no more than one step, so the
        // actor lands exactly on the target instead of overshooting and oscillating.
        if (Game.abs(deltaX) > Game.abs(velocityY) && Game.abs(posX - targetX) <= Game.abs(deltaX) || Game.abs(deltaX) <= Game.abs(velocityY) && Game.abs(posY - targetY) <= Game.abs(velocityY)) {
            posX = targetX;
            posY = targetY;
            done = true;
        } else {
            posX += deltaX;
            posY += velocityY;
            done = false;
        }
        // Velocity fields are cleared on return so no per-step value is left in them for later
        // code.
        deltaX = 0;
        velocityY = 0;
        return done; // true once the target position has been reached
    }

    private boolean moveTowardPoint(int targetX, int targetY, int speed) {
        // Moves the screen position toward (targetX, targetY) at speed, keeping the
        // world position in sync before and after the step.
        syncTileFromPos();
        if (screenX == targetX && screenY == targetY) return true;
        int angle = Game.angleOf(targetX - screenX, targetY - screenY);
        deltaX = speed * Game.cos(angle) >> 8;
        velocityY = speed * Game.sin(angle) >> 8;
        screenX += deltaX;
        screenY += velocityY;
        syncPosFromTile();
        boolean done;
        // Unlike stepToward, the step is applied before this test. The move therefore finishes on
        // the tick where at most one step of distance is left after moving.
        if (Game.abs(deltaX) > Game.abs(velocityY) && Game.abs(screenX - targetX) <= Game.abs(deltaX) || Game.abs(deltaX) <= Game.abs(velocityY) && Game.abs(screenY - targetY) <= Game.abs(velocityY)) {
            screenX = targetX;
            screenY = targetY;
            syncPosFromTile();
            done = true;
        } else {
            done = false;
        }
        deltaX = 0;
        velocityY = 0;
        return done; // true once the target has been reached
    }

    /**
     * Refreshes only the centre entry, without the full probe in tick.
     */
    final int updateCurrentTile() {
        // Fixed point with 8 fractional bits, 40 px per tile: posX 10240 is 40 px, tile 1.
        int terrainId = Game.tileAt((posX >> 8) / 40, (posY >> 8) / 40);
        directionFrames[8] = terrainId; // caches the centre tile
        return directionFrames[8];
    }

    /**
     * Fills directionFrames: 0-3 are the left, top, right and bottom box edges on the centre row
     * or column, and 4-7 are the box corners. 8 is the centre tile, and 9-12 are the neighbours
     * above, left, right and below, one tile away whatever the box size.
     */
    public final void tick() {
        // path is read right after this call, so the box values used below come from it.
        updateBox(1);

        int pixelX = posX >> 8;
        int pixelY = posY >> 8; // fixed point to pixels

        int tileX     = pixelX / 40;
        int tileY     = pixelY / 40;
        int boxTop    = path[1] >> 8;  // box top
        int boxBottom = path[3] >> 8;  // box bottom
        int boxLeft   = path[0] >> 8;  // box left
        int boxRight  = path[2] >> 8;  // box right

        int col0  = boxTop    / 40;
        int colR0 = boxBottom / 40;
        int rowL0 = boxLeft   / 40;
        int rowR0 = boxRight  / 40;

        directionFrames[1]  = Game.tileAt(tileX, col0);
        directionFrames[3]  = Game.tileAt(tileX, colR0);
        directionFrames[0]  = Game.tileAt(rowL0, tileY);
        directionFrames[2]  = Game.tileAt(rowR0, tileY);
        directionFrames[4]  = Game.tileAt(rowL0, col0);
        directionFrames[5] = Game.tileAt(rowR0, col0);
        directionFrames[6] = Game.tileAt(rowL0, colR0);
        directionFrames[7]   = Game.tileAt(rowR0, colR0);
        directionFrames[8] = Game.tileAt(tileX, tileY);
        directionFrames[10]  = Game.tileAt(tileX - 1, tileY);
        directionFrames[11] = Game.tileAt(tileX + 1, tileY);
        directionFrames[9]  = Game.tileAt(tileX, tileY - 1);
        directionFrames[12]  = Game.tileAt(tileX, tileY + 1);
    }

    final boolean isCurrentTileOpen() {
        return isOpenTerrain(directionFrames[8]);
    }

    final boolean isOpenTerrain(int terrainId) {
        // Flag 0x200 switches to the second terrain set. Ids 18-21 pair with 4-7, as in the
        // isTileKind tests.
        if ((flags & 0x200) == 0) {
            if (terrainId == 5 || terrainId == 6 || terrainId == 7 || terrainId == 4) return true;
        } else {
            if (terrainId == 18 || terrainId == 19 || terrainId == 20 || terrainId == 21) return true;
        }
        return false;
    }

    static boolean isSoftTerrain(int terrainId) {
        return terrainId == 3 || terrainId == 17 || terrainId == 14;
    }

    static boolean isTileKindFour(int terrainId) {
        return terrainId == 4 || terrainId == 18;
    }

    static boolean isTileKindFive(int terrainId) {
        return terrainId == 5 || terrainId == 19;
    }

    static boolean isTileKindSix(int terrainId) {
        return terrainId == 6 || terrainId == 20;
    }

    static boolean isTileKindSeven(int terrainId) {
        return terrainId == 7 || terrainId == 21;
    }

    final boolean isPassableTile(int attackHint) {
        // Flag 0x200 selects which set of tile ids counts as passable.
        if ((flags & 0x200) != 0) {
            if (attackHint == 12 || attackHint == 13 || attackHint == 18
                    || attackHint == 19 || attackHint == 20 || attackHint == 21)
                return true;
            return false;
        } else {
            if (attackHint == 1 || attackHint == 15 || attackHint == 4 || attackHint == 5
                    || attackHint == 6 || attackHint == 7 || attackHint == 13 || attackHint == 16 || attackHint == 15)
                return true;
            return false;
        }
    }

    final boolean isAirborne2() {
        if ((flags & 0x800) != 0 || type == 2 || type == 108 || type == 31) return true;
        return false;
    }

    public final boolean hasLineOfSight(int startX, int startY, int endX, int endY, int mode) {
        int startPixelX = startX >> 8;
        int startPixelY = startY >> 8;
        int endPixelX = endX >> 8;
        int endPixelY = endY >> 8;

        // Convert pixel positions to tile coordinates (40 pixels per tile).
        int currentTileX = startPixelX / 40;
        int targetTileX = endPixelX / 40;
        int currentTileY = startPixelY / 40;
        int targetTileY = endPixelY / 40;

        int deltaX = targetTileX - currentTileX;
        int deltaY = targetTileY - currentTileY;

        int stepX = 1;
        if (deltaX < 0) {
            stepX = -1;
            deltaX = -deltaX;
        }

        int stepY = 1;
        if (deltaY < 0) {
            stepY = -1;
            deltaY = -deltaY;
        }

        int error = 0;

        // Tile walk along the longer axis, with error starting at half the major delta. From tile
        // (0,0) to (5,2) it checks (0,0), (1,0), (2,1), (3,1) and (4,1). The start tile is always
        // checked, the target tile never is, and a walk whose start and target share a tile
        // returns false at once.
        if (deltaX > deltaY) {
            // Mostly horizontal: advance along X, occasionally stepping Y.
            error = deltaX >> 1;

            while (true) {
                if (currentTileX == targetTileX) {
                    return false; // reached target tile without collision
                }

                if (checkTileAction(mode, currentTileX, currentTileY)) {
                    return true; // this tile blocks the line
                }

                // checkTileAction returns false for any mode above 1, so those modes always give
                // false here.
                if (mode >= 2) {
                    return false; // mode 2 and above only check the first tile
                }

                currentTileX += stepX;
                error += deltaY;
                if (error > deltaX) {
                    currentTileY += stepY;
                    error -= deltaX;
                }
            }
        } else {
            // Mostly vertical: advance along Y, occasionally stepping X.
            error = deltaY >> 1;

            while (true) {
                if (currentTileY == targetTileY) {
                    return false; // reached target tile without collision
                }

                if (checkTileAction(mode, currentTileX, currentTileY)) {
                    return true; // this tile blocks the line
                }

                if (mode >= 2) {
                    return false; // mode 2 and above only check the first tile
                }

                currentTileY += stepY;
                error += deltaX;
                if (error > deltaY) {
                    currentTileX += stepX;
                    error -= deltaY;
                }
            }
        }
    }

    public final boolean hasPathBetween(Actor sourceUnit, Actor targetUnit, int mode) {
        // Same tile walk as hasLineOfSight, carrying a pass state that starts at 4, 1 or 2
        // depending on which of the two actors reports isDisabled2().
        // Stops when the walk reaches targetUnit's tile — that tile is never evaluated,
        // so a wall on the final tile does NOT block the path.

        int startPixelX  = sourceUnit.posX >> 8;
        int startPixelY  = sourceUnit.posY >> 8;
        int endPixelX  = targetUnit.posX  >> 8;
        int endPixelY  = targetUnit.posY  >> 8;

        int currentTileX = startPixelX / 40;
        int targetTileX = endPixelX  / 40;
        int currentTileY = startPixelY / 40;
        int targetTileY = endPixelY  / 40;

        boolean changed = sourceUnit.isDisabled2();
        boolean target = targetUnit.isDisabled2();
        int passState = changed ? 4 : (target ? 1 : 2);

        int deltaX = targetTileX - currentTileX;
        int deltaY = targetTileY - currentTileY;
        int stepX  = 1;
        if (deltaX < 0) { stepX = -1; deltaX = -deltaX; }

        int stepY  = 1;
        if (deltaY < 0) { stepY = -1; deltaY = -deltaY; }

        int error  = 0;

        if (deltaX > deltaY) {
            error = deltaX >> 1;
            while (true) {
                if (currentTileX == targetTileX)
                    return false; // reached target, never evaluated

                passState = applyTileAction(mode, currentTileX, currentTileY, passState);
                if (passState < 0)
                    return true; // blocked

                if (mode >= 2)
                    return false;

                currentTileX += stepX;
                error  += deltaY;
                if (error > deltaX) { currentTileY += stepY; error -= deltaX; }
            }
        } else {
            error = deltaY >> 1;
            while (true) {
                if (currentTileY == targetTileY)
                    return false; // reached target, never evaluated

                passState = applyTileAction(mode, currentTileX, currentTileY, passState);
                if (passState < 0)
                    return true; // blocked

                if (mode >= 2)
                    return false;

                currentTileY += stepY;
                error  += deltaX;
                if (error > deltaY) { currentTileX += stepX; error -= deltaY; }
            }
        }
    }

    private int applyTileAction(int mode, int tileX, int tileY, int passState) {
        switch (mode) {
            case 0 -> {
                if (Game.tileAt(tileX, tileY) == 2) return -1;
                // Pass states in mode 0: 4 ignores tile 12, 2 is blocked by it, and 1 turns into 0
                // on entering tile 12. From then on, any tile other than 12 blocks. Tile 2 blocks
                // in every state.
                if (passState == 0 && Game.tileAt(tileX, tileY) != 12) return -1;
                if (passState == 1 && Game.tileAt(tileX, tileY) == 12) return 0;
                if (passState == 2 && Game.tileAt(tileX, tileY) == 12) return -1;
                return passState;
            }
            case 1 -> {
                boolean before = Game.tileAt(tileX, tileY) == 2;
                if (!isDisabled2()) before |= Game.tileAt(tileX, tileY) == 12;
                boolean hit = before || (isSoftTerrain(Game.tileAt(tileX, tileY))) && aimIndex < 7680;
                if (!hit) return -1;

                // On a hit, the tile id, state 2 and the relocated position go on this actor, not
                // on the actors whose positions were passed in.
                stats[13] = Game.tileAt(tileX, tileY);
                state = 2;

                if (stats[3] == 0) {
                    /* Vertical — set posY to a random point in the hit tile row */
                    int snappedY = tileY * 40 + Game.randomRange(0, 40) << 8;
                    posY = snappedY;
                    posY += stats[12];
                } else if (stats[4] == 0) {
                    int snappedX = tileX * 40 + Game.randomRange(0, 40) << 8;
                    posX = snappedX;
                } else if (stats[3] != 0 && stats[4] != 0) {
                    /* Diagonal case — set both posX and posY along the line */
                    int snappedPX = tileX * 40 + Game.randomRange(0, 40);
                    // Integer line from the fixed-point origin (stats[5], stats[6]) with slope
                    // stats[4] / stats[3], which is nonzero in this branch. Origin x of 10 px,
                    // slope 1/2 and snappedPX 50 give ratio 20, so posY = stats[6] + 5120.
                    int ratio = (snappedPX - (stats[5] >> 8)) * stats[4] / stats[3];
                    posX = snappedPX << 8;
                    posY = (stats[6] + (ratio << 8));
                }
                return -1;
            }
            default -> {
                return -1;
            }
        }
    }

    private boolean checkTileAction(int mode, int tileX, int tileY) {
        switch (mode) {
            case 0 -> {
                // Tile 2 always blocks. Tile 12 blocks only while isDisabled2() is false for this
                // actor.
                boolean blocked = Game.tileAt(tileX, tileY) == 2;
                if (!isDisabled2()) blocked |= Game.tileAt(tileX, tileY) == 12;
                return blocked;
            }
            case 1 -> {
                boolean hit = Game.tileAt(tileX, tileY) == 2
                        || (isSoftTerrain(Game.tileAt(tileX, tileY)) && aimIndex < 7680);
                if (!hit) return false;

                stats[13] = Game.tileAt(tileX, tileY);
                state = 2;

                if (stats[3] == 0) {
                    /* Vertical — set posY to a random point in the hit tile row */
                    int snappedY = tileY * 40 + Game.randomRange(0, 40) << 8;
                    posY = snappedY;
                    posY += stats[12];
                } else if (stats[4] == 0) {
                    /* Horizontal only — set posX to a random point in the hit tile column */
                    int snappedX = tileX * 40 + Game.randomRange(0, 40) << 8;
                    posX = snappedX;
                } else if (stats[3] != 0 && stats[4] != 0) {
                    /* Diagonal case — set both posX and posY along the line */
                    int snappedPX = tileX * 40 + Game.randomRange(0, 40);
                    int ratio = (snappedPX - (stats[5] >> 8)) * stats[4] / stats[3];
                    posX = snappedPX << 8;
                    posY = (stats[6] + (ratio << 8));
                }
                return true;
            }
            default -> {
                return false;
            }
        }
    }


    private void renderUnit(Graphics g) {
        paintUnit(g);
    }

    // Paints the unit twice, once above clipTop and once below clipBottom.
    private void renderClipped(Graphics g) {
        g.setClip(0, 0, 800, Game.player.clipTop);
        paintUnit(g);
        g.setClip(0, Game.player.clipBottom, 800, 480 - Game.player.clipBottom);
        paintUnit(g);
        // Restores the full 800x480 clip for later drawing.
        g.setClip(0, 0, 800, 480);
    }

    // Paints the player's owner while the player is stunned or mounted.
    private static void issueCommandToTarget() {
        if (Game.player.isStunned()) {
            if (Game.player.hasOddFlag23()) Game.player.owner.animFrame = 1;
            Game.player.owner.paint(Game.currentGraphics);
            // Set back to 0, not to the value it had before.
            if (Game.player.hasOddFlag23()) Game.player.owner.animFrame = 0;
        } else if (Game.player.isMounted()) {
            Game.player.owner.paint(Game.currentGraphics);
        }
    }

    private void paintStatusIcon(Graphics g) {
        Player2 playerB = Game.player;
        if(playerB.combatState == 4) return;
        FrameLoader sectorE = Game.spriteSheets[58];

        int u0 = screenX;
        int v0 = screenY - 110;
        sectorE.loadFrameBox(3, 0, 0, Game.tmpBounds, 0);
        int width = Game.tmpBounds[2];
        int leftOffset = Game.tmpBounds[0];

        // State 1 draws only the sight sprite with no marker, state 4 draws nothing, and all other
        // states get the marker.
        if (playerB.combatState == 1) {
            playerB.sightSprite.setPosition(u0, v0);
            playerB.sightSprite.draw();
            return;
        }

        if (playerB.combatState == 2) {
            playerB.sightSprite.setPosition(u0, v0);
            playerB.sightSprite.draw();
        }else if (playerB.combatState == 3) {
            sectorE.drawFrame(g, 8, 0, u0, v0, 0);
        } else {
            sectorE.drawFrame(g, 3, 0, u0, v0, 0);
            sectorE.drawFrame(g, 5, 0, u0, v0, 0);
        }

        // marker placed along the bar at stats[16] / stats[17]
        sectorE.drawFrame(g, 4, 0, u0 + (width * stats[16]) / stats[17] + leftOffset, v0, 0);

    }


    // While the player's target tile is off view, draws an arrow pointing toward it.
    private static void paintTargetArrow(Graphics g, int x, int y) {
        MapTile focus = Game.player.targetTile;
        if (focus == null) return;
        int playerX = ((Actor)Game.player).posX, playerY = Game.player.posY;
        int focusX = focus.positionX;
        int focusY = focus.positionY;
        if (!Game.containsPoint(focusX, focusY, Game.viewport)) {
            // The expression groups as ((angle + animTick) % animCycle) / animStep, added to the
            // first arrow frame 82.
            int arrowFrame = 82 + (Game.angleOf(focusX - playerX, focusY - playerY) + GameConstants2.animTick) % GameConstants2.animCycle / GameConstants2.animStep;
            Game.spriteSheets[59].drawFrame(g, arrowFrame, 0, x, y, 0);
        }
    }

    // In dialogue, draws a dotted arc from this unit to the focus actor.
    private void paintRangeRing(Graphics g) {
        Player2 playerA = Game.player;
        FrameLoader sectorD = Game.spriteSheets[0];

        if(playerA.isInDialogue()) {
            updateSlot(playerA.toSector(227), 2, Game.tmpBounds);
            int ctrlX = 0;
            int ctrlY = 0;

            int startX = Game.toScreenX(posX) + Game.tmpBounds[0];
            int startY = Game.toScreenY(posY) + Game.tmpBounds[1];
            int endX = Game.toScreenX(((Actor) Game.focusActor).posX);
            int endY = Game.toScreenY(Game.focusActor.posY);

            // The shift applies to the sum. Ends at x 100 and 300 give a control x of 200, and the
            // control point sits 100 px above the higher end.
            ctrlX = startX + endX >> 1;
            ctrlY = startY <= endY ? startY : endY;
            ctrlY -= 100;

            final int BEAM_STEPS = 8;
            for (int t = 0; t <= BEAM_STEPS; t++) {
                Game.curvePoint(startX, startY, ctrlX, ctrlY, endX, endY, t * Game.curveScale / BEAM_STEPS);
                int u = Game.curveX;
                int v = Game.curveY;
                int i;
                // Nine dots from t = 0 to 8: frame 35 at the middle, 36 for t 2-6, and 37 near
                // both ends.
                if (t == 4) {
                    i = 35;
                } else if (t >= 2 && t <= 6) {
                    i = 36;
                } else {
                    i = 37;
                }

                sectorD.drawFrame(g, i, 0, u, v, 0);
            }
        }
    }

    private void paintUnit(Graphics g) {
        if (Game.viewMode != 2) {
            paintSelectionRing(g);
        }

        paintTargetArrow(g, screenX, screenY);
        issueCommandToTarget();
        paintRangeRing(g);

        if (!Game.player.isStunned()) {
            if (Game.player.stunTimer > 0) {
                // While swap-locked, the bar is drawn with highlight on and frame 0, then switched
                // to highlight off and frame 4.
                if (Game.player.isSwapLocked()) {
                    setHighlight(true);
                    animFrame = 0;
                }
                Game.drawTinted(g, this, Game.tintSource, 1711276032, Game.tintX, Game.tintY, Game.tintSize, Game.player.stunTimer);

                if(Game.activeDialogue == null) {
                    if (shouldDisplay()) {
                        if(Game.player.actorC == null){
                            Game.player.actorC = new Sprite(Game.spriteSheets[12], screenX, screenY);
                        } else if (Game.player.actorC.frameSet != Game.spriteSheets[12]) {
                            Game.player.actorC.setFrameSet(Game.spriteSheets[12]);
                        }

                        final int DIALOGUE = 87;
                        Game.player.actorC.setAnimation(DIALOGUE, -1);
                        Game.player.actorC.setPosition(Game.player.screenX, Game.player.screenY);
                        Game.player.actorC.draw();
                    }
                }

                if (Game.player.isSwapLocked()) {
                    setHighlight(false);
                    animFrame = 4;
                }
            } else {
                if (Game.player.hasOddFlag24()) {
                    setHighlight(false);
                    animFrame = 4;
                } else if (Game.player.isSwapLocked()) {
                    setHighlight(false);
                } else {
                    setHighlight(true);
                    animFrame = 0;
                }

                // 0 and 100 mean no override. It is reset to -1 after the draw, so it affects only
                // this paint.
                if (stats[19] > 0 && stats[19] != 100) sprite.overrideFrame = stats[19];
                if (isAirborne()) {
                    applyOffsetStep();
                }

                if (((Actor)Game.player).state == 77 || (((Actor)Game.player).state == 4 && Game.player.previousState == 77)) {
                    // Half the offset is subtracted from screenX and screenY themselves: offsets
                    // (20, 10) move the sprite 10 px left and 5 px up.
                    screenX -= offsets[0] >> 1;
                    screenY -= offsets[1] >> 1;
                }

                sprite.frameSet.setMode(animFrame);
                sprite.setPosition(screenX, screenY);
                sprite.draw();

                sprite.overrideFrame = -1;

                if (Game.player.hasOddFlag24()) {
                    setHighlight(true);
                } else if (Game.player.hasOddFlag23() && !Game.player.isSwapLocked()) {
                    setHighlight(true);
                }


                paintStatusIcon(g);
            }
        }

        // timed bar: frame 140 clipped to the elapsed share of 2400 ticks
        if (stats[26] > 0) {
            FrameLoader sectorE = Game.spriteSheets[12];
            final int initial2400 =2400;
            final int FADE_OUT =139;
            final int FADE_IN = 140;

            sectorE.drawFrame(g, FADE_OUT, 0, screenX, screenY, 0);
            sectorE.loadFrameBounds(Game.tmpBounds, FADE_OUT, 0, screenX, screenY, 0);

            int width = Game.tmpBounds[2] - Game.tmpBounds[0];
            // Width 80 with stats[26] at 600 gives 80 * 1800 / 2400 = 60 px.
            int width2 = (width * (initial2400 - stats[26])) / initial2400;

            Game.fillRect(Game.tmpBounds[0], Game.tmpBounds[1],
                    width2, (Game.tmpBounds[3] - Game.tmpBounds[1]));

            sectorE.drawFrame(g, FADE_IN, 0, screenX, screenY, 0);


            // restore the full screen
            Game.fillRect(0, 0, 800, 480);
        }

        if (state == 25) {
            if (actorB != null && actorB.frameSet == Game.spriteSheets[12]) {
                int q = actorB.getFrameCount() - 1;
                // Four entries per level, third one used. The entry must be nonzero. With 10
                // frames (q = 9), max 200 and stats[18] 50, the frame is 9 * 150 / 200 = 6.
                int maxHealth = UnitStats.levelMax[4 * Game.player.level + 2];
                int f4 = q * (maxHealth - stats[18]) / maxHealth;
                actorB.frameSet.drawFrame(g, 31, f4, screenX, screenY, 0);
            }
        } else {
            if(actorB != null && actorB.frameSet != Game.spriteSheets[0]) {
                actorB.setPosition(screenX, screenY);
                actorB.draw();
            }
        }
    }

    public final boolean shouldDisplay() {
        switch (type) {
            case 0:
                return (state != 9 && state != 48 && state != 49 && state != 50 && state != 51 && state != 52 && state != 53 && state != 10) && state != 42 && state != 43
               && state != 33 && state != 34 && state != 35 && state != 66 &&state != 45 && state != 46 && state != 47 && visible;

            case 1:
            case 8:
            case 14:
                return !(isBlocked(this)) && visible;

            case 22:
                return visible;

           case 38:
                return visible;

            case 4:
                // Type 4 does not consult visible. Unit type 9 is hidden only for sprite indices
                // 135-138.
                int unitType = Game.behaviorTypes[stats[0]];
                return (unitType != 9 || (this.getSpriteIndex() < 135 || this.getSpriteIndex() > 138));

            case 26:
                return visible;

            case 12:
                return visible;

            case 27:
                return !(this.state == 35 || this.state == 36 || this.state == 37 || this.isPhase7() || this.isPhase5()) && !(isBlocked(this)) && visible;

            // Unknown types are never shown, and paintSelectionRing draws nothing for them.
            default:
                return false;
        }

    }

    public final void paintSelectionRing(Graphics g) {
        if (!shouldDisplay()) return;
        if (Game.spriteSheets[30] == null) return;

        int iconIndex = -1;
        switch (type) {
            case 0:
            case 1:
            case 8:
            case 12:
            case 14:
            case 27:
            case 38:
                iconIndex = 0;
                break;

            case 22:
                iconIndex = 1;
                break;

            case 4:
                final int BOX = 0;

                int unitType = Game.behaviorTypes[stats[0]];
                // Type 4 gets a ring only for unit type 9, or type 17 with sprite index 0-28.
                // Otherwise iconIndex stays -1.
                if (unitType == 9) {
                    iconIndex = BOX;
                } else if (unitType == 17) {
                    if(this.getSpriteIndex() >= 0 && this.getSpriteIndex() <= 28) {
                        iconIndex = BOX;
                    }
                }
                break;

            case 26:

                if (this.getSpriteIndex() == 2) {
                    iconIndex = 3;
                    this.setFlipX(isFlipX());
                } else {
                    iconIndex = 2;
                    this.setFlipX(false);
                }
                break;

            default:
                return;

        }

        if(iconIndex >= 0) {
            Game.spriteSheets[30].drawFrame(g, iconIndex, 0, screenX, screenY, sprite.mirror);

            // record the ring's bounds
            computeBounds(Game.spriteSheets[30], bounds3, iconIndex, 0, posX, posY, sprite.mirror);

            paused = true;
        }

    }

    public final void startText(int index, int delay) {
        if(index < 0) {
            clearText();
            return;
        }

        // allocate the timing array when missing or too short
        if(savedBox == null || (savedBox != null && savedBox.length < 6)) {
            savedBox = null;
            savedBox = new int[6];
        }

        savedBox[0] = index;
        // The message must be non-empty, since its length divides the delay below.
        savedBox[1] = (Game.texts[index].length());
        savedBox[2] = (0);
        savedBox[3] = (delay > 0 ? delay : 100);
        savedBox[4] = 0;
        // Ticks per character are half of life over length. A delay of 100 with 10 characters
        // gives 5.
        savedBox[5] = (savedBox[3] / savedBox[1]) >> 1;

        label = Game.texts[index];
    }

    public final void paintText(Graphics g) {
        if (label == null) {
            return;
        }

        // Every paint call counts as one tick of the display time, and the text is cleared when it
        // runs out.
        savedBox[3]--;
        if (savedBox[3] <= 0) {
            clearText();
            return;
        }

        // The callout points toward the middle of the 800 px screen: on the right half it is drawn
        // leftward.
        int offset = screenX > 400 ? -1 : 1;

        int u = screenX + offset * 40;
        int v = screenY - 120;

        int u1 = u + offset * 40;
        int v1 = v - 40;

        // 5 px of underline per character. At screenX 500 with 10 characters, the points are x
        // 460, 420 and 370.
        int u2 = u1 + savedBox[1] * 5 * offset;
        int v2 = v1;
        Game.setColor(0x25AF9A);
        Game.drawLine(u, v, u1, v1);
        Game.drawLine(u1, v1, u2, v2);

        u = u1 + ( offset == 1 ? 0 : (u2 - u1));
        v = v2 - 5;

        // reveal one more character every savedBox[5] ticks, followed by a random letter
        savedBox[4]++;
        // With savedBox[5] at 5, a character appears every 6 calls, so 10 characters need 60 of
        // the 100 ticks.
        if(savedBox[4] > savedBox[5]) {
            savedBox[2]++;
            savedBox[4] = 0;
        }

        String letters;
        if(savedBox[2] < savedBox[1]) {
            // Until the whole message is shown, one random capital letter A-Z trails the revealed
            // part.
            letters = label.substring(0, savedBox[2]) + (char)('A'+ Game.randomRange(0,25));
        } else {
            letters = label;
        }

        Game.fonts[3].setMode(0);
        Game.fonts[3].drawText(g, letters, u, v, Graphics.BOTTOM | Graphics.LEFT);
    }

    public final void clearText() { label = null;}
}
