import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One class covers every kind of entity: type picks the branch in both update and paint, and the
 * meaning of each stats slot depends on that type.
 */
class Actor {
    int state;
    int auxValue;
    int type;
    int posX;
    int posY;
    int health;
    int frame;
    int timer;
    int screenX;
    int screenY;
    int flags;
    int[] stats;
    int[] bounds = new int[4];
    int[] path;
    /**
     * Static, so all actors share these 1000 slots.
     */
    public static MapTile[] pool = new MapTile[1000];

    int[] history;
    int animFrame;
    int actionCount;
    Sprite sprite;
    Sprite actorB;
    Sprite actorC;
    Sprite effect;
    Dialog animator;
    int frameCounter2;
    Actor attached;
    Actor assistTarget;
    Actor target;
    int[] directionFrames = new int[13];
    /**
     * Static and shared by every actor; computeOffsets fills it, and paint reads it right after
     * that call.
     */
    static int[] offsets;
    /**
     * Static scratch box shared by every actor; paint resets it before each actor draws, so values
     * never carry over from one actor to the next.
     */
    static int[] sharedBox = new int[4];
    static boolean sharedFlag;
    Actor partner;
    public MapTile activeItem;
    public static boolean paused2 = false;
    public static int sharedCounter;

    /**
     * Sprites and the animator advance before any early return, so paused or flagged actors keep
     * animating even when their type logic is skipped.
     */
    void update(boolean b) {
        this.applyFlip();
        int delta = Game.frameDelta;
        if (Game.slowMotion) {
            // Integer division, so slowFactor must be nonzero; a small tick such as 3 with factor
            // 4 becomes 0, which freezes sprites for that tick.
            delta /= Game.slowFactor;
        }
        if (sprite != null) {
            sprite.advance(delta);
        }

        if (actorB != null) {
            actorB.advance(delta);
        }
        if (actorC != null) {
            actorC.advance(delta);
        }
        // While a finished pause overlay is up, actors with flag 4 skip all remaining logic,
        // except types 103, 33 and 14.
        if (Game.pauseOverlay != null && Game.pauseOverlay.isFinished() && type != 103 && type != 33 && type != 14 && (flags & 4) != 0) {
            return;
        }
        if (animator != null) {
            animator.update();
            if (!animator.active) {
                // The animator is dropped the first tick it reports inactive, so it is never
                // updated or drawn again.
                animator = null;
            }
        }
        // Type 27 prepares its AI before the b and flag-64 checks, so this runs even on ticks when
        // runAi below is skipped.
        if (type == 27) {
            prepareAi();
        }
        // When b is set and the actor is not airborne, only type 34 gets its touch handling; every
        // other type skips its update.
        if (b && !this.isAirborne2()) {
            if (type == 34) {
                this.handleTouch();
            }
            return;
        }
        // Flag 64 suspends per-type logic but not sprite advance or the animator.
        if (hasFlag(64)) {
            return;
        }
        switch (type) {
            case -1:
                destroy();
                return;
            case 1:
                updateBasic();
                return;
            case 2:
                dispatchState();
                return;
            case 3:
                moveAlongPath();
                return;
            case 4:
                dispatchUpdate();
                return;
            case 5:
                updateAi2();
                return;
            case 6:
                tickLogic();
                return;
            case 7:
                updateAction();
                return;
            case 8:
                ((Unit) this).updateState();
                return;
            case 9:
                updateState3();
                return;
            case 10:
                updateMovement();
                return;
            case 11:
                updateAttack3();
                return;
            case 12:
                tick();
                return;
            case 13:
                runSpawnerState();
                return;
            case 14:
                updateMove();
                return;
            case 15:
                interact();
                return;
            case 17:
                return;
            case 18:
                return;
            case 19:
                updateCombat();
                return;
            case 20:
                return;
            case 21:
                return;
            case 22:
                update2();
                return;
            case 23:
                return;
            case 24:
                updateOrders();
                return;
            case 25:
                return;
            case 26:
                updateMode();
                return;
            case 27:
                runAi();
                return;
            case 29:
                return;
            case 30:
                updateMovement2();
                return;
            case 31:
                resetSelection();
                return;
            case 32:
                approach();
                return;
            case 33:
                initIfReady();
                return;
            case 34:
                handleTouch();
                return;
            case 35:
                this.updateByState();
                return;
            case 36:
                updateCaptureProgress();
                return;
            case 37:
                updateAi();
                return;
            case 38:
                think();
                return;
            case 39:
                checkStateTimers();
                return;
            case 100:
                runTrigger();
                return;
            case 101:
                displayMessage();
                return;
            case 103:
                updateHover();
                break;
                case 104:
                    runBehavior();
                    break;

                case 106:
                    updateRally();
                break;
                case 107:
                    updateCharge2();
                    break;
                case 108:
                    markHovered();
                    break;
                case 109:
                    tryActivate();
                    break;
                case 110:
                    // Type 110 refreshes only while stats[6] is 1.
                    if (stats[6] == 1) {
                        updateScreen();
                    }
                break;
                case 111:
                    broadcastState();
                break;
                case 112:
                return;
            case 113:
                handleMoveOrder();
                return;
                case 114:
                    handleWorkerOrder();
                return;
        }
    }

