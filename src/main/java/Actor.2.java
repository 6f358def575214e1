import javax.microedition.lcdui.Graphics;

class Actor {
    int state;
    int subState;
    int type;
    int posX;
    int posY;
    int verticalSpeed;
    int health;
    int deltaX;
    int velocityY;
    int accelX;
    int timer;
    int screenX;
    int screenY;
    int flags;
    int[] stats;
    int[] bounds = new int[4];
    int[] path;
    int[] bounds2;
    public static MapTile[] pool = new MapTile[1000];
    int[] history;
    int animFrame;
    int depth;
    Sprite sprite;
    Sprite actorB;
    Sprite actorC;
    Sprite effect;
    Actor owner;
    Actor target;
    int[] directionFrames = new int[13];
    boolean active;
    static int[] offsets;
    static int counter = 0;
    static short[] activeIndices = new short[500];
    static int[] bounds3 = new int[4];
    static boolean paused;
    static int[][] dirTable = new int[20][4];
    static int tempCount;
    MapTile animation;
    Actor currentTarget;
    static int tick = 0;
    public MapTile activeItem;
    public boolean visible = true;
    int[] savedBox;
    String label = null;
    public static boolean paused2 = false;
    static int[][] cachedTable = (int[][])null;
    static Actor[] units = new Actor[100];

    /**
     * Each arc is the matching zone's edge angle plus or minus 45, bounds inclusive; arc 2 wraps
     * through angle0. Unknown arc numbers return false.
     */
    static boolean isInArc(int arc, int value) {
        boolean inArc = false;

        switch (arc) {
            case 0: {
                if (value >= GameConstants2.angle225 && value <= GameConstants2.angle315) {
                    inArc = true;
                }
                break;
            }
            case 1: {
                if (value >= GameConstants2.angle270 && value <= GameConstants2.angle360) {
                    inArc = true;
                }
                break;
            }
            case 2: {
                if (value >= GameConstants2.angle0 && value <= GameConstants2.angle45
                    || value >= GameConstants2.angle315 && value <= GameConstants2.angle360) {
                    inArc = true;
                }
                break;
            }
            case 3: {
                if (value >= GameConstants2.angle0 && value <= GameConstants2.angle90) {
                    inArc = true;
                }
                break;
            }
            case 4: {
                if (value >= GameConstants2.angle45 && value <= GameConstants2.angle135) {
                    inArc = true;
                }
                break;
            }
            case 5: {
                if (value >= GameConstants2.angle90 && value <= GameConstants2.angle180) {
                    inArc = true;
                }
                break;
            }
            case 6: {
                if (value >= GameConstants2.angle135 && value <= GameConstants2.angle225) {
                    inArc = true;
                }
                break;
            }
            case 7: {
                if (value >= GameConstants2.angle180 && value <= GameConstants2.angle270) {
                    inArc = true;
                }
                break;
            }
        }

        return inArc;
    }

    // True when the angle lies within a quarter turn of the zone's edge angle, wrapping around the circle.
    static boolean isFacing(int dir, int angle) {
        int edge = getZoneEdge(dir);
        int target = angle;

        // For zone 1 (edge angle315), the third branch accepts targets up to angle315 - angle270
        // and from angle315 - angle90 upward.
        if (edge >= GameConstants2.angle135 && edge <= GameConstants2.angle225) {
            if (target >= edge - GameConstants2.angle90 && target <= edge + GameConstants2.angle90) {
                return true;
            }
        } else if (edge <= GameConstants2.angle90) {
            if (target <= edge + GameConstants2.angle90 || target >= edge + GameConstants2.angle270) {
                return true;
            }
        } else if (edge >= GameConstants2.angle180) {
            if (target <= edge - GameConstants2.angle270 || target >= edge - GameConstants2.angle90) {
                return true;
            }
        }

        return false;
    }

