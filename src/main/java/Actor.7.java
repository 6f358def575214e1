class Actor {

    int state;
    int subType;
    int type;

    int posX;
    int posY;
    int deltaX;
    int velocityY;
    int screenX;
    int screenY;
    int flags;

    int[] stats;
    int[] bounds = new int[4];
    int[] path;
    int[] bounds2;

    public static MapTile[] pool = new MapTile[1000];

    int slot;
    Sprite sprite;
    int frameCounter2;
    TrackPlayer animation2;
    Actor attached;
    Actor owner;
    Actor target;
    int currentFrame = -1;
    static boolean paused;
    MapTile animation;
    public MapTile activeItem;
    static int[][] cachedTable = (int[][]) null;
    public static int boostTime;
    public static int boostMax;
    public static int count = 0;
    public static int cursorIndex = 0;
    public static int cameraScale = 256;
    static Actor[] units = new Actor[100];
    static int idCounter = 0;

    /**
     * stats[3] picks the text source: 0 uses the text table indexed by stats[4], -1 uses
     * Game.overrideText, and any other value formats stats[4].
     */
    private String buildLabel() {
        String string;
        if (this.stats[3] == 0) {
            string = Game.texts[this.stats[4]];
        } else if (this.stats[3] == -1) {
            string = Game.overrideText;
        } else {
            string = Game.formatText(this.stats[4]);
        }
        // "###" is replaced by the current progress as "count/total"
        if (Game.progressTotal > 0 && Game.progressCount > 0) {
            String placeholder = "###";
            // Only the first "###" is replaced, and only when it is not at index 0. Both progress
            // counts must be positive.
            if (string.indexOf(placeholder) > 0) {
                int index = string.indexOf(placeholder);
                String head = string.substring(0, index);
                String tail = string.substring(index + placeholder.length(),
                        string.length());
                string = new StringBuffer().append(head).append(Game.progressCount)
                        .append("/").append(Game.progressTotal).append(tail)
                        .toString();
            }
        }
        return string;
    }

    private void drawSelection(int x, int y, int width, int height) {
        // The sprite is drawn only when it has an animation. A height of 0 or less draws the
        // sprite alone.
        if (this.sprite.animationId != 0) {
            this.sprite.setPosition(x, y);
            this.sprite.draw();
        }
        if (height > 0) {
            int cornerFrame = 209;
            if (this.sprite.sheet
                    .getFrameAttribute(this.sprite.getFrame(), 0) == 0) {
                cornerFrame = 211;
            }
            SpriteSheet tiles;
            int tileWidth = (tiles = Game.spriteSheets[59]).getFrameWidth(157);
            int tileHeight = tiles.getFrameHeight(157);
            // Tile the background inside a clip, then draw the two corner frames
            Game.setClip(x, y, width + 0, height);
            // One extra column and row of tiles are drawn so that a partial last tile is covered,
            // and the clip trims the overflow. Example: width 200 with 64 px tiles draws 4
            // columns, 256 px, clipped to 200.
            for (int col = 0; col < (width + 0) / tileWidth + 1; col++) {
                for (int row = 0; row < height / tileHeight + 1; row++) {
                    tiles.drawFrame(Game.currentGraphics, 157,
                            x + col * tileWidth,
                            y + row * tileHeight, 0);
                }
            }
            // The clip is reset to the full 800x480 screen so the corners and later drawing are
            // not cut.
            Game.setClip(0, 0, 800, 480);
            Game.spriteSheets[59].drawFrame(Game.currentGraphics, cornerFrame, x, y, 0);
            // The second corner uses the next frame and sits at the opposite corner of the box.
            Game.spriteSheets[59].drawFrame(Game.currentGraphics, cornerFrame + 1,
                    x + width + 0, y + height, 0);
        }
    }

    /**
     * Mode 1 uses a fixed spot unless there is an active item. Mode 2 follows the screen position.
     * Mode 100 is a fixed point. Other modes leave rect as it was.
     */
    private void fillBounds(int[] rect) {
        if (this.stats[2] == 1) {
            rect[0] = 3;
            rect[1] = 251;
            rect[2] = rect[0] + 17;
            rect[3] = rect[1] + 2;
            if (this.activeItem != null) {
                rect[0] = this.activeItem.posX >> 8;
                rect[1] = this.activeItem.posX >> 8;
                rect[2] = rect[0] + 17;
                rect[3] = rect[1] + 2;
            }
        } else if (this.stats[2] == 2) {
            rect[0] = this.screenX + 0;
            rect[1] = this.screenY + 0;
            rect[2] = this.screenX + (34 + 6);
            rect[3] = this.screenY - 5;
        } else if (this.stats[2] == 100) {
            rect[0] = 400;
            rect[1] = 110;
            rect[2] = 400;
            rect[3] = 110;
        }
    }

    /**
     * Box height is 4 plus n lines, minus one trailing spacing, with a minimum of 12. Example:
     * line height 10, spacing 2 and 3 lines give 4 + 36 − 2 = 38. Zero lines give 2, which becomes
     * 12.
     */
    private static int computeBarHeight(SpriteSheet font, int lineCount) {
        int height;
        if (12 > (height = 4 + lineCount * (font.getLineHeight()
                + font.getLineSpacing()) - font.getLineSpacing())) {
            height = 12;
        }
        return height;
    }

    private void drawByState() {
        switch (this.state) {
            case 1:
            default:
                break;
            case 4: {
                SpriteSheet font;
                // The first 34 px of the box are left for the selection sprite, so text wraps in
                // the narrower width and starts at screenX + 34.
                if (this.stats[2] == 0) {
                    (font = Game.fonts[this.stats[7]])
                            .setStyle(0);
                    int width = this.stats[0] - 34;
                    String string = buildLabel();
                    short[] lines;
                    int height = computeBarHeight(font, (lines = font
                            .wrapText(string, width, 0))[0]);
                    drawSelection(this.screenX, this.screenY,
                            this.stats[0] + 0,
                            height + 0);
                    font.drawText(Game.currentGraphics,
                            string, lines, this.screenX + 34,
                            this.screenY + 2, 0, -1, 20);
                } else if (this.stats[2] == 2) {
                    String string;
                    fillBounds(Game.tempRect);
                    short[] lines = (font = Game.fonts[this.stats[7]])
                            .wrapText(string = buildLabel(),
                                    this.stats[0], 0);
                    font.setStyle(0);
                    // A height of -1 skips the tiled background, so only the sprite is drawn.
                    drawSelection(Game.tempRect[0], Game.tempRect[1],
                            this.stats[0], -1);
                    font.drawText(Game.currentGraphics,
                            string, lines, Game.tempRect[2],
                            Game.tempRect[3] + 0, 0, -1, 20);
                } else if (this.stats[2] == 2
                        || this.stats[2] == 100
                        || this.stats[2] == 1) {
                    int width = 184;
                    int align = 20;
                    if (this.stats[2] == 100) {
                        width = 330;
                        align = 17;
                    }
                    fillBounds(Game.tempRect);
                    (font = Game.fonts[this.stats[7]])
                            .setStyle(6);
                    String string = buildLabel();
                    short[] lines = font.wrapText(string, width, 0);
                    int height = computeBarHeight(font, lines[0]);
                    if (this.stats[2] == 2) {
                        drawSelection(Game.tempRect[0],
                                Game.tempRect[1], width, height);
                    }
                    if (this.stats[2] == 100) {
                        Game.setAlphaColor(2130706432);
                        // The mode 100 box is centred on tempRect[0].
                        Game.fillRect(Game.currentGraphics,
                                Game.tempRect[0] - width / 2,
                                Game.tempRect[1] + 0, width,
                                height + 0);
                    }
                    font.drawText(Game.currentGraphics,
                            string, lines,
                            Game.tempRect[2],
                            Game.tempRect[3] + 0, 0, -1,
                            align);
                }
                break;
            }
            case 2:
            case 3: {
                if (this.stats[2] == 1 || this.stats[2] == 100) {
                    fillBounds(Game.tempRect);
                    int width = 184;
                    if (this.stats[2] == 100) {
                        width = 330;
                    }
                    // Blinking outline
                    if (Game.frameCounter % 2 == 0) {
                        SpriteSheet font;
                        short[] lines = (font = Game.fonts[this.stats[7]])
                                .wrapText(buildLabel(), width, 0);
                        int height = computeBarHeight(font, lines[0]);
                        Game.setColor(16777215);
                        if (this.stats[2] == 100) {
                            Game.drawRect(Game.tempRect[0] - width / 2,
                                    Game.tempRect[1] + 0, width, height);
                        } else {
                            Game.drawRect(Game.tempRect[0],
                                    Game.tempRect[1], width, height);
                        }
                    }
                } else if (Game.frameCounter % 2 == 0) {
                    SpriteSheet font;
                    short[] lines = (font = Game.fonts[this.stats[7]])
                            .wrapText(buildLabel(), this.stats[0] - 34,
                                    0);
                    font.setStyle(0);
                    int height = computeBarHeight(font, lines[0]);
                    // Outside modes 1 and 100, the selection is redrawn only on even frames, so it
                    // blinks.
                    drawSelection(this.screenX, this.screenY,
                            this.stats[0], height);
                }
            }
        }
    }

    private void updateByState() {
        // A mode 100 box refreshes its bounds every tick before the state logic runs.
        if (this.stats[2] == 100) {
            updateBox(3);
        }
        switch (this.state) {
            case 0:
                startAction();
                break;
            case 1:
                // Only modes 1 and 100 start when the player stands inside bounds.
                if ((this.stats[2] != 1 && this.stats[2] != 100)
                        || !Game.containsPoint(
                        ((Actor) Game.player).posX,
                        Game.player.posY, this.bounds)) {
                    break;
                }
                this.state = 2;
                Game.playSound(8);
                break;
            case 2:
            case 3:
                this.stats[8] -= Game.frameDelta;
                // The timer must go below zero. A value of exactly 0 waits one more tick. State 2
                // then shows the text (state 4) and state 3 ends it (state 5).
                if (this.stats[8] < 0) {
                    this.stats[8] = 0;
                    if (this.state == 2) {
                        this.state = 4;
                    } else {
                        this.state = 5;
                    }
                }
                break;
            case 4:
                // A text with no positive duration in stats[5] stays in state 4.
                if (this.stats[5] > 0) {
                    this.stats[5] -= Game.frameDelta;
                    if (this.stats[5] <= 0) {
                        this.stats[5] = 0;
                        this.state = 3;
                        // The closing phase then runs for 500 units of frameDelta.
                        this.stats[8] = 500;
                    }
                }
                break;
            case 5:
                // Only mode 100 clears the shared override text and removes itself on closing.
                if (this.stats[2] == 100) {
                    Game.overrideText = null;
                    destroy();
                }
        }
    }

    /**
     * Builds a 13-entry record for an entity of type 4. The converted x and y are narrowed to
     * short, so they must fit that range.
     */
    public static Actor createEntity(int x, int y, int variant, int frame) {
        short[] data;
        (data = new short[13])[0] = 4;
        data[1] = -1;
        data[2] = (short) Game.fromFixed(x);
        data[3] = (short) Game.fromFixed(y);
        data[4] = (short) variant;
        data[5] = (short) frame;
        data[6] = 0;
        data[7] = 20;
        data[10] = -1;
        data[11] = 0;
        data[12] = -1;
        Actor entity;
        return entity = create(4, data);
    }

    public final void updateChase() {
        switch (this.getSpriteIndex()) {
            case 46:
            case 47: {
                boolean near = Game.distance(this, Game.player) <= 80;
                // A new random diagonal is chosen whenever either axis is stopped. Being blocked
                // zeroes both axes, so the next tick picks a new direction.
                if (this.deltaX == 0 || this.velocityY == 0) {
                    int speed = (near ? 2 : 1) * Game.walkSpeed;
                    this.deltaX = (Game.randomBool() ? 1 : -1) * speed;
                    this.velocityY = (Game.randomBool() ? 1 : -1) * speed;
                    this.setFrame(near ? 46 : 47, -1);
                }
                if (this.isBlocked()) {
                    this.deltaX = 0;
                    this.velocityY = 0;
                }
                this.setFlipX(this.deltaX < 0);
                // Away from the player there is a 5% chance each tick to stop and idle.
                if (Game.randomRange(0, 100) < 5
                        && !near) {
                    this.setFrame(45, -1);
                    this.deltaX = 0;
                    this.velocityY = 0;
                    break;
                }
                break;
            }
            case 45: {
                if (!Game.worldFlag) {
                    this.addFlags(48);
                }
                boolean near = Game.distance(this, Game.player) <= 80;
                // An idle actor resumes on a 2% chance, or at once when the player is within 80.
                if (Game.randomRange(0, 100) < 2 || near) {
                    this.setFrame(Game.randomBool() ? 46 : 47, -1);
                }
            }
        }
    }

    public final void updateAttack() {
        switch (this.getSpriteIndex()) {
            case 5:
            case 6:
            case 7:
            case 9:
            case 62: {
                this.hitArea(70, 2, true);
                if (this.sprite.isAnimationDone()) {
                    this.destroy();
                }
                break;
            }
            case 11:
            case 12:
            case 15:
            case 16:
                this.hitArea(20, 1, true);
                break;
            case 18: {
                this.hitArea(70, 4, true);
                if (this.sprite.isAnimationDone()) {
                    this.destroy();
                }
                break;
            }
            case 50:
                this.updateBox(0);
                // An empty box, where left equals right, skips the hit test.
                if (bounds2[0] != bounds2[2]) {
                    for (int i = 0; i < Game.enemyCount; i++) {
                        Game.enemies[i].updateBox(0);
                        if (Game.boxesOverlap(bounds2,
                                Game.enemies[i].bounds2)) {
                            this.applyEffect(Game.enemies[i], 50, 14,
                                    0, 0, 14);
                        }
                    }
                }
                if (this.sprite.isAnimationDone()) {
                    // -5 is ~4, so only the bit with value 4 is cleared.
                    this.flags &= -5;
                    this.flags |= 32;
                    this.setFrame(51, -1);
                }
                break;
            case 51:
                // Frame 51 lasts one tick and then restarts frame 50.
                this.setFrame(50, 1);
                break;
            case 73:
                this.updateBox(0);
                if (bounds2[0] != bounds2[2]) {
                    if (Game.boxesOverlap(bounds2, Game.player.path)) {
                        this.queueMove(posX, posY, -1, false, false, false, 6);
                        this.destroy();
                    }
                }
                break;
            case 82:
            case 83:
            case 85:
            case 86:
                this.hitArea(70, 1, true);
                Stage.shake(16);
                if (this.isSpriteValid()) {
                    if (this.getSpriteIndex() == 83) {
                        this.destroy();
                    } else {
                        this.setFrame(this.getSpriteIndex() + 1, 1);
                    }
                }
                if (this.isSpriteValid()) {
                    this.destroy();
                }
                break;
            case 84:
            case 87:
                if (this.isSpriteValid()) {
                    this.destroy();
                }
                break;
            case 58:
            case 59:
                // -1 means no frame has been set yet, so the animation starts once.
                if (this.currentFrame == -1) {
                    this.setFrame(this.getSpriteIndex(), 1);
                }
                if (this.sprite.isAnimationDone()) {
                    Actor linked;
                    if (this.stats[3] > 0 && (linked = Game.findActor(this.stats[3])) != null) {
                        linked.refresh();
                        // stats[3] is set to -1 so the linked actor is refreshed only once.
                        this.stats[3] = -1;
                    }

                    this.setFrame(60, 1);
                }
                break;
            case 60: {
                this.deltaX = 0;
                this.velocityY = 0;
                this.hitArea(70, 2, false);
                if (this.sprite.isAnimationDone()) {
                    this.destroy();
                }
            }
        }
    }

    public final void updateCharge() {
        int distance;
        switch (this.getSpriteIndex()) {

            case 55:
            case 56:
            case 57:
            case 58:
                if ((distance = Game.distance(this, Game.player)) <= 160) {
                    this.setFrame(Game.randomRange(59, 62), 1);
                }
                break;
            case 59:
            case 60:
            case 61:
            case 62:
                if (this.sprite.isAnimationDone()) {
                    this.destroy();
                }
                break;
        }
    }

    public final void updateRetreat() {
        switch (this.getSpriteIndex()) {
            case 0:
            case 3:
            case 6:
                if (this.collidesV(3) && this.tryLinkToPartner()) {
                    this.setFrame(this.getSpriteIndex() + 1, 1);
                    Game.playSound(10);
                }
                break;
        }
    }

    public final boolean isGatherable() {
        if (Game.behaviorTypes[this.stats[0]] == 48) {
            int frame = this.getSpriteIndex();
            if (frame == 52) {
                return true;
            }
            // Frames 52 and 54 are the start and end of the updateSkill sequence.
            if (frame == 54) {
                return true;
            }
            return false;
        }
        // Frames 14 and 38 are the start and end of the updateGuard sequence.
        if (Game.behaviorTypes[this.stats[0]] == 55) {
            int frame = this.getSpriteIndex();
            if (frame == 14) {
                return true;
            }
            if (frame == 38) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final void updateGuard() {
        switch (this.getSpriteIndex()) {
            // The trigger fires only on vertical contact while the player is in state 66 and its
            // bounds2 overlaps these bounds.
            case 14:
                if (this.collidesV(3) && ((Actor) Game.player).state == 66
                        && Game.boxesOverlap(this.bounds, Game.player.bounds2)) {
                    this.setFrame(37, 1);
                    Game.playSound(10);
                }
                break;
            case 37:
                if (this.sprite.isAnimationDone()) {
                    this.setFrame(38, 1);
                }
                break;
        }
    }

    public final void updateSkill() {
        switch (this.getSpriteIndex()) {
            case 52:
                if (this.collidesV(3) && ((Actor) Game.player).state == 66
                        && Game.boxesOverlap(this.bounds, Game.player.bounds2)) {
                    this.setFrame(53, 1);
                    Game.playSound(10);
                }
                break;
            case 53:
                if (this.sprite.isAnimationDone()) {
                    this.setFrame(54, 1);
                }
                break;
        }
    }

    public final void updateCollect() {
        switch (this.getSpriteIndex()) {
            case 5:
            case 6:
            case 7:
            case 8:
                int distance;
                if ((distance = Game.distance(this, Game.player)) <= 160) {
                    this.setFrame(Game.randomRange(9, 12), 1);
                }
                break;
            case 9:
            case 10:
            case 11:
            case 12:
                if (this.sprite.isAnimationDone()) {
                    this.destroy();
                }
        }
    }

    /**
     * The projectile starts at this actor's position. Only the frame 53 one copies the facing.
     */
    public final void spawnProjectile() {
        if (this.getSpriteIndex() == 51) {
            this.setFrame(52, 1);
            int variant;
            Actor projectile;
            (projectile = createEntity(this.posX,
                    this.posY,
                    variant = Game.randomVariant(2),
                    85)).addFlags(2048);
            projectile.markInactive();
            projectile.setFrame(85, 1);
        } else if (this.getSpriteIndex() == 53) {
            this.setFrame(54, 1);
            int variant;
            Actor projectile;
            (projectile = createEntity(this.posX,
                    this.posY,
                    variant = Game.randomVariant(2),
                    82)).addFlags(2048);
            projectile.markInactive();
            projectile.setFlipX(this.isFlipX());
            projectile.setFrame(82, 1);
        }
        // The sound plays on every call, whatever the frame.
        Game.playSound(10);
    }

    public final void updateWait() {
        switch (this.getSpriteIndex()) {
            case 51:
            case 53:
                if (this.collidesV(3) && this.tryLinkToPartner()) {
                    this.spawnProjectile();
                }
            default:
                break;
        }
    }

    /**
     * Matches the frames that updateWait acts on.
     */
    public final boolean isWaitingToMove() {
        if (Game.behaviorTypes[this.stats[0]] == 23) {
            if (this.getSpriteIndex() == 51
                    || this.getSpriteIndex() == 53) {
                return true;
            }
        }
        return false;
    }

    public final void dispatchUpdate() {
        switch (Game.behaviorTypes[this.stats[0]]) {
            case 2:
                this.updateAttack();
                break;
            case 48:
                this.updateSkill();
                break;
            case 17:
                this.updateChase();
                break;
            case 23:
                this.updateWait();
                break;
            case 28:
                this.updateCollect();
                break;
            case 40:
                this.updateCharge();
                break;
            case 55:
                this.updateGuard();
                break;
            case 41:
                this.updateRetreat();
                break;
            // The link is set only while the player stands inside bounds and is not airborne.
            case 20:
                if (Game.canInteract()) {
                    if (Game.containsPoint(
                            ((Actor) Game.player).posX,
                            Game.player.posY, this.bounds)) {
                        if (!Game.player.isAirborne()) {
                            Game.player.owner.owner = this;
                        }
                    }
                }
        }
    }

    /**
     * Clears the target once for every entry of this actor in the enemy list.
     */
    public final void resetSelection() {
        for (int i = 0; i < Game.enemyCount; i++) {
            Actor other;
            if ((other = Game.enemies[i]) == this) {
                Game.clearTarget();
            }
        }
    }

    // Collects up to 10 way points by following the node chain that starts at animation
    final void buildPath() {
        // The way point table is static and shared by every actor. Building a path replaces the
        // table of any other trigger. A slot whose x is -1 is free.
        if (this.animation != null) {
            if (cachedTable == null) {
                cachedTable = new int[10][2];
            }
            for (int i = 0; i < 10; i++) {
                cachedTable[i][0] = -1;
            }
            this.activeItem = this.animation;
            int group = this.activeItem.height;
            int index = 0;
            // The walk follows targetX links while the next node has the same height group. It
            // stops after 10 points, so longer chains are cut off.
            do {
                cachedTable[index][0] = this.activeItem.posX;
                cachedTable[index][1] = this.activeItem.posY;
                this.activeItem = findNodeRef(this.activeItem.targetX);
                if (this.activeItem == null
                        || group != this.activeItem.height) {
                    break;
                }
                index++;
                if (index >= 10) {
                    new StringBuffer().append("Max Way Point of this:").append(this.frameCounter2);
                }
            } while (index < 10);
            // activeItem is non-null here only if the walk stopped on a node from another group or
            // at the 10 point limit. That node is released before the reference is cleared.
            if (this.activeItem != null) {
                this.activeItem.releaseNext();
                this.activeItem = null;
            }
        }
    }

    static void clearWayPoints() {
        cachedTable = (int[][]) null;
    }

    /**
     * Places another actor on a random free way point and marks that point used, so each point is
     * handed out once.
     */
    final void assignWayPoint(Actor other) {
        if (this.animation != null && cachedTable != null) {
            if (other.isHidden()) {
                return;
            }
            // An actor that has left both its stored start coordinates is not moved again.
            if (other.posX != other.stats[3]
                    && other.posY != other.stats[4]) {
                return;
            }
            boolean available = false;
            // The random pick below loops until it hits a free slot, so it runs only when at least
            // one free slot is known to exist.
            for (int i = 0; i < cachedTable.length; i++) {
                if (cachedTable[i][0] >= 0) {
                    available = true;
                    break;
                }
            }
            // Pick a random unused way point
            while (available) {
                int pick = Game.randomIndex(0, cachedTable.length);
                if (cachedTable[pick][0] >= 0) {
                    other.posX = cachedTable[pick][0];
                    other.posY = cachedTable[pick][1];
                    cachedTable[pick][0] = -1;
                    // In death cam the actor is placed but not turned toward the player.
                    if (Game.player.isInDeathCam()) {
                        return;
                    }
                    other.faceTarget(((Actor) Game.player).posX,
                            Game.player.posY);
                    break;
                }
            }
        }
    }

    final void updateMovement() {
        switch (this.state) {

            case 0:
                this.attached = null;
                this.stats[3] = 0;
                // Mode 3 survives the reset. Every other mode restarts at 0 and may become 2
                // below.
                if (this.stats[5] != 3) {
                    this.stats[5] = 0;
                }
                this.state = 1;
                if (this.stats[4] >= 0) {
                    this.attached = Game.findActor(this.stats[4]);
                }
                // An attached actor of type 100 whose stats[0] is 6 switches the trigger to timed
                // waves based on boostTime, unless it is in mode 3.
                if (this.attached != null) {
                    if (this.attached.type == 100) {
                        if (this.attached.stats[0] == 6) {
                            if (this.stats[5] != 3) {
                                this.stats[5] = 2;
                            }
                            this.stats[6] = boostTime;
                        }
                    }
                }
                // Camera and map limits are narrowed while the trigger runs. State 2 restores
                // them.
                if (this.stats[10] == 1) {
                    Game.cameraLimits[0] = Game.viewport[0] >> 8;
                    Game.cameraLimits[2] = Game.viewport[0] >> 8;
                    Stage.mapLimits[0] = Game.viewport[0] >> 8;
                    Stage.mapLimits[2] = Game.viewport[2] >> 8;
                }
                // A positive node id starts the way point table for this trigger.
                if (this.stats[13] > 0) {
                    this.animation = findNodeRef(this.stats[13]);
                    this.buildPath();
                    break;
                }
                break;
            case 1: {
                boolean touching = false;
                // In death cam the player's bounds are tested. Otherwise bounds2 is used.
                if (Game.player.isInDeathCam()) {
                    touching = Game.boxesOverlap(Game.player.bounds,
                            this.bounds);
                } else {
                    touching = Game.boxesOverlap(Game.player.bounds2,
                            this.bounds);
                }
                if (touching) {
                    boolean found = false;
                    for (int i = 0; i < Game.actorCount; i++) {
                        Actor other;
                        if ((other = Game.actors[i]).type == 27) {
                            if (other.type == 27) {
                                // Only type 27 actors of this trigger and the current wave
                                // (stats[3]) count. Any unfinished one marks the wave as still
                                // running, and flag 16 is cleared so it wakes.
                                if (other.stats[7] != this.frameCounter2
                                        || other.stats[8] != this.stats[3]) {
                                    continue;
                                }
                                if (isFinished(other)) {
                                    continue;
                                }
                                if (other.hasFlag(16)) {
                                    other.refresh();
                                    other.setFreezeState(1);
                                }
                            }
                            found = true;
                            if (other.hasFlag(16)) {
                                other.clearFlags(16);
                            }
                        }
                    }
                    // stats[5] selects how waves advance. Mode 0 waits for the wave to be cleared,
                    // then for a delay of stats[11] ticks counted in stats[12]. With no delay it
                    // advances at once.
                    if (this.stats[5] == 0) {
                        if (!found) {
                            if (this.stats[11] > 0) {
                                this.stats[12] += Game.frameDelta;
                                if (this.stats[12] >= this.stats[11]) {
                                    this.stats[3]++;
                                    this.stats[12] = 0;
                                    this.buildPath();
                                }
                            } else {
                                this.stats[3]++;
                                this.buildPath();
                            }
                        }
                    } else if (this.stats[5] == 2) {
                        if (this.attached != null) {
                            // Mode 2 releases waves on the shared boostTime clock. Example:
                            // stats[6] 300 and stats[0] 3 give thresholds of 200, 100 and 0 for
                            // waves 0, 1 and 2, so each wave starts once boostTime falls to its
                            // threshold. stats[0] must be non-zero here or the division throws.
                            int threshold = (this.stats[6]
                                    * (this.stats[0] - this.stats[3] - 1))
                                    / this.stats[0];
                            if (boostTime <= threshold) {
                                this.stats[3]++;
                                this.buildPath();
                            }
                        }
                    } else if (this.stats[5] == 3
                            && !found) {
                        // Mode 3 ends the trigger as soon as no member of the current wave is
                        // left.
                        this.state = 2;
                        break;
                    }
                    // When stats[3] has reached the total wave count in stats[0], the trigger
                    // finishes.
                    if (this.stats[3] >= this.stats[0]) {
                        this.state = 2;
                        break;
                    }
                }
                break;
            }
            case 2:
                // The limits narrowed in state 0 are restored, and the shared way point table is
                // dropped, before the trigger is destroyed.
                if (this.stats[10] == 1) {
                    Game.setCameraLimits(Game.cameraLimits);
                    Stage.resetMapLimits();
                }
                clearWayPoints();
                this.destroy();
                break;
            // State 3 sets up state 4 with the timer empty, no actor handled yet, and stats[9] at
            // 1.
            case 3:
                this.state = 4;
                this.stats[8] = 0;
                this.stats[9] = 1;
                break;
            case 4: {
                if (Game.boxesOverlap(Game.player.bounds2, this.bounds)) {
                    // Stays true only if no matching actor was seen. In that case the trigger ends
                    // through state 2.
                    boolean noneLeft = true;
                    this.stats[9] = 1;
                    int released = 0;
                    for (int i = 0; i < Game.actorCount;
                         i++) {
                        Actor other;
                        if ((other = Game.actors[i]).type == 1) {
                            if (other.type == 1) {
                                // Only actors tagged with this trigger's frameCounter2 and a
                                // positive stats[9] take part. Each one may first be placed on an
                                // unused way point.
                                if (other.stats[14] != this.frameCounter2
                                        || other.stats[9] <= 0) {
                                    continue;
                                }
                                this.assignWayPoint(other);
                            }

                            noneLeft = false;
                            if (this.stats[7] == 0) {
                                if (other.posX < ((Actor) Game.player).posX) {
                                    continue;
                                }
                                other.flags |= 4;
                                if ((other.flags & 16) != 0) {
                                    // A parked actor is moved a fixed distance past the right view
                                    // edge, on the side the player faces when stats[7] is 0.
                                    other.posX = Game.viewport[2]
                                            + 5 * 4096;
                                }
                            } else if (this.stats[7] == 1) {
                                if (other.posX > ((Actor) Game.player).posX) {
                                    continue;
                                }
                                other.flags |= 4;
                                if ((other.flags & 16) != 0) {
                                    other.posX = Game.viewport[0]
                                            - 5 * 4096;
                                }
                            }
                            if (this.stats[8] == 0) {
                                this.stats[6] = 120;
                            }
                            this.stats[8] = 1;
                            if ((other.flags & 32) != 0) {
                                other.flags &= -33;
                            }
                            // Actors still parked or off screen wait for the timer. An actor with
                            // stats[34] at 1 is never parked or released. Any other actor that is
                            // visible and not parked clears stats[9], which stops the timer from
                            // refilling below.
                            if ((!Game.boxesOverlap(other.bounds,
                                    Game.viewport)
                                    || (other.flags & 16) != 0)
                                    && other.stats[34] != 1) {
                                // Once the timer is empty, at most 6 waiting actors are unparked
                                // per tick. The rest get flag 16 and stay parked.
                                if (this.stats[6] <= 0
                                        && released < 6) {
                                    released++;
                                    if ((other.flags & 16)
                                            != 0) {
                                        other.flags &= -17;
                                    }
                                } else {
                                    other.flags |= 16;
                                }
                            } else {
                                this.stats[9] = 0;
                            }
                        }
                    }
                    if (noneLeft) {
                        this.state = 2;
                        break;
                    }
                    // The timer refills to full only when no visible actor was seen this tick and
                    // the first actor has already been handled.
                    if (this.stats[9] == 1
                            && this.stats[8] == 1
                            && this.stats[6] <= 0) {
                        this.stats[6] = 120;
                    }
                    if (this.stats[6] > 0) {
                        // stats[6] is a timer held between 0 and 120 that drains by 2 a tick. The
                        // adjustment below changes that rate while the player moves. With stats[7]
                        // 0, moving left adds 2, so the timer holds, and moving right takes 1
                        // more, a net drain of 3. stats[7] 1 mirrors this.
                        this.stats[6] -= 2;
                    }
                    if (this.stats[8] == 1) {
                        if (this.stats[7] == 0) {
                            if (Game.player.deltaX < 0) {
                                this.stats[6] += 2;
                            } else if (Game.player.deltaX > 0) {
                                this.stats[6] -= 1;
                            }
                        } else if (this.stats[7] == 1) {
                            if (Game.player.deltaX > 0) {
                                this.stats[6] += 2;
                            } else if (Game.player.deltaX < 0) {
                                this.stats[6] -= 1;
                            }
                        }
                    }
                    if (this.stats[6] < 0) {
                        this.stats[6] = 0;
                    } else if (this.stats[6] > 120) {
                        this.stats[6] = 120;
                    }
                    int level;
                    // The timer maps to three levels of 40 each: 0–39 gives 0, 40–79 gives 1, and
                    // 80–120 gives 2. The cap keeps 120 from giving level 3 and reaching frame 83.
                    if ((level = this.stats[6] / (120 / 3)) > 3 - 1) {
                        level = 3 - 1;
                    }
                    this.setFrame(80 + level, -1);
                    break;
                }
            }
        }
    }
}