    public final void paint(Graphics g) {
        Image auxImg;
        // Type 110 skips this call; every other type runs it before drawing.
        if (type != 110) {
            syncTileFromPos();
        }
        // The hidden actor returns before the shared tail, so maybeRedraw, the animator and the
        // path overlay are skipped for it too.
        if (Game.hiddenActor == this) {
            return;
        }
        resetSharedBox();
        switch (type) {
            case 0:
                if (Game.player.clipped == true) {
                    renderClipped(g);
                } else {
                    if (Game.player.insetView == true) {
                        // Render the surrounding tiles off-screen, then slide the image in from the bottom
                        Player2 aux;
                        // Created once at the first use; later changes to viewWidth or viewHeight
                        // do not resize it.
                        if ((aux = Game.player).image == null) {
                            aux.image = Image.createImage(aux.viewWidth, aux.viewHeight);
                        }
                        if (Player2.frameSprite == null) {
                            Player2.frameSprite = new Sprite(Game.spriteSheets[59], 0, 0);
                            Player2.frameSprite.setAnimation(0, 1);
                        }
                        // Counts down once per paint; values 8 to 0 animate the slide and any
                        // negative value means the panel has landed.
                        Player2.slideStep--;
                        auxImg = aux.image;
                        Graphics gTemp = Game.currentGraphics;
                        Graphics image_gr = auxImg.getGraphics();
                        Game.currentGraphics = image_gr;
                        // Tiles are 40 px. Both bounds are inclusive, so one extra tile is drawn
                        // in each direction to cover partly visible tiles.
                        int sRow = aux.viewX / 40;
                        int sCol = aux.viewY / 40;
                        int eRow = sRow + aux.viewWidth / 40;
                        int eCol = sCol + aux.viewHeight / 40;
                        int y = 0;
                        int x = 0;
                        int i = sRow;
                        while (i <= eRow) {
                            int j = sCol;
                            while (j <= eCol) {
                                Sprite.drawTile(image_gr, 0, i, j, x, y);
                                Sprite.drawTile(image_gr, 2, i, j, x, y);
                                y += 40;
                                j++;
                            }
                            x += 40;
                            y = 0;
                            i++;
                        }
                        // posX and posY are fixed point with 8 fractional bits; the shift gives
                        // pixels, made relative to the inset view origin.
                        screenX = ((posX >> 8) - aux.viewX);
                        screenY = ((posY >> 8) - aux.viewY);
                        renderUnit(image_gr);
                        // Must be restored, or later drawing goes into the off-screen image
                        // instead of the screen.
                        Game.currentGraphics = gTemp;
                        if (Player2.slideStep < 0) {
                            Player2.frameSprite.setPosition(aux.panelX, aux.panelY);
                            Game.drawImage(auxImg, aux.panelX, aux.panelY, 0);
                            // Pins the counter at -1 so it cannot keep decreasing.
                            Player2.slideStep = -1;
                        } else if (Player2.slideStep >= 0) {
                            // Slides up from the screen bottom at 480 to panelY in eight steps.
                            // With panelY 80: step 8 gives 480, step 4 gives 280, step 0 gives 80.
                            int posy = ((480 - (480 - aux.panelY) * (8 - Player2.slideStep) / 8));
                            Game.drawImage(auxImg, aux.panelX, posy, 0);
                            Player2.frameSprite.setPosition(aux.panelX, posy);
                        }
                        Player2.frameSprite.draw();
                    } else {
                        if ((state != 10) && (state != 9) && shouldDisplay() && (Game.viewMode != 2)) {
                            Game.player.effect.setPosition(Game.player.screenX, Game.player.screenY);
                            Game.player.effect.draw();
                        }
                        renderUnit(g);
                        if ((shouldDisplay()) && (Game.player.alwaysShowBar || Game.player.stats[8] != Game.player.stats[7])) {
                            int xpos = screenX - 25;
                            // Maps stats[8] out of stats[7] to a level from 0 (full) to 5 (empty);
                            // adding (stats[7]-1)/5 rounds it toward full. With max 100: 100 gives
                            // 0, 50 gives 2, 0 gives 5. stats[7] must be nonzero.
                            int level = 5 - ((5 * (Game.player.stats[8] + (Game.player.stats[7] - 1) / 5) / Game.player.stats[7]));
                            // Each level removes 10 of the 50 px fill; level 0 is widened to 51.
                            int width = 50 - level * 10;
                            if (level == 5) width = 0;
                            if (level == 0) width = 50 + 1;
                            SpriteSheet sheet = Game.spriteSheets[36];
                            sheet.drawFrame(g, 8, 0, screenX, screenY, 0);
                            Game.setClip(xpos, 0, width, 480);
                            sheet.drawFrame(g, 9, 0, screenX, screenY, 0);
                            // Every temporary clip in paint is restored to the full 800x480
                            // screen.
                            Game.setClip(0, 0, 800, 480);
                        }
                    }
                }
                break;
            case 1:
                drawBase(g);
                renderSprite(sprite,sprite.transform);
                break;
            case 2:
                // Sub-kinds 19 and 20 draw nothing and also skip the shared tail below.
                if (stats[0] == 19 || stats[0] == 20) {
                    return;
                }
                if (actorB != null && state == 1) {
                    if (stats[0] == 18 || stats[0] == 8) {
                        // Mirrored only while stats[14] lies strictly between the two bounds; & -2
                        // clears just bit 0.
                        if (stats[14] > GameConstants2.rangeStart && stats[14] < GameConstants2.rangeEnd) {
                            actorB.transform |= 1;
                        } else {
                            actorB.transform &= -2;
                        }
                        actorB.setPosition(screenX, screenY);
                        actorB.draw();
                    } else {
                        drawVariant(g,stats[0]);
                    }
                }
                if (sprite != null && (state == 3 || state == 4)) {
                    sprite.setPosition(screenX, screenY);
                    sprite.draw();
                }
                break;
            case 4:
                drawBase(g);
                // The playfield clip applies only to units of kind 17, and the same test below
                // resets it so other units never change the clip.
                if (Game.clipToPlayfield && Game.behaviorTypes[this.stats[0]] == 17) {
                    Game.setClip(0, 0, 800, Game.playfieldHeight);
                }
                sprite.sheet.setVariant(animFrame);
                sprite.sheet.paletteIndex = stats[2];
                sprite.setPosition(screenX, screenY);
                sprite.draw();
                if (Game.clipToPlayfield && Game.behaviorTypes[this.stats[0]] == 17) {
                    Game.setClip(0, 0, 800, 480);
                }
                break;
            case 5:
                renderSprite(actorB,sprite.transform);
                applyPosition();
                break;
            case 3:
            case 15:
            case 29:
            case 32:
                sprite.sheet.setVariant(animFrame);
                sprite.setPosition(screenX, screenY);
                sprite.draw();
                break;
            case 30:
                sprite.frameOverride = animFrame;
                sprite.setPosition(screenX, screenY);
                sprite.draw();
                break;
            case 31:
                sprite.sheet.setVariant(animFrame);
                sprite.setPosition(screenX, screenY);
                // Every beginBlend must be paired with endBlend around exactly one draw.
                Game.beginBlend(6);
                sprite.draw();
                Game.endBlend(6);
                break;
            case 11:
                drawBase(g);
                renderSprite(sprite,sprite.transform);
                renderSprite(actorB,sprite.transform);
                break;
            case 14:
                drawBase(g);
                sprite.sheet.paletteIndex = stats[3];
                renderSprite(sprite,sprite.transform);
                break;
            case 19:
                sprite.sheet.setVariant(animFrame);
                sprite.setPosition(screenX, screenY);
                sprite.draw();
                break;
            case 22:
                drawBase(g);
                renderSprite(sprite,sprite.transform);
                if (actorB != null) {
                    int x2 = Game.toScreenX(Game.player.targetX);
                    int y2 = Game.toScreenY(Game.player.targetY);
                    placeSprite(actorB,x2, y2, sprite.transform);
                }
                if (actorC != null) syncSprite(actorC);
                if (isActive2() && Game.hideBars == false) {
                    int offset_x = 0;
                    int offset_y = 0;
                    if (this.computeOffsets() != null) {
                        offset_x = this.offsets[0];
                        offset_y = this.offsets[1];
                    }
                    // stats[2] is the divisor here and must be nonzero. Example with stats[2] 20:
                    // stats[1] 10 gives 11 px, so the else branch sets the top at +12; stats[1] 15
                    // gives the top at -17.
                    int clip_y = screenY + offset_y - this.stats[1] * 23 / this.stats[2];
                    if (this.stats[1] <= this.stats[2] / 2) {
                        clip_y = screenY + offset_y + (23 - this.stats[1] * 23 / this.stats[2]);
                    }
                    Game.setClip(0, clip_y, 800, 480);
                    Game.spriteSheets[59].drawFrame(g, 26, 0,this.screenX + offset_x,this.screenY + offset_y, 0);
                    Game.setClip(0, 0, 800, 480);
                }
                break;
            case 12:
            {
                drawBase(g);
                // stats[8] 1 is one-shot: the first sprite is drawn unmirrored at frame 2, then
                // mirroring returns and stats[8] and animFrame go back to 0.
                if (stats[8] == 1) {
                    setMirrored(false);
                    animFrame = 2;
                }
                renderSprite(sprite,sprite.transform);
                if (stats[8] == 1) {
                    setMirrored(true);
                    stats[8] = 0;
                    animFrame = 0;
                }
                renderSprite(actorB,sprite.transform);
                drawHealthBar2();
                drawStaminaBar();
                Sprite actorC = this.actorC;
                if (this.state == 7) {
                    int x2 = this.screenX, y2 = this.screenY - 20;
                    placeSprite(actorC, x2, y2, 0);
                }
                break;
            }
            case 33:
                if (Game.player.isSelecting() && stats[0] == 0) {
                    Game.selectStyle(stats[2]);
                    Game.drawMarker(g, screenX, screenY, stats[3], stats[4]);
                }
                break;
            case 34:
                drawButton(g);
                break;
            case 24:
                if (Game.player.isSelecting() || this.isFlagged()) {
                    renderSprite(sprite,sprite.transform);
                }
                break;
            case 7:
                switch (stats[0]) {
                    case 2:
                        if ((stats[1] >= 24 && stats[1] <= 27) || stats[1] == 0) {
                            renderSprite(actorB, actorB.transform);
                        }
                        if (stats[1] >= 31 && stats[1] <= 38) {
                            int i = 0;
                            while (i < 5) {
                                // stats[10..24] hold five triples of frame, world x and world y; a
                                // frame of 0 marks an empty slot, so stats needs at least 25
                                // entries.
                                int multi = ((i) * 3);
                                if (stats[10 + multi + 0] != 0) {
                                    sprite.sheet.drawFrame(g, stats[10 + multi + 0],
                                            0, Game.toScreenX(stats[10 + multi + 1]),
                                            Game.toScreenY(stats[10 + multi + 2]), 0);
                                }
                                i++;
                            }
                            break;
                        }
                        // Sub-kind 47 is destroyed once its bounds no longer meet the view bounds.
                        if (stats[1] == 47) {
                            updateBounds();
                            if (Game.boxesOverlap(bounds, Game.viewport)) {
                                break;
                            }
                        } else {
                            if (stats[1] != 48) {
                                break;
                            }
                            updateBounds();
                            if (target != null
                                    && ((target.flags &= 32768) == 0 && (target.type != 2 || ((Actor) target).state != 2))) {
                                break;
                            }
                        }
                        destroy();
                        break;
                    default:
                        break;
                }
                if (this == Game.player.overlay) {
                    if (stats[0] == 39) {
                        if (Game.player.isCharging()) {
                            setMirrored(false);
                            animFrame = 4;
                        } else {
                            setMirrored(false);
                            animFrame = 0;
                        }
                    }
                    if (Game.player.flashLevel > 0) {
                        Game.drawTinted(g, this, Game.tintSource,
                                (((int) 102) << 24),
                                Game.tintX, Game.tintY, Game.tintSize, Game.player.flashLevel);
                    } else if (!(Game.player.isSelecting())) {
                        applyPosition();
                    }
                    if (this != Game.player.overlay ||
                            stats[0] != 39) {
                        break;
                    }
                    if (Game.player.isCharging()) {
                        setMirrored(true);
                    } else if (Game.player.isAiming() && !Game.player.isSelecting()) {
                        setMirrored(true);
                    }
                    break;
                } else {
                    sprite.sheet.setVariant(animFrame);
                    sprite.setPosition(screenX, screenY);
                    if (stats[0] == 14) Game.beginBlend(6);
                    sprite.draw();
                    if (stats[0] == 14) Game.endBlend(6);
                    // Color override and palette are reset after each draw so a tint never leaks
                    // into the next frame.
                    sprite.colorOverride = -1;
                }
                break;
            case 8:
                drawBase(g);
                if (stats[1] > 0 && stats[1] != 100) {
                    sprite.colorOverride = stats[1];
                }
                if (stats[2] == 0) {
                    sprite.sheet.paletteIndex = 0;
                }
                // The tint fades in at 20 per paint up to 100 (five paints) while stats[13] is 1,
                // and out at 40 per paint (100, 60, 20, 0).
                if (stats[13] == 1) {
                    stats[14] += 20;
                    if (stats[14] >= 100) {
                        stats[14] = 100;
                    }
                } else if (stats[14] > 0) {
                    stats[14] -= 40;
                    if (stats[14] < 0) {
                        stats[14] = 0;
                    }
                }
                auxImg = null;
                if (stats[14] > 0) {
                    Game.drawTinted(g, this, Game.tintSource,
                            (((int) 102) << 24),
                            Game.tintX, Game.tintY, Game.tintSize, stats[14]);
                } else {
                    applyPosition();
                }
                sprite.colorOverride = -1;
                sprite.sheet.paletteIndex = -1;
                if (stats[0] == 0 && isAllowedKey(getSpriteIndex())) {
                    if (actorB == null) {
                        actorB = new Sprite(Game.spriteSheets[12], screenX, screenY);
                    }
                    actorB.setPosition(screenX, screenY);
                    Sprite temp = actorB;
                    int titleHealthBar = 119;
                    int titleBarFrame = -1;
                    temp.setAnimation(titleHealthBar, titleBarFrame);
                    actorB.draw();
                    Sprite temp2 = actorB;
                    int healthBar3 = 120;
                    int titleBarFrame2 = -1;
                    temp2.setAnimation(healthBar3, titleBarFrame2);
                    int xx = actorB.sheet.frameWidth(actorB.sheet.frameIndex(120, 0));
                    // Clip the bar frame to the share given by stats[8] / stats[17]
                    Game.setClip(screenX - (xx >> 1), screenY - 100, xx * stats[8] / stats[17], 200);
                    actorB.draw();
                    Game.setClip(0, 0, 800, 480);
                }
                break;
            case 9: {
                if (stats[7] == 2) {
                    screenX = Game.toScreenX(((Actor)Game.player).posX);
                    screenY = Game.toScreenY(Game.player.posY);
                } else if (stats[7] == 4) {
                    screenX = Game.toScreenX(posX);
                    // Mode 4 keeps the marker on screen, 30 px inside either edge of the 800 px
                    // width.
                    if (screenX < 0) {
                        screenX = 30;
                    } else if (screenX > 800) {
                        screenX = 770;
                    }
                    screenY = Game.toScreenY(posY);
                } else {
                    this.syncTileFromPos();
                }
                int titleBarType = sprite.animationId;
                int healthBar = 32;
                // Reset on every paint, so it tracks the current animation id.
                if (titleBarType == healthBar) {
                    Game.largeIcon = true;
                } else {
                    Game.largeIcon = false;
                }
                sprite.sheet.setVariant(animFrame);
                sprite.setPosition(screenX, screenY);
                sprite.draw();
                if (actorB != null) {
                    actorB.draw();
                }
                if (getSpriteIndex() == 52) {
                    int np_max_width = 80;
                    int x_pos = screenX;
                    // The counter is drawn 85 px above the sprite.
                    int y_pos = screenY - np_max_width - 5;
                    if (Game.counterAmount > 0) {
                        Game.drawCounter(x_pos, y_pos, Game.counterValue, Game.counterAmount);
                    }
                }

                break;
            }
            case 36:
                drawSprite();
                break;
            case 37:
                drawUnits();
                break;
            case 10:
                // Drawn only when stats[6] > 0 and both stats[5] and stats[9] are 1; stats[7] 0
                // pins it to the right edge, 1 to the left, at mid-height 240.
                if (stats[6] > 0 && stats[5] == 1) {
                    if (stats[9] == 1) {
                        if (stats[7] == 0) {
                            screenX = 760;
                        } else if (stats[7] == 1) {
                            screenX = 40;
                        }
                        screenY = 240;
                        sprite.sheet.setVariant(animFrame);
                        sprite.setPosition(screenX, screenY);
                        sprite.draw();
                    }
                }
                break;

            case 6:
                switch (state) {
                    case 1:
                        this.renderSprite(actorB,0);
                        this.renderSprite(actorC,sprite.transform);
                        break;
                }
                // Reset every paint so a palette chosen for the special mode never outlasts it.
                sprite.sheet.paletteIndex = -1;
                if (Game.isSpecialMode() && stats[1] == 1) {
                    sprite.sheet.paletteIndex = 0;
                }
                renderSprite(sprite,sprite.transform);
                drawHealthBar();
                if (state == 2) {
                    if (Game.player.assistTarget != null && Game.player.assistTarget == this
                            && actorB != null) {
                        actorB.setPosition(Game.toScreenX(stats[5]), Game.toScreenY(stats[6]));
                        actorB.draw();
                    }
                } else if (state == 10 && actorB != null) {
                    actorB.setPosition(Game.toScreenX(stats[5]), Game.toScreenY(stats[6]));
                    actorB.draw();
                }
                break;
            case 26:
                drawPanel(g);
                break;

            case 27: {
                if (Game.clipToPlayfield) {
                    Game.setClip(0, 0, 800, Game.playfieldHeight);
                }
                drawBase(g);
                renderSprite(actorB,sprite.transform);
                sprite.sheet.paletteIndex = stats[31];
                if (isSpecialA()) {
                    setMirrored(false);
                } else {
                    setMirrored(true);
                }
                if (Game.player.isSelecting()) {
                    setMirrored(false);
                }
                if (isAirborne()) {
                    applyOffsetStep();
                }
                // The hold value applies only to this one draw; resetSpriteHold undoes it before
                // actorC is synced.
                setSpriteHold(stats[5]);
                renderSprite(sprite,sprite.transform);
                resetSpriteHold();
                syncSprite(actorC);
                if (Game.clipToPlayfield) {
                    Game.setClip(0, 0, 800, 480);
                }
                if (Game.showPaths) {
                }
                break;
            }
            case 35:
                Game.setClip(0, 0, 800, 480);
                drawByState();
                break;
            case 114:
                int addX2 = Game.spriteSheets[12].frameWidth(this.sprite.currentFrame());
                int addY2 = Game.spriteSheets[12].frameHeight(this.sprite.currentFrame());
                int x3 = screenX;
                int y3 = screenY;
                Game.markerShown = true;
                Game.redrawNeeded = true;
                // Offsets the sprite right by one frame width and up by one frame height.
                sprite.setPosition(x3 + addX2, y3 - addY2);
                sprite.draw();
                break;
            case 100:
                this.setAction(100);
                if (isActive2()) {
                    if (stats[0] == 6) {
                        drawTrigger(g);
                    } else if (stats[0] == 22) {
                        Game.showOverlay();
                    }
                }
                break;
            case 38:
                drawIndicator(g);
                break;
            case 39:
                drawSelf();
                break;
            case 201:
                drawTrail(Game.currentGraphics);
                break;
            case 203:
                Sprite.drawLayer(Game.currentGraphics, 4);
                break;
            case 104: {
                if (stats[2] == 27) {
                    if (isActive2()) {
                        // Static and shared: the last type-104 actor with stats[2] 27 painted this
                        // frame decides the value.
                        paused2 = true;
                    } else {
                        paused2 = false;
                    }
                }
            }
            break;
            case 109: {
                sprite.sheet.setVariant(animFrame);
                if (stats[6] == 3) {
                    int xx = Game.toScreenX(((Actor)Game.player).posX);
                    int yy = Game.toScreenY(Game.player.bounds[1]);
                    sprite.setPosition(xx, yy);
                } else {
                    sprite.setPosition(screenX, screenY);
                }
                sprite.draw();
                Game.redrawNeeded = true;
            }
            break;
            case 110:
                if (Game.showLinks && state != 2) {
                    if (state == 1 && stats[5] != -1) {
                        Actor temp_lf = Game.findActor(stats[5]);
                        if (!Game.clipToPlayfield && temp_lf != null && temp_lf.state == 1) {
                            // Both ends of the link are drawn 30 px above the actors' screen
                            // positions.
                            Game.drawLine(Game.currentGraphics, screenX, screenY - 30, temp_lf.screenX, temp_lf.screenY - 30, -2130771968);
                        }
                    }
                    sprite.draw();
                    // The extra sprites are drawn only when stats[6] is 0 and state is neither 3
                    // nor 4.
                    if (stats[6] != 0 || state == 4 || state == 3) {
                        break;
                    }

                    if (actorB != null) {
                        actorB.draw();
                    }
                    if (actorC != null) {
                        actorC.draw();
                    }
                    if (effect != null) {
                        effect.draw();
                    }
                }
                break;
        }

        // Shared tail runs for every type that breaks from the switch; branches that return skip
        // it.
        maybeRedraw();

        if (animator != null && Game.screenId == 17) {
            animator.draw();
        }

        if (Game.showPaths) {
            drawPath();
        }
    }