    final boolean isFlipped() {
        // Bit 0 of flags marks a horizontal flip; drawActive mirrors x offsets with it.
        if ((flags & 1) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Cardinal key masks are checked before diagonal ones, so a cardinal wins when both are held.
     * With nothing held the result is angle0, the same as for the 8256 keys.
     */
    public static int getHeldDirection() {
        if (Game.isKeyHeld(1028)) {
            return GameConstants2.angle270;
        } else if (Game.isKeyHeld(2304)) {
            return GameConstants2.angle90;
        } else if (Game.isKeyHeld(4112)) {
            return GameConstants2.angle180;
        } else if (Game.isKeyHeld(8256)) {
            return GameConstants2.angle0;
        } else if (Game.isKeyHeld(2)) {
            return GameConstants2.angle225;
        } else if (Game.isKeyHeld(8)) {
            return GameConstants2.angle315;
        } else if (Game.isKeyHeld(128)) {
            return GameConstants2.angle135;
        } else if (Game.isKeyHeld(512)) {
            return GameConstants2.angle45;
        } else {
            return GameConstants2.angle0;
        }
    }

    public static void placeSprite(Sprite sprite, int x, int y, int offset) {
        // The offset shifts x only.
        sprite.setAnimation(x + offset, y);
    }

    public static int directionFromDelta(int dx, int dy) {
        int angle;
        // May return -1 when the angle falls between zones.
        return zoneOf(angle = Game.angleOf(dx, dy));
    }

    public final void updateSlot(int slot, int value, int[] target) {
        FrameLoader data = this.sprite.frames;

        for (int index = 0; index < data.frameCount(slot); ++index) {
            // Applies the first frame in the slot whose duration exceeds value, passing the low
            // three flag bits. If no frame does, target is left untouched.
            if (data.frameDuration(data.frameAt(slot, index)) > value) {
                data.applyFrame(slot, index, value, target, this.flags & 7);
                return;
            }
        }
    }

    // Maps an angle to one of eight direction zones, or -1 if it falls between them.
    public static int zoneOf(int x) {
        // step is a sixteenth of a turn, half the width of each of the eight zones, so a zone
        // spans step on each side of its centre.
        int step = GameConstants2.angle360 / 16;
        int zone = -1;

        // Zone numbers match getZoneEdge: zone 0 is centred on angle270, 1 on angle315, 2 on
        // angle0, and so on. A shared boundary goes to the earlier test.
        if (x >= GameConstants2.angle270 - step && x <= GameConstants2.angle270 + step) {
            zone = 0;
        } else if (x >= GameConstants2.angle270 + step && x <= GameConstants2.angle270 + step * 3) {
            zone = 1;
        } else if (x < GameConstants2.angle270 + step * 3 && (x < GameConstants2.angle0
                   || x > GameConstants2.angle0 + step)) {
            if (x >= GameConstants2.angle0 + step && x <= GameConstants2.angle0 + step * 3) {
                zone = 3;
            } else if (x >= GameConstants2.angle90 - step && x <= GameConstants2.angle90 + step) {
                zone = 4;
            } else if (x >= GameConstants2.angle90 + step && x <= GameConstants2.angle90 + step * 3) {
                zone = 5;
            } else if (x >= GameConstants2.angle180 - step && x <= GameConstants2.angle180 + step) {
                zone = 6;
            } else if (x >= GameConstants2.angle180 + step && x <= GameConstants2.angle180 + step * 3) {
                zone = 7;
            }
        } else {
            // Zone 2 straddles the wrap: from angle270 + 3 * step upward, and from angle0 to
            // angle0 + step.
            zone = 2;
        }

        // Stays -1 when no range matches.
        return zone;
    }

    public static int getZoneEdge(int zone) {
        switch (zone) {
            case 0: {
                return GameConstants2.angle270;
            }
            case 1: {
                return GameConstants2.angle315;
            }
            case 2: {
                return GameConstants2.angle0;
            }
            case 3: {
                return GameConstants2.angle45;
            }
            case 4: {
                return GameConstants2.angle90;
            }
            case 5: {
                return GameConstants2.angle135;
            }
            case 6: {
                return GameConstants2.angle180;
            }
            case 7: {
                return GameConstants2.angle225;
            }
            default: {
                // An unknown zone, including -1 from zoneOf, gets the same edge as zone 0.
                return GameConstants2.angle270;
            }
        }
    }

    /**
     * Twelve slots 30 units apart. An out-of-range slot gets slot 0's angle0.
     */
    public static int getSlotPosition(int slot) {
        switch (slot) {
            case 0: {
                return GameConstants2.angle0;
            }
            case 1: {
                return GameConstants2.angle30;
            }
            case 2: {
                return GameConstants2.angle60;
            }
            case 3: {
                return GameConstants2.angle90;
            }
            case 4: {
                return GameConstants2.angle120;
            }
            case 5: {
                return GameConstants2.angle150;
            }
            case 6: {
                return GameConstants2.angle180;
            }
            case 7: {
                return GameConstants2.angle210;
            }
            case 8: {
                return GameConstants2.angle240;
            }
            case 9: {
                return GameConstants2.angle270;
            }
            case 10: {
                return GameConstants2.angle300;
            }
            case 11: {
                return GameConstants2.angle330;
            }
            default: {
                return GameConstants2.angle0;
            }
        }
    }

    /**
     * Mode 0 accepts sprite index target..target+4, mode 1 target..target+2, and any other mode
     * only target itself.
     */
    public final boolean isAtDistance(int target, int mode) {
        if (mode == 0) {
            if (this.getSpriteIndex() >= target && this.getSpriteIndex() <= target + 4) {
                return true;
            }

            return false;
        } else if (mode == 1) {
            if (this.getSpriteIndex() >= target && this.getSpriteIndex() <= target + 2) {
                return true;
            }

            return false;
        } else if (this.getSpriteIndex() == target) {
            return true;
        } else {
            return false;
        }
    }

    final int advanceAlongTrack(int pos, int steps) {
        int sector;

        // In sector 0, steps of 5 or more mirror: 6 steps flip the sprite and move pos by 8 - 6 =
        // 2.
        if ((sector = Player2.sectorOf(pos)) == 0) {
            if (steps >= 5) {
                this.setFlipX(true);
                pos = pos + 8 - steps;
            } else {
                this.setFlipX(false);
                pos += steps;
            }
        } else if (sector == 1) {
            if (steps >= 5) {
                this.setFlipX(true);
                pos = pos + 4 - (steps >> 1);
            } else {
                this.setFlipX(false);
                pos += steps >> 1;
            }
        }

        return pos;
    }

    final boolean tryLinkToPartner() {
        this.updateBox(0);
        if (Game.isEmptyBox(this.bounds2)) {
            return false;
        }

        for (int index = 0; index < Game.actorListCount; ++index) {
            Actor other;

            if ((other = Game.actorList[index]) == null || other.type != 2 || other.state != 1
                    || !Game.actorTouches(other, this.bounds2)) {
                continue;
            }

            // The first touching type-2 actor in state 1 ends the search with true, even when its
            // stats[0] (22, 1 or 3) keeps its state.
            if (other.stats[0] != 22 && other.stats[0] != 1 && other.stats[0] != 3) {
                other.state = 2;
            }

            return true;
        }

        return false;
    }

    public final boolean overlapsWith(Actor other, int kind) {
        if (other == null) {
            return false;
        }

        this.updateBox(kind);
        other.updateBox(kind);
        int[] own;
        int[] theirs;

        // Kind 0 compares bounds2, 1 compares path, 2 compares history, and 3 or anything else
        // compares bounds. Each box is refreshed first, and empty boxes never overlap.
        switch (kind) {
            case 0: {
                own = this.bounds2;
                theirs = other.bounds2;
                break;
            }
            case 1: {
                own = this.path;
                theirs = other.path;
                break;
            }
            case 2: {
                own = this.history;
                theirs = other.history;
                break;
            }
            case 3: {
                own = this.bounds;
                theirs = other.bounds;
                break;
            }
            default: {
                own = this.bounds;
                theirs = other.bounds;
            }
        }

        if (!Game.isEmptyBox(own) && !Game.isEmptyBox(theirs)) {
            if (Game.boxesOverlap(own, theirs)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    final boolean attachToIndex(int index, boolean copy) {
        boolean attached = false;
        Actor other;

        // Returns true whenever the actor exists, whether or not the position is copied. A
        // negative index skips the lookup.
        if (index >= 0 && (other = Game.findActor(index)) != null) {
            attached = true;
            other.refresh();
            if (copy) {
                other.posX = this.posX;
                other.posY = this.posY;
            }
        }

        return attached;
    }

    // Scales a stat by difficulty: the player gets more on low difficulty, these enemy types less.
    public final void scaleParam(int index, int value) {
        // A value of 50 becomes 40 or 60. Integer division truncates, so 7 at 80% gives 5.
        // Unlisted types leave the stat unwritten, and any difficulty other than 0 or 1 gets the
        // third rate.
        switch (this.type) {
            case 11:
            case 12:
            case 27: {
                if (Game.difficulty == 0) {
                    this.stats[index] = value * 80 / 100;
                } else if (Game.difficulty == 1) {
                    this.stats[index] = value;
                } else {
                    this.stats[index] = value * 120 / 100;
                }
                return;
            }
            case 0: {
                if (Game.difficulty == 0) {
                    this.stats[index] = value * 120 / 100;
                    return;
                } else if (Game.difficulty == 1) {
                    this.stats[index] = value;
                    return;
                } else {
                    this.stats[index] = value * 80 / 100;
                    return;
                }
            }
        }

        return;
    }

    static boolean isDeeper(Actor first, Actor second) {
        // Ties on depth fall back to sortKey, then to posX.
        if (first.depth > second.depth
            || first.depth == second.depth && Game.sortKey(first) > Game.sortKey(second)
            || first.depth == second.depth && Game.sortKey(first) == Game.sortKey(second)
               && first.posX > second.posX) {
            return true;
        }

        return false;
    }

    /**
     * Bubble sort over the first count entries. isDeeper is strict, so equal actors keep their
     * order, and deeper actors end up later in the list.
     */
    static void sortByDepth(short[] indices, int count) {
        for (int pass = 0; pass < count - 1; ++pass) {
            // Starts at 1 and drops to 0 on any exchange; a pass with no exchange ends the sort
            // early.
            int swapped = 1;

            for (int j = 0; j < count - 1 - pass; ++j) {
                short first = indices[j];
                short second = indices[j + 1];
                if (isDeeper(Game.actorPool[first], Game.actorPool[second])) {
                    indices[j] = (short)second;
                    indices[j + 1] = (short)first;
                    swapped = 0;
                }
            }

            if (swapped != 0) {
                break;
            }
        }
    }

    static void clearTrail() {
        tempCount = 0;
    }

    final void recordTrail(int[] box) {
        if (Game.isAltLayer()) {
            return;
        }

        // Boxes outside depth -10..49 are skipped, and at most 20 (dirTable's size) are kept until
        // clearTrail.
        if (this.depth < -10 || this.depth >= 50 || tempCount >= 20) {
            return;
        }

        dirTable[tempCount][0] = box[0];
        dirTable[tempCount][1] = box[1];
        dirTable[tempCount][2] = box[2];
        dirTable[tempCount][3] = box[3];
        tempCount = tempCount + 1;
    }

    static void drawTrail(Graphics graphics) {
        if (tempCount <= 0) {
            return;
        }

        if (Game.debugDraw) {
            Game.setColor(16711935);

            for (int index = 0; index < tempCount; ++index) {
                int[] box;

                Game.drawRect(Game.fromFixed((box = dirTable[index])[0] - Game.viewport[0]), Game.fromFixed(box[1]
                            - Game.viewport[1]), Game.fromFixed(box[2] - box[0]), Game.fromFixed(box[3] - box[1]));
            }
        }

        int gridW = Sprite.getColumns(2);
        int gridH = Sprite.getRows(2);

        for (int index = 0; index < tempCount; ++index) {
            int[] box;
            // Box coordinates carry 8 fraction bits and tiles are 40 pixels wide: 25600 >> 8 =
            // 100, which is column 2.
            int left = ((box = dirTable[index])[0] >> 8) / 40;
            int top = (box[1] >> 8) / 40;
            int right = (box[2] >> 8) / 40;
            int bottom = (box[3] >> 8) / 40;
            // Clamping keeps indices inside the grid; a box beyond the edge still repaints the
            // nearest edge row or column.
            int minCol = Game.clamp(left, 0, gridW - 1);
            int maxCol = Game.clamp(right, 0, gridW - 1);
            int minRow = Game.clamp(top, 0, gridH - 1);
            int maxRow = Game.clamp(bottom, 0, gridH - 1);

            for (int row = minRow; row <= maxRow; ++row) {
                for (int col = minCol; col <= maxCol; ++col) {
                    Sprite.drawTile(graphics, 2, col, row, col * 40 - Sprite.getScrollX(0) + 0, row * 40
                             - Sprite.getScrollY(0) + 0);
                }
            }
        }
    }

    static void resetSharedBox() {
        // The shared union is cleared only while paused; otherwise the call does nothing.
        if (paused) {
            bounds3[0] = 0;
            bounds3[1] = 0;
            bounds3[2] = 0;
            bounds3[3] = 0;
            paused = false;
        }
    }

    static void clearActive() {
        for (int index = 0; index < activeIndices.length; ++index) {
            activeIndices[index] = 0;
        }

        counter = 0;
    }

    static void resetActive() {
        // Only the count is reset. Old entries remain, but every loop stops at counter.
        counter = 0;
    }

    public static void addActive(int index) {
        // No more than 500 indices, the array's length, may be added between resets.
        activeIndices[counter++] = (short)index;
    }

    static void sortActive() {
        sortByDepth(activeIndices, counter);
    }

    public static boolean processPendingUpdates() {
        boolean changed = false;

        Actor actor;
        for (int index = 0; index < counter; ++index) {
            // Skips actors with no sprite and actors whose inactive state does not match the layer
            // (inactive on the alt layer, not inactive otherwise). Of the rest, only those flagged
            // active count, unless a forced refresh is pending.
            if ((actor = Game.actorPool[activeIndices[index]]).sprite == null
                    || (!Game.isAltLayer() || !actor.isInactive())
                    && (Game.isAltLayer() || actor.isInactive())
                    || (!actor.active && !Game.forceRefresh)) {
                continue;
            }

            actor.active = false;
            changed = true;
        }
        // The forced refresh is used up by one call, whether or not any actor matched.
        Game.forceRefresh = false;

        return changed;
    }

    public static void drawActive(int minS, int maxS, int layer, boolean flipped) {
        for (int index = 0; index < counter; ++index) {
            Actor actor;
            // Only depths in [minS, maxS) are drawn, and only actors whose inactive state matches
            // the layer, as in processPendingUpdates.
            if ((actor = Game.actorPool[activeIndices[index]]).depth < minS || actor.depth >= maxS
                    || actor.sprite == null) {
                continue;
            }

            if (Game.isAltLayer() && actor.isInactive() || !Game.isAltLayer() && !actor.isInactive()) {
                FrameLoader data = actor.sprite.frames;
                int frame = actor.sprite.animation;
                int offsetX = data.offsetX(frame, 0);
                int offsetY = data.offsetY(frame, 0);
                // Bit 0 mirrors the x offset and bit 1 the y offset, matching the flip passed
                // along with flags & 3.
                if (actor.isFlipped()) {
                    offsetX = -offsetX;
                }

                if ((actor.flags & 2) != 0) {
                    offsetY = -offsetY;
                }

                // The variant is state held on the FrameLoader, so it is set for each actor right
                // before drawing.
                data.setVariant(actor.animFrame);
                // Positions carry 8 fraction bits; >> 8 gives pixels.
                Sprite.drawFrame(layer, actor.sprite.frames, actor.sprite.currentFrame(), (actor.posX >> 8) + offsetX, (actor.posY
                         >> 8) + offsetY, actor.flags & 3, flipped);
            }
        }
    }

    private void drawFrame() {
        this.updateBox(3);
        int[] box = this.bounds;

        Actor other;
        // While paused, boxes accumulate in bounds3 across calls and the union is used for the
        // overlap test, so everything touched since the last reset is repainted.
        if (paused) {
            bounds3 = Game.unionBox(bounds3, this.bounds);
            box = bounds3;
        }

        // For type 0, the player's extra sprites are added to the union so their area is repainted
        // too.
        if (paused && this.type == 0) {
            Sprite sprite;
            FrameLoader data;

            if (Game.player.auxLevel > 0 && Game.overlay == null) {
                data = (sprite = Game.player.actorC).frames;
                computeBounds(data, Game.tempBox, sprite.animation, sprite.frameIndex, this.posX, this.posY, 0);
                bounds3 = Game.unionBox(bounds3, Game.tempBox);
            }

            if (this.state != 10 && this.state != 9) {
                data = (sprite = Game.player.effect).frames;
                computeBounds(data, Game.tempBox, sprite.animation, sprite.frameIndex, this.posX, this.posY, 0);
                bounds3 = Game.unionBox(bounds3, Game.tempBox);
            }

            FrameLoader frames;
            if (Game.player.overlayVisible || Game.player.stats[8] != Game.player.stats[7]) {
                frames = Game.spriteSheets[36];
                computeBounds(frames, Game.tempBox, 8, 0, this.posX, this.posY, 0);
                bounds3 = Game.unionBox(bounds3, Game.tempBox);
            }
        }

        // recordTrail copies the four values, so later growth of the shared union does not change
        // stored entries.
        this.recordTrail(box);
        // Redraw overlapping actors that are in front of this one on the same layer.
        for (int index = 0; index < counter; ++index) {
            // Only actors with flag 256 that are not behind this one and share its 1024 flag are
            // repainted, each clipped to its overlap with this actor's box.
            if (((other = Game.actorPool[activeIndices[index]]).flags & 256) != 0
                    && !isDeeper(this, other) && (this.hasFlag(1024) && other.hasFlag(1024)
                                                  || !this.hasFlag(1024) && !other.hasFlag(1024))) {
                other.updateBox(3);
                if (clipIntersection(box, other.bounds)) {
                    other.redrawAt();
                    // The clip is reset to the full 800x480 screen after each redraw, so the next
                    // overlap starts unclipped.
                    Game.resetClip(Game.currentGraphics, 0, 0, 800, 480);
                }
            }
        }
    }

    private void redrawAt() {
        this.syncTileFromPos();
        this.sprite.frames.setVariant(this.animFrame);
        this.sprite.setPosition(this.screenX, this.screenY);
        this.sprite.draw();
    }

    private static boolean clipIntersection(int[] a, int[] b) {
        int left = Game.toScreenX(Game.max(a[0], b[0]));
        int top = Game.toScreenY(Game.max(a[1], b[1]));
        int right = Game.toScreenX(Game.min(a[2], b[2]));
        int bottom = Game.toScreenY(Game.min(a[3], b[3]));
        int width = right - left;
        int height = bottom - top;
        // An empty or inverted overlap leaves the clip unchanged.
        if (width <= 0 || height <= 0) {
            return false;
        } else {
            Game.setClip(left, top, width, height);
            return true;
        }
    }

    private void maybeRedraw() {
        // Only these types, some further narrowed by stats[0] or sprite index, take part in
        // overlap repainting.
        if (this.type == 0 || this.type == 27 || this.type == 11 || this.type == 1
                || this.type == 22 || this.type == 26 || this.type == 38
                || this.type == 39 && this.stats[0] == 56
                && (this.getSpriteIndex() == 5 || this.getSpriteIndex() == 6)
                || this.type == 4 && (Game.behaviorTypes[this.stats[0]] == 9
                                      || Game.behaviorTypes[this.stats[0]] == 17
                                      || Game.behaviorTypes[this.stats[0]] == 38
                                      || Game.behaviorTypes[this.stats[0]] == 23
                                      && (this.getSpriteIndex() == 20 || this.getSpriteIndex()
                                          == 21 || this.getSpriteIndex() == 70))
                || this.type == 7 && this.stats[0] == 38) {
            this.drawFrame();
        }
    }

    public final void clearVelocity() {
        this.deltaX = 0;
        this.velocityY = 0;
        this.accelX = 0;
        this.timer = 0;
    }

    final boolean isAirborne() {
        // Only a negative vertical speed counts as airborne; zero does not.
        if (this.verticalSpeed < 0) {
            return true;
        } else {
            return false;
        }
    }

    final void applyOffsetStep() {
        // Takes 70% of the whole-unit speed: -2560 >> 8 = -10, which gives -7.
        this.screenY += (this.verticalSpeed >> 8) * 70 / 100;
    }

    final int applyAccel(int[] accel, int index) {
        if (Game.subStepping) {
            // With sub-stepping, each call adds a 1/subSteps share of the 1536 step and of the
            // accumulated acceleration.
            accel[index] += 1536 / Game.subSteps;
            this.verticalSpeed += accel[index] / Game.subSteps;
        } else {
            accel[index] += 1536;
            this.verticalSpeed += accel[index];
        }

        // Acceleration only slows upward (negative) motion and never turns it into a fall.
        if (this.verticalSpeed > 0) {
            this.verticalSpeed = 0;
        }

        int result;
        // Speed is clamped at zero above, so the result never drops below 100. A speed of -5120
        // gives 100 + (5120 * 20 / 40 >> 8) = 110.
        return result = 100 + (-this.verticalSpeed * 20 / 40 >> 8);
    }

    final void integrate() {
        if (Game.subStepping) {
            this.deltaX += this.accelX / Game.subSteps;
            this.velocityY += this.timer / Game.subSteps;
            this.posX += this.deltaX / Game.subSteps;
            this.posY += this.velocityY / Game.subSteps;
        } else {
            this.deltaX += this.accelX;
            this.velocityY += this.timer;
            this.posX += this.deltaX;
            this.posY += this.velocityY;
        }

        // Per-frame accelerations are cleared after use, so they must be applied again before
        // every integrate.
        this.accelX = 0;
        this.timer = 0;
    }

    final boolean moveWithCollision() {
        int savedX = this.posX;
        int savedY = this.posY;
        this.integrate();
        this.updateNeighborTiles();
        int unused1 = 0;
        int unused2 = 0;
        int unused3 = 0;
        int unused4 = 0;
        boolean blockedLeft;
        boolean blockedRight;
        boolean blockedUp;
        boolean blockedDown;

        // Probe slots 9 to 12 are used when the path box is empty, slots 0 to 3 otherwise.
        if (Game.isEmptyBox(this.path)) {
            blockedLeft = this.deltaX < 0 && !this.isPassableTile(this.directionFrames[10]);
            blockedRight = this.deltaX > 0 && !this.isPassableTile(this.directionFrames[11]);
            blockedUp = this.velocityY < 0 && !this.isPassableTile(this.directionFrames[9]);
            blockedDown = this.velocityY > 0 && !this.isPassableTile(this.directionFrames[12]);
        } else {
            blockedLeft = this.deltaX < 0 && !this.isPassableTile(this.directionFrames[0]);
            blockedRight = this.deltaX > 0 && !this.isPassableTile(this.directionFrames[2]);
            blockedUp = this.velocityY < 0 && !this.isPassableTile(this.directionFrames[1]);
            blockedDown = this.velocityY > 0 && !this.isPassableTile(this.directionFrames[3]);
        }

        // Each axis is reverted on its own, so a move blocked on one axis still advances on the
        // other. Velocities are kept as they are.
        if (blockedLeft || blockedRight) {
            this.posX = savedX;
        }

        if (blockedUp || blockedDown) {
            this.posY = savedY;
        }

        if (!blockedLeft && !blockedRight && !blockedUp && !blockedDown) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Moves the position only and stores nothing in the velocity fields, so the push lasts for
     * this call alone.
     */
    final void applyImpulse(int dx, int dy, int ax, int ay) {
        if (Game.subStepping) {
            int vx = ax + dx / Game.subSteps;
            int vy = ay + dy / Game.subSteps;
            this.posX += vx / Game.subSteps;
            this.posY += vy / Game.subSteps;
        } else {
            int vx = ax + dx;
            int vy = ay + dy;
            this.posX += vx;
            this.posY += vy;
        }
    }

    final int getFacingIndex(int angle) {
        int unused = 0;
        int facing;
        if (angle < 0) {
            // A negative angle means aim at the current target, or at the player when there is
            // none. Adding 5760, half of 11520, rounds to the nearest 45-unit sector: a normalized
            // angle of 30 gives (7680 + 5760) / 11520 = 1.
            facing = ((Game.normalizeAngle(this.getAngleToCamera()) << 8) + 5760) / 11520;
        } else {
            facing = ((Game.normalizeAngle(angle) << 8) + 5760) / 11520;
        }

        // A normalized 350 gives 8, which is folded back to sector 0 so the result stays in 0..7.
        if (facing >= 8) {
            facing = 0;
        }

        return facing;
    }

    public final int getAngleToCamera() {
        return this.angleTo(this.currentTarget != null ? this.currentTarget : Game.player, 0, 0);
    }

    public final int angleTo(Actor other, int offsetX, int offsetY) {
        int pad1 = 0;
        int pad2 = 0;
        int pad3 = 0;
        int pad4 = 0;
        int pad5 = 0;
        int pad6 = 0;
        this.updateBox(2);
        other.updateBox(0);
        boolean selfEmpty = Game.isEmptyBox(this.history);
        boolean otherEmpty = Game.isEmptyBox(other.bounds2);
        int fromX;
        int fromY;
        int toX;
        int toY;
        // Box centres are used only when both boxes are non-empty, and the offsets apply only to
        // the position fallback. Type 12 aims from its history box centre; other types aim from
        // the history box's first corner.
        if (selfEmpty || otherEmpty) {
            fromX = this.posX + offsetX;
            fromY = this.posY + offsetY;
            toX = other.posX;
            toY = other.posY;
        } else {
            if (this.type == 12) {
                fromX = this.getCenterX(2);
                fromY = this.getCenterY(2);
            } else {
                fromX = this.history[0];
                fromY = this.history[1];
            }

            toX = other.getCenterX(0);
            toY = other.getCenterY(0);
        }

        return Game.angleOf(toX - fromX, toY - fromY);
    }

    public final Actor spawnChild(int kind, int arg2, int arg3) {
        Actor child;
        (child = Game.spawnActor(this.posX, this.posY, 2, kind)).addFlags(2048);
        if (this.isInactive()) {
            child.addFlags(1024);
        }

        child.actorB = new Sprite(Game.spriteSheets[59], this.screenX, this.screenY);
        child.actorB.setAnimation(22, -1);
        // Kinds 24 and 67 sit one depth above the parent. Kind 0 is then overridden with 19 or 21,
        // depending on its position relative to the player.
        if (kind == 24 || kind == 67) {
            child.setAction(this.depth + 1);
        } else {
            child.setAction(this.depth);
        }

        // history is read without a null check, so it must be set before this call.
        int x0 = this.history[0];
        int y0 = this.history[1];
        int x1 = arg2;
        int y1 = arg3;
        // Three control points go into stats[4..9]: the start from history, a middle point halfway
        // across in x and 25600 less than the smaller y, and the end. Kind 0 stores them as screen
        // coordinates, other kinds in world units.
        int midX = x0 + x1 >> 1;
        int minY = y0 <= y1 ? y0 : y1;
        if (kind == 0) {
            if (this.posY > Game.player.posY) {
                child.setAction(19);
            } else {
                child.setAction(21);
            }

            child.stats[2] = 0;
            child.stats[4] = Game.toScreenX(x0);
            child.stats[5] = Game.toScreenY(y0);
            child.stats[6] = Game.toScreenX(midX);
            child.stats[7] = Game.toScreenY(minY - 25600);
            child.stats[8] = Game.toScreenX(x1);
            child.stats[9] = Game.toScreenY(y1);
        } else {
            child.stats[2] = 0;
            child.stats[4] = x0;
            child.stats[5] = y0;
            child.stats[6] = midX;
            child.stats[7] = minY - 25600;
            child.stats[8] = x1;
            child.stats[9] = y1;
        }

        return child;
    }

    static int getScoreValue(int kind) {
        Game.randomRange(0, 100);
        // Kind 0 falls through to kind 1's rank-based value, and kind 5 to kind 7's.
        // UnitStats.values is read at rank * 4 + 1, the second of four entries per rank. Unlisted
        // kinds give 0.
        switch (kind) {
            case 0: {
            }
            case 1: {
                return UnitStats.values[Game.player.rank * 4 + 1] * 1;
            }
            case 4: {
                return 10;
            }
            case 5: {
            }
            case 7: {
                if (Game.player.isStunned()) {
                    return 1;
                }

                return 10;
            }
            case 6: {
                return 100;
            }
            case 10: {
                return 40;
            }
            case 11: {
                if (Game.player.isInDeathCam()) {
                    return 8;
                }

                return 5;
            }
            case 13: {
                return 10;
            }
            case 17: {
                return 5;
            }
            case 18: {
                return 0;
            }
            case 19: {
                return 30;
            }
            case 20: {
                return 50;
            }
            case 22: {
                return 9999;
            }
        }

        return 0;
    }

    public static boolean isAllowedKey(int key) {
        switch (key) {
            // Only key 125 is rejected.
            case 125: {
                return false;
            }
        }

        return true;
    }
}