    /**
     * stats[6] only drops while positive, but every call made while stats[6] is at or below zero
     * re-enters state 1, even with amt 0.
     */
    public final void reduceHealth(int amt) {
        if (stats[6] > 0) {
            stats[6] -= amt;
        }
        if (stats[6] <= 0) {
            setState2(1);
        }
    }

    public final boolean hasFlag2(int flag) { 
        // True only in state 0 and only when some bit of flag is set in stats[7].
        if((stats[7] & flag) != 0 && state == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * state is assigned after the switch, so setFrame and setAction still see the old state.
     */
    private void setState2(int newState) {
        switch (newState) {
            case 1:
                // path holds fixed-point world bounds {minX, minY, maxX, maxY}; >> 8 gives pixels
                // and / 40 gives tiles. Example: 20480 >> 8 = 80, and 80 / 40 = tile 2.
                updateBlindage((path[0] >> 8) / 40, (path[1] >> 8) / 40,
                        (path[2] >> 8) / 40, (path[3] >> 8) / 40, true);
                // falls through
            case 2:
                // State 1 clears the tiles and then shares this step with state 2.
                setFrame(getSpriteIndex() + 1, 1);
                setAction(actionCount - 1);
                break;
        }
        state = newState;
    }

    private void updateBlindage(int minX, int minY, int maxX, int maxY, boolean cleared) {
        // Clearing writes 1 to every tile; placing writes 14 to the centre and 4, 5, 6 or 7 to the
        // sides.
        int centerVal = cleared ? 1 : 14;
        int topVal = cleared ? 1 : 4;
        int bottomVal = cleared ? 1 : 5;
        int leftVal = cleared ? 1 : 6;
        int rightVal = cleared ? 1 : 7;

        for (int x = minX; x <= maxX; x++)
            for (int y = minY; y <= maxY; y++)
                Game.setTile(x, y, centerVal);

        // Equal spans count as horizontal. Side rows and columns are written after the centre, so
        // they overwrite any centre tile they overlap.
        if (maxX - minX >= maxY - minY) {
            StringBuffer sb = new StringBuffer();
            sb.append("Blindage_Update, assert failed.");
            sb.append(frameCounter2);

            for (int step = 0; step <= maxX - minX; step++) {
                Game.setTile(minX + step, minY - 1, topVal);
                Game.setTile(minX + step, minY + 1, bottomVal);
            }
        } else {
            for (int step = 0; step <= maxY - minY; step++) {
                Game.setTile(minX - 1, minY + step, leftVal);
                Game.setTile(minX + 1, minY + step, rightVal);
            }
        }
    }

    private void moveAlongPath() {
        switch (state) {
            case 0: {
                // A missing or stale path is rebuilt with both boxes before box 1 is refreshed
                // again below.
                if (path == null || Game.isEmptyBox(path)) {
                    updateBox(1);
                    updateBox(0);
                }
                updateBox(1);
                int tx = (path[0] >> 8) / 40;
                int ty = (path[1] >> 8) / 40;
                // A 14 at the top-left tile means the blocking tiles are already placed, so they
                // are not written again.
                if (Game.tileAt(tx, ty) == 14) {
                    break;
                }
                updateBlindage(tx, ty, (path[2] >> 8) / 40, (path[3] >> 8) / 40, false);
            }
            break;
            case 1: {
                // Waits for the sprite to finish before moving to state 2.
                if (sprite.isFinished()) {
                    setState2(2);
                }
            }
            break;
        }
    }

    public final void startAction() {
        // Mode 1 looks up the node named by stats[6]; mode 100 enters state 1 without one; any
        // other mode goes to state 2 and fires event 8.
        if (stats[2] == 1) {
            activeItem = findNode(stats[6]);
            state = 1;
        } else {
            if (stats[2] == 100) {
                state = 1;
            } else {
                state = 2;
                Game.triggerEvent(8);
            }
        }
    }
}
