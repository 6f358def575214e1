import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game entity set up from a row of level data.
 *
 * One class covers every kind of entity: type picks the branch in both update and paint, and the
 * meaning of each stats slot depends on that type.
 *
 * Chain nodes refer to each other by actor id held in stats, so every walk below goes through
 * Game.findActor rather than through direct references.
 *
 * Map actor whose positions and boxes are 24.8 fixed point: shift right by 8 for pixels, so 480 *
 * 256 is 480 px. Screen coordinates assume an 800 x 480 view, which is why 400 and 240 appear as
 * centre offsets.
 *
 * Game actor: placement, path following, projectile updates, freeze handling
 * and AI target selection.
 *
 * Game unit driven by a numeric state. setSoldierState enters a state and each update method runs one
 * tick of it. Positions and velocities are fixed point; Game.fromFixed converts them to pixels.
 *
 * One class serves several actor kinds, each with its own update and state set. state and stats
 * mean different things per kind.
 */
class Actor {

    int state;

    int previousState;

    int previousAnim;

    int type;

    int posX;

    int posY;

    int altitude;

    int frameMoveX;

    int frameMoveY;

    int deltaX;

    int velocityY;

    int accelX;

    int accelY;

    int screenX;

    int screenY;

    /**
     * Bit 1 mirrors X and bit 2 mirrors Y, and the low three bits go to the frame box lookup. 512,
     * 1024 and 65536 are the state bits tested below.
     */
    int flags;  // entity flags

    /**
     * The meaning of each slot depends on the role. For chain nodes, stats[5] is the next node's
     * id, stats[8] the actor whose position is drawn, stats[9] the base action, and
     * stats[10]/stats[11] a track actor (-1 for none) and its argument. For triggers, stats[0]
     * selects the rule, stats[3..5] hold source ids and stats[6..8] target ids, and a negative id
     * means an empty slot.
     */
    int[] stats;
    int[] bounds = new int[4];
    int[] feetBox;
    int[] bodyBox;
    /**
     * Shared by all actors; entryCount is the next free slot, and the capacity is fixed at 1000.
     *
     * Static, so all actors share these 1000 slots.
     */
    public static MapTile[] pool = new MapTile[1000];

    public static int entryCount = 0;

    int[] muzzleBox;

    int palette;
    int action;
    /**
     * Static, so one value is shared by every Actor.
     *
     * This is static, so every kind-23 trigger counts down the same delay.
     */
    static int triggerDelay;
    Sprite sprite;  // primary sprite

    Sprite spriteB;

    Sprite spriteC;

    Sprite effect;

    Dialogue dialogue;

    int id;

    TrackPlayer trackPlayer;

    Actor attached;

    Actor owner;

    Actor assistTarget;  // sub actor, child actor

    Actor target;

    int[] nearbyTiles = new int[13];  // terrain ids of the tiles around the actor

    boolean active;

    int lastLoopCount = -1;

    /**
     * Static and shared by every actor; computeOffsets fills it, and paint reads it right after
     * that call.
     */
    static int[] attachPoint;

    static int activeCount = 0;

    static short[] activeIndices = new short[500];

    /**
     * Static scratch box shared by every actor; paint resets it before each actor draws, so values
     * never carry over from one actor to the next.
     */
    static int[] ringBox = new int[4];

    static boolean ringDrawn;

    static int[][] boxPool = new int[20][4];

    static int boxPoolIndex;

    MapTile wayPoint;

    Actor currentTarget;

    /**
     * Kind-15 triggers keep waiting while this is 0.
     */
    static int freezeTimer = 0;  // freeze countdown

    public MapTile pathNode;

    public boolean visible = true;  // visibility flag, false hides the actor

    // text timing: message index, length, shown characters, ticks left, tick counter, ticks per character
    int[] textTiming;

    String label = null;  // current text being displayed

    public static boolean paused2 = false;

    static int[][] wayPointTable = null;

    public static int countdown = 0;  // time left for the chain input, in milliseconds

    public static int timeLeft;

    public static int timeLimit;

    public static int orderKind = 0;

    public static int cursorIndex = 0;

    public static int shotFlag = 256;

    static Actor[] minions = new Actor[100];

    static int minionCount = 0;
    static Actor minionSpawner;

    // Read or written only by TrackPlayer.
    int moveState;

    boolean stopped;

    int[] slots = new int[32];

    public static int offsetX;

    public static int offsetY;
    
    
    public static Actor create (int actorType, short[] data)
    {
        return createPart(actorType, data);
    }
    
    
    /**
     * Types 0 and 8 get their own subclasses. Type 2 is refused once Game.actorCount reaches 60,
     * so callers must handle null. Type 102 is built but not added to Game.
     */
    public static Actor createPart (int actorType, short[] data)
    {
        if (actorType == 0)
        {
            Player2 player = new Player2();
            player.loadFromData(actorType, data);
            Game.addActor(player);
            return player;
        }

        if (actorType == 8)
        {
            UnitController unitcontroller = new UnitController();
            unitcontroller.loadFromData(actorType, data);
            Game.addActor(unitcontroller);
            return unitcontroller;
        }

        if (actorType == 2 && Game.actorCount >= 60)
        {
            return null;
        }

        Actor actor = new Actor();
        actor.loadFromData(actorType, data);

        if (actorType != 102)
        {
            Game.addActor(actor);
        }

        return actor;
    }

    
    /**
     * Flag bit 1 and sprite attribute bit 1 both hold the X flip and are set together here.
     */
    final void setFlipX (boolean flipped)
    {
        if (flipped)
        {
            this.flags |= 1;
            this.sprite.flags |= 1;
        }
        else
        {
            this.flags &= ~ 1;
            this.sprite.flags &= ~ 1;
        }
    }

    static void setSpriteFlipX (Sprite sprite, boolean flipped)
    {
        if (flipped)
        {
            sprite.flags |= 1;
        }
        else
        {
            sprite.flags &= ~ 1;
        }
    }


    /**
     * Makes sprite attribute bit 1 match flag bit 1. Without a sprite nothing happens.
     */
    final void applyFlip ()
    {
        if (this.sprite == null)
        {
            return;
        }

        if ((this.flags & 1) != 0)
        {
            this.sprite.flags |= 1;
        }
        else if ((this.flags & 1) == 0)
        {
            this.sprite.flags &= ~ 1;
        }
    }


    final boolean isFlipX ()
    {
        return this.hasFlag(1);
    }


    public final boolean isInactive ()
    {
        if (this.hasFlag(1024))
        {
            return true;
        }

        return false;
    }


    public final boolean isElevated ()
    {
        if (this.hasFlag(512))
        {
            return true;
        }

        return false;
    }


    /**
     * Active means neither flag 1024 nor flag 512 is set.
     */
    public final boolean isActive ()
    {
        return isInactive() || isElevated() ? false : true;
    }


    public static boolean bothInactive (Actor first, Actor second)
    {
        if (first.isInactive() && second.isInactive())
        {
            return true;
        }

        return false;
    }


    public static boolean bothElevated (Actor first, Actor second)
    {
        if (first.isElevated() && second.isElevated())
        {
            return true;
        }

        return false;
    }


    public static boolean bothActive (Actor first, Actor second)
    {
        if (first.isActive() && second.isActive())
        {
            return true;
        }

        return false;
    }


    /**
     * True when exactly one of the two has flag 1024.
     */
    public static boolean differInactive (Actor first, Actor second)
    {
        if ((first.isInactive() && !second.isInactive()) ||
            (!first.isInactive() && second.isInactive()))
        {
            return true;
        }

        return false;
    }


    /**
     * True when both have 1024, both have 512, or both are active. Mixed pairs, such as one with
     * only 1024 and one with only 512, give false.
     */
    public static boolean anyStateMatch (Actor first, Actor second)
    {
        return bothInactive(first, second) || bothElevated(first, second) ||
               bothActive(first, second) ? true : false;
    }


    /**
     * Sets 1024 only while Game.isAltLayer() is on; otherwise nothing changes.
     */
    final void markInactive ()
    {
        if (Game.isAltLayer())
        {
            this.addFlags(1024);
        }
    }


    final void copyInactive (Actor other)
    {
        if (other.hasFlag(1024))
        {
            this.addFlags(1024);
        }
    }


    final void addFlags (int mask)
    {
        this.flags |= mask;
    }


    final void clearFlags (int mask)
    {
        this.flags &= ~ mask;
    }


    final boolean hasFlag (int mask)
    {
        return (this.flags & mask) != 0 ? true : false;
    }


    /**
     * The attach offset comes from this actor's own sprite, not from target. Target is only moved
     * to screenX and screenY plus that offset.
     */
    final void syncSprite (Sprite target)
    {
        if (target == null)
        {
            return;
        }

        int offsetX = 0;
        int offsetY = 0;

        if (this.computeOffsets() != null)
        {
            offsetX = attachPoint[0];
            offsetY = attachPoint[1];
        }

        target.setPosition(this.screenX + offsetX, this.screenY + offsetY);
        target.draw();
    }


    /**
     * Movement is read from the current frame, clamped to the last one, and stored in 8-bit fixed
     * point. A frame move of 3 gives 768, or -768 when flag 1 mirrors X; flag 2 mirrors Y. Nothing
     * changes without a sprite index or a frame.
     */
    final void computeVelocity ()
    {
        if (this.getSpriteIndex() < 0 ||
            !(this.clampSubIndex() >= 0))
        {
            return;
        }

        int frame = this.sprite.sheet.animationStart[this.getSpriteIndex()] +
                    this.clampSubIndex();
        this.frameMoveX = this.sprite.sheet.getMoveX(frame) << 8;

        if ((this.flags & 1) != 0)
        {
            this.frameMoveX = -this.frameMoveX;
        }

        this.frameMoveY = this.sprite.sheet.getMoveY(frame) << 8;

        if ((this.flags & 2) != 0)
        {
            this.frameMoveY = -this.frameMoveY;
        }
    }


    final int adjustOffset (int offset, int mode, int direction)
    {
        // Mode 0 adds one step per direction and mode 1 one step per two. Any other mode only sets
        // the flip and returns offset unchanged.
        if (mode == 0)
        {
            // Directions 5 to 7 point toward negative X and reuse the mirrored positive-X step.
            // Direction 6 flips and adds 2, like direction 2; 7 matches 1 and 5 matches 3.
            // getDirection returns -1 when still, which takes the unflipped branch and adds -1.
            if (direction >= 5)
            {
                this.setFlipX(true);
                offset = offset + 8 - direction;
            }
            else
            {
                this.setFlipX(false);
                offset += direction;
            }
        }
        else if (mode == 1)
        {
            if (direction >= 5)
            {
                this.setFlipX(true);
                // Direction 6 flips and adds 4 - 3 = 1, the same as 2 >> 1.
                offset = offset + 4 - (direction >> 1);
            }
            else
            {
                this.setFlipX(false);
                offset += direction >> 1;
            }
        }
        else if (direction >= 5)
        {
            this.setFlipX(true);
        }
        else
        {
            this.setFlipX(false);
        }

        return offset;
    }


    /**
     * Same mapping as adjustOffset, applied to the given sprite without touching this actor's
     * flags.
     */
    static int adjustSpriteOffset (Sprite sprite, int offset, int mode, int direction)
    {
        if (mode == 0)
        {
            if (direction >= 5)
            {
                setSpriteFlipX(sprite, true);
                offset = offset + 8 - direction;
            }
            else
            {
                setSpriteFlipX(sprite, false);
                offset += direction;
            }
        }
        else if (mode == 1)
        {
            if (direction >= 5)
            {
                setSpriteFlipX(sprite, true);
                offset = offset + 4 - (direction >> 1);
            }
            else
            {
                setSpriteFlipX(sprite, false);
                offset += direction >> 1;
            }
        }
        else if (direction >= 5)
        {
            setSpriteFlipX(sprite, true);
        }
        else
        {
            setSpriteFlipX(sprite, false);
        }

        return offset;
    }


    /**
     * Moving the same animation from loopCount -1 to a finite count first sets the sprite to
     * animation -1 with count 1, then applies the request. lastLoopCount keeps the last requested
     * count for this check.
     */
    final void setFrame (int animationIndex, int loopCount)
    {
        if (this.lastLoopCount == -1 && loopCount != -1 && animationIndex == this.getSpriteIndex())
        {
            this.sprite.setAnimation(-1, 1);
        }

        this.sprite.setAnimation(animationIndex, loopCount);
        this.lastLoopCount = loopCount;
    }


    final boolean isSpriteValid ()
    {
        return this.sprite.isFinished();
    }


    final boolean isFrame (int animationIndex)
    {
        return this.sprite.animationIndex == animationIndex && this.sprite.isFinished() ? true : false;
    }


    final int getSpriteIndex ()
    {
        if (this.sprite != null && this.sprite.sheet != null)
        {
            return this.sprite.animationIndex;
        }

        return -1;
    }


    final int getSpriteSubIndex ()
    {
        if (this.sprite != null && this.sprite.sheet != null)
        {
            return this.sprite.frameIndex;
        }

        return -1;
    }


    final int getSpriteFrameCount ()
    {
        if (this.sprite != null && this.sprite.sheet != null)
        {
            return this.sprite.getFrameCount();
        }

        return 0;
    }


    /**
     * A frame index past the end reads as the last frame. With no frames it gives -1.
     */
    final int clampSubIndex ()
    {
        int subIndex = this.getSpriteSubIndex();
        return subIndex >= this.getSpriteFrameCount() ?
               this.getSpriteFrameCount() - 1 : subIndex;
    }


    /**
     * Sums the durations of every frame of the current animation. Without a sprite or animation
     * the count is 0, so the total is 0.
     */
    final int totalOffset ()
    {
        int total = 0;
        int animationIndex = this.getSpriteIndex();
        int frameCount = this.getSpriteFrameCount();
        FrameLoader animation = this.getAnimation();

        for (int frame = 0; frame < frameCount; ++frame)
        {
            total += animation.getFrameDuration(animationIndex, frame);
        }

        return total;
    }


    /**
     * Sets flag 65536 and active together.
     */
    public final void markForRemoval ()
    {
        this.addFlags(65536);
        this.active = true;
    }


    public static void placeSprite (Sprite target, int x, int y, int attributes)
    {
        if (target != null)
        {
            target.flags = attributes;
            target.setPosition(x, y);
            target.draw();
        }
    }


    /**
     * Unlike placeSprite, this also copies the actor's palette and positions at screenX and screenY.
     */
    public final void applySprite (Sprite target, int attributes)
    {
        if (target != null)
        {
            target.palette = this.palette;
            target.flags = attributes;
            target.setPosition(this.screenX, this.screenY);
            target.draw();
        }
    }


    public final void refreshSprite ()
    {
        if (this.sprite != null)
        {
            this.sprite.palette = this.palette;
            this.sprite.setPosition(this.screenX, this.screenY);
            this.sprite.draw();
        }
    }


    final void resetSpriteHold ()
    {
        if (this.sprite == null)
        {
            return;
        }

        this.sprite.alpha = -1;
    }


    /**
     * Zero, negative and exactly 100 are ignored and leave the previous hold in place.
     * resetSpriteHold sets -1.
     */
    final void setSpriteHold (int holdTime)
    {
        if (this.sprite == null)
        {
            return;
        }

        if (holdTime > 0 && holdTime != 100)
        {
            this.sprite.alpha = holdTime;
        }
    }


    /**
     * A sprite always decides, even if its animation is null. The per-type table is used only
     * without a sprite, and a negative entry gives null.
     */
    final FrameLoader getAnimation ()
    {
        FrameLoader animation = null;

        if (this.sprite != null)
        {
            animation = this.sprite.sheet;
        }
        else if (Game.typeSheetIndex[this.type] >= 0)
        {
            animation = Game.spriteSheets[Game.typeSheetIndex[this.type]];
        }

        return animation;
    }


    /**
     * Eight-way code from the signs of deltaX and velocityY: 0 for negative Y alone, 2 for positive X, 4
     * for positive Y and 6 for negative X. Odd values are the diagonals, and -1 means both are
     * zero. Codes 5 to 7 are exactly the negative-X ones.
     */
    final int getDirection ()
    {
        if (this.deltaX > 0)
        {
            return this.velocityY > 0 ? 3 : (this.velocityY < 0 ? 1 : 2);
        }

        if (this.deltaX < 0)
        {
            return this.velocityY > 0 ? 5 : (this.velocityY < 0 ? 7 : 6);
        }

        return this.velocityY > 0 ? 4 : (this.velocityY < 0 ? 0 : -1);
    }


    /**
     * The result is the shared static attachPoint, so a later call on any actor replaces it; read
     * both values before then. X is negated when the actor is flipped, and null means the frame
     * has no attach point.
     */
    public final int[] computeOffsets ()
    {
        if (this.getAnimation().hasAttachPoint(this.sprite.currentFrame(), -1))
        {
            attachPoint = this.getAnimation().getAttachPoint(this.getSpriteIndex(),
                this.getSpriteSubIndex(), null, 0, -1);

            if (this.isFlipX())
            {
                attachPoint[0] = -attachPoint[0];
            }
        }
        else
        {
            attachPoint = null;
        }

        return attachPoint;
    }




    final boolean hasPendingTask ()
    {
        return this.trackPlayer != null ? true : false;
    }


    /**
     * Advances the track by Game.frameDelta and drops it once finished. It still returns true on
     * the tick it finishes.
     */
    final boolean processPendingTask ()
    {
        if (this.trackPlayer != null)
        {
            this.trackPlayer.update(Game.frameDelta);

            if (this.trackPlayer.isFinished())
            {
                this.trackPlayer = null;
            }

            return true;
        }

        return false;
    }
    // Box kinds 0 to 3 select bodyBox, feetBox, muzzleBox and bounds; coordinates are 8-bit fixed point.
    final void updateBox (int boxKind)
    {
        // These types skip the sprite path and build their boxes from stats, even when a sprite
        // is present. The sprite path runs computeVelocity first, so frameMoveX and frameMoveY match the
        // current frame before clipToBox adds them.
        if (this.sprite != null && this.sprite.sheet != null &&
            this.type != 9 && this.type != 10 &&
            this.type != 109 && this.type != 110 &&
            this.type != 112 && this.type != 113 &&
            this.type != 114 && this.type != 35 &&
            this.type != 36 && this.type != 33 &&
            this.type != 34)
        {
            this.computeVelocity();
            int animationIndex = this.getSpriteIndex();
            int frameIndex = this.getSpriteSubIndex();
            int frameCount = this.getSpriteFrameCount();

            // Kinds 0 to 2 are allocated on demand, while bounds always exists and is cleared
            // here. Any other kind returns with nothing changed.
            switch (boxKind)
            {
                case 0:
                    this.bodyBox = Game.ensureBox(this.bodyBox);
                    break;

                case 1:
                    this.feetBox = Game.ensureBox(this.feetBox);
                    break;

                case 2:
                    this.muzzleBox = Game.ensureBox(this.muzzleBox);
                    break;

                case 3:
                    Game.clearBox(this.bounds);
                    break;

                default:
                    return;
            }

            // An out-of-range frame leaves the ensured or cleared box as it is.
            if (animationIndex >= 0 && frameIndex >= 0 && frameIndex <= frameCount - 1)
            {
                switch (boxKind)
                {
                    case 0:
                        // The assistTarget is moved onto this actor before its box is built, so the
                        // copied box sits at this actor's position. The assistTarget is tried before
                        // the partner.
                        if (this.type == 27 && this.isPhase5() && this.assistTarget != null)
                        {
                            this.assistTarget.posX = this.posX;
                            this.assistTarget.posY = this.posY;
                            this.assistTarget.updateBox(0);
                            System.arraycopy(this.assistTarget.bodyBox, 0, this.bodyBox, 0, 4);
                            return;
                        }

                        if (this.type == 27 && this.isPhase7() && this.owner != null)
                        {
                            this.owner.posX = this.posX;
                            this.owner.posY = this.posY;
                            this.owner.updateBox(0);
                            System.arraycopy(this.owner.bodyBox, 0, this.bodyBox, 0, 4);
                            return;
                        }

                        // Here the partner is not repositioned, so the copied box is wherever the
                        // partner already stands.
                        if (this.type == 0 && (Game.player.isMounted() || Game.player.isCarrying()))
                        {
                            this.owner.updateBox(0);
                            System.arraycopy(this.owner.bodyBox, 0, this.bodyBox, 0, 4);
                            return;
                        }

                        this.clipToBox(this.sprite, animationIndex, frameIndex, 0, this.bodyBox,
                                       this.flags & 7);
                        return;

                    case 1:
                        if (this.type == 3)
                        {
                            // stats 2 and 3 are the offset and stats 4 and 5 the size, in whole
                            // pixels, shifted into 8-bit fixed point.
                            this.feetBox[0] = this.posX +
                                                (this.stats[2] << 8);
                            this.feetBox[1] = this.posY +
                                                (this.stats[3] << 8);
                            this.feetBox[2] = this.feetBox[0] +
                                                (this.stats[4] << 8);
                            this.feetBox[3] = this.feetBox[1] +
                                                (this.stats[5] << 8);
                            return;
                        }

                        if (this.type == 27 && this.isPhase5() && this.assistTarget != null)
                        {
                            this.assistTarget.posX = this.posX;
                            this.assistTarget.posY = this.posY;
                            this.assistTarget.updateBox(1);
                            System.arraycopy(this.assistTarget.feetBox, 0, this.feetBox, 0, 4);
                            return;
                        }

                        if (this.type == 27 && this.isPhase7() && this.owner != null)
                        {
                            this.owner.posX = this.posX;
                            this.owner.posY = this.posY;
                            this.owner.updateBox(1);
                            System.arraycopy(this.owner.feetBox, 0, this.feetBox, 0, 4);
                            return;
                        }

                        if (this.type == 0 && (Game.player.isMounted() || Game.player.isCarrying()))
                        {
                            this.owner.updateBox(1);
                            System.arraycopy(this.owner.feetBox, 0, this.feetBox, 0, 4);
                            return;
                        }

                        this.clipToBox(this.sprite, animationIndex, frameIndex, 1, this.feetBox,
                                       this.flags & 7);
                        return;

                    case 2:
                        if (this.type == 22)
                        {
                            // Type 22 takes its linked box from the current frame of spriteC.
                            this.clipToBox(this.spriteC, this.spriteC.animationIndex,
                                           this.spriteC.frameIndex, 2, this.muzzleBox,
                                           this.flags & 7);
                            return;
                        }

                        if (this.type == 0 && Game.player.isMounted())
                        {
                            this.clipToBox(Game.player.mount.sprite,
                                           Game.player.mount.sprite.animationIndex,
                                           Game.player.mount.sprite.frameIndex, 2,
                                           this.muzzleBox, this.flags & 7);
                            return;
                        }

                        this.clipToBox(this.sprite, animationIndex, frameIndex, 2, this.muzzleBox,
                                       this.flags & 7);
                        return;

                    case 3:
                        if (this.type == 0 && Game.player.isMounted())
                        {
                            this.owner.updateBox(3);
                            System.arraycopy(this.owner.bounds, 0, this.bounds, 0, 4);
                            return;
                        }

                        // Type 6 with state 1 measures its body from spriteB when one is set.
                        if (this.type == 6 && this.state == 1 && this.spriteB != null)
                        {
                            computeBounds (this.spriteB.sheet, this.bounds,
                                           this.spriteB.animationIndex, this.spriteB.frameIndex,
                                           this.posX, this.posY, this.flags & 1);
                            return;
                        }

                        computeBounds (this.sprite.sheet, this.bounds, animationIndex, frameIndex,
                                       this.posX, this.posY, this.flags & 1);
                        break;

                    default:
                        break;
                }
            }
        }
        else if (this.type == 100)
        {
            // From here on boxKind is ignored except for type 36. Each type rebuilds the same
            // boxes whatever kind was asked for.
            this.bounds = Game.ensureBox(this.bounds);
            this.bounds[0] = this.posX;
            this.bounds[1] = this.posY;
            this.bounds[2] = this.posX + (this.stats[1] << 8);
            this.bounds[3] = this.posY + (this.stats[2] << 8);
        }

        else if (this.type == 104)
        {
            // Only branches that call ensureBox allocate. The others write into bounds, which is
            // created with the actor.
            this.bounds[0] = this.posX;
            this.bounds[1] = this.posY;
            this.bounds[2] = this.posX +
                         (this.stats[0] << 8);
            this.bounds[3] = this.posY +
                         (this.stats[1] << 8);

            if (this.type == 104 && this.stats[2] == 2)
            {
                this.bodyBox = Game.ensureBox(this.bodyBox);
                this.feetBox = Game.ensureBox(this.feetBox);

                // 10240 is 40 px in 8-bit fixed point. stats[3] == 1 puts the hurt square at the
                // bottom-left and the attack square at the top-right. Otherwise hurt is top-left
                // and attack bottom-right.
                if (this.stats[3] == 1)
                {
                    this.bodyBox[0] = this.bounds[0];
                    this.bodyBox[1] = this.bounds[3] - 10240;
                    this.bodyBox[2] = this.bounds[0] + 10240;
                    this.bodyBox[3] = this.bounds[3];
                    this.feetBox[0] = this.bounds[2] - 10240;
                    this.feetBox[1] = this.bounds[1];
                    this.feetBox[2] = this.bounds[2];
                    this.feetBox[3] = this.bounds[1] + 10240;
                }
                else
                {
                    this.bodyBox[0] = this.bounds[0];
                    this.bodyBox[1] = this.bounds[1];
                    this.bodyBox[2] = this.bounds[0] + 10240;
                    this.bodyBox[3] = this.bounds[1] + 10240;
                    this.feetBox[0] = this.bounds[2] - 10240;
                    this.feetBox[1] = this.bounds[3] - 10240;
                    this.feetBox[2] = this.bounds[2];
                    this.feetBox[3] = this.bounds[3];
                }
            }
        }

        else if (this.type == 108)
        {
            this.bounds[0] = this.posX +
                         (this.stats[2] << 8);
            this.bounds[1] = this.posY +
                         (this.stats[3] << 8);
            // Addition binds tighter than the shift, so this is (stats[2] + stats[4]) << 8: the
            // far edge is offset plus size.
            this.bounds[2] = this.posX +
                         (this.stats[2] + this.stats[4] << 8);
            this.bounds[3] = this.posY +
                         (this.stats[3] + this.stats[5] << 8);
            this.feetBox = Game.ensureBox(this.feetBox);
            this.feetBox[0] = this.posX;
            this.feetBox[1] = this.posY;
            this.feetBox[2] = this.posX +
                         (this.stats[0] << 8);
            this.feetBox[3] = this.posY +
                         (this.stats[1] << 8);
        }

        else if (this.type == 103)
        {
            this.bounds[0] = this.posX;
            this.bounds[1] = this.posY;
            this.bounds[2] = this.posX +
                         (this.stats[2] << 8);
            this.bounds[3] = this.posY +
                         (this.stats[3] << 8);
        }

        else if (this.type == 9)
        {
            this.bounds[0] = this.posX +
                         (this.stats[8] << 8);
            this.bounds[1] = this.posY +
                         (this.stats[9] << 8);
            this.bounds[2] = this.bounds[0] +
                         (this.stats[1] << 8);
            this.bounds[3] = this.bounds[1] +
                         (this.stats[2] << 8);
        }
        else if (this.type == 34)
        {
            this.bounds[0] = this.posX +
                    (this.stats[1] << 8);
            this.bounds[1] = this.posY +
                    (this.stats[2] << 8);
            this.bounds[2] = this.bounds[0] +
                    (this.stats[3] << 8);
            this.bounds[3] = this.bounds[1] +
                    (this.stats[4] << 8);
        }

        else if (this.type == 10)
        {
            this.bounds[0] = this.posX;
            this.bounds[1] = this.posY;
            this.bounds[2] = this.posX +
                         (this.stats[1] << 8);
            this.bounds[3] = this.posY +
                         (this.stats[2] << 8);
        }

        else if (this.type == 2)
        {
            // Only stats[0] == 10 gets a box, 20 px square centred on the position (2560 = 10 <<
            // 8). Otherwise bounds is left as it was.
            if (this.stats[0] == 10)
            {
                this.bounds[0] = this.posX -
                             2560;
                this.bounds[1] = this.posY -
                             2560;
                this.bounds[2] = this.posX +
                             2560;
                this.bounds[3] = this.posY +
                             2560;
            }
        }

        else if (this.type == 106)
        {
            // 20 px either side horizontally (5120) and 240 px either side vertically (61440).
            this.bounds[0] = this.posX -
                         5120;
            this.bounds[1] = this.posY -
                         61440;
            this.bounds[2] = this.posX +
                         5120;
            this.bounds[3] = this.posY +
                         61440;
        }

        else if (this.type == 107)
        {
            this.bounds[0] = this.posX;
            this.bounds[1] = this.posY;
            this.bounds[2] = this.posX +
                         (this.stats[1] << 8);
            this.bounds[3] = this.posY +
                         (this.stats[2] << 8);
        }

        else if (this.type == 109)
        {
            this.feetBox = Game.ensureBox(this.feetBox);
            this.feetBox[0] = this.posX +
                         (this.stats[1] << 8);
            this.feetBox[1] = this.posY +
                         (this.stats[2] << 8);
            this.feetBox[2] = this.feetBox[0] +
                         (this.stats[3] << 8);
            this.feetBox[3] = this.feetBox[1] +
                         (this.stats[4] << 8);
            // For this type the body box is a copy of the attack box.
            this.bounds[0] = this.feetBox[0];
            this.bounds[1] = this.feetBox[1];
            this.bounds[2] = this.feetBox[2];
            this.bounds[3] = this.feetBox[3];
        }

        else if (this.type == 110 ||
                 this.type == 112)
        {
            this.feetBox = Game.ensureBox(this.feetBox);
            this.feetBox[0] = this.posX;
            this.feetBox[1] = this.posY;
            this.feetBox[2] = this.posX +
                         (this.stats[0] << 8);
            this.feetBox[3] = this.posY +
                         (this.stats[1] << 8);
            this.bounds[0] = this.feetBox[0];
            this.bounds[1] = this.feetBox[1];
            this.bounds[2] = this.feetBox[2];
            this.bounds[3] = this.feetBox[3];
        }

        else if (this.type == 113)
        {
            this.bounds[0] = this.posX;
            this.bounds[1] = this.posY;
            this.bounds[2] = this.posX +
                         (this.stats[0] << 8);
            this.bounds[3] = this.posY +
                         (this.stats[1] << 8);
        }

        else if (this.type == 114)
        {
            this.bounds[0] = this.posX;
            this.bounds[1] = this.posY;
            this.bounds[2] = this.posX +
                         (this.stats[0] << 8);
            this.bounds[3] = this.posY +
                         (this.stats[1] << 8);
        }

        else if (this.type == 35)
        {
            this.bounds[0] = this.posX;
            this.bounds[1] = this.posY;
            this.bounds[2] = this.posX +
                         (this.stats[0] << 8);
            this.bounds[3] = this.posY +
                         (this.stats[1] << 8);
        }


        else if (this.type == 36)
        {
            // Type 36 is kept off the sprite path above, yet its body box still comes from the
            // sprite frame. Its attack box comes from stats 3 to 6, and other kinds change
            // nothing.
            if (boxKind == 3)
            {
                this.computeVelocity();
                int animationIndex = this.getSpriteIndex();
                int frameIndex = this.getSpriteSubIndex();
                computeBounds (this.sprite.sheet, this.bounds, animationIndex, frameIndex,
                               this.posX, this.posY, flags & 1);
            }

            if (boxKind == 1)
            {
                this.feetBox = Game.ensureBox(this.feetBox);
                this.feetBox[0] = this.posX +
                             (this.stats[3] << 8);
                this.feetBox[1] = this.posY +
                             (this.stats[4] << 8);
                this.feetBox[2] = this.feetBox[0] +
                             (this.stats[5] << 8);
                this.feetBox[3] = this.feetBox[1] +
                             (this.stats[6] << 8);
            }
        }
    }



    private void clipToBox (Sprite source, int animationIndex, int frameIndex, int boxKind, int[] box, int flipFlags)
    {
        // The frame gives x, y, width and height in whole pixels. This turns them into two corners
        // relative to posX and posY, then shifts all four into 8-bit fixed point.
        int frameId = source.sheet.getFrameId(animationIndex, frameIndex);

        // A frame with fewer boxes than boxKind + 1 leaves the box untouched, so it keeps what
        // ensureBox or clearBox left in it.
        if (source.sheet.getBoxCount(frameId) <= boxKind)
        {
            return;
        }

        source.sheet.getBox (animationIndex, frameIndex, boxKind, box, flipFlags & 7);
        box[0] += this.frameMoveX >> 8;
        box[1] += this.frameMoveY >> 8;

        if (this.type == 0 &&
            this.stats[19] > 0 &&
            this.stats[19] != 100)
        {
            // Type 0 scales the frame box by stats[19] percent, skipping 0 and 100. The move
            // offset was already added, so it is scaled too. With 150 and an x of -10 px the
            // corner lands 15 px left of posX; the division truncates toward zero.
            box[0] =  box[0] * this.stats[19] / 100 + (this.posX >> 8);
            box[1] =  box[1] * this.stats[19] / 100 + (this.posY >> 8);
            box[2] = box[2] * this.stats[19] / 100 + box[0];
            box[3] = box[3] * this.stats[19] / 100 + box[1];
        }
        else
        {
            box[0] += this.posX >> 8;
            box[1] += this.posY >> 8;
            box[2] += box[0];
            box[3] += box[1];
        }

        box[0] <<= 8;
        box[1] <<= 8;
        box[2] <<= 8;
        box[3] <<= 8;
    }


    /**
     * Bounds are computed in whole pixels from the shifted-down position, then scaled back to
     * 8-bit fixed point. The fractional part of x and y is dropped.
     */
    public static void computeBounds (FrameLoader animation, int[] box, int animationIndex, int frameIndex, int x,
                                      int y, int flipFlags)
    {
        animation.getBounds (box, animationIndex, frameIndex, x >> 8, y >> 8, flipFlags);
        box[0] <<= 8;
        box[1] <<= 8;
        box[2] <<= 8;
        box[3] <<= 8;
    }


    /**
     * Addition binds tighter than the shift, so this is (box[0] + box[2]) >> 1, rounding toward
     * negative infinity. For 256 and 1024 it gives 640.
     */
    static int centerX (int[] box)
    {
        return box[0] + box[2] >> 1;
    }


    static int centerY (int[] box)
    {
        return box[1] + box[3] >> 1;
    }


    /**
     * Kinds outside 0 to 3 fall back to the body box.
     */
    final int getCenterX (int boxKind)
    {
        switch (boxKind)
        {
            case 0:
                return centerX(this.bodyBox);

            case 1:
                return centerX(this.feetBox);

            case 2:
                return centerX(this.muzzleBox);

            case 3:
                return centerX(this.bounds);

            default:
                return centerX(this.bounds);
        }
    }


    final int getCenterY (int boxKind)
    {
        switch (boxKind)
        {
            case 0:
                return centerY(this.bodyBox);

            case 1:
                return centerY(this.feetBox);

            case 2:
                return centerY(this.muzzleBox);

            case 3:
                return centerY(this.bounds);

            default:
                return centerY(this.bounds);
        }
    }


    /**
     * Refreshes the chosen box before testing it against the screen box. Kind 2 is never refreshed
     * and always gives false. An empty hurt or attack box gives false, while the body box is
     * tested without that check.
     */
    final boolean collidesH (int boxKind)
    {
        boolean overlaps = false;

        switch (boxKind)
        {
            case 0:
                this.updateBox(0);

                if (!Game.isEmptyBox(this.bodyBox))
                {
                    overlaps = Game.overlapsHorizontally(this.bodyBox, Game.viewport);
                }

                break;

            case 1:
                this.updateBox(1);

                if (!Game.isEmptyBox(this.feetBox))
                {
                    overlaps = Game.overlapsHorizontally(this.feetBox, Game.viewport);
                }

                break;

            case 2:
                break;

            case 3:
                this.updateBox(3);
                overlaps = Game.overlapsHorizontally(this.bounds, Game.viewport);
                break;
        }

        return overlaps;
    }


    /**
     * Vertical counterpart of collidesH, with the same rules per kind.
     */
    final boolean collidesV (int boxKind)
    {
        boolean overlaps = false;

        switch (boxKind)
        {
            case 0:
                this.updateBox(0);

                if (!Game.isEmptyBox(this.bodyBox))
                {
                    overlaps = Game.overlapsVertically(this.bodyBox, Game.viewport);
                }

                break;

            case 1:
                this.updateBox(1);

                if (!Game.isEmptyBox(this.feetBox))
                {
                    overlaps = Game.overlapsVertically(this.feetBox, Game.viewport);
                }

                break;

            case 2:
                break;

            case 3:
                this.updateBox(3);
                overlaps = Game.overlapsVertically(this.bounds, Game.viewport);
                break;
        }

        return overlaps;
    }

    /**
     * Each arc is the matching zone's edge angle plus or minus 45, bounds inclusive; arc 2 wraps
     * through angle0. Unknown arc numbers return false.
     */
    static boolean isInArc(int arc, int value) {
        boolean inArc = false;

        switch (arc) {
            case 0: {
                if (value >= AngleUnits.angle225 && value <= AngleUnits.angle315) {
                    inArc = true;
                }
                break;
            }
            case 1: {
                if (value >= AngleUnits.angle270 && value <= AngleUnits.angle360) {
                    inArc = true;
                }
                break;
            }
            case 2: {
                if (value >= AngleUnits.angle0 && value <= AngleUnits.angle45
                    || value >= AngleUnits.angle315 && value <= AngleUnits.angle360) {
                    inArc = true;
                }
                break;
            }
            case 3: {
                if (value >= AngleUnits.angle0 && value <= AngleUnits.angle90) {
                    inArc = true;
                }
                break;
            }
            case 4: {
                if (value >= AngleUnits.angle45 && value <= AngleUnits.angle135) {
                    inArc = true;
                }
                break;
            }
            case 5: {
                if (value >= AngleUnits.angle90 && value <= AngleUnits.angle180) {
                    inArc = true;
                }
                break;
            }
            case 6: {
                if (value >= AngleUnits.angle135 && value <= AngleUnits.angle225) {
                    inArc = true;
                }
                break;
            }
            case 7: {
                if (value >= AngleUnits.angle180 && value <= AngleUnits.angle270) {
                    inArc = true;
                }
                break;
            }
        }

        return inArc;
    }

    // True when the angle lies within a quarter turn of the zone's edge angle, wrapping around the circle.
    static boolean isFacing(int zone, int angle) {
        int edge = getZoneEdge(zone);
        int target = angle;

        // For zone 1 (edge angle315), the third branch accepts targets up to angle315 - angle270
        // and from angle315 - angle90 upward.
        if (edge >= AngleUnits.angle135 && edge <= AngleUnits.angle225) {
            if (target >= edge - AngleUnits.angle90 && target <= edge + AngleUnits.angle90) {
                return true;
            }
        } else if (edge <= AngleUnits.angle90) {
            if (target <= edge + AngleUnits.angle90 || target >= edge + AngleUnits.angle270) {
                return true;
            }
        } else if (edge >= AngleUnits.angle180) {
            if (target <= edge - AngleUnits.angle270 || target >= edge - AngleUnits.angle90) {
                return true;
            }
        }

        return false;
    }

    /**
     * Cardinal key masks are checked before diagonal ones, so a cardinal wins when both are held.
     * With nothing held the result is angle0, the same as for the 8256 keys.
     */
    public static int getHeldDirection() {
        if (Game.isKeyHeld(1028)) {
            return AngleUnits.angle270;
        } else if (Game.isKeyHeld(2304)) {
            return AngleUnits.angle90;
        } else if (Game.isKeyHeld(4112)) {
            return AngleUnits.angle180;
        } else if (Game.isKeyHeld(8256)) {
            return AngleUnits.angle0;
        } else if (Game.isKeyHeld(2)) {
            return AngleUnits.angle225;
        } else if (Game.isKeyHeld(8)) {
            return AngleUnits.angle315;
        } else if (Game.isKeyHeld(128)) {
            return AngleUnits.angle135;
        } else if (Game.isKeyHeld(512)) {
            return AngleUnits.angle45;
        } else {
            return AngleUnits.angle0;
        }
    }

    public static void setSpriteAnim(Sprite sprite, int anim, int loop, int offset) {
        // The offset shifts the animation only.
        sprite.setAnimation(anim + offset, loop);
    }

    public static int directionFromDelta(int dx, int dy) {
        // May return -1 when the angle falls between zones.
        return zoneOf(Game.angleOf(dx, dy));
    }

    public final void updateSlot(int slot, int value, int[] target) {
        FrameLoader data = this.sprite.sheet;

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
    public static int zoneOf(int angle) {
        // step is a sixteenth of a turn, half the width of each of the eight zones, so a zone
        // spans step on each side of its centre.
        int step = AngleUnits.angle360 / 16;
        int zone = -1;

        // Zone numbers match getZoneEdge: zone 0 is centred on angle270, 1 on angle315, 2 on
        // angle0, and so on. A shared boundary goes to the earlier test.
        if (angle >= AngleUnits.angle270 - step && angle <= AngleUnits.angle270 + step) {
            zone = 0;
        } else if (angle >= AngleUnits.angle270 + step && angle <= AngleUnits.angle270 + step * 3) {
            zone = 1;
        } else if (angle < AngleUnits.angle270 + step * 3 && (angle < AngleUnits.angle0
                   || angle > AngleUnits.angle0 + step)) {
            if (angle >= AngleUnits.angle0 + step && angle <= AngleUnits.angle0 + step * 3) {
                zone = 3;
            } else if (angle >= AngleUnits.angle90 - step && angle <= AngleUnits.angle90 + step) {
                zone = 4;
            } else if (angle >= AngleUnits.angle90 + step && angle <= AngleUnits.angle90 + step * 3) {
                zone = 5;
            } else if (angle >= AngleUnits.angle180 - step && angle <= AngleUnits.angle180 + step) {
                zone = 6;
            } else if (angle >= AngleUnits.angle180 + step && angle <= AngleUnits.angle180 + step * 3) {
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
                return AngleUnits.angle270;
            }
            case 1: {
                return AngleUnits.angle315;
            }
            case 2: {
                return AngleUnits.angle0;
            }
            case 3: {
                return AngleUnits.angle45;
            }
            case 4: {
                return AngleUnits.angle90;
            }
            case 5: {
                return AngleUnits.angle135;
            }
            case 6: {
                return AngleUnits.angle180;
            }
            case 7: {
                return AngleUnits.angle225;
            }
            default: {
                // An unknown zone, including -1 from zoneOf, gets the same edge as zone 0.
                return AngleUnits.angle270;
            }
        }
    }

    /**
     * Twelve slots 30 units apart. An out-of-range slot gets slot 0's angle0.
     */
    public static int getSlotAngle(int slot) {
        switch (slot) {
            case 0: {
                return AngleUnits.angle0;
            }
            case 1: {
                return AngleUnits.angle30;
            }
            case 2: {
                return AngleUnits.angle60;
            }
            case 3: {
                return AngleUnits.angle90;
            }
            case 4: {
                return AngleUnits.angle120;
            }
            case 5: {
                return AngleUnits.angle150;
            }
            case 6: {
                return AngleUnits.angle180;
            }
            case 7: {
                return AngleUnits.angle210;
            }
            case 8: {
                return AngleUnits.angle240;
            }
            case 9: {
                return AngleUnits.angle270;
            }
            case 10: {
                return AngleUnits.angle300;
            }
            case 11: {
                return AngleUnits.angle330;
            }
            default: {
                return AngleUnits.angle0;
            }
        }
    }

    /**
     * Mode 0 accepts sprite index start..start+4, mode 1 start..start+2, and any other mode
     * only start itself.
     */
    public final boolean isAnimationInRange(int start, int mode) {
        if (mode == 0) {
            if (this.getSpriteIndex() >= start && this.getSpriteIndex() <= start + 4) {
                return true;
            }

            return false;
        } else if (mode == 1) {
            if (this.getSpriteIndex() >= start && this.getSpriteIndex() <= start + 2) {
                return true;
            }

            return false;
        } else if (this.getSpriteIndex() == start) {
            return true;
        } else {
            return false;
        }
    }

    final int advanceAlongTrack(int pos, int steps) {
        int sector = Player2.sectorOf(pos);

        // In sector 0, steps of 5 or more mirror: 6 steps flip the sprite and move pos by 8 - 6 =
        // 2.
        if (sector == 0) {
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
        if (Game.isEmptyBox(this.bodyBox)) {
            return false;
        }

        for (int index = 0; index < Game.actorCount; ++index) {
            Actor other = Game.actors[index];

            if (other == null || other.type != 2 || other.state != 1
                    || !Game.actorTouches(other, this.bodyBox)) {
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

        // Kind 0 compares bodyBox, 1 compares feetBox, 2 compares muzzleBox, and 3 or anything else
        // compares bounds. Each box is refreshed first, and empty boxes never overlap.
        switch (kind) {
            case 0: {
                own = this.bodyBox;
                theirs = other.bodyBox;
                break;
            }
            case 1: {
                own = this.feetBox;
                theirs = other.feetBox;
                break;
            }
            case 2: {
                own = this.muzzleBox;
                theirs = other.muzzleBox;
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
            other.wake();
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
        if (first.action > second.action
            || first.action == second.action && Game.sortKey(first) > Game.sortKey(second)
            || first.action == second.action && Game.sortKey(first) == Game.sortKey(second)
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
            int sorted = 1;

            for (int j = 0; j < count - 1 - pass; ++j) {
                short first = indices[j];
                short second = indices[j + 1];
                if (isDeeper(Game.allActors[first], Game.allActors[second])) {
                    indices[j] = second;
                    indices[j + 1] = first;
                    sorted = 0;
                }
            }

            if (sorted != 0) {
                break;
            }
        }
    }

    static void clearTrail() {
        boxPoolIndex = 0;
    }

    final void recordTrail(int[] box) {
        if (Game.isAltLayer()) {
            return;
        }

        // Boxes outside depth -10..49 are skipped, and at most 20 (boxPool's size) are kept until
        // clearTrail.
        if (this.action < -10 || this.action >= 50 || boxPoolIndex >= 20) {
            return;
        }

        boxPool[boxPoolIndex][0] = box[0];
        boxPool[boxPoolIndex][1] = box[1];
        boxPool[boxPoolIndex][2] = box[2];
        boxPool[boxPoolIndex][3] = box[3];
        boxPoolIndex = boxPoolIndex + 1;
    }

    static void drawTrail(Graphics graphics) {
        if (boxPoolIndex <= 0) {
            return;
        }

        if (Game.debugDraw) {
            Game.setColor(16711935);

            for (int index = 0; index < boxPoolIndex; ++index) {
                int[] box = boxPool[index];

                Game.drawRect(Game.fromFixed(box[0] - Game.viewport[0]), Game.fromFixed(box[1]
                            - Game.viewport[1]), Game.fromFixed(box[2] - box[0]), Game.fromFixed(box[3] - box[1]));
            }
        }

        int gridW = Sprite.getColumns(2);
        int gridH = Sprite.getRows(2);

        for (int index = 0; index < boxPoolIndex; ++index) {
            int[] box = boxPool[index];
            // Box coordinates carry 8 fraction bits and tiles are 40 pixels wide: 25600 >> 8 =
            // 100, which is column 2.
            int left = (box[0] >> 8) / 40;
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
                    Sprite.drawTile(graphics, 2, col, row, col * 40 - Sprite.scrollX(0) + 0, row * 40
                             - Sprite.scrollY(0) + 0);
                }
            }
        }
    }

    static void resetSharedBox() {
        // The shared union is cleared only while ringDrawn; otherwise the call does nothing.
        if (ringDrawn) {
            ringBox[0] = 0;
            ringBox[1] = 0;
            ringBox[2] = 0;
            ringBox[3] = 0;
            ringDrawn = false;
        }
    }

    static void clearActive() {
        for (int index = 0; index < activeIndices.length; ++index) {
            activeIndices[index] = 0;
        }

        activeCount = 0;
    }

    static void resetActive() {
        // Only the count is reset. Old entries remain, but every loop stops at activeCount.
        activeCount = 0;
    }

    public static void addActive(int index) {
        // No more than 500 indices, the array's length, may be added between resets.
        activeIndices[activeCount++] = (short)index;
    }

    static void sortActive() {
        sortByDepth(activeIndices, activeCount);
    }

    public static boolean processPendingUpdates() {
        boolean changed = false;

        Actor actor;
        for (int index = 0; index < activeCount; ++index) {
            actor = Game.allActors[activeIndices[index]];
            // Skips actors with no sprite and actors whose inactive state does not match the layer
            // (inactive on the alt layer, not inactive otherwise). Of the rest, only those flagged
            // active count, unless a forced refresh is pending.
            if (actor.sprite == null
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

    public static void drawActive(int minDepth, int maxDepth, int layer, boolean flipped) {
        for (int index = 0; index < activeCount; ++index) {
            Actor actor = Game.allActors[activeIndices[index]];
            // Only depths in [minDepth, maxDepth) are drawn, and only actors whose inactive state matches
            // the layer, as in processPendingUpdates.
            if (actor.action < minDepth || actor.action >= maxDepth
                    || actor.sprite == null) {
                continue;
            }

            if (Game.isAltLayer() && actor.isInactive() || !Game.isAltLayer() && !actor.isInactive()) {
                FrameLoader data = actor.sprite.sheet;
                int animationIndex = actor.sprite.animationIndex;
                int offsetX = data.offsetX(animationIndex, 0);
                int offsetY = data.offsetY(animationIndex, 0);
                // Bit 0 mirrors the x offset and bit 1 the y offset, matching the flip passed
                // along with flags & 3.
                if (actor.isFlipX()) {
                    offsetX = -offsetX;
                }

                if ((actor.flags & 2) != 0) {
                    offsetY = -offsetY;
                }

                // The variant is state held on the FrameLoader, so it is set for each actor right
                // before drawing.
                data.setPalette(actor.palette);
                // Positions carry 8 fraction bits; >> 8 gives pixels.
                Sprite.drawFrame(layer, actor.sprite.sheet, actor.sprite.currentFrame(), (actor.posX >> 8) + offsetX, (actor.posY
                         >> 8) + offsetY, actor.flags & 3, flipped);
            }
        }
    }

    private void drawFrame() {
        this.updateBox(3);
        int[] box = this.bounds;

        Actor other;
        // While ringDrawn, boxes accumulate in ringBox across calls and the union is used for the
        // overlap test, so everything touched since the last reset is repainted.
        if (ringDrawn) {
            ringBox = Game.unionBox(ringBox, this.bounds);
            box = ringBox;
        }

        // For type 0, the player's extra sprites are added to the union so their area is repainted
        // too.
        if (ringDrawn && this.type == 0) {
            Sprite sprite;
            FrameLoader data;

            if (Game.player.auxLevel > 0 && Game.overlay == null) {
                sprite = Game.player.spriteC;
                data = sprite.sheet;
                computeBounds(data, Game.tempBox, sprite.animationIndex, sprite.frameIndex, this.posX, this.posY, 0);
                ringBox = Game.unionBox(ringBox, Game.tempBox);
            }

            if (this.state != 10 && this.state != 9) {
                sprite = Game.player.effect;
                data = sprite.sheet;
                computeBounds(data, Game.tempBox, sprite.animationIndex, sprite.frameIndex, this.posX, this.posY, 0);
                ringBox = Game.unionBox(ringBox, Game.tempBox);
            }

            FrameLoader frames;
            if (Game.player.overlayVisible || Game.player.stats[8] != Game.player.stats[7]) {
                frames = Game.spriteSheets[36];
                computeBounds(frames, Game.tempBox, 8, 0, this.posX, this.posY, 0);
                ringBox = Game.unionBox(ringBox, Game.tempBox);
            }
        }

        // recordTrail copies the four values, so later growth of the shared union does not change
        // stored entries.
        this.recordTrail(box);
        // Redraw overlapping actors that are in front of this one on the same layer.
        for (int index = 0; index < activeCount; ++index) {
            other = Game.allActors[activeIndices[index]];
            // Only actors with flag 256 that are not behind this one and share its 1024 flag are
            // repainted, each clipped to its overlap with this actor's box.
            if ((other.flags & 256) != 0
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
        this.syncScreenFromPos();
        this.sprite.sheet.setPalette(this.palette);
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
        this.accelY = 0;
    }

    final boolean isAirborne() {
        // Only a negative vertical speed counts as airborne; zero does not.
        if (this.altitude < 0) {
            return true;
        } else {
            return false;
        }
    }

    final void applyOffsetStep() {
        // Takes 70% of the whole-unit speed: -2560 >> 8 = -10, which gives -7.
        this.screenY += (this.altitude >> 8) * 70 / 100;
    }

    final int applyAccel(int[] accel, int index) {
        if (Game.subStepping) {
            // With sub-stepping, each call adds a 1/subSteps share of the 1536 step and of the
            // accumulated acceleration.
            accel[index] += 1536 / Game.subSteps;
            this.altitude += accel[index] / Game.subSteps;
        } else {
            accel[index] += 1536;
            this.altitude += accel[index];
        }

        // Acceleration only slows upward (negative) motion and never turns it into a fall.
        if (this.altitude > 0) {
            this.altitude = 0;
        }

        // Speed is clamped at zero above, so the result never drops below 100. A speed of -5120
        // gives 100 + (5120 * 20 / 40 >> 8) = 110.
        return 100 + (-this.altitude * 20 / 40 >> 8);
    }

    final void integrate() {
        if (Game.subStepping) {
            this.deltaX += this.accelX / Game.subSteps;
            this.velocityY += this.accelY / Game.subSteps;
            this.posX += this.deltaX / Game.subSteps;
            this.posY += this.velocityY / Game.subSteps;
        } else {
            this.deltaX += this.accelX;
            this.velocityY += this.accelY;
            this.posX += this.deltaX;
            this.posY += this.velocityY;
        }

        // Per-frame accelerations are cleared after use, so they must be applied again before
        // every integrate.
        this.accelX = 0;
        this.accelY = 0;
    }

    final boolean moveWithCollision() {
        int savedX = this.posX;
        int savedY = this.posY;
        this.integrate();
        this.probeTerrain();
        boolean blockedLeft;
        boolean blockedRight;
        boolean blockedUp;
        boolean blockedDown;

        // Probe slots 9 to 12 are used when the feetBox is empty, slots 0 to 3 otherwise.
        if (Game.isEmptyBox(this.feetBox)) {
            blockedLeft = this.deltaX < 0 && !this.isPassableTile(this.nearbyTiles[10]);
            blockedRight = this.deltaX > 0 && !this.isPassableTile(this.nearbyTiles[11]);
            blockedUp = this.velocityY < 0 && !this.isPassableTile(this.nearbyTiles[9]);
            blockedDown = this.velocityY > 0 && !this.isPassableTile(this.nearbyTiles[12]);
        } else {
            blockedLeft = this.deltaX < 0 && !this.isPassableTile(this.nearbyTiles[0]);
            blockedRight = this.deltaX > 0 && !this.isPassableTile(this.nearbyTiles[2]);
            blockedUp = this.velocityY < 0 && !this.isPassableTile(this.nearbyTiles[1]);
            blockedDown = this.velocityY > 0 && !this.isPassableTile(this.nearbyTiles[3]);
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
        int facing;
        if (angle < 0) {
            // A negative angle means aim at the current target, or at the player when there is
            // none. Adding 5760, half of 11520, rounds to the nearest 45-unit sector: a normalized
            // angle of 30 gives (7680 + 5760) / 11520 = 1.
            facing = ((Game.angleToDegrees(this.getAngleToTarget()) << 8) + 5760) / 11520;
        } else {
            facing = ((Game.angleToDegrees(angle) << 8) + 5760) / 11520;
        }

        // A normalized 350 gives 8, which is folded back to sector 0 so the result stays in 0..7.
        if (facing >= 8) {
            facing = 0;
        }

        return facing;
    }

    public final int getAngleToTarget() {
        return this.angleTo(this.currentTarget != null ? this.currentTarget : Game.player, 0, 0);
    }

    public final int angleTo(Actor other, int offsetX, int offsetY) {
        this.updateBox(2);
        other.updateBox(0);
        boolean selfEmpty = Game.isEmptyBox(this.muzzleBox);
        boolean otherEmpty = Game.isEmptyBox(other.bodyBox);
        int fromX;
        int fromY;
        int toX;
        int toY;
        // Box centres are used only when both boxes are non-empty, and the offsets apply only to
        // the position fallback. Type 12 aims from its muzzleBox centre; other types aim from
        // the muzzleBox's first corner.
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
                fromX = this.muzzleBox[0];
                fromY = this.muzzleBox[1];
            }

            toX = other.getCenterX(0);
            toY = other.getCenterY(0);
        }

        return Game.angleOf(toX - fromX, toY - fromY);
    }

    public final Actor spawnChild(int kind, int endX, int endY) {
        Actor child = Game.spawnActor(this.posX, this.posY, 2, kind);
        child.addFlags(2048);
        if (this.isInactive()) {
            child.addFlags(1024);
        }

        child.spriteB = new Sprite(Game.spriteSheets[59], this.screenX, this.screenY);
        child.spriteB.setAnimation(22, -1);
        // Kinds 24 and 67 sit one depth above the parent. Kind 0 is then overridden with 19 or 21,
        // depending on its position relative to the player.
        if (kind == 24 || kind == 67) {
            child.setAction(this.action + 1);
        } else {
            child.setAction(this.action);
        }

        // muzzleBox is read without a null check, so it must be set before this call.
        int x0 = this.muzzleBox[0];
        int y0 = this.muzzleBox[1];
        int x1 = endX;
        int y1 = endY;
        // Three control points go into stats[4..9]: the start from muzzleBox, a middle point halfway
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

    static int getAttackPower(int kind) {
        Game.randomRange(0, 100);
        // Kind 0 falls through to kind 1's rank-based value, and kind 5 to kind 7's.
        // UnitStats.rankPower is read at rank * 4 + 1, the second of four entries per rank. Unlisted
        // kinds give 0.
        switch (kind) {
            case 0: {
            }
            case 1: {
                return UnitStats.rankPower[Game.player.rank * 4 + 1] * 1;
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

    public static boolean isMeterShownFor(int key) {
        switch (key) {
            // Only key 125 is rejected.
            case 125: {
                return false;
            }
        }

        return true;
    }

    /**
     * A null actor counts as finished. Types without a rule here are never finished.
     */
    static boolean isFinished(Actor actor) {
        if (actor == null) {
            return true;
        }

        if (actor.type == 27) {
            if (actor.getHp() <= 0) {
                return true;
            }
        } else if (actor.type == 22) {
            if (actor.stats[1] <= 0) {
                return true;
            }
        } else if (actor.type == 12) {
            if (actor.stats[0] <= 0 || actor.isAllied()) {
                return true;
            }
        } else if (actor.type == 1) {
            if (actor.getHealth() <= 0) {
                return true;
            }
        } else if (actor.type == 11) {
            if (actor.getBossHealth() <= 0) {
                return true;
            }
        } else if (actor.type == 14) {
            if (actor.getMinionHealth() <= 0) {
                return true;
            }
        } else {
            if (actor.type == 4) {
                if (Game.behaviorTypes[actor.stats[0]] == 23 && (actor.getSpriteIndex() == 52 || actor.getSpriteIndex() == 54)) {
                    return true;
                }
                return false;
            }
            if (actor.type == 19) {
                if (actor.stats[0] == 13) {
                    if (actor.getSpriteIndex() == -1) {
                        return true;
                    }
                    return false;
                }
            }
        }
        return false;
    }


    static boolean isBlocked(Actor actor) {
        if (actor == null) {
            return true;
        }

        // Type 27 also waits for its sprite animation to finish. Type 22 counts only while it has
        // a sprite.
        if (actor.type == 27 && actor.sprite != null) {
            if (isFinished(actor) && actor.sprite.isFinished()) {
                return true;
            }
        } else if (actor.type == 22 && actor.sprite != null) {
            if (isFinished(actor)) {
                return true;
            }
        } else if (actor.type == 1) {
            if (isFinished(actor)) {
                return true;
            }
        } else if (actor.type == 12) {
            if (isFinished(actor)) {
                return true;
            }
        } else if (actor.type == 11) {
            if (isFinished(actor)) {
                return true;
            }
        } else if (actor.type == 14) {
            if (isFinished(actor)) {
                return true;
            }
        }
        return false;
    }

    final void destroy() {
        flags |= 0x8000;

        // Raising actorsChanged lets the actor list react to the 0x8000 removal bit.
        Game.actorsChanged = true;

        if (Game.focusedActor != null && Game.focusedActor == this) {
            Game.focusedActor = null;
            Game.setFocus(Game.defaultFocus);
        }

        if (Game.trackedActor != null && Game.trackedActor == this) {
            Player2.resetStatics();
        }

        if (type == 5) {
            removeChild();
        }
    }

    final void release() {
        if (Game.trackedActor != null && Game.trackedActor == this) {
            Player2.resetStatics();
        }

        if (Game.focusedActor != null && Game.focusedActor == this) {
            Game.focusedActor = null;
            Game.setFocus(Game.defaultFocus);
        }

        sprite = null;
        spriteB = null;
        trackPlayer = null;

        // The dialogue is reset before the reference is dropped.
        if (dialogue != null) {
            dialogue.reset();
            dialogue = null;
        }
    }

    final void setHighlight(boolean highlighted) {
        FrameLoader data = this.sprite.sheet;
        if (highlighted) {
            data.renderFlags |= 0x4000;
        } else {
            // 0xFFFFBFFF is the complement of 0x4000. The sprite must be non-null.
            data.renderFlags &= 0xFFFFBFFF;
        }
    }

    static boolean isAirType(int type) {
        if (type == 2 || type == 13) {
            return true;
        }
        return false;
    }


    final boolean isAwake() {
        if ((flags & 0x20) == 0) {
            return true;
        }
        return false;
    }

    final boolean isHidden() {
        if ((flags & 0x10) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Only a suspended actor (bit 0x20 set) is changed: suspension and the hidden bit 0x10 are
     * cleared.
     */
    final void wake() {
        if (isAwake()) {
            return;
        }

        flags &= 0xFFFFFFDF;
        flags &= 0xFFFFFFEF;

        if (type == 101) {
            flags |= 4;
        }

        // The boost timer starts at 90000 only if none is running, so it does not reset a boost in
        // progress.
        if (type == 100 && stats[0] == 6) {
            flags |= 4;
            if (timeLeft <= 0) {
                timeLimit = 90000;
                timeLeft = timeLimit;
                return;
            }
            return;
        }

        if (type == 104) {
            if (stats[2] == 27) {
                flags |= 8;
                flags |= 4;

                // Unlike the branch above, this always overwrites the boost. For example,
                // stats[9]=50 gives 250000.
                timeLeft = timeLimit = (stats[9] + 200) * 1000;
                return;
            }
        }
    }


    final void beginState() {
        palette = 1;
        setAction(70);
    }

    final void suspend() {
        flags |= 0x20;

        // 0xFFFFFFFB clears bit 4, undoing the bit that refresh sets for this actor.
        if (type == 100 && stats[0] == 6) {
            flags &= 0xFFFFFFFB;
        }

        if (Game.focusedActor != null && Game.focusedActor == this) {
            Game.focusedActor = null;
            Game.setFocus(Game.defaultFocus);
        }

        if (Game.trackedActor != null && Game.trackedActor == this) {
            Player2.resetStatics();
        }
    }

    /**
     * Positions are 8.8 fixed point. For example, posX=25600 is 100 units, and a camera x of 40
     * gives screenX 60. The reverse conversion loses the fractional bits.
     */
    final void syncScreenFromPos() {
        screenX = (posX >> 8) - Sprite.scrollX(0);
        screenY = (posY >> 8) - Sprite.scrollY(0);
    }

    final void syncPosFromScreen() {
        posX = (screenX + Sprite.scrollX(0)) << 8;
        posY = (screenY + Sprite.scrollY(0)) << 8;
    }

    final int getAction() {
        if (action != 95) {
            return action;
        }
        if (type == 0) {
            return stats[25];
        } else {
            if (type == 27) {
                return stats[35];
            }
            if (type == 8) {
                return stats[20];
            }
        }
        return action;
    }

    /**
     * While action is 95, the real action lives in stats: index 25 for type 0, 35 for type 27 and
     * 20 for type 8. For other types the value is dropped, and action itself cannot leave 95
     * through this method.
     */
    final void setAction(int newAction) {
        if (action != 95) {
            action = newAction;
            return;
        }

        if (type == 0) {
            stats[25] = newAction;
            return;
        } else if (type == 27) {
            stats[35] = newAction;
            return;
        } else if (type == 8) {
            stats[20] = newAction;
        }
    }

    public final boolean checkShotHits() {
        // bodyBox must be refreshed before the touch tests below read it.
        updateBox(0);

        for (int i = 0; i < Game.projectileCount; i++) {
            Actor actor = Game.projectiles[i];
            if (actor == null ||
                    (actor.state == 2) ||
                    (actor.stats[0] == 5) ||
                    (actor.stats[0] == 6) ||
                    (actor.stats[0] == 8) ||
                    (actor.stats[0] == 17) ||
                    (actor.stats[0] == 18) ||
                    (actor.stats[0] == 19) ||
                    (actor.stats[0] == 20) ||
                    (actor.stats[0] == 13) ||
                    (!Game.actorTouches(actor, bodyBox))) {
                continue;
            }
            if (actor.stats[0] != 16) {
                if (type == 12 || ((type == 27) && isPhase5())) {
                    actor.stats[17] = 2;
                }

                // A kind-1 pickup applies its effect only in the frame recorded in its stats[19].
                // Any touching pickup not filtered out still ends the search with true, even when
                // no effect was applied.
                if (actor.stats[0] != 1 || actor.stats[19] == id) {
                    getAttackPower(actor.stats[0]);
                    applyEffect(this, getAttackPower(actor.stats[0]), 0, actor.stats[3], actor.stats[4], actor.stats[0]);
                    actor.state = 2;
                }
            }
            return true;
        }

        return false;
    }

    final void applyEffect(Actor target, int power, int type, int dx, int dy, int source) {
        applyEffectWithFlags(target, power, type, dx, dy, source, 0);
    }

    /**
     * The type and flags parameters shadow the fields. Flag bit 1 requests a hit effect. Bit 2
     * spawns effect 23 at the centre of feetBox, and bit 4 spawns effect 24 at the centre of bodyBox.
     * If both are set, both effects spawn and only the second is marked inactive.
     */
    final void applyEffectWithFlags(Actor target, int power, int type, int dx, int dy, int source, int flags) {
        int targetType = target.type;
        int hitX = 0, hitY = 0;

        switch (targetType) {
            default:
                break;
            case 0:
                if (type == 13 && Game.player.hasPartner()) {
                    // Each type-13 hit lowers the partner's stats[2] by 512, with a floor of 2048.
                    Game.player.partner.stats[2] -= 512;
                    if (Game.player.partner.stats[2] < 2048) {
                        Game.player.partner.stats[2] = 2048;
                    }
                }
                Game.player.takeDamage(this, power, type);
                break;
            case 3:
                if (type == 4) {
                    target.reduceHealth(9999);
                    break;
                } else {
                    break;
                }
            case 4:
                if (type == 2 && target.isWaitingToMove()) {
                    target.spawnProjectile();
                }
                break;
            case 19:
                if (target.stats[0] == 13) {
                    if (target.getSpriteIndex() == 2) {
                        target.detonate(false);
                    } else if (target.isAttackAnim()) {
                        target.detonate(true);
                    }
                }
                break;
            case 22:
                target.stats[1] -= 20;
                if (target.stats[1] < 0) {
                    target.stats[1] = 0;
                }
                break;
            case 1:
                target.onHit(type, source);
                break;
            case 12:
                target.takeTurretDamage(power, type, source);
                break;
            case 11:
                target.damage(power, type);
                break;
            case 14:
                target.damageMinion(power);
                break;
            case 27:
                if (target.canAttackFrom(type)) {
                    int angle = Game.angleOf(dx, dy);
                    // Knockback speed is 2560, or 3584 with power forced to 9999 for effect type
                    // 3. Velocity points along the angle of (dx, dy), which hitArea passes as target
                    // minus attacker, so the push goes away from the attacker.
                    int speed = 2560;
                    if (type == 3) {
                        speed = 3584;
                        power = 9999;
                    }
                    target.deltaX = Game.fromFixed((speed * Game.cos(angle)));
                    target.velocityY = Game.fromFixed((speed * Game.sin(angle)));
                    target.takeDamage(power, type, source);
                    if ((flags & 1) != 0) {
                        if (!target.isPhase5()) {
                            flags |= 2;

                            target.updateBox(1);
                            if (!Game.isEmptyBox(target.feetBox)) {
                                hitX = Game.center(target.feetBox[0], target.feetBox[2]);
                                hitY = Game.center(target.feetBox[1], target.feetBox[3]);
                            }
                        } else {
                            flags |= 4;

                            hitX = Game.center(target.bodyBox[0], target.bodyBox[2]);
                            hitY = Game.center(target.bodyBox[1], target.bodyBox[3]);
                        }
                    }
                }
                break;
            case 39:
                target.applyForce(dx, dy, power);
                if (target.isFlyer()) {
                    flags |= 4;

                    hitX = Game.center(target.bodyBox[0], target.bodyBox[2]);
                    hitY = Game.center(target.bodyBox[1], target.bodyBox[3]);
                }
                break;
        }

        if ((flags & 1) != 0) {
            Actor hitBox = null;

            if ((flags & 2) != 0) {
                hitBox = Game.spawnActor(hitX, hitY, 7, 23);
            }

            if ((flags & 4) != 0) {
                hitBox = Game.spawnActor(hitX, hitY, 7, 24);
            }

            if (hitBox != null) {
                hitBox.markInactive();
            }
        }
    }

    public final boolean isSelectable() {
        // Type 4 is selectable only while it is waiting to move.
        if (type != 0 && type != 8 && type != 27 && type != 3 && type != 22 && type != 6 && type != 19 && (type != 4 || !isWaitingToMove()) && type != 12 && type != 11 && type != 1 && type != 14) {
            return false;
        }
        return true;
    }

    public final void hitArea(int damage, int type, boolean includePlayer) {
        updateBox(0);
        // A running script with playerSafe set keeps area damage off the player whatever the
        // caller asked for.
        if (Game.activeTrack != null && Game.activeTrack.isPlaying() && Game.playerSafe) {
            includePlayer = false;
        }
        if (!Game.isEmptyBox(bodyBox)) {
            for (int i = 0; i < Game.actorCount; i++) {
                Actor target = Game.actors[i];
                if (target.isSelectable() && !differInactive(this, target) && (includePlayer || target.type != 0)) {
                    target.updateBox(0);
                    if (Game.boxesOverlap(bodyBox, target.bodyBox)) {
                        applyEffect(target, damage, type, target.posX - posX, target.posY - posY, -1);
                    }
                }
            }
        }
    }

    /**
     * The pool is read up to its first null. Each entry with a nextId of 0 or more sets previousId
     * on the entry whose id equals that nextId, so links can be followed back.
     */
    public static void restorePathTargets() {
        MapTile match;
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] == null) {
                return;
            }
            if (pool[i].nextId >= 0 && (match = findNode(pool[i].nextId)) != null) {
                match.previousId = pool[i].id;
            }
        }
    }

    /**
     * Only the first entryCount entries are searched. A negative id means no link and returns
     * null.
     */
    public static MapTile findNode(int id) {
        MapTile entry;
        if (id < 0) {
            return null;
        }
        for (int i = 0; i < entryCount && Actor.pool[i] != null; i++) {
            entry = Actor.pool[i];
            if (entry.id == id) {
                return entry;
            }
        }
        return null;
    }

    public final boolean advancePath(int speed) {
        if (pathNode == null) {
            return true;
        }
        if (stepToward(pathNode.positionX, pathNode.positionY, speed)) {
            pathNode = pathNode.next;
        }
        if (pathNode == null) {
            return true;
        }
        return false;
    }

    /**
     * Return codes: 1 when there is no node or the chain has ended, 2 when at the node and waiting
     * out tranDelay, 3 when still moving, 4 when switched to the node linked by nextId with its
     * timer reset. Unlike advancePath, this follows nextId links, not next.
     */
    public final int stepPath(int speed, int tranDelay) {
        if (pathNode == null) {
            return 1;
        }

        if (stepToward(pathNode.positionX, pathNode.positionY, speed)) {
            if (pathNode.advanceTimer(tranDelay)) {
                pathNode = findNode(pathNode.nextId);
                if (pathNode == null) {
                    return 1;
                }
                pathNode.resetTimer();
                return 4;
            }
            return 2;
        }
        return 3;
    }

    /**
     * Counts the nodes after pathNode, not including it.
     */
    public final int pathLength() {
        int i = 0;

        if (pathNode == null) {
            return 0;
        }

        for (MapTile node = pathNode; node.next != null; ) {
            node = node.next;
            i++;
        }

        return i;
    }

    public final boolean hasLongPath() {
        if (pathLength() >= 20) {
            return true;
        }
        return false;
    }

    /**
     * Nodes from the second one onward are released. The head is only dropped.
     */
    public final void clearPath() {
        if (pathNode != null && pathNode.next != null) {
            pathNode.next.releaseNext();
        }
        pathNode = null;
    }

    // Builds a waypoint list toward the target in steps of 2560, walking straight while possible
    // and otherwise looking sideways (up to 8 steps) for an opening around the obstacle.
    public final boolean computePath(int startX, int startY, int tarX, int tarY) {
        clearPath();

        int dist = Game.distance(startX, startY, tarX, tarY);
        if (dist < 10) {
            return false;
        }

        pathNode = new MapTile(startX, startY);
        MapTile startNode = pathNode;

        int curX = startX;
        int curY = startY;
        int dirX = 0;
        int dirY = 0;
        boolean searchUp = true;
        boolean searchDown = true;
        boolean searchLeft = true;
        boolean searchRight = true;

        while (dist >= 10 && (searchLeft || searchRight || searchUp || searchDown)) {
            int deltaX = tarX - curX;
            int deltaY = tarY - curY;

            if (Game.abs(deltaX) < 2560) {
                dirX = 0;
            } else if (deltaX < 0) {
                dirX = -2560;
            } else if (deltaX > 0) {
                dirX = 2560;
            }

            if (Game.abs(deltaY) < 2560) {
                dirY = 0;
            } else if (deltaY < 0) {
                dirY = -2560;
            } else if (deltaY > 0) {
                dirY = 2560;
            }

            if (dirX == 0 && dirY == 0) {
                if (pathNode.next != null) {
                    return true;
                }
                return false;
            }

            boolean moved = false;
            while (isWalkable(curX + dirX, curY + dirY) && dist >= 10) {
                curX += dirX;
                curY += dirY;
                moved = true;
                dist = Game.distance(curX, curY, tarX, tarY);

                deltaX = tarX - curX;
                deltaY = tarY - curY;

                // Stopping once a moving axis is within one step of the target lets the next pass
                // set that axis's direction to 0 instead of overshooting.
                if (dirX != 0 && Game.abs(deltaX) < 2560 || dirY != 0 && Game.abs(deltaY) < 2560) {
                    break;
                }
            }

            if (moved) {
                appendNode(startNode, curX, curY);

                if (hasLongPath()) {
                    return true;
                }

                if (dirX != 0 && Game.abs(deltaX) < 2560 || dirY != 0 && Game.abs(deltaY) < 2560) {
                    continue;
                }
            }

            // Look left and right for a column that lets us continue along dirY.
            boolean detourFound = false;
            // The sideways search runs only when the cell one dirY step ahead is blocked. A side
            // stops being searched once its own row is blocked. The first opening found on the
            // preferred side is taken at once. An opening on the other side is remembered and
            // taken only after 8 probes with no preferred opening.
            searchRight = searchLeft = !isWalkable(curX, curY + dirY);
            boolean preferLeft = searchLeft && dirX <= 0;
            int count = 0;
            int leftDist = 0;
            int rightDist = 0;

            while (dist >= 10 && (searchLeft || searchRight)) {
                count++;

                if (searchLeft && leftDist == 0) {
                    if (!isWalkable(curX - 2560 * count, curY)) {
                        searchLeft = false;
                    }

                    if (searchLeft && isWalkable(curX - 2560 * count, curY + dirY)) {
                        if (preferLeft) {
                            searchRight = false;
                            detourFound = true;
                            break;
                        }
                        leftDist = count;
                    }
                } else if (count >= 8 && leftDist != 0) {
                    searchRight = false;
                    detourFound = true;
                    break;
                }

                if (searchRight && rightDist == 0) {
                    if (!isWalkable(curX + 2560 * count, curY)) {
                        searchRight = false;
                    }

                    if (searchRight && isWalkable(curX + 2560 * count, curY + dirY)) {
                        if (!preferLeft) {
                            searchLeft = false;
                            detourFound = true;
                            break;
                        }
                        rightDist = count;
                    }
                } else if (count >= 8 && rightDist != 0) {
                    searchLeft = false;
                    detourFound = true;
                    break;
                }

                if (!searchLeft && !searchRight) {
                    break;
                }

                if (searchLeft && !searchRight) {
                    dist = Game.distance(curX - 2560 * count, curY + dirY, tarX, tarY);
                    continue;
                }

                if (!searchLeft && searchRight) {
                    dist = Game.distance(curX + 2560 * count, curY + dirY, tarX, tarY);
                }
            }

            if (detourFound) {
                boolean added = false;

                // Example: an opening found at count 3 on the left adds a node 2 steps left, then
                // a second node one more step left and one dirY step on, so the path goes around
                // the corner rather than cutting it.
                if (searchLeft) {
                    if (leftDist != 0) {
                        count = leftDist;
                    }

                    while (count > 1) {
                        count--;
                        curX -= 2560;
                        added = true;
                    }

                    if (added) {
                        appendNode(startNode, curX, curY);
                    }

                    curX -= 2560;
                    curY += dirY;

                    appendNode(startNode, curX, curY);

                    if (hasLongPath()) {
                        return true;
                    }
                    continue;
                }

                if (searchRight) {
                    if (rightDist != 0) {
                        count = rightDist;
                    }

                    while (count > 1) {
                        count--;
                        curX += 2560;
                        added = true;
                    }

                    if (added) {
                        appendNode(startNode, curX, curY);
                    }

                    curX += 2560;
                    curY += dirY;

                    appendNode(startNode, curX, curY);

                    if (hasLongPath()) {
                        return true;
                    }
                }
                continue;
            }

            // Look up and down for a row that lets us continue along dirX.
            boolean sidestepFound = false;
            searchUp = true;
            searchDown = true;
            // When neither the sideways nor the vertical search finds an opening, all four search
            // flags are false here and the outer loop ends.
            boolean preferUp = dirY <= 0;
            int vCount = 0;
            int upDist = 0;
            int downDist = 0;

            while (dist >= 10 && (searchUp || searchDown)) {
                vCount++;

                if (searchUp && upDist == 0) {
                    if (!isWalkable(curX, curY - 2560 * vCount)) {
                        searchUp = false;
                    }

                    if (searchUp && isWalkable(curX + dirX, curY - 2560 * vCount)) {
                        if (preferUp) {
                            searchDown = false;
                            sidestepFound = true;
                            break;
                        }
                        upDist = vCount;
                    }
                } else if (vCount >= 8 && upDist != 0) {
                    searchDown = false;
                    sidestepFound = true;
                    break;
                }

                if (searchDown && downDist == 0) {
                    if (!isWalkable(curX, curY + 2560 * vCount)) {
                        searchDown = false;
                    }

                    if (searchDown && isWalkable(curX + dirX, curY + 2560 * vCount)) {
                        if (!preferUp) {
                            searchUp = false;
                            sidestepFound = true;
                            break;
                        }
                        downDist = vCount;
                    }
                } else if (vCount >= 8 && downDist != 0) {
                    searchUp = false;
                    sidestepFound = true;
                    break;
                }

                if (!searchUp && !searchDown) {
                    break;
                }

                if (searchUp && !searchDown) {
                    dist = Game.distance(curX + dirX, curY - 2560 * vCount, tarX, tarY);
                    continue;
                }

                if (!searchUp && searchDown) {
                    dist = Game.distance(curX + dirX, curY + 2560 * vCount, tarX, tarY);
                }
            }

            if (sidestepFound) {
                boolean added = false;

                // This mirrors the sideways detour with the axes swapped: it moves vertically
                // count-1 steps, then takes one step that combines dirX with the last vertical
                // step.
                if (searchUp) {
                    if (upDist != 0) {
                        vCount = upDist;
                    }

                    while (vCount > 1) {
                        vCount--;
                        curY -= 2560;
                        added = true;
                    }

                    if (added) {
                        appendNode(startNode, curX, curY);
                    }

                    curX += dirX;
                    curY -= 2560;

                    appendNode(startNode, curX, curY);

                    if (hasLongPath()) {
                        return true;
                    }
                    continue;
                }

                if (searchDown) {
                    if (downDist != 0) {
                        vCount = downDist;
                    }

                    while (vCount > 1) {
                        vCount--;
                        curY += 2560;
                        added = true;
                    }

                    if (added) {
                        appendNode(startNode, curX, curY);
                    }

                    curX += dirX;
                    curY += 2560;

                    appendNode(startNode, curX, curY);

                    if (hasLongPath()) {
                        return true;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Walks to the tail on every append. The 20-node cap in computePath keeps this short.
     */
    private static void appendNode(MapTile head, int x, int y) {
        MapTile node = new MapTile(x, y);
        MapTile last;
        for (last = head; last.next != null; last = last.next) {
        }
        last.next = node;
    }

    public final boolean isPathClear(int x1, int y1, int x2, int y2) {
        MapTile route = findWaypoint(x1, y1, x2, y2);

        if (new MapTile(x2, y2).isSameTile(route)) {
            return true;
        }

        return false;
    }


    public static int pathDistance(MapTile a, MapTile b) {
        return Game.distance(a.positionX, a.positionY, b.positionX, b.positionY) << 8;
    }

    public final MapTile findWaypoint(int x1, int y1, int x2, int y2) {
        int xd = x2 - x1;
        int yd = y2 - y1;
        int steps;

        // Steps = 2 * max(|xd|/40, |yd|/40) + 1. For example, xd=400 and yd=100 give 21 steps of
        // 19 and 4. Integer division means the last sample, x1+399, can fall short of x2, and the
        // start point itself is never tested.
        steps = Game.max(Game.abs(xd) / 40, Game.abs(yd) / 40) << 1;

        steps++;

        int stepX = xd / steps;
        int stepY = yd / steps;

        int cx = x1;
        int cy = y1;
        int i = 0;

        for (; i < steps; i++) {
            cx += stepX;
            cy += stepY;

            if (!isWalkable(cx, cy)) {
                return new MapTile(cx, cy);
            }
        }

        // If no sample is blocked, the end point is returned, which isPathClear then treats as a
        // clear line.
        return new MapTile(x2, y2);
    }

    public final boolean isWalkable(int x, int y) {
        return isPassableTile(Game.terrainAt(x >> 8, y >> 8));
    }


    public final void drawPath() {
        int pathIdx = 0;

        MapTile currentNode;

        if (pathNode == null) {
            return;
        }

        Game.setColor(-1);

        // Segments alternate colour, the first drawn with -1, so neighbouring segments can be told
        // apart.
        for (currentNode = pathNode; currentNode.next != null; ) {

            pathIdx++;

            if ((pathIdx & 0x1) != 0) {
                Game.setColor(-1);
            } else {
                Game.setColor(-65281);
            }

            MapTile next = currentNode.next;

            Game.drawLine((currentNode.positionX >> 8) - Sprite.scrollX(0), (currentNode.positionY >> 8) - Sprite.scrollY(0),
                    (next.positionX >> 8) - Sprite.scrollX(0), (next.positionY >> 8) - Sprite.scrollY(0));
            currentNode = next;
        }
    }

    /**
     * A path already in progress is reused. The target arguments only matter when a new path has
     * to be built. Returns true on arrival and clears the path.
     */
    public final boolean moveToward(int targetX, int targetY, int speed) {
        if (isPathClear(posX, posY, targetX, targetY)) {
            return stepToward(targetX, targetY, speed);
        }

        // speed is in 8.8 fixed point, so speed >> 8 is the per-step distance used as the arrival
        // tolerance.
        if (Game.distance(posX, posY, targetX, targetY) <= (speed >> 8)) {
            clearPath();
            return true;
        }

        if (pathNode == null) {
            computePath(posX, posY, targetX, targetY);
        }

        if (advancePath(speed)) {
            clearPath();
            return true;
        }

        return false;
    }

    /**
     * A target at the same x but a different y still sets the flip.
     */
    public final void faceTarget(int targetX, int targetY) {
        if (posX == targetX && posY == targetY) {
            return;
        }

        if (posX - targetX < 0) {
            setFlipX(false);
        } else {
            setFlipX(true);
        }
    }


    /**
     * Odd indexes give 0, even ones give 4.
     */
    public static int parityOffset(int index) {
        if ((index & 0x1) != 0) {
            return 0;
        }
        return 4;
    }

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
        syncScreenFromPos();
        if (screenX == targetX && screenY == targetY) return true;
        int angle = Game.angleOf(targetX - screenX, targetY - screenY);
        deltaX = speed * Game.cos(angle) >> 8;
        velocityY = speed * Game.sin(angle) >> 8;
        screenX += deltaX;
        screenY += velocityY;
        syncPosFromScreen();
        boolean done;
        // Unlike stepToward, the step is applied before this test. The move therefore finishes on
        // the tick where at most one step of distance is left after moving.
        if (Game.abs(deltaX) > Game.abs(velocityY) && Game.abs(screenX - targetX) <= Game.abs(deltaX) || Game.abs(deltaX) <= Game.abs(velocityY) && Game.abs(screenY - targetY) <= Game.abs(velocityY)) {
            screenX = targetX;
            screenY = targetY;
            syncPosFromScreen();
            done = true;
        } else {
            done = false;
        }
        deltaX = 0;
        velocityY = 0;
        return done; // true once the target has been reached
    }

    /**
     * Refreshes only the centre entry, without the full probe in probeTerrain.
     */
    final int updateCurrentTile() {
        // Fixed point with 8 fractional bits, 40 px per tile: posX 10240 is 40 px, tile 1.
        int terrainId = Game.tileAt((posX >> 8) / 40, (posY >> 8) / 40);
        nearbyTiles[8] = terrainId; // caches the centre tile
        return nearbyTiles[8];
    }

    /**
     * Fills nearbyTiles: 0-3 are the left, top, right and bottom box edges on the centre row
     * or column, and 4-7 are the box corners. 8 is the centre tile, and 9-12 are the neighbours
     * above, left, right and below, one tile away whatever the box size.
     */
    public final void probeTerrain() {
        // feetBox is read right after this call, so the box values used below come from it.
        updateBox(1);

        int pixelX = posX >> 8;
        int pixelY = posY >> 8; // fixed point to pixels

        int tileX     = pixelX / 40;
        int tileY     = pixelY / 40;
        int boxTop    = feetBox[1] >> 8;  // box top
        int boxBottom = feetBox[3] >> 8;  // box bottom
        int boxLeft   = feetBox[0] >> 8;  // box left
        int boxRight  = feetBox[2] >> 8;  // box right

        int topTileY  = boxTop    / 40;
        int bottomTileY = boxBottom / 40;
        int leftTileX = boxLeft   / 40;
        int rightTileX = boxRight  / 40;

        nearbyTiles[1]  = Game.tileAt(tileX, topTileY);
        nearbyTiles[3]  = Game.tileAt(tileX, bottomTileY);
        nearbyTiles[0]  = Game.tileAt(leftTileX, tileY);
        nearbyTiles[2]  = Game.tileAt(rightTileX, tileY);
        nearbyTiles[4]  = Game.tileAt(leftTileX, topTileY);
        nearbyTiles[5] = Game.tileAt(rightTileX, topTileY);
        nearbyTiles[6] = Game.tileAt(leftTileX, bottomTileY);
        nearbyTiles[7]   = Game.tileAt(rightTileX, bottomTileY);
        nearbyTiles[8] = Game.tileAt(tileX, tileY);
        nearbyTiles[10]  = Game.tileAt(tileX - 1, tileY);
        nearbyTiles[11] = Game.tileAt(tileX + 1, tileY);
        nearbyTiles[9]  = Game.tileAt(tileX, tileY - 1);
        nearbyTiles[12]  = Game.tileAt(tileX, tileY + 1);
    }

    final boolean isCurrentTileOpen() {
        return isOpenTerrain(nearbyTiles[8]);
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

    final boolean isPassableTile(int terrainId) {
        // Flag 0x200 selects which set of tile ids counts as passable.
        if ((flags & 0x200) != 0) {
            if (terrainId == 12 || terrainId == 13 || terrainId == 18
                    || terrainId == 19 || terrainId == 20 || terrainId == 21)
                return true;
            return false;
        } else {
            if (terrainId == 1 || terrainId == 15 || terrainId == 4 || terrainId == 5
                    || terrainId == 6 || terrainId == 7 || terrainId == 13 || terrainId == 16 || terrainId == 15)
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
        // depending on which of the two actors reports isElevated().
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

        boolean sourceDisabled = sourceUnit.isElevated();
        boolean targetDisabled = targetUnit.isElevated();
        int passState = sourceDisabled ? 4 : (targetDisabled ? 1 : 2);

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
            case 0: {
                if (Game.tileAt(tileX, tileY) == 2) return -1;
                // Pass states in mode 0: 4 ignores tile 12, 2 is blocked by it, and 1 turns into 0
                // on entering tile 12. From then on, any tile other than 12 blocks. Tile 2 blocks
                // in every state.
                if (passState == 0 && Game.tileAt(tileX, tileY) != 12) return -1;
                if (passState == 1 && Game.tileAt(tileX, tileY) == 12) return 0;
                if (passState == 2 && Game.tileAt(tileX, tileY) == 12) return -1;
                return passState;
            }
            case 1: {
                boolean blocked = Game.tileAt(tileX, tileY) == 2;
                if (!isElevated()) blocked |= Game.tileAt(tileX, tileY) == 12;
                boolean hit = blocked || (isSoftTerrain(Game.tileAt(tileX, tileY))) && altitude < 7680;
                if (!hit) return passState;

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
            default: {
                return -1;
            }
        }
    }

    private boolean checkTileAction(int mode, int tileX, int tileY) {
        switch (mode) {
            case 0: {
                // Tile 2 always blocks. Tile 12 blocks only while isElevated() is false for this
                // actor.
                boolean blocked = Game.tileAt(tileX, tileY) == 2;
                if (!isElevated()) blocked |= Game.tileAt(tileX, tileY) == 12;
                return blocked;
            }
            case 1: {
                boolean hit = Game.tileAt(tileX, tileY) == 2
                        || (isSoftTerrain(Game.tileAt(tileX, tileY)) && altitude < 7680);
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
            default: {
                return false;
            }
        }
    }


    // Paints the unit twice, once above clipTop and once below clipBottom.
    private void renderClipped(Graphics g) {
        g.setClip(0, 0, 800, Game.player.clipTop);
        paintPlayer(g);
        g.setClip(0, Game.player.clipBottom, 800, 480 - Game.player.clipBottom);
        paintPlayer(g);
        // Restores the full 800x480 clip for later drawing.
        g.setClip(0, 0, 800, 480);
    }

    // Paints the player's owner while the player is stunned or mounted.
    private static void paintPlayerOwner() {
        if (Game.player.isStunned()) {
            if (Game.player.isHurtBlinkOn()) Game.player.owner.palette = 1;
            Game.player.owner.paint(Game.currentGraphics);
            // Set back to 0, not to the value it had before.
            if (Game.player.isHurtBlinkOn()) Game.player.owner.palette = 0;
        } else if (Game.player.isMounted()) {
            Game.player.owner.paint(Game.currentGraphics);
        }
    }

    private void paintStatusIcon(Graphics g) {
        Player2 player = Game.player;
        if(player.combatState == 4) return;
        FrameLoader sheet = Game.spriteSheets[58];

        int iconX = screenX;
        int iconY = screenY - 110;
        sheet.getBox(3, 0, 0, Game.tmpBounds, 0);
        int width = Game.tmpBounds[2];
        int leftOffset = Game.tmpBounds[0];

        // State 1 draws only the sight sprite with no marker, state 4 draws nothing, and all other
        // states get the marker.
        if (player.combatState == 1) {
            player.sightSprite.setPosition(iconX, iconY);
            player.sightSprite.draw();
            return;
        }

        if (player.combatState == 2) {
            player.sightSprite.setPosition(iconX, iconY);
            player.sightSprite.draw();
        }else if (player.combatState == 3) {
            sheet.drawFrame(g, 8, 0, iconX, iconY, 0);
        } else {
            sheet.drawFrame(g, 3, 0, iconX, iconY, 0);
            sheet.drawFrame(g, 5, 0, iconX, iconY, 0);
        }

        // marker placed along the bar at stats[16] / stats[17]
        sheet.drawFrame(g, 4, 0, iconX + (width * stats[16]) / stats[17] + leftOffset, iconY, 0);

    }


    // While the player's target tile is off view, draws an arrow pointing toward it.
    private static void paintTargetArrow(Graphics g, int x, int y) {
        MapTile focus = Game.player.targetTile;
        if (focus == null) return;
        int playerX = Game.player.posX, playerY = Game.player.posY;
        int focusX = focus.positionX;
        int focusY = focus.positionY;
        if (!Game.containsPoint(focusX, focusY, Game.viewport)) {
            // The expression groups as ((angle + animTick) % animCycle) / animStep, added to the
            // first arrow frame 82.
            int arrowFrame = 82 + (Game.angleOf(focusX - playerX, focusY - playerY) + AngleUnits.animTick) % AngleUnits.animCycle / AngleUnits.animStep;
            Game.spriteSheets[59].drawFrame(g, arrowFrame, 0, x, y, 0);
        }
    }

    // In dialogue, draws a dotted arc from this unit to the focus actor.
    private void paintDialogueArc(Graphics g) {
        Player2 player = Game.player;
        FrameLoader sheet = Game.spriteSheets[0];

        if(player.isInDialogue()) {
            updateSlot(player.toSector(227), 2, Game.tmpBounds);
            int ctrlX = 0;
            int ctrlY = 0;

            int startX = Game.toScreenX(posX) + Game.tmpBounds[0];
            int startY = Game.toScreenY(posY) + Game.tmpBounds[1];
            int endX = Game.toScreenX(Game.focusActor.posX);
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
                int dotAnim;
                // Nine dots from t = 0 to 8: frame 35 at the middle, 36 for t 2-6, and 37 near
                // both ends.
                if (t == 4) {
                    dotAnim = 35;
                } else if (t >= 2 && t <= 6) {
                    dotAnim = 36;
                } else {
                    dotAnim = 37;
                }

                sheet.drawFrame(g, dotAnim, 0, u, v, 0);
            }
        }
    }

    private void paintPlayer(Graphics g) {
        if (Game.viewMode != 2) {
            paintSelectionRing(g);
        }

        paintTargetArrow(g, screenX, screenY);
        paintPlayerOwner();
        paintDialogueArc(g);

        if (!Game.player.isStunned()) {
            if (Game.player.stunTimer > 0) {
                // While swap-locked, the bar is drawn with highlight on and frame 0, then switched
                // to highlight off and frame 4.
                if (Game.player.isSwapLocked()) {
                    setHighlight(true);
                    palette = 0;
                }
                Game.drawTinted(g, this, Game.tintSource, 1711276032, Game.tintX, Game.tintY, Game.tintSize, Game.player.stunTimer);

                if(Game.activeDialogue == null) {
                    if (shouldDisplay()) {
                        if(Game.player.spriteC == null){
                            Game.player.spriteC = new Sprite(Game.spriteSheets[12], screenX, screenY);
                        } else if (Game.player.spriteC.sheet != Game.spriteSheets[12]) {
                            Game.player.spriteC.setSheet(Game.spriteSheets[12]);
                        }

                        final int DIALOGUE = 87;
                        Game.player.spriteC.setAnimation(DIALOGUE, -1);
                        Game.player.spriteC.setPosition(Game.player.screenX, Game.player.screenY);
                        Game.player.spriteC.draw();
                    }
                }

                if (Game.player.isSwapLocked()) {
                    setHighlight(false);
                    palette = 4;
                }
            } else {
                if (Game.player.isLockBlinkOn()) {
                    setHighlight(false);
                    palette = 4;
                } else if (Game.player.isSwapLocked()) {
                    setHighlight(false);
                } else {
                    setHighlight(true);
                    palette = 0;
                }

                // 0 and 100 mean no override. It is reset to -1 after the draw, so it affects only
                // this paint.
                if (stats[19] > 0 && stats[19] != 100) sprite.alpha = stats[19];
                if (isAirborne()) {
                    applyOffsetStep();
                }

                if (Game.player.state == 77 || (Game.player.state == 4 && Game.player.previousState == 77)) {
                    // Half the offset is subtracted from screenX and screenY themselves: attachPoint
                    // (20, 10) move the sprite 10 px left and 5 px up.
                    screenX -= attachPoint[0] >> 1;
                    screenY -= attachPoint[1] >> 1;
                }

                sprite.sheet.setPalette(palette);
                sprite.setPosition(screenX, screenY);
                sprite.draw();

                sprite.alpha = -1;

                if (Game.player.isLockBlinkOn()) {
                    setHighlight(true);
                } else if (Game.player.isHurtBlinkOn() && !Game.player.isSwapLocked()) {
                    setHighlight(true);
                }


                paintStatusIcon(g);
            }
        }

        // timed bar: frame 140 clipped to the elapsed share of 2400 ticks
        if (stats[26] > 0) {
            FrameLoader sheet = Game.spriteSheets[12];
            final int FULL_TIME =2400;
            final int BAR_ANIM =139;
            final int FILL_ANIM = 140;

            sheet.drawFrame(g, BAR_ANIM, 0, screenX, screenY, 0);
            sheet.getBounds(Game.tmpBounds, BAR_ANIM, 0, screenX, screenY, 0);

            int width = Game.tmpBounds[2] - Game.tmpBounds[0];
            // Width 80 with stats[26] at 600 gives 80 * 1800 / 2400 = 60 px.
            int fillWidth = (width * (FULL_TIME - stats[26])) / FULL_TIME;

            Game.setClip(Game.tmpBounds[0], Game.tmpBounds[1],
                    fillWidth, (Game.tmpBounds[3] - Game.tmpBounds[1]));

            sheet.drawFrame(g, FILL_ANIM, 0, screenX, screenY, 0);


            // restore the full screen
            Game.setClip(0, 0, 800, 480);
        }

        if (state == 25) {
            if (spriteB != null && spriteB.sheet == Game.spriteSheets[12]) {
                int lastFrame = spriteB.getFrameCount() - 1;
                // Four entries per level, third one used. The entry must be nonzero. With 10
                // frames (lastFrame = 9), max 200 and stats[18] 50, the frame is 9 * 150 / 200 = 6.
                int maxHealth = UnitStats.levelMax[4 * Game.player.level + 2];
                int barFrame = lastFrame * (maxHealth - stats[18]) / maxHealth;
                spriteB.sheet.drawFrame(g, 31, barFrame, screenX, screenY, 0);
            }
        } else {
            if(spriteB != null && spriteB.sheet != Game.spriteSheets[0]) {
                spriteB.setPosition(screenX, screenY);
                spriteB.draw();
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
            Game.spriteSheets[30].drawFrame(g, iconIndex, 0, screenX, screenY, sprite.flags);

            // record the ring's bounds
            computeBounds(Game.spriteSheets[30], ringBox, iconIndex, 0, posX, posY, sprite.flags);

            ringDrawn = true;
        }

    }

    public final void startText(int index, int delay) {
        if(index < 0) {
            clearText();
            return;
        }

        // allocate the timing array when missing or too short
        if(textTiming == null || (textTiming != null && textTiming.length < 6)) {
            textTiming = null;
            textTiming = new int[6];
        }

        textTiming[0] = index;
        // The message must be non-empty, since its length divides the delay below.
        textTiming[1] = (Game.texts[index].length());
        textTiming[2] = (0);
        textTiming[3] = (delay > 0 ? delay : 100);
        textTiming[4] = 0;
        // Ticks per character are half of life over length. A delay of 100 with 10 characters
        // gives 5.
        textTiming[5] = (textTiming[3] / textTiming[1]) >> 1;

        label = Game.texts[index];
    }

    public final void paintText(Graphics g) {
        if (label == null) {
            return;
        }

        // Every paint call counts as one tick of the display time, and the text is cleared when it
        // runs out.
        textTiming[3]--;
        if (textTiming[3] <= 0) {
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
        int u2 = u1 + textTiming[1] * 5 * offset;
        int v2 = v1;
        Game.setColor(0x25AF9A);
        Game.drawLine(u, v, u1, v1);
        Game.drawLine(u1, v1, u2, v2);

        u = u1 + ( offset == 1 ? 0 : (u2 - u1));
        v = v2 - 5;

        // reveal one more character every textTiming[5] ticks, followed by a random letter
        textTiming[4]++;
        // With textTiming[5] at 5, a character appears every 6 calls, so 10 characters need 60 of
        // the 100 ticks.
        if(textTiming[4] > textTiming[5]) {
            textTiming[2]++;
            textTiming[4] = 0;
        }

        String letters;
        if(textTiming[2] < textTiming[1]) {
            // Until the whole message is shown, one random capital letter A-Z trails the revealed
            // part.
            letters = label.substring(0, textTiming[2]) + (char)('A'+ Game.randomRange(0,26));
        } else {
            letters = label;
        }

        Game.spriteSheets[3].setPalette(0);
        Game.spriteSheets[3].drawString(g, letters, u, v, Graphics.BOTTOM | Graphics.LEFT);
    }

    public final void clearText() { label = null;}

    public final void loadFromData(int type, short[] data) {
        this.type = type;
        id = data[1];
        // Positions are stored in 8.8 fixed point: data[2] = 10 gives 2560. A short is
        // sign-extended, so negative coordinates stay negative.
        posX = data[2] << 8;
        // these build variants store the coordinate unsigned
        if (Game.buildVariant == 2 || Game.buildVariant == 5) {
            // Masking keeps a negative short from sign-extending. A stored -1 (0xFFFF) becomes
            // 65535 << 8 = 16776960 rather than -256.
            posY = (data[3] & 0xffff) << 8;
        } else {
            posY = data[3] << 8;
        }
        // This runs only after both posX and posY are set, so it sees the loaded position rather
        // than the previous one.
        syncScreenFromPos();
        // Defaults: animId 0, sheetId -1 meaning "use the per-type table", and animMode -1 passed
        // straight to setAnimation.
        int animId = 0;
        int sheetId = -1;
        int animMode = -1;
        switch (this.type) {
            case 0: {
                stats = new int[31];
                animId = stats[0] = data[4];
                flags = data[5];
                action = data[6];
                scaleParam(2, data[7]);
                // stats[2] is read only after scaleParam(2, ...) has run. Without that call it
                // would still be 0 from the freshly allocated array.
                stats[1] = stats[2];
                stats[7] = (stats[8] = 17000);
                stats[19] = data[8];
                altitude = 12800;
                state = 0;
                effect = new Sprite(Game.spriteSheets[59], 0, 0);
                effect.setAnimation(25, -1);
                break;
            }
            case 27: {
                stats = new int[37];
                animId = stats[0] = data[4];
                flags = data[5];
                action = data[6];
                stats[3] = posX;
                stats[4] = posY;
                scaleParam(1, data[7]);
                stats[2] = stats[1];
                stats[9] = (stats[10] = data[8]);
                stats[12] = (stats[11] = data[9]);
                stats[13] = (stats[14] = data[10]);
                stats[5] = data[11];
                palette = data[12];
                stats[6] = data[17];
                stats[7] = data[18];
                stats[8] = data[19];
                stats[15] = data[20];
                stats[16] = data[21];
                stats[25] = data[22];
                stats[28] = data[23];
                stats[17] = data[24];
                stats[18] = data[25];
                stats[20] = data[26];
                stats[29] = data[27];
                // The boss sheet comes from this table rather than typeSheetIndex. An out-of-range
                // data[28] throws before the try is reached.
                sheetId = (stats[30] = Game.bossSheetIndex[data[28]]);
                stats[31] = data[29];
                stats[32] = palette;
                stats[21] = data[30];
                // The initial action is set only after every stats slot is filled.
                setSoldierState(0);
                break;
            }
            // Types 17, 18, 20, 21, 23, 25 and 28 assign no stats, flags or state. Those fields
            // keep their prior values, and stats is null on a fresh Actor. They still get a sprite
            // from typeSheetIndex with animId 0.
            case 17:
            case 18: {
                break;
            }
            case 23: {
                break;
            }
            case 20: {
                break;
            }
            case 21: {
                break;
            }
            case 2: {
                stats = new int[21];
                // Unlike posX and posY, slots 1 and 2 hold data[2] and data[3] unshifted. Slots 3
                // and 4 are shifted into 8.8 fixed point.
                stats[0] = data[0];
                stats[1] = data[2];
                stats[2] = data[3];
                stats[3] = data[4] << 8;
                stats[4] = data[5] << 8;
                stats[7] = 178;
                stats[14] = data[8];
                stats[20] = data[9];
                stats[19] = -1;
                altitude = data[6];
                action = data[7];
                // ORs into the existing flags instead of replacing them. On a fresh Actor that
                // equals 0x808; on a reused one, earlier bits remain.
                flags |= 0x808;
                state = 0;
                break;
            }
            case 100: {
                flags = data[6];
                stats = new int[9];
                stats[0] = data[7];
                stats[1] = data[4];
                stats[2] = data[5];
                stats[3] = data[8];
                stats[4] = data[9];
                stats[5] = data[10];
                stats[6] = data[11];
                stats[7] = data[12];
                stats[8] = data[13];
                // triggerDelay is static, so loading one type-100 row resets it for every Actor.
                triggerDelay = 2000;
                break;
            }
            case 19: {
                stats = new int[12];
                animId = (stats[1] = data[5]);
                stats[4] = data[8];
                // Values inside trapSheetIndex are translated through it. Larger values are used
                // directly as the sheet index.
                if (data[4] < Game.trapSheetIndex.length) {
                    sheetId = (stats[0] = Game.trapSheetIndex[data[4]]);
                } else {
                    sheetId = (stats[0] = data[4]);
                }
                stats[6] = posX;
                stats[7] = posY;
                flags = data[6];
                action = data[7];
                break;
            }
            case 1: {
                stats = new int[12];
                animId = (stats[0] = data[4]);
                flags = data[5];
                action = data[6];
                stats[1] = data[7];
                stats[3] = data[8];
                palette = data[9];
                stats[2] = data[10];
                stats[4] = data[11];
                stats[11] = data[12];
                stats[7] = data[13];
                stats[9] = data[14];
                break;
            }
            case 6: {
                stats = new int[12];
                stats[0] = data[4];
                stats[1] = data[7];
                stats[2] = data[8];
                // stats[3] is 0 in alternate mode and 1 otherwise.
                if (Game.isAlternateMode()) {
                    stats[3] = 0;
                } else {
                    stats[3] = 1;
                }
                stats[8] = 0;
                stats[11] = 0;
                stats[7] = 85;
                state = 0;
                animId = stats[0];
                action = data[6];
                flags = data[5];
                break;
            }
            case 22: {
                stats = new int[12];
                animId = (stats[0] = data[4]);
                stats[1] = (stats[2] = data[7]);
                stats[3] = data[8];
                stats[5] = data[9];
                stats[11] = data[10];
                flags = data[5];
                action = data[6];
                state = 0;
                break;
            }
            case 102: {
                // This type keeps no stats of its own. It appends a MapTile whose id comes
                // from data[1], the value also stored in the actor's id.
                MapTile mapTile = new MapTile(posX, posY);
                mapTile.id = id;
                mapTile.kind = data[4];
                mapTile.nextId = data[5];
                mapTile.speed = data[6];
                mapTile.delay = data[7];
                mapTile.facing = data[8];
                // Multiplication and division bind tighter than the shift, so this is (data[9] *
                // 40 / 20) << 8, which is data[9] * 2 in 8.8 fixed point. With data[9] = 3 that
                // gives 6 << 8 = 1536. The division is always exact because data[9] * 40 is a
                // multiple of 20.
                mapTile.stepSpeed = data[9] * 40 / 20 << 8;

                // pool and entryCount are static and only grow, so every type-102 row loaded adds
                // one entry. The 1001st row throws ArrayIndexOutOfBoundsException, and this is
                // outside the try.
                pool[entryCount++] = mapTile;
                break;
            }
            case 8: {
                // The chained assignment stores data[15] in both slot 8 and slot 17.
                stats = new int[22];
                animId = data[14];
                stats[0] = data[4];
                stats[1] = data[5];
                stats[2] = data[6];
                stats[3] = data[7];
                stats[4] = data[8];
                stats[5] = data[9];
                stats[6] = data[10];
                stats[9] = data[13];
                stats[10] = 24;
                stats[11] = 32;
                stats[12] = 0;
                stats[13] = 0;
                stats[14] = 0;
                stats[16] = 1;
                stats[7] = 0;
                stats[8] = (stats[17] = data[15]);
                // This type starts in state 6 with no previous or pending state (-1). It uses
                // sheet 39 and takes its animId from data[14] rather than data[4].
                state = 6;
                previousState = -1;
                previousAnim = -1;
                flags = data[12];
                action = 20;
                sheetId = 39;
                break;
            }
            case 5: {
                stats = new int[4];
                animId = data[4];
                flags = data[5];
                action = data[6];
                stats[0] = data[7];
                stats[1] = data[8];
                setPartState(0);
                break;
            }
            case 13: {
                stats = new int[13];
                flags = data[4];
                action = data[5];
                stats[1] = data[6];
                stats[2] = data[7];
                stats[0] = data[8];
                stats[3] = data[9];
                // Multiplying and dividing by 1 leaves data[10] unchanged.
                stats[4] = data[10] * 1 / 1;
                stats[8] = data[11];
                stats[9] = data[12];
                stats[10] = data[13];
                stats[11] = data[14];
                stats[12] = data[15];
                setSpawnerState(0);
                break;
            }
            case 14: {
                stats = new int[6];
                animId = data[4];
                flags = data[5];
                action = data[6];
                stats[0] = data[7];

                stats[3] = data[8];
                setMinionState(0);
                break;
            }
            case 30: {
                animId = data[4];
                flags = data[5];
                action = data[6];
                stats = new int[7];
                stats[0] = -1;
                stats[1] = data[7];
                stats[2] = 0;
                state = 0;
                break;
            }
            case 11: {
                stats = new int[5];
                animId = data[4];
                flags = data[5];
                action = data[6];
                scaleParam(0, data[7]);
                stats[1] = data[8];
                stats[3] = data[9];

                setBossState(0);
                break;
            }
            case 12: {
                stats = new int[9];
                animId = data[4];
                flags = data[5];
                action = data[6];
                scaleParam(0, data[7]);
                // Copies slot 0 after scaleParam(0, ...) has run; swapping the two lines would
                // copy 0.
                stats[1] = stats[0];
                stats[2] = data[8];

                setTurretState(0);
                break;
            }
            case 3: {
                stats = new int[8];
                animId = (stats[1] = data[5]);
                stats[0] = data[4];
                stats[2] = data[8];
                // Same unsigned reading as posY for these build variants: a stored -2 becomes
                // 65534.
                if (Game.buildVariant == 2 || Game.buildVariant == 5) {
                    stats[3] = data[9] & 0xffff;
                } else {
                    stats[3] = data[9];
                }
                stats[4] = data[10];
                stats[5] = data[11];
                stats[6] = data[12];
                stats[7] = data[13];
                action = data[7];
                flags = data[6];
                // The enemy sheet is looked up by the raw type value in stats[0]. An index outside
                // the table throws outside the try.
                sheetId = Game.enemySheetIndex[stats[0]];
                break;
            }
            case 26: {
                stats = new int[1];
                stats[0] = 100;
                break;
            }
            case 28: {
                break;
            }
            case 4: {
                stats = new int[4];
                stats[0] = data[4];
                animId = (stats[1] = data[5]);
                flags = data[6];
                action = data[7];
                stats[3] = data[10];
                palette = data[11];
                stats[2] = data[12];
                // animMode becomes 1 only when the unit sheet is 2 and animId is 5, 6, 7, 9 or 62.
                // Everything else stays -1.
                switch (sheetId = Game.unitSheetIndex[stats[0]]) {
                    case 2: {
                        switch (animId) {
                            case 5:
                            case 6:
                            case 7:
                            case 9:
                            case 62: {
                                animMode = 1;
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 15: {
                stats = new int[1];
                animId = (stats[0] = data[4]);
                flags = data[5];
                action = data[6];
                state = 0;
                // The global count rises each time such a row is loaded. Loading the same row
                // twice counts it twice.
                if (animId == 0) {
                    Game.itemsLoaded++;
                }
                break;
            }
            case 24: {
                stats = new int[5];
                animId = (stats[0] = data[4]);
                flags = data[5];
                action = data[6];
                stats[1] = Game.toFixed(data[7]);
                stats[2] = data[8];
                stats[4] = data[9];

                changeState(0);
                break;
            }
            case 25: {
                break;
            }
            case 9: {
                stats = new int[10];
                animId = (stats[0] = data[4]);
                stats[1] = data[7];
                stats[2] = data[8];
                stats[3] = 0;
                stats[4] = data[9];
                stats[5] = data[10];
                stats[6] = data[11];

                stats[7] = data[12];
                stats[8] = data[13];
                if (Game.buildVariant == 2 || Game.buildVariant == 5) {
                    stats[9] = data[14] & 0xffff;
                } else {
                    stats[9] = data[14];
                }
                flags = data[5];
                action = data[6];
                // Bit 0x10 is added on top of the row's flags unless stats[7] is 1 or 5.
                if (stats[7] != 1 && stats[7] != 5) {
                    flags |= 0x10;
                }
                break;
            }
            case 10: {
                stats = new int[14];
                stats[0] = data[5];
                stats[1] = data[6];
                stats[2] = data[7];
                stats[4] = data[8];
                stats[5] = data[9];
                stats[7] = data[10];
                stats[10] = data[11];
                // Scaled by 1000, so data[12] = 3 gives 3000.
                stats[11] = data[12] * 1000;
                stats[12] = 0;
                stats[13] = data[13];
                flags = data[4];
                // State is set only for stats[5] of 0 or 1. Any other value leaves state as it was
                // before loading.
                if (stats[5] == 0) {
                    state = 0;
                } else if (stats[5] == 1) {
                    state = 3;
                }
                sheetId = 12;
                action = 100;
                break;
            }
            case 7: {
                stats = new int[26];
                animId = (stats[1] = data[5]);
                sheetId = (stats[0] = data[4]);
                stats[3] = -1;
                // Clears slots 10 through 24. A newly allocated array is already zero there.
                for (int i = 0; i < 15; ++i) {
                    stats[10 + i] = 0;
                }
                action = 100;
                flags = 12;
                // animMode is -1 for animId 65 and 1 otherwise. It is passed to setAnimation with
                // the generic sprite.
                if (animId == 65) {
                    animMode = -1;
                } else {
                    animMode = 1;
                }
                break;
            }
            case 31: {
                stats = new int[2];
                animId = (stats[1] = data[5]);
                stats[0] = data[4];
                action = data[7];
                flags = data[6];
                sheetId = Game.unitSheetIndex[stats[0]];
                break;
            }
            case 29: {
                stats = new int[6];
                animId = (stats[0] = data[4]);
                flags = data[5];
                action = data[6];
                stats[1] = data[7];
                stats[4] = 0;
                // A zero animId starts in state 0 and any other value in state 3. The early break
                // skips the second assignment.
                stats[5] = 0;
                if (animId == 0) {
                    state = 0;
                    break;
                }
                state = 3;
                break;
            }

            case 37: {
                stats = new int[4];
                animId = data[4];
                flags = data[5];
                // This comes after flags is assigned from data[5], so the added bits survive.
                // Calling it before the assignment would let the assignment clear them.
                addFlags(0x804);
                action = data[6];
                Game.applyBounds(bodyBox);
                break;
            }
            case 39: {
                stats = new int[12];
                sheetId = (stats[0] = Game.unitSheetIndex[data[4]]);
                flags = data[8];
                action = data[9];
                animId = (stats[1] = data[5]);
                stats[2] = data[6];
                stats[3] = data[7];
                stats[5] = (stats[6] = data[10]);
                stats[4] = data[11];
                palette = (stats[7] = data[12]);
                stats[8] = data[13];
                break;
            }
            case 35: {
                flags = data[7];
                action = data[8];
                stats = new int[9];
                animId = data[4];
                stats[0] = data[5];
                stats[1] = data[6];
                stats[2] = data[9];
                stats[3] = data[10];
                stats[4] = data[11];
                stats[5] = data[12];
                stats[6] = data[13];
                stats[7] = data[14];
                stats[8] = 500;
                break;
            }


            case 33: {
                stats = new int[5];
                flags = data[4];
                action = data[5];
                flags |= 0x80c;
                break;
            }
            case 36: {
                stats = new int[11];
                sheetId = (stats[0] = Game.unitSheetIndex[data[4]]);
                animId = (stats[1] = data[5]);
                stats[2] = data[6];
                flags = data[7];
                action = data[8];
                stats[3] = data[9];
                stats[4] = data[10];
                stats[5] = data[11];
                stats[6] = data[12];
                stats[7] = data[13];
                stats[8] = data[14];
                stats[9] = data[15];
                // The global marked count rises once per loaded row with stats[9] equal to 1.
                if (stats[9] == 1) {
                    ++Game.markedCount;
                    break;
                }
                break;
            }
            case 34: {
                stats = new int[6];
                animId = (stats[0] = data[4]);
                stats[1] = data[5];
                stats[2] = data[6];
                stats[3] = data[7];
                stats[4] = data[8];
                flags = data[9];
                stats[5] = data[10];
                action = data[11];
                break;
            }
            case 38: {
                stats = new int[3];
                animId = data[4];
                flags = data[5];
                action = data[6];
                stats[1] = data[7];
                stats[2] = data[9];
                sheetId = (stats[0] = Game.propSheetIndex[data[8]]);
                palette = data[10];
                break;
            }
            case 103: {
                stats = new int[4];
                stats[0] = data[5];
                stats[1] = data[6];
                stats[3] = data[8];
                stats[2] = data[7];
                flags = data[4];
                break;
            }
            case 104: {
                stats = new int[17];
                stats[0] = data[4];
                stats[1] = data[5];
                stats[2] = data[7];
                stats[3] = (stats[4] = data[8]);
                stats[6] = data[9];
                if (Game.buildVariant == 2 || Game.buildVariant == 5) {
                    stats[7] = data[10] & 0xffff;
                } else {
                    stats[7] = data[10];
                }
                stats[8] = (stats[9] = data[11]);
                stats[10] = data[12];
                stats[11] = data[13];
                stats[14] = data[14];
                stats[15] = data[15];
                stats[16] = data[16];
                flags = data[6];
                // action is set only when stats[2] is 27; otherwise it keeps its previous
                // value.
                if (stats[2] == 27) {
                    action = stats[14];
                    break;
                }
                break;
            }
            case 108: {

                stats = new int[6];
                stats[0] = data[5];
                stats[1] = data[6];
                stats[2] = data[7];
                stats[3] = data[8];
                stats[4] = data[9];
                stats[5] = data[10];
                flags = data[4];
                break;
            }
            case 107: {
                stats = new int[6];
                stats[0] = data[4];
                stats[1] = data[6];
                stats[2] = data[7];
                stats[3] = data[8];
                stats[4] = data[9] << 8;
                flags = data[5];
                break;
            }
            case 106: {
                stats = new int[1];
                stats[0] = data[4];
                flags = data[5];
                break;
            }
            case 110: {
                stats = new int[12];
                stats[0] = data[5];
                stats[1] = data[6];
                stats[2] = data[8];
                stats[3] = data[9];
                stats[4] = data[10];
                stats[5] = data[11];
                stats[6] = data[12];
                stats[7] = data[13];
                stats[8] = data[15];
                stats[10] = data[16];
                stats[11] = data[17];
                flags = data[7];
                // stats[9] keeps the raw value while action is one less. With data[14] = 5,
                // stats[9] is 5 and action is 4.
                stats[9] = (action = data[14]);
                --action;
                // A stats[6] of 1 uses sheet 12, and 0 uses sheet 59. Any other value creates no
                // sprite and leaves state unchanged.
                if (stats[6] == 1) {
                    sprite = new Sprite(Game.spriteSheets[12], 0, 0);
                    sprite.setAnimation(15, -1);
                    state = 2;
                }
                if (stats[6] == 0) {
                    if (stats[7] == 1) {
                        state = 0;
                    } else {
                        state = 2;
                    }
                    sprite = new Sprite(Game.spriteSheets[59], 0, 0);
                    sprite.setAnimation(0, 1);
                    // A -1 in slot 2, 3 or 4 means that extra sprite is not created and its field
                    // keeps its previous value.
                    if (stats[2] != -1) {
                        spriteB = new Sprite(Game.spriteSheets[59], 0, 0);
                        spriteB.setAnimation(0, 1);
                    }
                    if (stats[3] != -1) {
                        spriteC = new Sprite(Game.spriteSheets[59], 0, 0);
                        spriteC.setAnimation(0, 1);
                    }
                    if (stats[4] != -1) {
                        effect = new Sprite(Game.spriteSheets[59], 0, 0);
                        effect.setAnimation(0, 1);
                    }
                    break;
                }
                break;
            }
            case 109: {
                stats = new int[9];
                animId = (stats[0] = data[4]);
                flags = data[5];
                action = data[6];
                stats[5] = data[11];
                stats[6] = data[12];
                stats[7] = data[13];
                stats[1] = data[7];
                if (Game.buildVariant == 2 || Game.buildVariant == 5) {
                    stats[2] = data[8] & 0xffff;
                } else {
                    stats[2] = data[8];
                }
                stats[3] = data[9];
                stats[4] = data[10];
                stats[8] = data[14];
                // screenX and screenY are not assigned anywhere in this method, so the sprite
                // starts at whatever values they already hold.
                sprite = new Sprite(Game.spriteSheets[12], screenX, screenY);
                sprite.setAnimation(animId, -1);
                break;
            }
            case 113: {
                stats = new int[4];
                flags = data[7];
                action = data[6];
                stats[0] = data[4];
                stats[1] = data[5];
                stats[2] = data[8];
                stats[3] = data[9];
                break;
            }
            case 114: {
                stats = new int[10];
                flags = data[7];
                action = data[6];
                stats[0] = data[4];
                stats[1] = data[5];
                stats[2] = data[8];
                stats[3] = data[9];
                stats[4] = data[10];
                stats[5] = data[11];
                stats[6] = data[12];
                stats[7] = data[13];
                stats[8] = data[14];
                stats[9] = data[15];
                sprite = new Sprite(Game.spriteSheets[12], screenX, screenY);
                sprite.setAnimation(145, -1);
                break;
            }
            case 112: {
                state = 0;
                flags = data[7];
                action = data[8];
                stats = new int[7];
                stats[0] = data[5];
                stats[1] = data[6];
                stats[2] = data[9];
                stats[3] = data[10];
                stats[4] = data[11];
                stats[5] = data[12];
                stats[6] = data[13];
                sprite = new Sprite(Game.spriteSheets[12], 0, 0);
                sprite.setAnimation(data[4], -1);
                spriteB = new Sprite(Game.spriteSheets[12], 0, 0);
                spriteC = new Sprite(Game.spriteSheets[12], 0, 0);
                effect = new Sprite(Game.spriteSheets[12], 0, 0);
                spriteB.setAnimation(124, -1);
                spriteC.setAnimation(125, -1);
                effect.setAnimation(126, -1);
                break;
            }
            case 200:
                action = data[4];
                // These types OR bits into flags rather than replacing them, so any bits already
                // set remain.
                flags |= 0x28;
                flags |= 0x600;
                break;
            case 201:
                action = data[4];
                flags |= 0x28;
                break;
            case 203:
                action = data[4];
                flags |= 0x28;
                break;
            // Marking the type -1 makes the later check skip sprite creation for unknown row
            // types.
            default:
                this.type = -1;
                break;
        }

        // Any exception from the sheet lookup, the Sprite constructor or setAnimation is
        // swallowed. If the lookup fails, sprite keeps its earlier value, which is null on a fresh
        // Actor. If setAnimation fails, the new sprite is kept but its animation is not set.
        try {

            // Three kinds of type return here without the generic sprite: -1 from the default
            // branch, every type of 100 and above, and any type isAirType accepts. That is why
            // types 109, 110, 112 and 114 create their sprites inside their own cases.
            if (this.type < 0 || this.type >= 100 || isAirType(this.type)) {
                return; // these types get no sprite here
            }

            // A sheetId still at -1 means no case chose a sheet, so the per-type table supplies
            // one. Cases that set sheetId bypass that table.
            if (sheetId < 0) {
                sheetId = Game.typeSheetIndex[this.type];
            }
            sprite = new Sprite(Game.spriteSheets[sheetId], screenX, screenY);
            sprite.setAnimation(animId, animMode);
            // The sprite's horizontal flip follows isFlipX() in both directions.
            if (!isFlipX()) {
                setFlipX(false);
            } else {
                setFlipX(true);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Sprites and the dialogue advance before any early return, so paused or flagged actors keep
     * animating even when their type logic is skipped.
     */
    void update(boolean inactive) {
        this.applyFlip();
        int delta = Game.frameDelta;
        if (Game.slowMotion) {
            // Integer division, so slowFactor must be nonzero; a small tick such as 3 with factor
            // 4 becomes 0, which freezes sprites for that tick.
            delta /= Game.slowFactor;
        }
        if (sprite != null) {
            sprite.update(delta);
        }

        if (spriteB != null) {
            spriteB.update(delta);
        }
        if (spriteC != null) {
            spriteC.update(delta);
        }
        // While a finished pause overlay is up, actors with flag 4 skip all remaining logic,
        // except types 103, 33 and 14.
        if (Game.pauseOverlay != null && Game.pauseOverlay.isFinished() && type != 103 && type != 33 && type != 14 && (flags & 4) != 0) {
            return;
        }
        if (dialogue != null) {
            dialogue.update();
            if (!dialogue.active) {
                // The dialogue is dropped the first tick it reports inactive, so it is never
                // updated or drawn again.
                dialogue = null;
            }
        }
        // Type 27 prepares its AI before the inactive and flag-64 checks, so this runs even on ticks when
        // runAi below is skipped.
        if (type == 27) {
            updateAI();
        }
        // When inactive is set and the actor is not airborne, only type 34 gets its touch handling; every
        // other type skips its update.
        if (inactive && !this.isAirborne2()) {
            if (type == 34) {
                this.handleTouch();
            }
            return;
        }
        // Flag 64 suspends per-type logic but not sprite advance or the dialogue.
        if (hasFlag(64)) {
            return;
        }
        // An actor's own track (soldier, boss, grabber, or one a scene gives it) drives it until
        // it ends; a unit runs its track in UnitController.update.
        if (type != 8 && processPendingTask()) {
            return;
        }
        switch (type) {
            case -1:
                destroy();
                return;
            case 1:
                updateGrabber();
                return;
            case 2:
                updateShot();
                return;
            case 3:
                updateBlindage();
                return;
            case 4:
                dispatchUpdate();
                return;
            case 5:
                updatePart();
                return;
            case 6:
                updateShooter();
                return;
            case 7:
                updateAction();
                return;
            case 0:
                ((Player2) this).update();
                return;
            case 8:
                ((UnitController) this).update();
                return;
            case 9:
                updateState();
                return;
            case 10:
                updateWaveTrigger();
                return;
            case 11:
                updateBoss();
                return;
            case 12:
                updateTurret();
                return;
            case 13:
                updateSpawner();
                return;
            case 14:
                updateMinion();
                return;
            case 15:
                updatePickup();
                return;
            case 17:
                return;
            case 18:
                return;
            case 19:
                updateSpecial();
                return;
            case 20:
                return;
            case 21:
                return;
            case 22:
                updateOperated();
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
                updateSoldier();
                return;
            case 29:
                return;
            case 30:
                updateCarrier();
                return;
            case 31:
                resetSelection();
                return;
            case 32:
                updateHoming();
                return;
            case 33:
                updateStart();
                return;
            case 34:
                handleTouch();
                return;
            case 35:
                this.updateByState();
                return;
            case 36:
                updateSwitch();
                return;
            case 37:
                updateLockOn();
                return;
            case 38:
                updateMount();
                return;
            case 39:
                updateProp();
                return;
            case 100:
                runTrigger();
                return;
            case 101:
                displayMessage();
                return;
            case 103:
                updateCameraZone();
                break;
                case 104:
                    runBehavior();
                    break;

                case 106:
                    updateRally();
                break;
                case 107:
                    updateChargeZone();
                    break;
                case 108:
                    markHovered();
                    break;
                case 109:
                    readInputIdle();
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
                runHudCheck();
                return;
                case 114:
                    handleWorkerOrder();
                return;
        }
    }

    public final void paint(Graphics g) {
        Image insetImage;
        // Type 110 skips this call; every other type runs it before drawing.
        if (type != 110) {
            syncScreenFromPos();
        }
        // The hidden actor returns before the shared tail, so maybeRedraw, the dialogue and the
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
                        Player2 player = Game.player;
                        // Created once at the first use; later changes to viewWidth or viewHeight
                        // do not resize it.
                        if (player.insetImage == null) {
                            player.insetImage = Image.createImage(player.viewWidth, player.viewHeight);
                        }
                        if (Player2.frameSprite == null) {
                            Player2.frameSprite = new Sprite(Game.spriteSheets[59], 0, 0);
                            Player2.frameSprite.setAnimation(0, 1);
                        }
                        // Counts down once per paint; values 8 to 0 animate the slide and any
                        // negative value means the panel has landed.
                        Player2.slideStep--;
                        insetImage = player.insetImage;
                        Graphics screenGraphics = Game.currentGraphics;
                        Graphics insetGraphics = insetImage.getGraphics();
                        Game.currentGraphics = insetGraphics;
                        // Tiles are 40 px. Both bounds are inclusive, so one extra tile is drawn
                        // in each direction to cover partly visible tiles, the first at its
                        // sub-tile offset.
                        int firstCol = player.viewX / 40;
                        int firstRow = player.viewY / 40;
                        int lastCol = firstCol + player.viewWidth / 40;
                        int lastRow = firstRow + player.viewHeight / 40;
                        int y = -(player.viewY % 40);
                        int x = -(player.viewX % 40);
                        int col = firstCol;
                        while (col <= lastCol) {
                            int row = firstRow;
                            while (row <= lastRow) {
                                Sprite.drawTile(insetGraphics, 0, col, row, x, y);
                                Sprite.drawTile(insetGraphics, 2, col, row, x, y);
                                y += 40;
                                row++;
                            }
                            x += 40;
                            y = -(player.viewY % 40);
                            col++;
                        }
                        // posX and posY are fixed point with 8 fractional bits; the shift gives
                        // pixels, made relative to the inset view origin.
                        screenX = ((posX >> 8) - player.viewX);
                        screenY = ((posY >> 8) - player.viewY);
                        paintPlayer(insetGraphics);
                        // Must be restored, or later drawing goes into the off-screen image
                        // instead of the screen.
                        Game.currentGraphics = screenGraphics;
                        if (Player2.slideStep < 0) {
                            Player2.frameSprite.setPosition(player.panelX, player.panelY);
                            Game.drawImage(insetImage, player.panelX, player.panelY, 0);
                            // Pins the counter at -1 so it cannot keep decreasing.
                            Player2.slideStep = -1;
                        } else if (Player2.slideStep >= 0) {
                            // Slides up from the screen bottom at 480 to panelY in eight steps.
                            // With panelY 80: step 8 gives 480, step 4 gives 280, step 0 gives 80.
                            int slideY = ((480 - (480 - player.panelY) * (8 - Player2.slideStep) / 8));
                            Game.drawImage(insetImage, player.panelX, slideY, 0);
                            Player2.frameSprite.setPosition(player.panelX, slideY);
                        }
                        Player2.frameSprite.draw();
                    } else {
                        if ((state != 10) && (state != 9) && shouldDisplay() && (Game.viewMode != 2)) {
                            Game.player.effect.setPosition(Game.player.screenX, Game.player.screenY);
                            Game.player.effect.draw();
                        }
                        paintPlayer(g);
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
                            FrameLoader sheet = Game.spriteSheets[36];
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
                paintSelectionRing(g);
                applySprite(sprite,sprite.flags);
                break;
            case 2:
                // Sub-kinds 19 and 20 draw nothing and also skip the shared tail below.
                if (stats[0] == 19 || stats[0] == 20) {
                    return;
                }
                if (spriteB != null && state == 1) {
                    if (stats[0] == 18 || stats[0] == 8) {
                        // Mirrored only while stats[14] lies strictly between the two bounds; & -2
                        // clears just bit 0.
                        if (stats[14] > AngleUnits.rangeStart && stats[14] < AngleUnits.rangeEnd) {
                            spriteB.flags |= 1;
                        } else {
                            spriteB.flags &= -2;
                        }
                        spriteB.setPosition(screenX, screenY);
                        spriteB.draw();
                    } else {
                        paintSelection(g,stats[0]);
                    }
                }
                if (sprite != null && (state == 3 || state == 4)) {
                    sprite.setPosition(screenX, screenY);
                    sprite.draw();
                }
                break;
            case 4:
                paintSelectionRing(g);
                // The playfield clip applies only to units of kind 17, and the same test below
                // resets it so other units never change the clip.
                if (Game.clipToPlayfield && Game.behaviorTypes[this.stats[0]] == 17) {
                    Game.setClip(0, 0, 800, Game.playfieldHeight);
                }
                sprite.sheet.setPalette(palette);
                sprite.sheet.palette = stats[2];
                sprite.setPosition(screenX, screenY);
                sprite.draw();
                if (Game.clipToPlayfield && Game.behaviorTypes[this.stats[0]] == 17) {
                    Game.setClip(0, 0, 800, 480);
                }
                break;
            case 5:
                applySprite(spriteB,sprite.flags);
                refreshSprite();
                break;
            case 3:
            case 15:
            case 29:
            case 32:
                sprite.sheet.setPalette(palette);
                sprite.setPosition(screenX, screenY);
                sprite.draw();
                break;
            case 30:
                sprite.palette = palette;
                sprite.setPosition(screenX, screenY);
                sprite.draw();
                break;
            case 31:
                sprite.sheet.setPalette(palette);
                sprite.setPosition(screenX, screenY);
                // Every beginBlend must be paired with endBlend around exactly one draw.
                Game.beginBlend(6);
                sprite.draw();
                Game.endBlend(6);
                break;
            case 11:
                paintSelectionRing(g);
                applySprite(sprite,sprite.flags);
                applySprite(spriteB,sprite.flags);
                break;
            case 14:
                paintSelectionRing(g);
                sprite.sheet.palette = stats[3];
                applySprite(sprite,sprite.flags);
                break;
            case 19:
                sprite.sheet.setPalette(palette);
                sprite.setPosition(screenX, screenY);
                sprite.draw();
                break;
            case 22:
                paintSelectionRing(g);
                applySprite(sprite,sprite.flags);
                if (spriteB != null) {
                    int x2 = Game.toScreenX(Game.player.targetX);
                    int y2 = Game.toScreenY(Game.player.targetY);
                    placeSprite(spriteB,x2, y2, sprite.flags);
                }
                if (spriteC != null) syncSprite(spriteC);
                if (isAwake() && Game.hideBars == false) {
                    int offset_x = 0;
                    int offset_y = 0;
                    if (this.computeOffsets() != null) {
                        offset_x = this.attachPoint[0];
                        offset_y = this.attachPoint[1];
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
                paintSelectionRing(g);
                // stats[8] 1 is one-shot: the first sprite is drawn unmirrored at frame 2, then
                // mirroring returns and stats[8] and palette go back to 0.
                if (stats[8] == 1) {
                    setFlipX(false);
                    palette = 2;
                }
                applySprite(sprite,sprite.flags);
                if (stats[8] == 1) {
                    setFlipX(true);
                    stats[8] = 0;
                    palette = 0;
                }
                applySprite(spriteB,sprite.flags);
                drawTurretHealthBar();
                drawCaptureBar();
                Sprite spriteC = this.spriteC;
                if (this.state == 7) {
                    int x2 = this.screenX, y2 = this.screenY - 20;
                    placeSprite(spriteC, x2, y2, 0);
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
                paintTooltip(g);
                break;
            case 24:
                if (Game.player.isSelecting() || this.isFlagged()) {
                    applySprite(sprite,sprite.flags);
                }
                break;
            case 7:
                switch (stats[0]) {
                    case 2:
                        if ((stats[1] >= 24 && stats[1] <= 27) || stats[1] == 0) {
                            applySprite(spriteB, spriteB.flags);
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
                            updateBox(3);
                            if (Game.boxesOverlap(bounds, Game.viewport)) {
                                break;
                            }
                        } else {
                            if (stats[1] != 48) {
                                break;
                            }
                            updateBox(3);
                            if (target != null
                                    && ((target.flags & 32768) == 0 && (target.type != 2 || target.state != 2))) {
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
                        if (Game.player.isCloaked()) {
                            setFlipX(false);
                            palette = 4;
                        } else {
                            setFlipX(false);
                            palette = 0;
                        }
                    }
                    if (Game.player.flashLevel > 0) {
                        Game.drawTinted(g, this, Game.tintSource,
                                (102 << 24),
                                Game.tintX, Game.tintY, Game.tintSize, Game.player.flashLevel);
                    } else if (!(Game.player.isSelecting())) {
                        refreshSprite();
                    }
                    if (this != Game.player.overlay ||
                            stats[0] != 39) {
                        break;
                    }
                    if (Game.player.isCloaked()) {
                        setFlipX(true);
                    } else if (Game.player.isAiming() && !Game.player.isSelecting()) {
                        setFlipX(true);
                    }
                    break;
                } else {
                    sprite.sheet.setPalette(palette);
                    sprite.setPosition(screenX, screenY);
                    if (stats[0] == 14) Game.beginBlend(6);
                    sprite.draw();
                    if (stats[0] == 14) Game.endBlend(6);
                    // Color override and palette are reset after each draw so a tint never leaks
                    // into the next frame.
                    sprite.alpha = -1;
                }
                break;
            case 8:
                paintSelectionRing(g);
                if (stats[1] > 0 && stats[1] != 100) {
                    sprite.alpha = stats[1];
                }
                if (stats[2] == 0) {
                    sprite.sheet.palette = 0;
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
                if (stats[14] > 0) {
                    Game.drawTinted(g, this, Game.tintSource,
                            (102 << 24),
                            Game.tintX, Game.tintY, Game.tintSize, stats[14]);
                } else {
                    refreshSprite();
                }
                sprite.alpha = -1;
                sprite.sheet.palette = -1;
                if (stats[0] == 0 && isMeterShownFor(getSpriteIndex())) {
                    if (spriteB == null) {
                        spriteB = new Sprite(Game.spriteSheets[12], screenX, screenY);
                    }
                    spriteB.setPosition(screenX, screenY);
                    spriteB.setAnimation(119, -1);
                    spriteB.draw();
                    spriteB.setAnimation(120, -1);
                    int barWidth = spriteB.sheet.getFrameWidth(spriteB.sheet.getFrameId(120, 0));
                    // Clip the bar frame to the share given by stats[8] / stats[17]
                    Game.setClip(screenX - (barWidth >> 1), screenY - 100, barWidth * stats[8] / stats[17], 200);
                    spriteB.draw();
                    Game.setClip(0, 0, 800, 480);
                }
                break;
            case 9: {
                if (stats[7] == 2) {
                    screenX = Game.toScreenX(Game.player.posX);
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
                    this.syncScreenFromPos();
                }
                int titleBarType = sprite.animationIndex;
                int healthBar = 32;
                // Reset on every paint, so it tracks the current animation id.
                if (titleBarType == healthBar) {
                    Game.largeIcon = true;
                } else {
                    Game.largeIcon = false;
                }
                sprite.sheet.setPalette(palette);
                sprite.setPosition(screenX, screenY);
                sprite.draw();
                if (spriteB != null) {
                    spriteB.draw();
                }
                if (getSpriteIndex() == 52) {
                    int counterOffset = 80;
                    int x_pos = screenX;
                    // The counter is drawn 85 px above the sprite.
                    int y_pos = screenY - counterOffset - 5;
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
                drawTethers();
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
                        sprite.sheet.setPalette(palette);
                        sprite.setPosition(screenX, screenY);
                        sprite.draw();
                    }
                }
                break;

            case 6:
                switch (state) {
                    case 1:
                        this.applySprite(spriteB,0);
                        this.applySprite(spriteC,sprite.flags);
                        break;
                }
                // Reset every paint so a palette chosen for the special mode never outlasts it.
                sprite.sheet.palette = -1;
                if (Game.isSpecialMode() && stats[1] == 1) {
                    sprite.sheet.palette = 0;
                }
                applySprite(sprite,sprite.flags);
                drawHealthBar();
                if (state == 2) {
                    if (Game.player.assistTarget != null && Game.player.assistTarget == this
                            && spriteB != null) {
                        spriteB.setPosition(Game.toScreenX(stats[5]), Game.toScreenY(stats[6]));
                        spriteB.draw();
                    }
                } else if (state == 10 && spriteB != null) {
                    spriteB.setPosition(Game.toScreenX(stats[5]), Game.toScreenY(stats[6]));
                    spriteB.draw();
                }
                break;
            case 26:
                drawUnit(g);
                break;

            case 27: {
                if (Game.clipToPlayfield) {
                    Game.setClip(0, 0, 800, Game.playfieldHeight);
                }
                paintSelectionRing(g);
                applySprite(spriteB,sprite.flags);
                sprite.sheet.palette = stats[31];
                if (isSpecialA()) {
                    setFlipX(false);
                } else {
                    setFlipX(true);
                }
                if (Game.player.isSelecting()) {
                    setFlipX(false);
                }
                if (isAirborne()) {
                    applyOffsetStep();
                }
                // The hold value applies only to this one draw; resetSpriteHold undoes it before
                // spriteC is synced.
                setSpriteHold(stats[5]);
                applySprite(sprite,sprite.flags);
                resetSpriteHold();
                syncSprite(spriteC);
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
                int frameWidth = Game.spriteSheets[12].getFrameWidth(this.sprite.currentFrame());
                int frameHeight = Game.spriteSheets[12].getFrameHeight(this.sprite.currentFrame());
                int x3 = screenX;
                int y3 = screenY;
                Game.markerShown = true;
                Game.redrawNeeded = true;
                // Offsets the sprite right by one frame width and up by one frame height.
                sprite.setPosition(x3 + frameWidth, y3 - frameHeight);
                sprite.draw();
                break;
            case 100:
                this.setAction(100);
                if (isAwake()) {
                    if (stats[0] == 6) {
                        drawClock(g);
                    } else if (stats[0] == 22) {
                        Game.showOverlay();
                    }
                }
                break;
            case 38:
                paintMount(g);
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
                    if (isAwake()) {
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
                sprite.sheet.setPalette(palette);
                if (stats[6] == 3) {
                    int xx = Game.toScreenX(Game.player.posX);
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
                        Actor linked = Game.findActor(stats[5]);
                        if (!Game.clipToPlayfield && linked != null && linked.state == 1) {
                            // Both ends of the link are drawn 30 px above the actors' screen
                            // positions.
                            Game.drawLine(Game.currentGraphics, screenX, screenY - 30, linked.screenX, linked.screenY - 30, -2130771968);
                        }
                    }
                    sprite.draw();
                    // The extra sprites are drawn only when stats[6] is 0 and state is neither 3
                    // nor 4.
                    if (stats[6] != 0 || state == 4 || state == 3) {
                        break;
                    }

                    if (spriteB != null) {
                        spriteB.draw();
                    }
                    if (spriteC != null) {
                        spriteC.draw();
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

        if (dialogue != null && Game.screenId == 17) {
            dialogue.draw();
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
            setBlindageState(1);
        }
    }

    public final boolean isBreakableBy(int flag) { 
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
    private void setBlindageState(int newState) {
        switch (newState) {
            case 1:
                // feetBox holds fixed-point world bounds {minX, minY, maxX, maxY}; >> 8 gives pixels
                // and / 40 gives tiles. Example: 20480 >> 8 = 80, and 80 / 40 = tile 2.
                setBlindageTiles((feetBox[0] >> 8) / 40, (feetBox[1] >> 8) / 40,
                        (feetBox[2] >> 8) / 40, (feetBox[3] >> 8) / 40, true);
                // falls through
            case 2:
                // State 1 clears the tiles and then shares this step with state 2.
                setFrame(getSpriteIndex() + 1, 1);
                setAction(action - 1);
                break;
        }
        state = newState;
    }

    private void setBlindageTiles(int minX, int minY, int maxX, int maxY, boolean cleared) {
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

    private void updateBlindage() {
        switch (state) {
            case 0: {
                // A missing or stale feetBox is rebuilt with both boxes before box 1 is refreshed
                // again below.
                if (feetBox == null || Game.isEmptyBox(feetBox)) {
                    updateBox(1);
                    updateBox(0);
                }
                updateBox(1);
                int tx = (feetBox[0] >> 8) / 40;
                int ty = (feetBox[1] >> 8) / 40;
                // A 14 at the top-left tile means the blocking tiles are already placed, so they
                // are not written again.
                if (Game.tileAt(tx, ty) == 14) {
                    break;
                }
                setBlindageTiles(tx, ty, (feetBox[2] >> 8) / 40, (feetBox[3] >> 8) / 40, false);
            }
            break;
            case 1: {
                // Waits for the sprite to finish before moving to state 2.
                if (sprite.isFinished()) {
                    setBlindageState(2);
                }
            }
            break;
        }
    }

    public final void startAction() {
        // Mode 1 looks up the node named by stats[6]; mode 100 enters state 1 without one; any
        // other mode goes to state 2 and fires event 8.
        if (stats[2] == 1) {
            pathNode = findNode(stats[6]);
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
            string = Game.getNumericText(this.stats[4]);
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
        if (this.sprite.animationIndex != 0) {
            this.sprite.setPosition(x, y);
            this.sprite.draw();
        }
        if (height > 0) {
            int cornerFrame = 209;
            if (this.sprite.sheet
                    .getFrameAttribute(this.sprite.currentFrame(), 0) == 0) {
                cornerFrame = 211;
            }
            FrameLoader tiles = Game.spriteSheets[59];
            int tileWidth = tiles.getFrameWidth(157);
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
            if (this.pathNode != null) {
                rect[0] = this.pathNode.positionX >> 8;
                rect[1] = this.pathNode.positionY >> 8;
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
    private static int computeTextBoxHeight(FrameLoader font, int lineCount) {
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
                FrameLoader font;
                // The first 34 px of the box are left for the selection sprite, so text wraps in
                // the narrower width and starts at screenX + 34.
                if (this.stats[2] == 0) {
                    (font = Game.spriteSheets[this.stats[7]])
                            .setPalette(0);
                    int width = this.stats[0] - 34;
                    String string = buildLabel();
                    short[] lines;
                    int height = computeTextBoxHeight(font, (lines = font
                            .wrapText(string, width, 0))[0]);
                    drawSelection(this.screenX, this.screenY,
                            this.stats[0] + 0,
                            height + 0);
                    font.drawWrapped(Game.currentGraphics,
                            string, lines, this.screenX + 34,
                            this.screenY + 2, 0, -1, 20);
                } else if (this.stats[2] == 2) {
                    String string;
                    fillBounds(Game.tempRect);
                    short[] lines = (font = Game.spriteSheets[this.stats[7]])
                            .wrapText(string = buildLabel(),
                                    this.stats[0], 0);
                    font.setPalette(0);
                    // A height of -1 skips the tiled background, so only the sprite is drawn.
                    drawSelection(Game.tempRect[0], Game.tempRect[1],
                            this.stats[0], -1);
                    font.drawWrapped(Game.currentGraphics,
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
                    (font = Game.spriteSheets[this.stats[7]])
                            .setPalette(6);
                    String string = buildLabel();
                    short[] lines = font.wrapText(string, width, 0);
                    int height = computeTextBoxHeight(font, lines[0]);
                    if (this.stats[2] == 2) {
                        drawSelection(Game.tempRect[0],
                                Game.tempRect[1], width, height);
                    }
                    if (this.stats[2] == 100) {
                        Game.setColor(2130706432);
                        // The mode 100 box is centred on tempRect[0].
                        Game.fillRect(Game.currentGraphics,
                                Game.tempRect[0] - width / 2,
                                Game.tempRect[1] + 0, width,
                                height + 0);
                    }
                    font.drawWrapped(Game.currentGraphics,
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
                        FrameLoader font;
                        short[] lines = (font = Game.spriteSheets[this.stats[7]])
                                .wrapText(buildLabel(), width, 0);
                        int height = computeTextBoxHeight(font, lines[0]);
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
                    FrameLoader font;
                    short[] lines = (font = Game.spriteSheets[this.stats[7]])
                            .wrapText(buildLabel(), this.stats[0] - 34,
                                    0);
                    font.setPalette(0);
                    int height = computeTextBoxHeight(font, lines[0]);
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
                        Game.player.posX,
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
        short[] data = new short[13];
        data[0] = 4;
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
        return create(4, data);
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
                if (this.moveWithCollision()) {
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
                if (this.sprite.isFinished()) {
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
                if (this.sprite.isFinished()) {
                    this.destroy();
                }
                break;
            }
            case 50:
                this.updateBox(0);
                // An empty box, where left equals right, skips the hit test.
                if (bodyBox[0] != bodyBox[2]) {
                    for (int i = 0; i < Game.enemyCount; i++) {
                        Game.enemies[i].updateBox(0);
                        if (Game.boxesOverlap(bodyBox,
                                Game.enemies[i].bodyBox)) {
                            this.applyEffect(Game.enemies[i], 50, 14,
                                    0, 0, 14);
                        }
                    }
                }
                if (this.sprite.isFinished()) {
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
                if (bodyBox[0] != bodyBox[2]) {
                    if (Game.boxesOverlap(bodyBox, Game.player.feetBox)) {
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
                Player2.vibrate(16);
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
                if (this.lastLoopCount == -1) {
                    this.setFrame(this.getSpriteIndex(), 1);
                }
                if (this.sprite.isFinished()) {
                    Actor linked;
                    if (this.stats[3] > 0 && (linked = Game.findActor(this.stats[3])) != null) {
                        linked.wake();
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
                if (this.sprite.isFinished()) {
                    this.destroy();
                }
            }
        }
    }

    public final void updateCharge() {
        switch (this.getSpriteIndex()) {

            case 55:
            case 56:
            case 57:
            case 58:
                if (Game.distance(this, Game.player) <= 160) {
                    this.setFrame(Game.randomRange(59, 62), 1);
                }
                break;
            case 59:
            case 60:
            case 61:
            case 62:
                if (this.sprite.isFinished()) {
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
            // bodyBox overlaps these bounds.
            case 14:
                if (this.collidesV(3) && Game.player.state == 66
                        && Game.boxesOverlap(this.bounds, Game.player.bodyBox)) {
                    this.setFrame(37, 1);
                    Game.playSound(10);
                }
                break;
            case 37:
                if (this.sprite.isFinished()) {
                    this.setFrame(38, 1);
                }
                break;
        }
    }

    public final void updateSkill() {
        switch (this.getSpriteIndex()) {
            case 52:
                if (this.collidesV(3) && Game.player.state == 66
                        && Game.boxesOverlap(this.bounds, Game.player.bodyBox)) {
                    this.setFrame(53, 1);
                    Game.playSound(10);
                }
                break;
            case 53:
                if (this.sprite.isFinished()) {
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
                if (Game.distance(this, Game.player) <= 160) {
                    this.setFrame(Game.randomRange(9, 12), 1);
                }
                break;
            case 9:
            case 10:
            case 11:
            case 12:
                if (this.sprite.isFinished()) {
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
            Actor projectile = createEntity(this.posX,
                    this.posY,
                    Game.randomVariant(2),
                    85);
            projectile.addFlags(2048);
            projectile.markInactive();
            projectile.setFrame(85, 1);
        } else if (this.getSpriteIndex() == 53) {
            this.setFrame(54, 1);
            Actor projectile = createEntity(this.posX,
                    this.posY,
                    Game.randomVariant(2),
                    82);
            projectile.addFlags(2048);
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
                            Game.player.posX,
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
            if (Game.enemies[i] == this) {
                Game.clearTarget();
            }
        }
    }

    // Collects up to 10 way points by following the node chain that starts at wayPoint
    final void buildWayPoints() {
        // The way point table is static and shared by every actor. Building a path replaces the
        // table of any other trigger. A slot whose x is -1 is free.
        if (this.wayPoint != null) {
            if (wayPointTable == null) {
                wayPointTable = new int[10][2];
            }
            for (int i = 0; i < 10; i++) {
                wayPointTable[i][0] = -1;
            }
            this.pathNode = this.wayPoint;
            int group = this.pathNode.id;
            int index = 0;
            // The walk follows nextId links while the next node has the same id. It
            // stops after 10 points, so longer chains are cut off.
            do {
                wayPointTable[index][0] = this.pathNode.positionX;
                wayPointTable[index][1] = this.pathNode.positionY;
                this.pathNode = findNode(this.pathNode.nextId);
                if (this.pathNode == null
                        || group != this.pathNode.id) {
                    break;
                }
                index++;
            } while (index < 10);
            // pathNode is non-null here only if the walk stopped on a node from another group or
            // at the 10 point limit. That node is released before the reference is cleared.
            if (this.pathNode != null) {
                this.pathNode.releaseNext();
                this.pathNode = null;
            }
        }
    }

    static void clearWayPoints() {
        wayPointTable = null;
    }

    /**
     * Places another actor on a random free way point and marks that point used, so each point is
     * handed out once.
     */
    final void assignWayPoint(Actor other) {
        if (this.wayPoint != null && wayPointTable != null) {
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
            for (int i = 0; i < wayPointTable.length; i++) {
                if (wayPointTable[i][0] >= 0) {
                    available = true;
                    break;
                }
            }
            // Pick a random unused way point
            while (available) {
                int pick = Game.randomRange(0, wayPointTable.length);
                if (wayPointTable[pick][0] >= 0) {
                    other.posX = wayPointTable[pick][0];
                    other.posY = wayPointTable[pick][1];
                    wayPointTable[pick][0] = -1;
                    // In death cam the actor is placed but not turned toward the player.
                    if (Game.player.isInDeathCam()) {
                        return;
                    }
                    other.faceTarget(Game.player.posX,
                            Game.player.posY);
                    break;
                }
            }
        }
    }

    final void updateWaveTrigger() {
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
                // waves based on timeLeft, unless it is in mode 3.
                if (this.attached != null) {
                    if (this.attached.type == 100) {
                        if (this.attached.stats[0] == 6) {
                            if (this.stats[5] != 3) {
                                this.stats[5] = 2;
                            }
                            this.stats[6] = timeLeft;
                        }
                    }
                }
                // Camera and map limits are narrowed while the trigger runs. State 2 restores
                // them.
                if (this.stats[10] == 1) {
                    Game.cameraLimits[0] = Game.viewport[0] >> 8;
                    Game.cameraLimits[2] = Game.viewport[0] >> 8;
                    Player2.mapLimits[0] = Game.viewport[0] >> 8;
                    Player2.mapLimits[2] = Game.viewport[2] >> 8;
                }
                // A positive node id starts the way point table for this trigger.
                if (this.stats[13] > 0) {
                    this.wayPoint = findNode(this.stats[13]);
                    this.buildWayPoints();
                    break;
                }
                break;
            case 1: {
                boolean touching = false;
                // In death cam the player's bounds are tested. Otherwise bodyBox is used.
                if (Game.player.isInDeathCam()) {
                    touching = Game.boxesOverlap(Game.player.bounds,
                            this.bounds);
                } else {
                    touching = Game.boxesOverlap(Game.player.bodyBox,
                            this.bounds);
                }
                if (touching) {
                    boolean found = false;
                    for (int i = 0; i < Game.actorCount; i++) {
                        Actor other = Game.actors[i];
                        if (other.type == 27) {
                            if (other.type == 27) {
                                // Only type 27 actors of this trigger and the current wave
                                // (stats[3]) count. Any unfinished one marks the wave as still
                                // running, and flag 16 is cleared so it wakes.
                                if (other.stats[7] != this.id
                                        || other.stats[8] != this.stats[3]) {
                                    continue;
                                }
                                if (isFinished(other)) {
                                    continue;
                                }
                                if (other.hasFlag(16)) {
                                    other.wake();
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
                                    this.buildWayPoints();
                                }
                            } else {
                                this.stats[3]++;
                                this.buildWayPoints();
                            }
                        }
                    } else if (this.stats[5] == 2) {
                        if (this.attached != null) {
                            // Mode 2 releases waves on the shared timeLeft clock. Example:
                            // stats[6] 300 and stats[0] 3 give thresholds of 200, 100 and 0 for
                            // waves 0, 1 and 2, so each wave starts once timeLeft falls to its
                            // threshold. stats[0] must be non-zero here or the division throws.
                            int threshold = (this.stats[6]
                                    * (this.stats[0] - this.stats[3] - 1))
                                    / this.stats[0];
                            if (timeLeft <= threshold) {
                                this.stats[3]++;
                                this.buildWayPoints();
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
                    Player2.resetMapLimits();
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
                if (Game.boxesOverlap(Game.player.bodyBox, this.bounds)) {
                    // Stays true only if no matching actor was seen. In that case the trigger ends
                    // through state 2.
                    boolean noneLeft = true;
                    this.stats[9] = 1;
                    int released = 0;
                    for (int i = 0; i < Game.actorCount;
                         i++) {
                        Actor other = Game.actors[i];
                        if (other.type == 1) {
                            if (other.type == 1) {
                                // Only actors tagged with this trigger's id and a
                                // positive stats[9] take part. Each one may first be placed on an
                                // unused way point.
                                if (other.stats[14] != this.id
                                        || other.stats[9] <= 0) {
                                    continue;
                                }
                                this.assignWayPoint(other);
                            }

                            noneLeft = false;
                            if (this.stats[7] == 0) {
                                if (other.posX < Game.player.posX) {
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
                                if (other.posX > Game.player.posX) {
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


    private void updateShooter() {
        switch (state) {
        case 0:
            return;

        case 1:
            // This parses as (target != null && obstructed) || timer not done. A null target
            // therefore never blocks firing; only the timer can.
            if (currentTarget != null && differInactive(currentTarget, this) || !isTimerDone(3)) {
                return;
            }
            resetTimer(2);
            // Firing needs the hit box on screen and an owner, because the default aim comes from
            // the owner's stats.
            if (!Game.isEmptyBox(muzzleBox) && owner != null) {
                placeEffect(1);
                // The modulo limits the owner value to one of 12 directions.
                int angle = getSlotAngle(owner.stats[18] % 12);
                // Kind 5 replaces that direction with the exact angle to the target, so target
                // must be non-null here.
                if (stats[2] == 5) {
                    // aim straight at the target
                    angle = Game.angleOf(currentTarget.posX - posX, currentTarget.posY - posY);
                }
                Game.spawnProjectile(13, angle, muzzleBox[0], muzzleBox[1], action, posX, posY, false, 0, flags);
                return;
            }
            break;

        case 2:
            updateWaveTrigger();
            if (stats[3] == 1) {
                resetTimer(2);
                // The mover fires only when the hit box is exactly 256 wide. Any other width keeps
                // it silent this tick.
                if (muzzleBox[2] - muzzleBox[0] == 256) {
                    Game.spawnProjectile(10, stats[4], muzzleBox[0], muzzleBox[1], 20, posX, posY, true, 0, flags);
                    return;
                }
            }
            break;

        case 3:
            // When no frame is playing, the frame getFrame reports is cleared and then set again
            // with 1.
            if (lastLoopCount < 0) {
                int frame = getSpriteIndex();
                setFrame(-1, -1);
                setFrame(frame, 1);
            }
            break;

        case 8:
            return;

        case 9:
            return;

        case 10:
            return;

        default:
            break;
        }
    }

    /**
     * This updates exactly chainCount nodes, starting at Game.head and following stats[5]. The
     * head is always updated, even when chainCount is 1 or less. Game.head must be set, and the
     * chain must hold at least chainCount nodes.
     */
    public static void tickAll() {
        int nextId = 0;
        Actor node = Game.chainHead;
        node.updateChainNode();
        for (int j = 1; j < Game.chainCount; j++) {
            nextId = node.stats[5];
            node = Game.findActor(nextId);
            node.updateChainNode();
        }
    }

    /**
     * Updates one chain node. State 0 waits for the intro animation, 1 takes input against
     * countdown, 2 is out of play, 3 plays the success animation and 4 is done. spriteB, spriteC and effect
     * are optional button prompts.
     */
    public final void updateChainNode() {
        int lastId = 0;
        Actor anchor = Game.findActor(stats[8]);
        int drawX = Game.toScreenX(anchor.posX);
        int drawY = Game.toScreenY(anchor.posY);

        switch (state) {
        case 0: // idle
            // A finished loop of the intro animation opens the 3000 ms input window and rewinds
            // every sprite.
            if ((sprite.animationIndex == 0) && sprite.isFinished()) {
                countdown = 3000;
                state = 1;
                sprite.setAnimation(0, -1);
                if (spriteB != null)
                    spriteB.setAnimation(0, -1);
                if (spriteC != null)
                    spriteC.setAnimation(0, -1);
                if (effect != null)
                    effect.setAnimation(0, -1);
            }
            break;

        case 1: // active
            countdown -= Game.frameDelta;
            // On timeout the chain loses one node, never dropping below 1, and the node now at the
            // chain's end is reset through resetChainNode.
            if (countdown < 0) {
                state = 2;
                Game.chainCount--;
                if (Game.chainCount <= 0)
                    Game.chainCount = 1;
                state = 2;
                lastId = lastSerial();
                resetChainNode(lastId);
                break;
            }
            // A prompt starts its animation only from frame 0, so holding its key does not restart
            // it mid-play. A key in the mask that matches no present prompt counts as a miss and
            // is handled exactly like a timeout.
            if (Game.isKeyHeld(16350)) {
                if ((spriteB != null) && Game.isKeyHeld(Game.keyMask(0x1 << stats[2]))) {
                    if (spriteB.animationIndex == 0)
                        spriteB.setAnimation(0, 1);
                } else if ((spriteC != null) && Game.isKeyHeld(Game.keyMask(0x1 << stats[3]))) {
                    if (spriteC.animationIndex == 0)
                        spriteC.setAnimation(0, 1);
                } else if ((effect != null) && Game.isKeyHeld(Game.keyMask(0x1 << stats[4]))) {
                    if (effect.animationIndex == 0)
                        effect.setAnimation(0, 1);
                } else {
                    Game.chainCount--;
                    if (Game.chainCount <= 0)
                        Game.chainCount = 1;
                    state = 2;
                    lastId = lastSerial();
                    resetChainNode(lastId);
                    break;
                }
            }
            // Stop button animations that have finished
            if (spriteB != null)
                if ((spriteB.animationIndex == 0) && spriteB.isFinished())
                    spriteB.setFrame(0);
            if (spriteC != null)
                if ((spriteC.animationIndex == 0) && spriteC.isFinished())
                    spriteC.setFrame(0);
            if (effect != null)
                if ((effect.animationIndex == 0) && effect.isFinished())
                    effect.setFrame(0);
            // The node stays in state 1 while any present prompt is still animating. Once every
            // prompt is back at frame 0 it moves to state 3.
            if (!(spriteB == null || spriteB.animationIndex == 0))
                break;
            if (!(spriteC == null || spriteC.animationIndex == 0))
                break;
            if (!(effect == null || effect.animationIndex == 0))
                break;
            sprite.setAnimation(0, 1);
            state = 3;
            // The linked track steps forward here; resetChainNode steps it back with -1.
            if (stats[10] != -1) {
                Actor track = Game.findActor(stats[10]);
                int frame = track.advanceAlongTrack(242, stats[11]);
                track.setFrame(frame, 1);
            }
            // The action goes one above the base, and resetChainNode sets it one below.
            setAction(stats[9] + 1);
            break;

        case 2: // inactive
            break;

        case 3:
            if (sprite.animationIndex == 0)
                if (sprite.isFinished()) {
                    // If the next node is another chain node (type 110), the chain grows by one
                    // and its new last node is reset. Otherwise the sequence ends: the next actor
                    // is refreshed, all chain nodes are destroyed and the chain is cleared.
                    state = 4;
                    Actor next = Game.findActor(stats[5]);
                    if (next.type == 110) {
                        sprite.setAnimation(0, -1);
                        state = 4;
                        Game.chainCount++;
                        lastId = lastSerial();
                        resetChainNode(lastId);
                    } else {
                        next.wake();
                        stopAll();
                        Game.chainRunning = false;
                        Game.chainHead = null;
                        Game.chainCount = 1;
                    }
                }
            break;
        }

        // With stats[6] non-zero the sprites keep their own position, but they still advance
        // below.
        if (stats[6] == 0) {
            sprite.setPosition(drawX, drawY);
            if (spriteB != null)
                spriteB.setPosition(drawX, drawY);
            if (spriteC != null)
                spriteC.setPosition(drawX, drawY);
            if (effect != null)
                effect.setPosition(drawX, drawY);
        }
        sprite.update(Game.spriteStep);
        if (spriteB != null)
            spriteB.update(Game.spriteStep);
        if (spriteC != null)
            spriteC.update(Game.spriteStep);
        if (effect != null)
            effect.update(Game.spriteStep);
    }

    /**
     * Draws links between neighbouring nodes that are both in state 1. Only when every node from
     * this one to the end is in state 1 is the start prompt shown, and the key then starts the
     * battle on each of them. The walk stops at the first node whose stats[5] is 0 or negative.
     */
    public final void updateChain() {
        Actor node = this;
        Actor nextActor = null;
        node.updateScreen();
        boolean active = false;
        boolean prevActive = false;
        boolean allActive = false;
        active = ((node.state == 1) ? true : false);
        prevActive = active;
        allActive = active;
        while (node.stats[5] > 0) {
            nextActor = Game.findActor(node.stats[5]);
            nextActor.updateScreen();
            active = ((nextActor.state == 1) ? true : false);
            allActive &= active;
            if (prevActive && active)
                Game.drawLine(Game.currentGraphics, node.screenX, node.screenY, nextActor.screenX,
                        nextActor.screenY, 0x80ff0000);
            node = nextActor;
            prevActive = active;
        }

        if (allActive == true) {
            sprite.setAnimation(15, -1);
            sprite.setPosition(400, 240);
            if (Game.isKeyHeld(Game.keyMask(32))) {
                node = this;
                node.startBattle();
                while (node.stats[5] > 0) {
                    nextActor = Game.findActor(node.stats[5]);
                    nextActor.startBattle();
                    node = nextActor;
                }
            }
        } else if (sprite.animationIndex == 15) {
            sprite.setPosition(0, 0);
        }

    }

    /**
     * Puts the node straight into state 3 with a new sprite from sprite data 59, skipping the
     * input window. The track steps forward just as it does after a successful press.
     */
    public final void startBattle() {
        Actor linked = Game.findActor(stats[8]);
        linked.palette = 4;
        state = 3;
        sprite = new Sprite(Game.spriteSheets[59], 0, 0);
        sprite.setAnimation(0, 1);
        if (stats[10] != -1) {
            linked = Game.findActor(stats[10]);
            int frame = linked.advanceAlongTrack(242, stats[11]);
            linked.setFrame(frame, 1);
        }
        sprite.setPosition(screenX, screenY);
    }

    /**
     * Follows the anchor's screen position and switches between states 1 and 2 as the anchor
     * enters or leaves bounds.
     */
    public final void updateScreen() {
        Actor anchor = Game.findActor(stats[8]);

        screenX = Game.toScreenX(anchor.posX);
        screenY = Game.toScreenY(anchor.posY);

        switch (state) {
        default:
            break;

        case 1: // running
            // The anchor alternates between anim frame 4 and 2 on odd and even frames.
            if (Game.frameCounter % 2 > 0)
                anchor.palette = 4;
            else
                anchor.palette = 2;
            if (!Game.containsPoint(anchor.posX, anchor.posY, bounds)) {
                state = 2;
                anchor.palette = 2;
                // Returning here skips the sprite advance for this tick.
                return;
            }
            break;

        case 2: // inactive
            if (Game.containsPoint(anchor.posX, anchor.posY, bounds)) {
                state = 1;
            }
            break;

        case 3:
            if (sprite.animationIndex == 0) {
                if (sprite.isFinished()) {
                    state = 4;
                    sprite.setAnimation(0, -1);
                }
            }
            sprite.setPosition(screenX, screenY);
            break;

        case 4:
            sprite.setPosition(screenX, screenY);
            break;
        }
        sprite.update(Game.spriteStep);
    }

    /**
     * Resets node i to idle: state 0, action one below base, track stepped back, and all sprites
     * restarted.
     */
    public final void resetChainNode(int serial) {
        Actor node = Game.findActor(serial);
        node.state = 0;
        node.setAction(node.stats[9] - 1);
        if (node.stats[10] != -1) {
            Actor track = Game.findActor(node.stats[10]);
            int frame = track.advanceAlongTrack(237, node.stats[11]);
            track.setFrame(frame, -1);
        }
        node.sprite.setAnimation(0, 1);
        if (node.spriteB != null)
            node.spriteB.setAnimation(0, 1);
        if (node.spriteC != null)
            node.spriteC.setAnimation(0, 1);
        if (node.effect != null)
            node.effect.setAnimation(0, 1);
    }

    /**
     * Returns the serial of node number chainCount counted from Game.head. With chainCount 1 or
     * less that is the head itself.
     */
    public static int lastSerial() {
        int nextId = 0;
        Actor node = Game.chainHead;
        for (int j = 1; j < Game.chainCount; j++) {
            nextId = node.stats[5];
            node = Game.findActor(nextId);
        }
        return node.id;
    }

    /**
     * Destroys nodes from the head along stats[5] while they are type 110. The first actor of
     * another type ends the walk, so the chain must end in one.
     */
    public static void stopAll() {
        Actor node = Game.chainHead;
        while (node.type == 110) {
            node.destroy();
            node = Game.findActor(node.stats[5]);
        }
    }

    public static void decayClock() {
        timeLeft -= Game.frameDelta;
        if (timeLeft < 0)
            timeLeft = 0;
    }

    public static void drawTimerBar() {
        Game.setColor(0);
        Game.fillRect(400, 465, 60, 5);
        // draw white bar
        Game.setColor(0xffffff);
        Game.fillRect(401, 466, 58, 3);

        // draw red portion
        Game.setColor(0xff0000);
        // The width is multiplied before dividing so that integer division keeps the fraction. For
        // example, timeLeft 1500 of timeLimit 3000 gives 58*1500/3000 = 29 pixels. timeLimit must
        // be non-zero, and the bar stays within 58 pixels only while timeLeft is at most
        // timeLimit.
        Game.fillRect(401, 466, 58 * timeLeft / timeLimit, 3);
    }

    /**
     * Shows timeLeft as minutes:seconds:hundredths, each padded to two digits. For example, 75430
     * ms gives "01:15:43". Minutes above 99 print all their digits.
     */
    public static void drawClock(Graphics g) {

        if (timeLeft <= 0) {
            // Nothing to draw once the boost has run out
            timeLeft = 0;
            return;
        }

        String s = "";
        int seconds = 0;

        Game.spriteSheets[4].setSpacing(0);

        {
            seconds = timeLeft / 1000;
            int part = seconds / 60;
            if (part <= 0) {
                s = (new StringBuffer()).append(s).append("00:").toString();
            } else if (part < 10) {
                s = (new StringBuffer()).append(s).append("0").append(Integer.toString(part)).append(":")
                        .toString();
            } else {
                s = (new StringBuffer()).append(s).append(Integer.toString(part)).append(":").toString();
            }

            if ((part = seconds % 60) <= 0) {
                s = (new StringBuffer()).append(s).append("00:").toString();
            } else if (part < 10) {
                s = (new StringBuffer()).append(s).append("0").append(Integer.toString(part)).append(":")
                        .toString();
            } else {
                s = (new StringBuffer()).append(s).append(Integer.toString(part)).append(":").toString();
            }

            // Hundredths come from the full millisecond value, not from seconds.
            if ((part = (timeLeft / 10) % 100) <= 0) {
                s = (new StringBuffer()).append(s).append("00").toString();
            } else if (part < 10) {
                s = (new StringBuffer()).append(s).append("0").append(Integer.toString(part)).toString();
            } else {
                s = (new StringBuffer()).append(s).append(Integer.toString(part)).toString();
            }
        }
        Game.setColor(0x7f000000);
        Game.fillRect(g, 366, 0, 90, 15);
        // During the death cam the text moves down to y 95, while the panel stays at the top.
        if (Game.player != null && Game.player.isInDeathCam()) {
            Game.spriteSheets[4].drawString(g, s, 370, 95, 20);
        } else {
            Game.spriteSheets[4].drawString(g, s, 370, 0, 20);
        }
    }

    /**
     * Trigger logic. Sources and targets are looked up fresh on each call from stats[3..5] and
     * stats[6..8]. With no linked actor, only kinds 6 and 22 run.
     */
    private void runTrigger() {
        int i = 0;
        int anyLinked = 0;

        Actor[] sources = new Actor[3];
        Actor[] targets = new Actor[3];

        for (i = 0; i < 3; i++) {
            if (stats[3 + i] >= 0)
                sources[i] = Game.findActor(stats[3 + i]);
            if (stats[6 + i] >= 0)
                targets[i] = Game.findActor(stats[6 + i]);
            if (sources[i] != null || targets[i] != null)
                anyLinked = 1;
        }

        if ((anyLinked != 0) || (stats[0] == 6) || (stats[0] == 22)) {
            switch (stats[0]) {
            default:
                break;

            case 0: // refresh targets whose source is active
                for (i = 0; i < 3; i++) {
                    if ((sources[i] != null) && sources[i].isAwake()) {
                        if (targets[i] != null) {
                            targets[i].wake();
                        }
                    }
                }
                break;

            case 1: // suspend targets whose source is active
                for (i = 0; i < 3; i++) {
                    if ((sources[i] != null) && sources[i].isAwake()) {
                        if (targets[i] != null) {
                            targets[i].suspend();
                        }
                    }
                }
                break;

            // A missing source counts as finished. The trigger is not destroyed, so it refreshes
            // its targets again on every call while the condition holds. Kind 3 behaves the same
            // way with suspend.
            case 2: // refresh targets once their source has finished
                for (i = 0; i < 3; i++) {
                    if (sources[i] == null) {
                        if (targets[i] != null) {
                            targets[i].wake();
                        }
                    } else if (isFinished(sources[i])) {
                        if (targets[i] != null) {
                            targets[i].wake();
                        }
                    }
                }
                break;

            case 3: // suspend targets once their source has finished
                for (i = 0; i < 3; i++) {
                    if (sources[i] == null) {
                        if (targets[i] != null) {
                            targets[i].suspend();
                        }
                    } else if (isFinished(sources[i])) {
                        if (targets[i] != null) {
                            targets[i].suspend();
                        }
                    }
                }
                break;

            case 4: // if intersect refresh targets
                if (anyStateMatch(this, Game.player) && Game.containsPoint(Game.player.posX,
                        Game.player.posY, bounds) && Game.player.state != 46) {
                    for (i = 0; i < 3; i++) {
                        if (targets[i] != null) {
                            targets[i].wake();
                        }
                    }
                    destroy();
                }
                break;

            case 5: // if overlaps
                if ((anyStateMatch(this, Game.player))
                        && Game.boxesOverlap(bounds, Game.player.feetBox)) {
                    for (i = 0; i < 3; i++) {
                        if (targets[i] != null) {
                            targets[i].suspend();
                        }
                    }
                    destroy();
                }
                break;

            // timeLeft is static, so every timer trigger decays the same clock on each call.
            case 6: // on timer
                decayClock();
                if ((timeLeft <= 0)) {
                    destroy();
                    for (i = 0; i < 3; i++) {
                        if (targets[i] != null) {
                            targets[i].wake();
                        }
                    }
                }
                break;

            case 7:
                break;

            // Empty source slots are ignored, so a trigger with no sources fires at once. Kind 9
            // works the same way.
            case 8: // refresh targets once all sources have finished
                for (i = 0; i < 3; i++) {
                    if (sources[i] != null && !isFinished(sources[i])) {
                        return;
                    }
                }

                for (i = 0; i < 3; i++) {
                    if (targets[i] != null) {
                        targets[i].wake();
                    }
                }
                destroy();
                break;

            case 9: // suspend targets once all sources have finished
                for (i = 0; i < 3; i++) {
                    if (sources[i] != null && !isFinished(sources[i])) {
                        return;
                    }
                }

                for (i = 0; i < 3; i++) {
                    if (targets[i] != null) {
                        targets[i].suspend();
                    }
                }
                destroy();
                break;

            case 10:
                break;

            case 11:
            case 13:
            // Only the first non-null target is delivered; the trigger is then destroyed.
            case 14: // hand the first target over when the focus touches the bounds
                if (Game.boxesOverlap(bounds, Game.player.bounds)) {
                    for (i = 0; i < 3; i++) {
                        if (targets[i] != null) {
                            Game.deliverTo(targets[i], 0);
                            destroy();
                            return;
                        }
                    }
                }
                break;

            // The first slot whose source is missing or blocked delivers its target and ends the
            // trigger.
            case 12: // after sources are blocked
                for (i = 0; i < 3; i++) {
                    if (sources[i] == null) {
                        if (targets[i] != null) {
                            Game.deliverTo(targets[i], 0);
                            destroy();
                            return;
                        }
                    } else if (isBlocked(sources[i])) {
                        if (targets[i] != null) {
                            Game.deliverTo(targets[i], 0);
                            destroy();
                            return;
                        }
                    }
                }
                break;

            case 15:
                if (freezeTimer == 0) {
                    break;
                }
                for (i = 0; i < 3; i++) {
                    if (targets[i] != null) {
                        targets[i].wake();
                    }
                }
                destroy();
                break;

            case 16:
                break;

            case 17:
                break;

            case 18:
                break;

            case 19:
                break;

            // Needs both targets 0 and 1. If all sources are active, or none are linked, target 0
            // is refreshed; otherwise target 1 is.
            case 20:
                boolean sourceActive = false;
                boolean allActive = true;
                for (i = 0; i < 3; i++) {
                    if (sources[i] != null) {
                        sourceActive = sources[i].isAwake();
                        allActive &= sourceActive;
                    }
                }
                if (targets[0] != null && targets[1] != null) {
                    if (allActive) {
                        targets[0].wake();
                    } else {
                        targets[1].wake();
                    }
                    destroy();
                }
                break;

            case 21: // update actor upon contact
                if ((anyStateMatch(this, Game.player))
                        && Game.boxesOverlap(bounds, Game.player.bounds)) {
                    for (i = 0; i < 3; i++) {
                        if (targets[i] != null) {
                            targets[i].beginState();
                        }
                    }
                    destroy();
                }
                break;

            case 22: // centre the camera and act on the poll result
                if (!Game.holdCamera) {
                    Game.setCamera(400, 240, 1);
                }
                // A poll result of 1 refreshes target 0, 2 refreshes target 1 and 0 refreshes
                // target 2. Any other result keeps the trigger waiting for the next call.
                switch (Game.poll()) {
                default:
                    break;

                case 0:
                    if (targets[2] != null) {
                        targets[2].wake();
                    }
                    destroy();
                    break;

                case 1:
                    if (targets[0] != null) {
                        targets[0].wake();
                    }
                    destroy();
                    break;

                case 2:
                    if (targets[1] != null) {
                        targets[1].wake();
                    }
                    destroy();
                    break;
                }
                break;

            // Waits until every linked source reaches state 4, then until the shared triggerDelay
            // runs out. Target 0 must be present, because it is refreshed after the sources and
            // this trigger are destroyed.
            case 23:
                boolean allDone = true;
                for (i = 0; i < 3; i++) {
                    if (sources[i] != null) {
                        if (sources[i].state != 4)
                            allDone = false;
                    }
                }
                if (allDone) {
                    triggerDelay -= Game.frameDelta;
                    if (triggerDelay > 0)
                        return;
                    for (i = 0; i < 3; i++) {
                        if (sources[i] != null)
                            sources[i].destroy();
                    }

                    destroy();
                    targets[0].wake();

                    Game.chainRunning = false;
                    Game.chainHead = null;
                }
                break;

            // This trigger is not destroyed. It refreshes on every call while all sources are
            // active, and on every call when no sources are linked.
            case 24: // if sources active then refresh
                boolean matched = true;
                for (i = 0; i < 3; i++) {
                    if (sources[i] != null) {
                        if (!sources[i].isAwake())
                            matched = false;
                    }
                }

                for (i = 0; i < 3; i++) {
                    if (matched && targets[i] != null) {
                        targets[i].wake();
                    }
                }
                break;

            case 25: // destroy targets upon contact
                if ((anyStateMatch(this, Game.player))
                        && Game.containsPoint(Game.player.posX, Game.player.posY, bounds)) {
                    for (i = 0; i < 3; i++) {
                        if (targets[i] != null) {
                            targets[i].destroy();
                        }
                    }
                    destroy();
                }
                break;

            case 26: // flag targets when the focus is inside the bounds
                if ((anyStateMatch(this, Game.player))
                        && Game.containsPoint(Game.player.posX, Game.player.posY, bounds)) {
                    for (i = 0; i < 3; i++) {
                        if (targets[i] != null) {
                            targets[i].flags |= 0x10;
                        }
                    }
                    destroy();
                }
                break;

            // Every linked source must match this trigger's state and sit inside the bounds. With
            // no sources it fires at once.
            case 27: // if sources inside bounds, refresh
                matched = true;
                for (i = 0; i < 3; i++) {
                    if (sources[i] != null && (!anyStateMatch(this, sources[i])
                            || !Game.containsPoint(sources[i].posX, sources[i].posY, bounds))) {
                        matched = false;
                    }
                }

                if (matched) {
                    for (i = 0; i < 3; i++) {
                        if (targets[i] != null) {
                            targets[i].wake();
                        }
                    }
                    destroy();
                }
                break;

            // One attacking source is enough. Kind 29 destroys the targets instead of refreshing
            // them.
            case 28: // if sources attack then refresh
                matched = false;
                for (i = 0; i < 3; i++) {
                    if (sources[i] != null) {
                        if (sources[i].isAttackState())
                            matched = true;
                    }
                }

                if (matched) {
                    for (i = 0; i < 3; i++) {
                        if (targets[i] != null) {
                            targets[i].wake();
                        }
                    }
                    destroy();
                }
                break;

            case 29:
                matched = false;
                for (i = 0; i < 3; i++) {
                    if (sources[i] != null) {
                        if (sources[i].isAttackState())
                            matched = true;
                    }
                }

                if (matched) {
                    for (i = 0; i < 3; i++) {
                        if (targets[i] != null) {
                            targets[i].destroy();
                        }
                    }
                    destroy();
                }
                break;

            case 30: // refresh targets once the focus is mounted
                if (Game.player.mount != null) {
                    for (i = 0; i < 3; i++) {
                        if (targets[i] != null) {
                            targets[i].wake();
                        }
                    }
                    destroy();
                }
                break;

            case 31:
                if (!Game.player.invincCounter && anyStateMatch(this, Game.player)
                        && Game.containsPoint(Game.player.posX, Game.player.posY, bounds)) {
                    for (i = 0; i < 3; i++) {
                        if (targets[i] != null) {
                            targets[i].wake();
                        }
                    }
                    destroy();
                }
                break;

            case 32:
                if (!Game.player.invincCounter && (anyStateMatch(this, Game.player))
                        && Game.containsPoint(Game.player.posX, Game.player.posY, bounds)) {
                    for (i = 0; i < 3; i++) {
                        if (targets[i] != null) {
                            targets[i].suspend();
                        }
                    }
                    destroy();
                }
                break;

            case 33:
                if (Game.pendingTarget != null
                        && Game.containsPoint(Game.pendingTarget.posX, Game.pendingTarget.posY, bounds)) {
                    for (i = 0; i < 3; i++) {
                        if (targets[i] != null) {
                            targets[i].wake();
                        }
                    }
                    destroy();
                }
                break;
            }
        }
    }

    /**
     * An actor on the ground inside the bounds gets a value derived from stats[6]: scaled by 256,
     * divided by 40 and negated, so stats[6] of 10 gives -(2560/40) = -64. Type 0 receives it
     * through setLaunchSpeed; type 27 receives it in stats[36] together with action 54.
     */
    private void checkInteraction(Actor other) {
        if (other.type == 0 && !other.isAirborne() && Game.containsPoint(other.posX, other.posY, bounds)) {
            ((Player2) other).setLaunchSpeed(-(stats[6] << 8) / 40);
            Game.playSound(36);
            return;
        }
        if (other.type == 27 && !isFinished(other) && other.isPhase7() && !other.isAirborne()
                && Game.containsPoint(other.posX, other.posY, bounds)) {
            other.altitude = -1;
            other.stats[36] = -(stats[6] << 8) / 40;
            other.setSoldierState(54);
            Game.playSound(36);
        }
    }

	// Runs the trigger behaviour selected by stats[2].
	private void runBehavior() {
		switch (this.stats[2]) {
			case 0:
				break;
			case 1: {
				// Fires only while the player overlaps the box, after the stats[9] delay has run
				// out and on frames that are a multiple of stats[10]. stats[10] must be non-zero.
				if (Game.boxesOverlap(Game.player.feetBox, this.bounds) && --this.stats[9] <= 0 && Game.frameCounter % this.stats[10] == 0) {
					Game.spawnActor(Game.player.posX + Game.toFixed(Game.randomRange(-40, 40)), Game.player.posY + Game.toFixed(Game.randomRange(-40, 40)), 7, 1).markInactive();
					// stats[3] counts spawns left in this burst. At zero the delay is re-armed
					// from stats[8] and the next burst gets 1..stats[4] spawns.
					if (--this.stats[3] <= 0) {
						this.stats[9] = this.stats[8];
						this.stats[3] = Game.randomRange(1, this.stats[4]);
					}
					return;
				}
				break;
			}
			case 2: {
				if (Game.player.owner == null && (Game.containsPoint(Game.player.posX, Game.player.posY, this.bodyBox) || Game.containsPoint(Game.player.posX, Game.player.posY, this.feetBox)))
				{
					Game.player.owner = this;
					int dx = this.bounds[2] - this.bounds[0], dy = this.bounds[3] - this.bounds[1];
					// stats[3] == 0 measures the diagonal from top-left to bottom-right. Otherwise
					// dy is flipped so the angle follows the opposite diagonal.
					if (this.stats[3] == 0)
						this.stats[5] = Game.angleOf(dx, dy);
					else
					{
						dy = this.bounds[1] - this.bounds[3];
						this.stats[5] = Game.angleOf(dx, dy);
					}
					int ratioX = Game.normalize(dx >> 8), ratioY = Game.normalize(dy >> 8);
					// place the player on the slope through the box
					if (this.stats[3] == 1)
					{
						Game.player.posY = this.bounds[3] - (Game.player.posX - this.bounds[0]) * ratioY / ratioX;
					}
					else
					{
						Game.player.posY = this.bounds[1] + ((Game.player.posX - this.bounds[0]) * ratioY / ratioX);
					}
					// Action 20 is what the player returns to on leaving the box, so it is not set
					// again here.
					if (this.stats[14] != 20)
					{
						Game.player.setAction(this.stats[14]);
					}
				}
				else if (Game.player.owner == this && !Game.containsPoint(Game.player.posX, Game.player.posY, this.bounds))
				{
				Game.player.owner = null;
				Game.player.setAction(20);
				}
				break;
			}
			case 3: {
				if (Game.boxesOverlap(Game.player.feetBox, bounds))
				{
					if (this.stats[3] == 1)
					   {  Game.setNextStage(this.stats[6]);
						  Game.setStageReward(this.stats[8]);
					   }
					else Game.stageFailed();
					this.destroy();
				}
				break;
			}
			case 4:{
				// stats[9] == stats[8] means armed but not counting. Once tick is non-zero,
				// stats[8] is bumped so the countdown starts on the next call.
				if (this.stats[9] != this.stats[8])
				{
					this.stats[9]--;
					if ( this.stats[9] <= 0 )
					{
						Game.onTimeUp();
						this.destroy();
						return;
					}
				}
				else
				{
					if ( Actor.freezeTimer != 0 )
					{
						this.stats[8]++;
						return;
					}
				}
				break;
			}
			case 5:{
				   if(Game.boxesOverlap(Game.player.bounds, this.bounds))
					{
						Game.player.abilityChanged = true;
						// stats[10] is a bit index and must stay within 0..31. The bit is kept in
						// the saved mask too, so the ability survives a reload.
						Game.abilityMask |= 1 << this.stats[10];
						Game.savedAbilityMask |= 1 << this.stats[10];
						this.destroy();
					}
				break;
			}
			case 6: {
				break;
			}
			case 7: {
				break;
			}
			case 8:
			{
				break;
			}
			case 9:
			{
				if (Game.boxesOverlap(Game.player.feetBox, this.bounds))
				{
					final Actor actor = Game.findActor(this.stats[15]);
					if (actor != null) {
						actor.wake();
						actor.setSoldierState(35);
					}
					this.destroy();
				}
				break;
			}
			case 10: {
				break;
			}
			case 11: {
				if (Game.boxesOverlap(Game.player.feetBox, bounds))
				{
					if (this.stats[15] < 0) this.updateAllIdle();
					else
					{
						final Actor actor = Game.findActor(this.stats[15]);
						if ( actor != null)
						{
							actor.startRetreat();
						}
					}
					this.destroy();
				}
				break;
			}
			case 12: {
				if (Game.boxesOverlap(this.bounds, Game.player.bounds))
				{
					if (this.stats[15] < 0) this.endFreeze(1);
					else
					{
						final Actor actor = Game.findActor(this.stats[15]);
						if (actor != null) actor.setFreezeState(1);
					}
					this.destroy();
				}
				break;
			}
			case 13: {
				if (Game.boxesOverlap(Game.player.feetBox, this.bounds))
				{
					if (this.stats[15] < 0) this.resetAllIdle();
					else
					{
						final Actor actor = Game.findActor(this.stats[15]);
						if (actor != null) actor.startRest();
					}
					this.destroy();
				}
				break;
			}
			case 14:
			{
				if (Game.boxesOverlap(this.bounds, Game.player.feetBox))
				{
					applyEffect(Game.player, 40, 0, 0, 0, -1);
					if ( Game.player.hurtTimer <= 0 ) Game.player.hurtTimer = 16;
					Game.playEffect(8, 85, 90, 0, 0, 800, 480);
				}
				break;
			}
			case 15: {
				if (Game.boxesOverlap(Game.player.feetBox, this.bounds))
				{
					Actor actor = Game.findActor(this.stats[15]), enemy = Game.findActor(this.stats[16]);
					if (actor != null && enemy != null)
					{
						actor.assistTarget = enemy;
						if (actor.posX < enemy.posX) actor.setFacing(2);
						else actor.setFacing(6);
						actor.setSoldierState(30);
					}
					this.destroy();
				}
				break;
			}
			case 16: {
				if (Game.boxesOverlap(this.bounds, Game.player.bounds))
				   Game.flowStart = this;
				break;
			}
			
			case 17:// shifts the player, the view and nearby actors to the linked flow start
			{
				// Only the exit whose id matches the last entered flow start
				// (stats[15]) moves anything.
				if (Game.flowStart != null && Game.flowStart.stats[15] == this.id)
				{
					int targetBottom = Game.flowStart.bounds[3], bottom = this.bounds[3];
					// Without braces, the view check below runs only while the player overlaps
					// this box.
					if (Game.boxesOverlap(this.bounds, Game.player.bounds))
					if ( Game.viewTop + 480 <= (bottom >> 8) )
					{
						// Keeps the view's offset to the box bottom while moving it to the target
						// box. Example: targetBottom 1000 px, bottom 3000 px, viewTop 2500, velocityY 0
						// gives 1000 + 2980 - 3000 - 480 = 500, which is still 500 px above the
						// bottom.
						Game.viewTop = (targetBottom >> 8) + (Game.viewTop + 480 - ((bottom + Game.player.velocityY) >> 8)) - 480;
						Game.cameraY = (targetBottom >> 8) + (Game.cameraY + 480 - ((bottom + Game.player.velocityY) >> 8)) - 480;
						final int offset = Game.player.posY - bottom;
						Game.player.posY = targetBottom + offset;
						for (int i = 0; i < Game.allActorCount; i++)
						{
							final Actor actor = Game.allActors[i];
							if (actor != null && actor.type == 39)
							if ( Game.inRange(actor.posY, targetBottom, bottom) )
							{
								actor.reset();
							}
						}
						for (int i = 0; i < Game.actorCount; i++)
						{
							final Actor actor = Game.actors[i];
							if (actor != null
									&& (actor.type == 4 && Game.behaviorTypes[actor.stats[0]] == 2 || actor.type == 6
									|| actor.type == 7 || actor.type == 2 || actor.type == 7 && actor.stats[0] == 50 || actor.type == 27
									|| actor.type == 5 && actor.isNearlyFinished() || actor.type == 26)) {
								// Listed actors keep their offset from the box bottom, so they
								// move with the player.
								actor.posY = targetBottom + (actor.posY - bottom);
								if ( actor.type == 7 && actor.stats[0] == 50 ) {
									// These actors carry their own box, which has to follow the
									// new posY.
									actor.updateBox(3);
								}
							}
						}
						Game.refreshView();
					}
				}
				break;
			}
			case 19:
			{
				if (Game.boxesOverlap(this.bounds, Game.player.bounds))
				{
				   Game.canRest = true;
				}
				if (Game.player.state != 26 && Game.boxesOverlap(this.bounds, Game.player.bounds))
				{
				   Game.player.changeState(26);
				}
				break;
			}
	case 20: {
		break;
	}
	case 21: {
		if (Game.containsPoint(Game.player.posX, Game.player.posY, this.bounds))
		{
			Game.player.specialArea = this.stats[3] == 1;
		}
		break;
	}
	case 22: {
		if (Game.containsPoint(Game.player.posX, Game.player.posY, this.bounds)) {
			Game.player.reversed = !Game.player.reversed;
			this.destroy();
		}
		break;
	}
	case 23: {
		if (Game.containsPoint(Game.player.posX, Game.player.posY, this.bounds)) {
			Game.player.altArea = this.stats[3] == 1;
		}
		break;
	}
	case 24: {
		if (Game.containsPoint(Game.player.posX, Game.player.posY, this.bounds)) {
			Actor actor = Game.findActor(this.stats[15]);
			actor.stats[5] = this.stats[8];
			this.destroy();
		}
		break;
	}
	case 25: {

		if (Game.containsPoint(Game.player.posX, Game.player.posY, this.bounds) && !Game.player.isInactive() && (Game.player.state == 2 || Game.player.state == 12)) {

			if (this.owner == null) {
				Actor actor;
				for (int i = 0; i < Game.actorCount; i++) {
					actor = Game.actors[i];
					if (actor.type == 4 && Game.containsPoint(actor.posX, actor.posY, this.bounds))
						if (actor.isGatherable()) {
							this.owner = actor;
							break;
						}
				}
			}
			if (this.assistTarget == null)
				this.assistTarget = Game.findActor(this.stats[16]);
			if (this.pathNode == null)
				this.pathNode = this.findNode(this.stats[15]);
			// Load 144 is the prompt shown at the linked node. The node lookup is cached after the
			// first call.
			if (this.attachAt(144, this.pathNode.positionX, this.pathNode.positionY)) {
				Game.showInteractPrompt = true;
				this.activateChild();
			}
			if (Game.isKeyPressed(32 + 16384)) {
				if (this.assistTarget != null)
					this.assistTarget.wake();
				Game.player.launcher = null;
				Actor actor;
				// No break: if several suspended launchers qualify, the last one in the list wins.
				for (int i = 0; i < Game.actorCount; i++) {
					actor = Game.actors[i];
					if (actor.type == 27 && actor.isInactive() && actor.canAttackNow() && Game.containsPoint(actor.posX, actor.posY, this.bounds)) {
						Game.player.launcher = actor;
					}
				}
				Game.player.changeState(66);
				// The prompt child is removed before this actor is destroyed, so it is not left on
				// screen.
				this.removeChild();
				this.destroy();
			}
		} else
			this.deactivateChild();
		break;
	}
	case 26: {
		// rewrites the 40 px map tiles covered by the box
		int tile = this.stats[6];
		// The tiles are only rewritten while the tile at this actor differs from stats[6], so a
		// finished box costs one check per frame.
		if (tile != this.updateCurrentTile()) {
			// Tiles are 40 px and both ends are inclusive. Example: bounds[0] = 100 px and
			// bounds[2] = 130 px cover tiles 2..3.
			int left = (this.bounds[0] >> 8) / 40;
			int top = (this.bounds[1] >> 8) / 40;
			int right = (this.bounds[2] >> 8) / 40;
			int bottom = (this.bounds[3] >> 8) / 40;
			for (int tx = left; tx <= right; tx++) {
				for (int ty = top; ty <= bottom; ty++) {
					Game.setTile(tx, ty, tile);
				}
			}
		}
		break;
	}
	case 27: {
		this.decayClock();
		if (Actor.timeLeft <= 0) {
			Game.onTimeUp();
			this.destroy();
		}
		break;
	}
	case 28: {
		if (Game.containsPoint(Game.player.posX, Game.player.posY, this.bounds)) {
			Game.triggerEvent(this.stats[6], this.stats[7], this.stats[9]);
			this.destroy();
		}
		break;
	}
	case 29: {
		// The mount is released every frame and only reclaimed while it stays ridden inside the
		// box.
		if (Game.player.mount != null)
			Game.player.mount.owner = null;
		if (Game.containsPoint(Game.player.posX, Game.player.posY, this.bounds)) {
			if (Game.player.isMounted()) {
				Game.player.mount.owner = this;
				if (this.pathNode == null)
					this.pathNode = this.findNode(this.stats[15]);
				if (this.attachAt(144, this.pathNode.positionX, this.pathNode.positionY)) {
					Game.showInteractPrompt = true;
					this.activateChild();
				}
				if (Game.isKeyPressed(1 << this.stats[10])) {
					Game.findActor(this.stats[16]).wake();
					this.removeChild();
					this.destroy();
				}
			} else
				this.deactivateChild();
		} else
			this.deactivateChild();
		break;
	}
	case 30: {
		// Modes 6 and 7 mean the transition is already under way. Before that, the player is held
		// still while the screen fades out.
		if (Game.currentMode() != 6 && Game.currentMode() != 7) {
			Game.player.halt();
			Game.updateFade();
			if (Game.fadeState == 0) {
				Game.fadeOut();
				return;
			}
			if (Game.fadeState == 1 && Game.fadeLevel == 255) {
				// The pending resource is loaded at most once, at full black, before the view
				// jumps.
				if (Game.override != null) {
					Game.override = null;
					Game.applySetting(Game.defaultSetting);
				}
				Game.setMode(6);
				// Centres the view on this actor, and the cursor on the view, in the 800 x 480
				// screen.
				Game.setCamera((this.posX >> 8) - 400, (this.posY >> 8) - 240);
				Game.player.cursorX = Game.cameraX + 400;
				Game.player.cursorY = Game.cameraY + 240;
				Game.queueEvent(31);
				return;
			}
			break;
		}
		if (Game.currentMode() == 6) {
			if (Game.fadeLevel == 255)
				Game.fadeIn();
			// Fading in happens in mode 6, and the trigger ends when the fade reaches 0. Mode 7
			// leaves it idle.
			if (Game.fadeLevel == 0) {
				Game.player.changeState(19);
				this.destroy();
			}
		}
		break;
	}
	case 31: {
		if (Game.containsPoint(Game.player.posX, Game.player.posY, this.bounds)) {
			if (this.stats[3] == 1) {
				if (!Game.player.isTransformed() && Game.player.state != 78)
					Game.player.changeState(6);
			} else if (Game.player.isTransformed() && Game.player.state != 78) {
				Game.player.changeState(2);
			}
		}
		break;
	}
	case 32: {
		if (Game.containsPoint(Game.player.posX, Game.player.posY, this.bounds)) {
			if (this.stats[3] == 1) {
				if (!Game.player.hasFlag(512)) {
					Game.player.addFlags(512);
					Game.player.setAction(70);
				}
			} else if (Game.player.hasFlag(512)) {
				Game.player.clearFlags(512);
				Game.player.setAction(20);
			}
		}
		break;
	}
	case 33: {
		for (int i = 0; i < Game.actorCount; i++) {
			final Actor actor = Game.actors[i];
			if (actor != null)
				this.checkInteraction(actor);
		}
		break;
	}
	case 34: {

		if (this.target == null)
			this.target = Game.findActor(this.stats[16]);
		if (this.assistTarget == null)
			this.assistTarget = Game.findActor(this.stats[15]);

		if (Game.containsPoint(Game.player.posX, Game.player.posY, this.bounds)) {
			if (this.stats[3] == 1)
			{
				this.target.wake();
				if (this.assistTarget != null)
					this.assistTarget.suspend();
			} else {
				this.target.suspend();
				if (this.assistTarget != null)
					this.assistTarget.wake();
			}
		}
		break;
	}
	case 35: {
		if (this.wayPoint == null)
			this.wayPoint = this.findNode(this.stats[15]);
		// Event 36 fires only when the node leaves state 13, not when it stays there.
		if (this.wayPoint.kind == 13 && this.stats[9] != 13)
		{
			Game.queueEvent(36);
		}
		this.wayPoint.kind = this.stats[9];
		this.destroy();
		break;
	}
	case 36: {
		if (Game.containsPoint(Game.player.posX, Game.player.posY, this.bounds)) {
			if (this.target == null)
				this.target = Game.findActor(this.stats[16]);
			if (this.owner == null)
				this.owner = Game.findActor(this.stats[15]);
			if (this.target != null)
				this.target.setAction(this.stats[14]);
			if (this.owner != null)
				this.owner.setAction(this.stats[14]);
		}
		break;
	}
	case 37: {

		int bottom = this.bounds[3];
		int top = this.bounds[1];
		// The player is moved down to the same offset from this line, 480 px below the box top.
		// The view top snaps to the box top.
		int targetBottom = this.bounds[1] + 480 * 256;
		if (Game.boxesOverlap(this.bounds, Game.player.bounds))
		{
			if (Game.viewTop + 480 <= (bottom >> 8))
			{
				int offset = Game.player.posY - bottom;
				Game.player.posY = targetBottom + offset;
				if (Game.player.owner != null)
					Game.player.owner.posY = Game.player.posY;
				Game.viewTop = top >> 8;
				Game.cameraY = Game.viewTop;
				Game.refreshView();
				this.destroy();
			}
		}
		break;
	}
	case 38: {

		// Counts down by elapsed time rather than by frames, and fires once when it drops below
		// zero.
		this.stats[9] -= Game.elapsed;
		if (this.stats[9] < 0) {
			Game.timeUp = true;
			this.destroy();
		}
		break;
	}
	default:
			break;
		}
	}

	public static void updateViewport(boolean actorChanged) {
		// Focus flag 1024 is set or cleared on the player, the companion and any mount together.
		// Layers are cleared and the view marked dirty only when focus actually changes.
		if (Game.hoverEnabled || actorChanged) {
			if (Game.hoveredActor == null)
			{
				if (Game.focusActive) {
					Game.player.clearFlags(1024);
					Game.companion.clearFlags(1024);
					if (Game.player.mount != null)
						Game.player.mount.clearFlags(1024);
				}
				if (Game.focusActive) {
					Sprite.invalidateLayer(0);
					Sprite.invalidateLayer(2);
					Sprite.invalidateLayer(3);
					Game.viewDirty = true;
				}
				Game.focusActive = false;
			} else {
				if (!Game.focusActive)
					Sprite.invalidateLayer(1);
				Player2.focusBox[0] = Game.hoveredActor.bounds[0];
				Player2.focusBox[1] = Game.hoveredActor.bounds[1];
				Player2.focusBox[2] = Game.hoveredActor.bounds[2];
				Player2.focusBox[3] = Game.hoveredActor.bounds[3];
				Game.player.addFlags(1024);
				Game.companion.addFlags(1024);
				if (!Game.focusActive)
					Game.viewDirty = true;
				Game.focusActive = true;
				if (Game.player.mount != null)
					Game.player.mount.addFlags(1024);
			}
		}
	}

	private void markHovered() {
		if (!Game.hoverEnabled)
			return;
		boolean touching = Game.boxesOverlap(Game.player.feetBox, this.feetBox);
		// The cursor is in pixels, so it is shifted into fixed point before testing the hover box.
		if (touching || (Game.currentMode() == 6 && Game.containsPoint(Game.player.cursorX << 8, Game.player.cursorY
												<< 8, this.feetBox))) {
			Game.hoveredActor = this;
		}
	}

	final void paintTooltip(final Graphics g) {
		if (!Game.useFixedHud())
			this.updateTooltip();
		FrameLoader font = Game.spriteSheets[3];
		font.setPalette(0);
		// The tooltip text is three lines, and its height places the box above the actor.
		if (Game.useFixedHud() == false) {
			font.measure(Game.getText(277) + "\n" + Game.getText(275) + "\n"
					+ Game.getText(276));
		}
		int textHeight = font.measuredHeight() ;
		switch(this.getSpriteIndex()) {
		case 58:
			int textX = this.screenX, textY =  this.screenY - 50 - textHeight;
		if (Game.useFixedHud()) {
			FrameLoader hudFont = Game.spriteSheets[4];
			hudFont.setPalette(4);
			hudFont.measure(Game.getText(277));
			Game.setColor(0x7f000000);
			Game.fillRect(g, 396 - ((FrameLoader.measuredWidth() >> 1) ), 0, FrameLoader.measuredWidth() + 12, 40);
			// Blinks: drawn on 2 of every 4 frames.
			if (Game.frameCounter % 4 >= 2) hudFont.drawString(g, Game.getText(277), 402, 2, 17);
			return;
		}

			if (Game.frameCounter % 4 >= 2) {
		Game.setColor(0x7f000000);
		Game.fillRect(g, this.screenX - ((FrameLoader.measuredWidth() >> 1) ) - 10, this.screenY - 97, FrameLoader.measuredWidth() + 20, 47);
		font.drawString(g, Game.getText(277) , textX,  textY + textHeight / 2, 33);
	}

break;

case 59:
	if (!Game.useFixedHud()) {
	Game.setColor(0x7f000000);
	Game.fillRect(g, this.screenX - ((FrameLoader.measuredWidth() >> 1) ) - 10, this.screenY - 97 - 0, FrameLoader.measuredWidth() + 20, 47);
    // Layout 16 swaps the order of the two lines.
    if ( Game.layoutId == 16 )
    {
	font.drawString(g, Game.getText(276), this.screenX, this.screenY - 50 - textHeight, 33);
	font.drawString(g, Game.getText(275), this.screenX, this.screenY - 50, 33);
}
else {
	font.drawString(g, Game.getText(275), this.screenX, this.screenY - 50 - textHeight, 33);
	font.drawString(g, Game.getText(276), this.screenX, this.screenY - 50, 33);

}
}
return;
	}
	}

	final void handleTouch() {
		switch (this.getSpriteIndex()) {
			case 58: {
				// Sprite 58 is the used state. stats[5] then counts frames until removal.
				if (--this.stats[5] <= 0)
					this.destroy();
				break;
			}
			case 59: {
				if (anyStateMatch(this, Game.player) && Game.player.state != 63 && Game.containsPoint(Game.player.posX, Game.player.posY, this.bounds))
				{
					// stats[5] is read as a node index here and is overwritten just below with the
					// event duration, so the order matters.
					if (this.stats[5] >= 0) Game.eventNode = this.findNode(this.stats[5]);
					else Game.eventNode = null;
					Game.beginEvent();
					this.setFrame(58,-1);
					this.stats[5] = Settings.eventDuration;
					if (Game.useFixedHud() ) {
						this.setAction(100);
						this.addFlags(12);
					}
					Game.queueEvent(9);
				}
				break;
			}
			default:
				break;
		}
	}

	private boolean spawnUnit(int kind, int firstIndex, int secondIndex, int x, int y) {
		final short[] record = new short[15];
		record[0] = 9;
		record[1] = -1;
		record[2] = (short) (x);
		record[3] = (short) (y);
		record[4] = (short) (kind);
		// Fixed layout of the spawn record passed to create(9, ...). Index 4 holds the sprite to
		// load, and 10 and 11 hold the two indices.
		record[7] = 50;
		record[8] = 50;
		record[9] = 0;
		record[10] = (short) (firstIndex);
		record[11] = (short) (secondIndex);
		record[5] = 0;
		record[6] = 100;
		record[13] = 0;
		record[14] = 0;
		final Actor child = create(9, record);
		if (child != null) {
			this.attached = child;

			// Mode 3 makes the child's own updateState do nothing, so it only shows or hides under
			// this parent.
			this.attached.stats[7] = 3;
			if (this.isInactive())
				this.attached.addFlags(1024);
		} else
			return false;
		return true;
	}

	final boolean attachAt(int loadId, int x, int y) {
		// A negative load id never attaches. An existing child is reused and moved instead of
		// being spawned again.
		if (loadId < 0) return false;
		if ( this.attached == null ) {
			if (!this.spawnUnit(loadId, 0, 0, x, y))
				return false;
		} else if ( this.attached != null ) {
			this.attached.setFrame(loadId, -1);
			this.attached.posX = (x);
			this.attached.posY = (y);
		} else return false;
		return true;
	}

	final void removeChild() {
		if (this.attached != null) {
			this.attached.destroy();
			this.attached = null;
		}
	}

	final void activateChild() {
		if ( this.attached != null ) {
			// Shows the child by clearing 0x10 and setting 0x8 and 0x4. deactivateChild reverses
			// exactly these three bits.
			this.attached.flags &= ~0x10;
			this.attached.flags |= 0x8;
			this.attached.flags |= 0x4;
			if (this.isInactive()) {
				this.attached.addFlags(1024);
			} else {
				this.attached.clearFlags(1024);
			}
		}
	}

	final void deactivateChild() {
		if ( this.attached != null ) {
			this.attached.flags |= 0x10;
			this.attached.flags &= ~0x8;
			this.attached.flags &= ~0x4;
		}
	}


	final void placeEffect(int loadId) {
		if ( this.attachAt(loadId, this.posX + this.deltaX, this.bounds[1]) ) this.activateChild();
	}

	private void updateState() {
		// stats[7] picks the visibility mode. stats[3] records that the player has been inside,
		// and stats[4] == 1 destroys this actor the first time the player leaves.
		switch (this.stats[7]) {
			case 0:
			case 2:
			{
				if (anyStateMatch(this, Game.player) && Game.boxesOverlap(Game.player.feetBox, this.bounds)) {
					this.flags &= ~0x10;
					this.stats[3] = 1;
				} else if (this.stats[3] == 1) {
					if (this.stats[4] == 1) {
						this.destroy();
						this.spriteB = null;
						return;
					}
					this.flags |= 0x10;
					this.spriteB = null;
				}
			}
			break;
			case 1:
			{

				if (anyStateMatch(this, Game.player)&& Game.boxesOverlap(Game.player.feetBox, this.bounds)) {
					// Flag 0x20 locks visibility. Otherwise this actor hides while the player's
					// own child is showing.
					if ((this.flags & 0x20) == 0) {
						if (Game.player.attached != null && (Game.player.attached.flags & 0x10) == 0) {
							this.flags |= 0x10;
						} else
							this.flags &= ~0x10;
					}
					this.stats[3] = 1;

				} else if (this.stats[3] == 1) {
					if (this.stats[4] == 1) {
						this.destroy();
						this.spriteB = null;
						return;
					}
				}
			}
			break;
			case 3:
			{
				break;
			}
			case 4:
			{

				// Removed as soon as its box is in the screen box while the state check holds.
				if (anyStateMatch(this, Game.player)&& Game.isInArea(this.bounds, Game.viewport)) {
					this.destroy();
				}
			}
			break;
			case 5:
			{
				if (anyStateMatch(this, Game.player)&& Game.boxesOverlap(Game.player.feetBox, this.bounds)) {
					// Reverse of modes 0 and 2: hidden while the player is inside and shown again
					// after leaving.
					this.addFlags(0x10);
					this.stats[3] = 1;
				} else if (this.stats[3] == 1) {
					if (this.stats[4] == 1) {
						this.destroy();
						return;
					}
					this.clearFlags(0x10);

				}
			}
			break;
			default:
				break;
		}
	}

    private void updatePickup() {
        switch (state) {
            case 0:
                updateBox(0);
                // Collected on feetBox contact. Kind 0 can also be collected by bodyBox contact while
                // the player is in state 9 or 10.
                if (anyStateMatch(this, Game.player)
                        && (Game.boxesOverlap(bodyBox, Game.player.feetBox)
                        || ((stats[0] == 0)
                        && ((Game.player.state == 10)
                        || (Game.player.state == 9))
                        && Game.boxesOverlap(bodyBox, Game.player.bodyBox)))) {
                    Game.playSound(25);
                    switch (stats[0]) {
                        case 0:
                            Game.counter[4]++;
                            Actor message = Game.spawnMessage(278,
                                    " " + Game.counter[4] + " / " + Game.itemTotal);
                            message.markInactive();
                            message.clearFlags(2048);
                            break;
                        case 2:
                            Game.player.stats[2] = Game.player.stats[1];
                            break;
                        case 4:
                            // Adds 50, capped at 200. Kind 5 below caps at stats[7] instead: 180
                            // plus 50 with a cap of 200 gives 200.
                            Game.player.stats[1] += 50;
                            if (Game.player.stats[1] > 200) {
                                Game.player.stats[1] = 200;
                            }
                            break;
                        case 5:
                            Game.player.stats[8] += 50;
                            if (Game.player.stats[8] > Game.player.stats[7]) {
                                Game.player.stats[8] = Game.player.stats[7];
                            }
                            break;
                        case 6:
                            Game.player.stats[7] = 200;
                            break;
                        case 14:
                            Game.player.stats[14] = 3;
                            break;
                        case 15:
                            Game.player.stats[15] = 2;
                            break;
                        case 16:
                            Game.player.stats[3] = Game.player.stats[1] / 2;
                            Game.player.stats[4] = Game.player.stats[3];
                            break;
                        default:
                            break;
                    }
                    // After the effect the actor enters state 1 and stays pinned to the player,
                    // one unit lower in y, until its sprite finishes.
                    setFrame(9, 1);
                    state = 1;
                    posX = Game.player.posX;
                    posY = Game.player.posY + 1;
                    setAction(Game.player.action);
                }
                break;
            case 1:
                if (sprite.isFinished()) {
                    destroy();
                } else {
                    posX = Game.player.posX;
                    posY = Game.player.posY + 1;
                }
                break;
            default:
                break;
        }
    }

    private void runHudCheck() {
        switch (stats[0]) {
            case 0:
                // A track still playing is kept; the actor waits for it to end before loading its
                // own.
                if (stats[1] > 0) {
                    if (Game.hudTrack == null) {
                        Game.hudTrack = new TrackPlayer();
                    }
                    if (!Game.hudTrack.isPlaying()) {
                        int trackIndex = TrackPlayer.findIndex(stats[1]);
                        // A negative index means stats[1] has no track. Nothing is loaded, but the
                        // block below still runs.
                        if (trackIndex >= 0) {
                            // When unpaused, with the timer at 0 and flagJ set, track 1673
                            // replaces the requested one. flagJ survives only if optionB is set,
                            // and then the pair below clears both and makes the track loop.
                            if (!Game.paused && (Game.timerValue == 0) && Game.flagJ) {
                                trackIndex = TrackPlayer.findIndex(1673);
                                if (!Game.optionB) {
                                    Game.flagJ = false;
                                }
                            }
                            Game.hudTrack.load(trackIndex);
                            Game.hudTrack.reset();
                            if (Game.flagJ && Game.optionB) {
                                Game.optionB = false;
                                Game.flagJ = false;
                                Game.hudTrack.looping = true;
                            }
                        }
                        Game.player.setMountState(0);
                        release();
                        destroy();
                    }
                }
                break;
            default:
                break;
        }
    }

    private void readInputIdle() {
        int triggered = 0;
        // Flag 16 stays set only while an alive player overlaps this actor's feetBox.
        addFlags(16);
        if (Game.boxesOverlap(feetBox, Game.player.feetBox)
                && Game.player.isAlive()) {
            switch (stats[6]) {
                case 0:
                    // stats[5] picks a single key bit for keyMask. For example, stats[5] = 3 tests mask
                    // 8.
                    if (Game.isKeyPressed(Game.keyMask(1 << stats[5]))) {
                        triggered = 1;
                    }
                    break;
                case 1:
                    if (Game.isKeyHeld(Game.keyMask(1 << stats[5]))) {
                        triggered = 1;
                    }
                    break;
                case 2:
                    if (Game.isKeyReleased(Game.keyMask(1 << stats[5]))) {
                        triggered = 1;
                    }
                    break;
                case 3:
                    // Holds the player in state 2, facing stats[8], until the key test passes.
                    // With stats[5] = 0, guardPending is raised on each waiting call and cleared
                    // only when the guard toggles.
                    Game.scriptLock = true;
                    Game.player.halt();
                    Game.player.state = 2;
                    Game.player.setFacing(stats[8]);
                    if (stats[5] == 0) {
                        Game.guardPending = true;
                    }
                    if (Game.isKeyPressed(Game.keyMask(1 << stats[5]))) {
                        Game.scriptLock = false;
                        triggered = 1;
                        if (stats[5] == 0) {
                            Game.guardPending = false;
                            Game.player.toggleCloak();
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            clearFlags(16);
        }
        if (triggered != 0) {
            Game.playSound(8);
            if (stats[7] > 0) {
                attachToIndex(stats[7], false);
            }
            destroy();
            Game.redraw();
        }
    }

    private void updateShot() {
        // Kind 2 and kinds above 24 never update here.
        switch (stats[0]) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                updateShotState();
                break;
            default:
                break;
        }
    }

    public final void checkWaitExit() {
        if (state != 1) {
            return;
        }
        // Leaving the range takes priority over any unit hit. The loop below returns on the first
        // unit that matches, so later units in Game.units are not tested.
        if (hasLineOfSight(stats[8], stats[9], stats[10], stats[11], 1)) {
            state = 2;
            stats[17] = 0;
            return;
        }
        for (int index = 0; index < Game.unitCount; index++) {
            Actor unit = Game.units[index];
            if (unit.type == 3) {
                // 7680 is 30 whole units in the 8-bit fixed-point scale.
                if (altitude <= 7680 && unit.isBreakableBy(getTypeFlags())
                        && Game.actorTouches(this, unit.bodyBox)) {
                    unit.reduceHealth(getAttackPower(stats[0]));
                    state = 2;
                    stats[17] = 0;
                    stats[13] = 14;
                    return;
                }
            } else if (unit.type == 22) {
                unit.updateBox(0);
                if (unit.stats[1] > 0
                        && Game.actorTouches(this, unit.bodyBox)
                        && ((getTypeFlags() & 2) != 0)) {
                    // Drains 20 only while stats[1] is at least a quarter of stats[2]. With
                    // stats[2] = 200, draining stops once stats[1] falls below 50.
                    if (unit.stats[1] >= unit.stats[2] / 4) {
                        unit.stats[1] -= 20;
                    }
                    state = 2;
                    stats[17] = 2;
                    stats[13] = 14;
                    return;
                }
            } else if (unit.type == 108) {
                if (!Game.player.isInactive()
                        && ((target == Game.player && Game.player.partner == null)
                        || (Game.player.partner != null
                        && !Game.player.partner.isElevated()))) {
                    if (Game.actorTouches(this, unit.feetBox)) {
                        if (stats[0] != 1) {
                            state = 2;
                            stats[17] = 0;
                            stats[13] = 14;
                            return;
                        }
                    }
                }
            }
        }
    }

    private void updateFlight() {
        // Stops whenever the key-held state differs from flag 1024. With the flag set the actor
        // keeps going only while the key is held; without it, a held key stops it.
        if (((Game.isAltLayer() && !hasFlag(1024))
                || (!Game.isAltLayer() && hasFlag(1024)))) {
            destroy();
        }
        if (stats[0] == 21) {
            deltaX = 2560;
            integrate();
        }
        // Kinds 14, 15, 18 and 8 are never culled. Others that leave the viewport, widened by
        // 10240 (40 whole units), end with stats[17] = 0.
        if ((stats[0] != 14) && (stats[0] != 15) && (stats[0] != 18)
                && (stats[0] != 8) && !Game.isInRect(posX, posY,
                Game.viewport[0] - 10240, Game.viewport[1] - 10240,
                Game.viewport[2] + 10240, Game.viewport[3] + 10240)
                && !Game.player.isSpecialA()) {
            stats[17] = 0;
            if (stats[0] == 20) {
                // stats[1] is in whole units while posX carries 8 fraction bits, hence the shift.
                // The actor snaps to whichever viewport edge lies on the far side of stats[1].
                if (stats[1] < posX >> 8) {
                    posX = Game.viewport[2];
                } else {
                    posX = Game.viewport[0];
                }
                stats[17] = 1;
            }
            state = 2;
            return;
        }
        int stepX = stats[3];
        // A running HUD sprite adds its speed to the step, but a nonzero globalDelta replaces that
        // result rather than adding to it. With stats[3] = 512 and speed 1 the step is 768; with
        // globalDelta 2 it is 1024 either way.
        if (Game.hudTrack != null && Game.hudTrack.sharesMove) {
            stepX = stats[3] + (Game.hudTrack.moveDelta << 8);
        }
        if (Game.globalDelta != 0) {
            stepX = stats[3] + (Game.globalDelta << 8);
        }
        // Game.timing must be nonzero. Integer division drops the remainder each call, so a step
        // of 768 with timing 5 moves 153.
        posX += stepX / Game.timing;
        posY += stats[4] / Game.timing;
        if (stats[0] == 8) {
            Game.spawnActor(posX, posY, 2, 79);
        }
        // Both ends of the segment in stats[8..11] move by the same amount, so its length stays
        // fixed. The debug line in paintSelection draws it.
        stats[10] += stepX / Game.timing;
        stats[11] += stats[4] / Game.timing;
        stats[8] += stepX / Game.timing;
        stats[9] += stats[4] / Game.timing;
        altitude -= 256 / Game.timing;
        int distance = Game.distance(posX, posY, stats[5], stats[6]);
        // The trail point in stats[5,6] only follows once it is more than 70 away. Until then it
        // stays behind, which is what paintSelection uses to tell that the actor has moved.
        if (distance > 70) {
            stats[5] += stepX / Game.timing;
            stats[6] += stats[4] / Game.timing;
        }
        if ((stats[0] == 10) || (stats[0] == 9)) {
            int anchorX = 0, anchorY = 0, reach = 0;
            distance = Game.distance(stats[1] << 8, stats[2] << 8, posX, posY);
            // Reach and anchor come from an assist target of type 6 or from a stunned player's
            // owner. Otherwise reach stays 0, so any distance of 0 or more ends the flight and
            // places the actor at (0, 0).
            if ((Game.player.assistTarget != null)
                    && (Game.player.assistTarget.type == 6)) {
                reach = Game.player.assistTarget.stats[7];
                anchorX = Game.player.assistTarget.stats[5];
                anchorY = Game.player.assistTarget.stats[6];
            } else {
                if (Game.player.isStunned()) {
                    reach = Game.player.owner.stats[4];
                    anchorX = Game.player.owner.posX;
                    anchorY = Game.player.owner.posY;
                }
            }
            if (distance >= reach) {
                posX = anchorX;
                posY = anchorY;
                stats[17] = 0;
                state = 2;
                return;
            }
        } else if ((stats[0] == 12) || (stats[0] == 14)
                || (stats[0] == 15)) {
            if (posY >= stats[16]) {
                state = 2;
                posX = stats[15];
                posY = stats[16];
                return;
            }
        } else if (stats[0] == 19) {
            if ((distance = Game.distance(stats[1] << 8, stats[2] << 8, posX, posY))
                    > 160) {
                stats[17] = 0;
                state = 2;
                return;
            }
        } else if (stats[0] == 21) {
            if (posY <= stats[16]) {
                state = 2;
                posY = stats[16];
                return;
            }
        }
    }

    /**
     * Returns a bit set: 2 for kinds 5 and 6, 1 for kind 0, and 0 for every other kind.
     */
    private int getTypeFlags() {
        if ((stats[0] == 5) || (stats[0] == 6)) {
            return 2;
        } else if (stats[0] == 0) {
            return 1;
        }
        return 0;
    }

    private void updateShotState() {
        switch (state) {
            case 0:
                // The start point is recorded and the segment end advanced once, so stats[10,11]
                // leads stats[8,9] by one step before movement begins.
                stats[5] = posX;
                stats[6] = posY;
                state = 1;
                int stepX = stats[3];
                if (Game.hudTrack != null && Game.hudTrack.sharesMove) {
                    stepX = stats[3] + (Game.hudTrack.moveDelta << 8);
                }
                if (Game.globalDelta != 0) {
                    stepX = stats[3] + (Game.globalDelta << 8);
                }
                stats[10] += stepX / Game.timing;
                stats[11] += stats[4] / Game.timing;
                break;
            case 1:
                updateFlight();
                break;
            case 2:
                // Flag 32768 keeps the actor parked in state 2 without stopping it or spawning an
                // end effect.
                if ((flags & 32768) != 0) {
                    break;
                }
                destroy();
                switch (stats[0]) {
                    case 0:
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 10:
                    case 11:
                    case 13:
                    case 17:
                    case 22:
                        // stats[17] chooses the end effect: 0 gives an attached effect 0, shown
                        // only if stats[13] is a wall (2), soft ground or a unit hit (14); 2 gives
                        // effect 17; 3 gives effect 24; any other value gives none.
                        if (stats[17] == 0) {
                            if (stats[13] != 2 && !isSoftTerrain(stats[13])) {
                                break;
                            }
                            Game.spawnActor(posX, posY, 7, 0).attachTo(this);
                            break;
                        } else if (stats[17] == 2) {
                            Game.spawnActor(posX, posY, 7, 17);
                            break;
                        } else if (stats[17] == 3) {
                            Game.spawnActor(posX, posY, 7, 24);
                        }
                        return;
                    case 8:
                    case 20:
                        queueMove(posX, posY, -1, false, true, false, 18);
                        return;
                    case 18:
                        queueMove(posX, posY, -1, false, false, false, 23);
                        return;
                    case 19:
                        Game.spawnActor(posX, posY, 7, 0);
                        return;
                    default:
                        return;
                }
                break;
            case 3:
                break;
            case 4:
                target.setFrame(0, 1);
                // Applies stats[7] as damage and lowers it by 20 each call. Starting at 50, it
                // deals 50, 30 and 10, then moves to state 2.
                if (stats[7] <= 0) {
                    state = 2;
                } else {
                    Game.applyDamage(target, 0, stats[7]);
                    stats[7] -= 20;
                }
                break;
            default:
                break;
        }
    }

    private void paintSelection(Graphics graphics, int pass) {
        if (Game.containsPoint(posX, posY, Game.viewport)
                && (stats[5] != posX || stats[6] != posY)) {
            paintTarget(graphics, pass);
            if (Game.showDebug) {
                int x1 = Game.toScreenX(stats[8]);
                int y1 = Game.toScreenY(stats[9]);
                int x2 = Game.toScreenX(stats[10]);
                int y2 = Game.toScreenY(stats[11]);
                Game.setColor(16711680);
                Game.drawLine(x1, y1, x2, y2);
            }
        }
    }

    private void paintTarget(Graphics graphics, int pass) {
        if (spriteC != null) {
            // Pass 24 draws a 120-long arc toward angle stats[14]. Passes 4, 9 and 14 draw
            // nothing, and every other pass draws a 40-long line.
            if (pass == 24) {
                syncScreenFromPos();
                int endX = screenX + Game.fromFixed(120 * Game.cos(stats[14]));
                int endY = screenY + Game.fromFixed(120 * Game.sin(stats[14]));
                Game.drawArc(graphics, 4, screenX, screenY, endX, endY, 16711680,
                        191, 191);
            } else {
                if (pass == 4) {
                    return;
                }
                if (pass == 9) {
                    return;
                }
                if (pass == 14) {
                    return;
                }
                syncScreenFromPos();
                int endX = screenX + Game.fromFixed(40 * Game.cos(stats[14]));
                int endY = screenY + Game.fromFixed(40 * Game.sin(stats[14]));
                Game.setColor(255, 204, 0);
                Game.drawLine(screenX, screenY, endX, endY);
            }
        }
    }

    private void updateHoming() {
        int targetX = stats[1] << 8;
        int targetY = stats[2] << 8;
        stats[3]++;
        if (moveToward(targetX, targetY, 7680)) {
            queueMove(posX, posY, -1, false, true, false, 62);
            destroy();
        } else {
            // Spawns effect 4 on every call until the actor faces the target within 7680.
            if (stats[3] % 1 == 0) {
                Game.spawnActor(posX, posY, 6, 4);
            }
        }
    }

    public final void setupLevel(int value) {
        setAction(95);
        stats[0] = 0;
        stats[1] = 1;
        stats[2] = value;
        stats[3] = 800;
        stats[4] = 480;
    }

    private void updateStart() {
        if (stats[1] == 1) {
            screenX = 0;
            screenY = 0;
            syncPosFromScreen();
        }
    }

    boolean updateSheet2Effect() {
        switch (stats[1]) {
            case 0:
                // step along the curve through stats[4..9]; stats[2] is the progress
                Game.curvePoint(stats[4], stats[5], stats[6], stats[7],
                        stats[8], stats[9], stats[2] * Game.curveScale / 16);
                screenX = Game.curveX;
                screenY = Game.curveY;
                syncPosFromScreen();
                stats[2]++;
                if (stats[2] > 16) {
                    queueMove(posX, posY, -1, false, true, false, 1);
                    destroy();
                }
                return false;

            case 1:
                deltaX = 0;
                velocityY = 0;
                updateBox(0);
                if (!Game.isEmptyBox(bodyBox)) {
                    if (Game.boxesOverlap(bodyBox, Game.player.bodyBox)) {
                        applyEffect(Game.player, 70, 2, 0, 0, 2);
                        Player2.setHurtBlink(5);
                    }
                    hitArea(70, 2, false);
                }
                return true;

            case 2:
            case 8:
            case 43:
                return true;

            case 10:
                setFrame(10, -1);
                posX = Game.player.owner.posX;
                posY = Game.player.owner.posY;
                return true;

            case 11:
            case 15:
            case 16:
                setFrame(stats[1], -1);
                hitArea(20, 1, true);
                if (!Game.boxesOverlap(bounds, Game.viewport)) {
                    destroy();
                }
                return false;

            case 18:
                hitArea(70, 4, true);
                return true;
            case 19:
                hitArea(50, 4, true);
                return true;
            case 24:
            case 25:
            case 40:
            case 44:
                // An 8-step curve in screen coordinates, after which 25 becomes 27, 24 becomes 26
                // (stepping action back by one), 40 becomes 41 and 44 becomes 45.
                if (stats[2] > 8) {
                    if (stats[1] == 25) {
                        stats[1] = 27;
                        setFrame(27, 1);
                        spriteC.setAnimation(23, -1);
                    } else if (stats[1] == 24) {
                        stats[1] = 26;
                        setFrame(26, 1);
                        spriteC.setAnimation(23, -1);
                        setAction(action - 1);
                    } else if (stats[1] == 40) {
                        stats[1] = 41;
                        setFrame(41, 1);
                    } else if (stats[1] == 44) {
                        stats[1] = 45;
                        setFrame(45, 1);
                    }
                    return false;
                } else {
                    Game.curvePoint(Game.toScreenX(stats[4]),
                            Game.toScreenY(stats[5]), Game.toScreenX(stats[6]),
                            Game.toScreenY(stats[7]), Game.toScreenX(stats[8]),
                            Game.toScreenY(stats[9]), stats[2] * Game.curveScale / 8);
                    screenX = Game.curveX;
                    screenY = Game.curveY;
                    syncPosFromScreen();
                    stats[2]++;
                }
                return false;
            case 26:
            case 27:
                if (sprite.isFinished()) {
                    queueMove(posX, posY, -1, false, true, false, 23);
                    destroy();
                    clearVelocity();
                }
                return false;
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
                // shift the trail entries (three values each) one slot back
                for (int slot = 4; slot != 0; slot--) {
                    int offset = slot * 3;
                    stats[10 + offset + 0] = stats[10 + offset - 3 + 0];
                    stats[10 + offset + 0]++;
                    if (stats[10 + offset + 0] >= 30) {
                        stats[10 + offset + 0] = 30;
                    }
                    stats[10 + offset + 1] = stats[10 + offset - 3 + 1];
                    stats[10 + offset + 2] = stats[10 + offset - 3 + 2];
                }
                if (stats[2] <= 20
                        && !Game.boxesOverlap(Game.player.bodyBox, bounds)) {
                    // A negative stats[2] is a pre-roll: it rises by two per call, and velocities
                    // are zeroed only if it lands exactly on 0 between the increments. From -1
                    // that happens (-1, 0, 1); from -2 it does not (-2, -1, 0), and the next call
                    // takes the curve branch.
                    if (stats[2] < 0) {
                        integrate();
                        stats[2]++;
                        if (stats[2] == 0) {
                            deltaX = 0;
                            velocityY = 0;
                        }
                        stats[2]++;
                    } else {
                        Game.curvePoint(Game.toScreenX(stats[4]),
                                Game.toScreenY(stats[5]), Game.toScreenX(stats[6]),
                                Game.toScreenY(stats[7]), Game.toScreenX(stats[8]),
                                Game.toScreenY(stats[9]), stats[2] * Game.curveScale / 20);
                        screenX = Game.curveX;
                        screenY = Game.curveY;
                        syncPosFromScreen();
                        stats[10] = 28;
                        stats[11] = posX;
                        stats[12] = posY;
                        // deltaX counts curve steps here. After three steps velocityY ramps by one
                        // per call up to 4, and it is never below 1, so progress always advances.
                        // From stats[2] = 0 it goes 1, 2, 3, 5, 8, 12, 16, 20, then exits past 20.
                        deltaX++;
                        if (deltaX > 3) {
                            velocityY++;
                            if (velocityY >= 4) {
                                velocityY = 4;
                            }
                        }
                        if (velocityY <= 0) {
                            velocityY = 1;
                        }
                        stats[2] += velocityY;
                        // The sprite faces along the first control leg (stats[4,5] to stats[6,7])
                        // for the first half of the curve and toward the end point stats[8,9]
                        // after it.
                        if (stats[2] <= 10) {
                            sprite.setAnimation(
                                    31 + getFacingIndex(Game.angleOf(
                                            stats[6] - stats[4],
                                            stats[7] - stats[5])), -1);
                        } else {
                            sprite.setAnimation(
                                    31 + getFacingIndex(Game
                                    .angleOf(stats[8] - posX,
                                    stats[9] - posY)), -1);
                        }
                    }
                    return false;
                } else {
                    queueMove(posX, posY, -1, false, false, false, 22);
                    destroy();
                }
                return false;
            case 41:
                if (sprite.isFinished()) {
                    queueOrder(posX, posY, 0, true, true, true, false);
                }
                return false;
            case 45:
                if (sprite.isFinished()) {
                    queueMove(posX, posY, -1, false, true, false, 46);
                    destroy();
                }
                return false;
            case 47:
                if (target != null && target.type == 22) {
                    syncPosFromScreen();
                }
                return true;
            case 48:
                if (target != null) {
                    if (target.type == 7
                            && target.target != null
                            && (target.target.flags & 32768) == 0) {
                        syncPosFromScreen();
                    }
                    integrate();
                    syncScreenFromPos();
                    // Falls until it reaches the target's y, then lands exactly on it. The
                    // follow-up is 57 when the target has its own target and 49 otherwise.
                    if (posY < target.posY) {
                        return false;
                    }
                    posY = target.posY;
                    if ((target != null) && (target.target != null)) {
                        queueMove(target.posX, target.posY, -1, false,
                                false, false, 57);
                    } else {
                        queueMove(target.posX, target.posY, -1, false,
                                false, false, 49);
                    }
                    target.stats[2] = -2;
                }
                // Runs even when target is null.
                destroy();
                return false;
            case 49:
            case 57:
                updateBox(0);
                if (bodyBox[0] != bodyBox[2]) {
                    for (int index = 0; index < Game.unitCount; index++) {
                        Game.units[index].updateBox(1);
                        if (Game.boxesOverlap(bodyBox, Game.units[index].feetBox)) {
                            applyEffect(Game.units[index], 70, 2, 0, 0, 2);
                        }
                    }
                }
                return true;
            case 52:
            case 54:
                break;
            case 53:
                screenX = stats[4];
                syncPosFromScreen();
                integrate();
                // A negative stats[2] moves the screen x left by 8 per call. From 0 it counts to 8
                // and then switches to 55.
                if (stats[2] >= 0) {
                    if (stats[2]++ >= 8) {
                        stats[1] = 55;
                        setFrame(55, 1);
                    }
                } else {
                    stats[4] -= 8;
                }
                if (Game.boxesOverlap(bounds, Game.player.feetBox)) {
                    queueMove(posX, posY, -1, false, true, false, 1);
                } else if (posX >= Game.viewport[0]
                        && posY <= Game.viewport[3]) {
                    break;
                }
                destroy();
                break;
            case 55:
                screenX = stats[4];
                stats[4] -= 4;
                syncPosFromScreen();
                if (sprite.isFinished()) {
                    stats[2] = -1;
                    stats[1] = 53;
                    setFrame(53, 1);
                    setAction(Game.player.action);
                    // Returns to 53 in the sliding mode (stats[2] = -1) and halves the vertical
                    // speed.
                    velocityY >>= 1;
                }
                break;
            case 61:
                int step = sprite.getFrameTicks() << 1;
                // Sprite speed must be nonzero. With speed 5 the fade gains 25 per call and is
                // capped at 255 on the eleventh call.
                Game.fade += 255 / step;
                if (Game.fade >= 255) {
                    Game.fade = 255;
                }
                if (sprite.isFinished()) {
                    destroy();
                }
                return true;
            case 62:
                hitArea(700, 2, false);
                return true;
            case 65:
                if (--stats[2] <= 0) {
                    destroy();
                    queueMove(posX, posY, -1, false, false, false, 66);
                }
                return true;
            case 67:
                if (stats[2] <= 8) {
                    Game.curvePoint(Game.toScreenX(stats[4]),
                            Game.toScreenY(stats[5]), Game.toScreenX(stats[6]),
                            Game.toScreenY(stats[7]), Game.toScreenX(stats[8]),
                            Game.toScreenY(stats[9]), stats[2] * Game.curveScale / 8);
                    screenX = Game.curveX;
                    screenY = Game.curveY;
                    syncPosFromScreen();
                    stats[2]++;
                } else {
                    stats[1] = 68;
                    setFrame(68, 1);
                    setAction(action - 1);
                }
                return false;
            case 68:
            case 71:
                if (sprite.isFinished()) {
                    queueCommand(posX, posY, -1, false, false, false, 0);
                }
                return true;
            case 70:
                // Holds at stats[4,5] for four calls when starting from 0, then moves to 71.
                if (stats[2] <= 3) {
                    posX = stats[4];
                    posY = stats[5];
                    stats[2]++;
                } else {
                    stats[1] = 71;
                    setFrame(71, 1);
                }
                return false;
            case 79:
                if (isIdleAnim()) {
                    destroy();
                }
                return true;
            default:
                hitArea(70, 2, true);
                return true;
        }
        return false;
    }

    final void updateAction() {
        switch (stats[0]) {
        case 0:
            switch (stats[1]) {
            case 0:
                // The target must still be alive, in state 17 or 23, and findable by its id, or
                // this actor is removed.
                if (target == null || isFinished(target) || (target.state != 17 && target.state != 23) ||
                    Game.findActor(target.id) == null) {
                    destroy();
                }
                break;
            case 4:
                // These cases return early and skip the sprite-finished check at the end, so they
                // are never destroyed by it.
                return;
            }
            break;
        case 2:
            if (!updateSheet2Effect()) {
                return;
            }
            break;
        case 6:
            // This case always returns, so its only exits are the finished sprite or leaving the
            // screen.
            if (sprite.isFinished() || !Game.boxesOverlap(bounds, Game.viewport)) {
                destroy();
            }
            return;
        case 7:
            switch (getSpriteIndex()) {
            case 1:
                updateBox(0);
                Game.player.updateBox(1);
                if (!Game.isEmptyBox(bodyBox) && Game.boxesOverlap(bodyBox, Game.player.feetBox)) {
                    Game.player.takeDamage(null, 2, 0);
                }
                break;
            }
            if (!Game.boxesOverlap(bounds, Game.viewport)) {
                destroy();
            }
            break;
        case 9:
        case 38:
        case 39:
            return;
        case 45:
            if (getSpriteIndex() == 0) {
                hitArea(0, 11, false);
            }
            break;
        case 54:
            switch (stats[1]) {
            case 0:
                hitArea(0, 10, false);
                break;
            }
            break;
        }
        // For every case that breaks out of the switch, a missing or finished sprite removes the
        // actor.
        if (sprite == null || sprite.isFinished()) {
            destroy();
        }
    }

    public static boolean canAttackAny() {
        return true;
    }

    public final boolean hasEnemy() {
        if (stats[9] != -1) {
            return true;
        }
        return false;
    }

    public final void findTargets() {
        currentTarget = null;
        if (spriteC == null) {
            int spriteIndex = Game.spriteIds[22];
            spriteC = new Sprite(Game.spriteSheets[spriteIndex], 0, 0);
            spriteC.setAnimation(20, -1);
        }
        // Attackers only look within 320 and defenders within 640. With nothing in range, both
        // indices stay -1 and currentTarget stays null.
        int bestDist = 320;
        int bestDefendDist = 640;
        stats[9] = -1;
        stats[10] = -1;
        // stats[9] and stats[10] hold indices into Game.units, not references. They are only
        // meaningful until that array is rebuilt.
        for (int unitIndex = 0; unitIndex < Game.unitCount; unitIndex++) {
            Actor other = Game.units[unitIndex];
            if (other != null) {
                int dist = Game.distance(other.posX, other.posY, posX, posY);
                // The attacker states (1, 2) and defender states (5, 6, 7) are disjoint, so at
                // most one of these branches can apply to an actor. The comparisons use strict <,
                // so on equal distance the lower index wins.
                if (isAttacker() && (other.type == 27 && other.canAttackNow() || other.type == 12 && !isFinished(other))) {
                    if (dist < bestDist && canAttackAny()) {
                        bestDist = dist;
                        stats[9] = unitIndex;
                        // While the player controls this actor, each nearer attacker pick also
                        // becomes the player's locked target.
                        if (isMine()) {
                            Game.player.lockedTarget = other;
                        }
                    }
                } else if (isDefender() &&
                           (other.type == 27 && other.canAttackNow() ||
                            other.type == 12 && !isFinished(other)) &&
                           dist < bestDefendDist) {
                    bestDefendDist = dist;
                    stats[10] = unitIndex;
                    currentTarget = other;
                }
            }
        }
    }

    public final boolean frameInRange(int base) {
        int animIndex = spriteC.animationIndex;
        // Each animation group is 8 consecutive ids. For example, base 20 matches 20 through 27.
        // spriteC must already exist.
        if (animIndex >= base && animIndex < base + 8) {
            return true;
        }
        return false;
    }

    public final boolean isMine() {
        if (Game.player.assistTarget == this) {
            return true;
        }
        return false;
    }

    final Actor getTarget() {
        // A player-controlled defender never reports a target, so turnToward falls back to the
        // movement heading.
        if (stats[9] != -1 && (!isMine() || !isDefender())) {
            return Game.units[stats[9]];
        }
        return null;
    }

    public final int pickDirection(int base, int angle) {
        int index = -1;
        if (Game.abs(angle - Angles.up) <= Angles.tolerance) {
            index = base;
            stats[7] = Angles.up;
        } else if (Game.abs(angle - Angles.right) > Angles.tolerance &&
                   Game.abs(angle - Angles.full) > Angles.tolerance) {
            if (Game.abs(angle - Angles.down) <= Angles.tolerance) {
                index = base + 2;
                stats[7] = Angles.down;
            } else if (Game.abs(angle - Angles.left) <= Angles.tolerance) {
                index = base + 3;
                stats[7] = Angles.left;
            }
        } else {
            // Angles within tolerance of either Angles.right or Angles.full give base + 1, so the
            // wrap point counts as right. An angle matching no direction returns -1 and leaves
            // stats[7] unchanged.
            index = base + 1;
            stats[7] = Angles.right;
        }
        return index;
    }

    public final void turnToward() {
        int targetAngle = 0;
        Actor targetActor = getTarget();
        targetAngle = stats[6];
        if (targetActor != null) {
            targetAngle = angleTo(targetActor, 0, 0);
        }
        if (targetAngle != stats[7]) {
            int elapsed = Game.elapsed;
            int step;
            // turn the shorter way round, scaled by elapsed milliseconds
            step = ((targetAngle - stats[7] + Angles.full) % Angles.full) > Angles.left ? -1 : 1;
            // The multiplications run before the division by 1000, so short frames still turn.
            // With turnRate 90 and 50 ms elapsed, 90 * 50 / 1000 gives 4 instead of truncating to
            // 0 per unit.
            stats[7] += step * Tuning.turnRate * elapsed / 1000;
            // A negative step can take the heading below zero. Adding Angles.full before the
            // modulo brings it back into [0, Angles.full).
            stats[7] = (stats[7] + Angles.full) % Angles.full;
        }
    }

    public final boolean isAttacker() {
        if (state != 1 && state != 2) {
            return false;
        }
        return true;
    }

    public final boolean isDefender() {
        if (state != 5 && state != 6 && state != 7) {
            return false;
        }
        return true;
    }

    public final void retreat() {
        queueMove(Game.player.aimX, Game.player.aimY, -1, false, true, false, 62);
    }

    public final void pursue() {
        turnToward();
        int zone = zoneOf(stats[7]);
        if (frameInRange(20)) {
            if (hasEnemy()) {
                setSpriteAnim(spriteC, 36, 1, zone);
            } else {
                setSpriteAnim(spriteC, 20, -1, zone);
            }
        } else if (frameInRange(36)) {
            if (spriteC.isFinished()) {
                if (hasEnemy()) {
                    setSpriteAnim(spriteC, 36, 1, zone);
                } else {
                    setSpriteAnim(spriteC, 44, 1, zone);
                }
            } else {
                updateBox(2);
                if (Game.isEmptyBox(muzzleBox)) {
                    return;
                }
                Game.spawnProjectile(4, stats[7], muzzleBox[0], muzzleBox[1],
                       getAction(), posX, posY, true, 0, flags|0x200);
            }
        } else if (frameInRange(44) && spriteC.isFinished()) {
            if (hasEnemy()) {
                setSpriteAnim(spriteC, 36, 1, zone);
            } else {
                setSpriteAnim(spriteC, 20, -1, zone);
            }
        }
    }

    public static int getSearchRadius() {
        return 1024;
    }

    public final void act() {
        int oldX = posX;
        int oldY = posY;
        int away = 0;
        // Actors 320 or more from the player skip movement entirely, and their displacement is
        // treated as zero.
        if (!isMine() && Game.distance(Game.player, this) >= 320) {
            away = 1;
        }
        int stateCode = -1;
        int dx, dy;
        if (away == 0) {
            if (isMine()) {
                // Only the first held key in this order applies, so the player-driven actor never
                // moves diagonally.
                clearVelocity();
                if (Game.isKeyHeld(1028)) {
                    velocityY = -1024;
                } else if (Game.isKeyHeld(2304)) {
                    velocityY = 1024;
                } else if (Game.isKeyHeld(4112)) {
                    deltaX = -1024;
                } else if (Game.isKeyHeld(8256)) {
                    deltaX = 1024;
                }
                moveWithCollision();
            } else {
                stateCode = stepPath(getSearchRadius(), Game.tickMs);
            }
            dx = posX - oldX;
            dy = posY - oldY;
        } else {
            dx = 0;
            dy = 0;
        }
        // The step is undone, not shortened. The actor keeps its position from before this tick.
        if (!isMine() && anyStateMatch(this, Game.player)) {
            int[] otherPath;
            updateBox(1);
            // undo the step if any corner of the player's box lies inside this one
            if (Game.containsPoint((otherPath = Game.player.feetBox)[0],
                       otherPath[1], this.feetBox) ||
                Game.containsPoint(otherPath[0], otherPath[3], this.feetBox) ||
                Game.containsPoint(otherPath[2], otherPath[1], this.feetBox) ||
                Game.containsPoint(otherPath[2], otherPath[3], this.feetBox)) {
                posX -= dx;
                posY -= dy;
                dx = 0;
                dy = 0;
            }
            Game.submitBox(this.feetBox);
        }
        // The heading comes from the displacement after any undo, so a blocked actor records a
        // zero move.
        stats[6] = Game.angleOf(dx, dy);
        if (dx == 0 && dy == 0) {
            playAnim(15, -1);
        } else if (Game.abs(dx) >= Game.abs(dy)) {
            if (dx > 0) {
                playAnim(18, -1);
            } else {
                playAnim(18, -1);
            }
        } else {
            playAnim(16, -1);
        }
        if (isMine()) {
            if (Game.isKeyPressed(524288)) {
                Game.clearKeys();
                setOperatedState(3);
                return;
            }
        } else {
            if (stateCode == 1) {
                setOperatedState(2);
            }
            // stateCode 2 from stepPath is the only point where the item's width code takes
            // effect.
            if (pathNode != null && stateCode == 2) {
                attachToIndex(pathNode.speed, false);
                if (pathNode.kind == 4) {
                    placeEffect(146);
                    Game.pickupActive = true;
                    if (Game.isKeyPressed(524288) &&
                        !isDefender()) {
                        Game.clearKeys();
                        setOperatedState(3);
                        deactivateChild();
                        Game.pickupActive = false;
                        return;
                    }
                } else if (pathNode.kind == 6) {
                    // Handing control to the player sets assistTarget, after which isMine() is
                    // true for this actor.
                    if (!isDefender()) {
                        Game.player.clearVelocity();
                        Game.player.setActionState(20);
                        Game.player.assistTarget = this;
                        Game.clearKeys();
                        setOperatedState(3);
                        return;
                    }
                } else if (pathNode.kind == 5) {
                    if (!isAttacker()) {
                        setOperatedState(4);
                        return;
                    }
                } else {
                    if (pathNode.kind == 7) {
                        return;
                    }
                    // This clears a pickup flag left by an earlier width-4 item once a different
                    // item is reached. Width 7 returns first and leaves the flag as it is.
                    if (Game.pickupActive &&
                        pathNode.kind != 4) {
                        Game.pickupActive = false;
                    }
                }
            }
        }
    }

    public final void setOperatedState(int newState) {
        switch (newState) {
        case 1:
            updateBox(0);
            setSpriteAnim(spriteC, 20, 1, 0);
            break;
        case 2:
            flags = 0;
            updateBox(0);
            updateBox(1);
            playAnim(15, -1);
            break;
        case 3:
            updateBox(1);
            playAnim(106, 1);
            setSpriteAnim(spriteC, 20, 1, 0);
            break;
        case 4:
            updateBox(1);
            playAnim(15, 1);
            setSpriteAnim(spriteC, 92, 1, 0);
            spriteB = null;
            break;
        case 5:
            if (isMine()) {
                Game.player.setAimMode(0);
            } else {
                if (!isDefender()) {
                    Game.player.aimX = posX +
                                  240 * Game.cos(stats[7]);
                    Game.player.aimY = posY +
                                  240 * Game.sin(stats[7]);
                    Game.player.aimCooldown = 0;
                }
            }
            updateBox(1);
            setSpriteAnim(spriteC, 102, 1, 0);
            break;
        case 6:
            updateBox(1);
            int pick =
                pickDirection(94, stats[7]);
            spriteC.setAnimation(pick, 1);
            break;
        case 7:
            updateBox(1);
            pick =
                pickDirection(98, stats[7]);
            spriteC.setAnimation(pick, 1);
            break;
        case 8:
            playAnim(107, 1);
            break;
        case 9:
            playAnim(15, -1);
            if (isAttacker()) {
                int zone =
                    zoneOf(stats[7]);
                setSpriteAnim(spriteC, 20, 1, zone);
            } else {
                pick = pickDirection(102, stats[7]);
                spriteC.setAnimation(pick, 1);
            }
            break;
        }
        // The state is assigned only after the switch, so isAttacker() and isDefender() inside the
        // entry cases still see the previous state. Case 9 picks its death animation from the
        // state the actor is leaving.
        state = newState;
    }

    public final void updateOperated() {
        // Health at or below zero forces state 9 once. States 9 and 10 are excluded so the death
        // entry isn't replayed every tick.
        if (stats[1] <= 0 && state != 9 && state != 10) {
            setOperatedState(9);
        }
        if (isMine() && isAttacker()) {
            Game.player.lockedTarget = null;
        }
        switch (state) {
        case 0:
            if (spriteC == null) {
                int spriteIndex =
                    Game.spriteIds[22];
                spriteC =
                    new Sprite(Game.spriteSheets[spriteIndex], 0,
                               0);
                spriteC.setAnimation(20);
            }
            playAnim(15, -1);
            // A stats[3] other than -1 is expected to name an existing node, since its timer is
            // reset without a null check.
            if (stats[3] != -1) {
                pathNode = findNode(stats[3]);
                pathNode.resetTimer();
                playAnim(15, -1);
            }
            // An actor without an item that isn't player-controlled goes to state 2, which aims
            // and fires but never calls act() to move.
            if (pathNode == null &&
                !isMine()) {
                setOperatedState(2);
                return;
            }
            addFlags(12);
            setOperatedState(1);
            return;
        case 1:
            act();
            findTargets();
            pursue();
            return;
        case 2:
            findTargets();
            pursue();
            Game.submitBox(feetBox);
            return;
        case 3:
            updateBox(1);
            Game.submitBox(feetBox);
            if (getSpriteIndex() == 106) {
                if (sprite.isFinished()) {
                    playAnim(108, -1);
                    setSpriteAnim(spriteC, 88, 1,
                                  0);
                    return;
                }
            } else if (getSpriteIndex() == 108 &&
                       spriteC.isFinished()) {
                setOperatedState(5);
                return;
            }
            break;
        case 4:
            updateBox(1);
            Game.submitBox(feetBox);
            if (spriteC.isFinished()) {
                setOperatedState(1);
                return;
            }
            break;
        case 5:
            updateBox(1);
            Game.submitBox(feetBox);
            int pick = pickDirection(102, Game.angleOf(Game.player.aimX -
                                                 posX,
                                                 Game.player.aimY -
                                                 posY));
            if (spriteC.animationIndex != pick) {
                spriteC.setAnimation(pick, -1);
            }
            if (Game.player.aimCooldown > 0) {
                Game.player.aimCooldown -= Game.tickMs;
            }
            findTargets();
            if (currentTarget != null &&
                Game.player.aimCooldown <= 0) {
                Game.player.aimX =
                    currentTarget.posX;
                Game.player.aimY = currentTarget.posY;
                pickDirection(102,
                              Game.angleOf(Game.player.aimX -
                                           posX,
                                           Game.player.aimY -
                                           posY));
                setOperatedState(6);
                // Retargeting is throttled to once per 2000 ms of tickMs while in state 5.
                Game.player.aimCooldown = 2000;
            } else if (isMine()) {
                if (Game.isKeyPressed(524288)) {
                    Game.clearKeys();
                    setOperatedState(8);
                }
            } else if (currentTarget == null) {
                Game.clearKeys();
                setOperatedState(4);
                if (pathNode != null) {
                    pathNode.timer = 0;
                }
            }
            // This runs even after a retarget above in the same tick, so all-idle overrides the
            // new aim state.
            if (!isMine() && areAllIdle()) {
                setOperatedState(4);
                if (pathNode != null) {
                    pathNode.timer = 0;
                    return;
                }
            }
            break;
        case 6:
            updateBox(1);
            Game.submitBox(feetBox);
            if (spriteC.isFinished()) {
                setOperatedState(7);
                return;
            }
            break;
        case 7:
            updateBox(1);
            Game.submitBox(feetBox);
            updateBox(2);
            if (!Game.isEmptyBox(muzzleBox)) {
                retreat();
            }
            if (spriteC.isFinished()) {
                setOperatedState(5);
                return;
            }
            break;
        case 8:
            if (isSpriteValid()) {
                setOperatedState(4);
                return;
            }
            break;
        case 9:
            // Health is pinned to 0, and the actor moves to state 10, which this switch has no
            // case for.
            stats[1] = 0;
            queueMove(posX, posY, -1, false, true, false,
                      5);
            setOperatedState(10);
            break;
        }
    }

    private void playAnim(int anim, int flag) {
        setFrame(anim, flag);
    }

    public final boolean isFlagged() {
        if (stats[4] == 1) {
            return true;
        }
        return false;
    }

    public final boolean isIdleAnim() {
        if (getSpriteIndex() == 0) {
            return true;
        }
        return false;
    }

    public final boolean isMoving() {
        if (getSpriteIndex() == 1) {
            return true;
        }
        return false;
    }

    public final void updateSelection() {
        setSelected(Game.player.isSelecting());
    }

    public final void setSelected(boolean selected) {
        if (selected) {
            // The guard keeps repeated selection calls from overwriting the saved action with 95,
            // so deselection restores the original.
            if (action != 95) {
                stats[3] = action;
                setAction(95);
            }
        } else if (action == 95) {
            action = stats[3];
        }
    }

    public final void attackNearby() {
        if (!anyStateMatch(this, Game.player)) {
            return;
        }
        updateBox(0);
        int[] testPath = Game.player.feetBox;
        // Some player states use the alternate box for hits instead of the feetBox.
        if (Game.player.usesAltBox()) {
            testPath =
                Game.player.bodyBox;
        }
        if (Game.boxesOverlap(bodyBox, testPath)) {
            Game.player.takeDamage(this, 30, 3);
        }
        for (int unitIndex = 0; unitIndex < Game.unitCount; unitIndex++) {
            Actor other = Game.units[unitIndex];
            if (other.type == 27 &&
                !isFinished(other) &&
                !other.hasFlag(64)) {
                other.updateBox(1);
                if (Game.boxesOverlap(bodyBox, other.feetBox)) {
                    // The last two arguments push the victim away from this actor along the line
                    // between their centres.
                    applyEffect(other, 10, 3,
                                other.posX - posX,
                                other.posY - posY, -1);
                }
            }
        }
    }

    /**
     * Only this path records previousState. setOperatedState does not touch it.
     */
    public final void changeState(int newState) {
        previousState = state;
        state = newState;
    }

    public final void updateOrders() {
        if (isHidden()) {
            return;
        }
        updateSelection();
        switch (state) {
        case 0:
            pathNode =
                findNode(stats[2]);
            if (pathNode != null) {
                pathNode.resetTimer();
                changeState(2);
                return;
            }
            changeState(1);
            break;
        case 1:
            attackNearby();
            break;
        case 2:
            attackNearby();
            // Here stats[1] is passed as the search distance, unlike act(), which uses the fixed
            // 1024.
            stepPath(stats[1], Game.tickMs);
            break;
        }
    }

    final void updateCameraZone() {
        boolean hit = Game.containsPoint(Game.player.posX,
                             Game.player.posY, bounds);
        if (Game.player.state == 20) {
            hit = Game.containsPoint(Game.player.assistTarget.posX,
                         Game.player.assistTarget.posY, bounds);
        }
        // In mode 6 the test uses the cursor. If the cursor is inside, the hit is then taken from
        // the screen centre instead.
        if (Game.currentMode() == 6) {
            if (Game.containsPoint(Game.player.cursorX << 8, Game.player.cursorY << 8,
                       bounds))
                hit = Game.containsPoint(Game.cameraX + 400 << 8,
                             Game.cameraY + 240 << 8, bounds);
            else {
                hit = false;
            }
        }
        // Only one zone can own the camera limits at a time. Leaving the zone releases them and
        // resets the limits.
        if (hit && (Game.hoverZone == null || Game.hoverZone == this)) {
            Game.hoverZone = this;
            // stats[1] is a bit mask of which edges clamp the camera: 1 left, 2 top, 4 right, 8
            // bottom. A clear bit writes 0 for that side.
            if ((stats[1]&1) != 0) {
                Game.cameraLimits[0] = bounds[0] >> 8;
            } else {
                Game.cameraLimits[0] = 0;
            }
            if ((stats[1]&2) != 0) {
                Game.cameraLimits[1] = bounds[1] >> 8;
            } else {
                Game.cameraLimits[1] = 0;
            }
            if ((stats[1]&4) != 0) {
                // The right limit is the zone's right edge in pixels minus the 800-pixel view
                // width. For example, bounds[2] = 409600 gives 1600 - 800 = 800.
                Game.cameraLimits[2] =
                    (bounds[2] >> 8) - 800;
            } else {
                Game.cameraLimits[2] =
                    0;
            }
            if ((stats[1]&8) != 0) {
                // The bottom limit is the bottom edge in pixels minus the 480-pixel view height.
                Game.cameraLimits[3] =
                    (bounds[3] >> 8) -
                    480;
            } else {
                Game.cameraLimits[3] =
                    0;
            }
        } else if (Game.hoverZone == this) {
            Game.hoverZone = null;
            Game.setCameraLimits(Game.cameraLimits);
        }
    }

    private void updateRally() {
        if (!isAwake()) {
            return;
        }
        // A zone takes over only while on screen and no other zone holds the rally. It drops its
        // hold once it leaves the screen.
        if (!Game.boxesOverlap(bounds, Game.viewport) || Game.trackedActor != null &&
            Game.trackedActor != this) {
            if (Game.trackedActor == this) {
                Player2.resetStatics();
                return;
            }
            return;
        }
        Game.trackedActor = this;
        Player2.resetMapLimits();
        // Limits are in pixels, hence the >> 8, and are clamped to the level bounds held in
        // levelInfo.
        if (stats[0] == 0 && Game.player.posX >= posX) {
            Player2.mapLimits[0] = posX >> 8;
            Player2.mapLimits[0] =
                Game.clamp(Player2.mapLimits[0], Game.levelInfo[7],
                          Game.levelInfo[2]);
        } else if (stats[0] == 1 && Game.player.posX <= posX) {
            Player2.mapLimits[2] = posX >> 8;
            Player2.mapLimits[2] =
                Game.clamp(Player2.mapLimits[2], Game.levelInfo[7],
                          Game.levelInfo[2]);
        } else if (stats[0] == 2 && Game.player.posY >= posY) {
            Player2.mapLimits[1] = posY >> 8;
            Player2.mapLimits[1] =
                Game.clamp(Player2.mapLimits[1], Game.levelInfo[9],
                          Game.levelInfo[3]);
        } else if (stats[0] == 3 && Game.player.posY <= posY) {
            Player2.mapLimits[3] = posY >> 8;
            Player2.mapLimits[3] =
                Game.clamp(Player2.mapLimits[3], Game.levelInfo[9],
                          Game.levelInfo[3]);
        }
    }

    private boolean isTriggerReady() {
        // Input must have been live for more than 3 frames, and the held key must match the
        // direction stored in stats[3].
        if (Game.keyHoldTicks > 3 &&
            (stats[3] == 0 && Game.isKeyHeld(8256) ||
             stats[3] == 1 && Game.isKeyHeld(4112) ||
             stats[3] == 2 && Game.isKeyHeld(1028) ||
             stats[3] == 3 && Game.isKeyHeld(2304))) {
            return true;
        }
        return false;
    }

    private void updateChargeZone() {
        if (Game.player.isBusy()) {
            return;
        }
        switch (stats[0]) {
        case 0:
            if (Game.player.state != 3 &&
                Game.player.state != 2) {
                break;
            }
            if (!anyStateMatch(this, Game.player) ||
                !Game.containsPoint(Game.player.posX,
                           Game.player.posY, bounds)) {
                // stats[5] counts consecutive ticks with the player inside. Leaving resets it, so
                // triggering needs at least 4 ticks in a row.
                stats[5] = 0;
                break;
            }
            // The player cannot move while standing inside the zone, whether or not the trigger
            // fires.
            Game.player.movable = false;
            stats[5]++;
            if (isTriggerReady() && stats[5] > 3) {
                Game.playSound(26);
                Game.player.setActionState(59);
                if (stats[3] == 2) {
                    Game.player.setFacing(0);
                    return;
                }
                if (stats[3] == 1) {
                    Game.player.setFacing(6);
                    return;
                }
                if (stats[3] == 0) {
                    Game.player.setFacing(2);
                    return;
                }
                if (stats[3] == 3) {
                    Game.player.setFacing(4);
                    return;
                }
            }
            break;
        case 3:
        case 13:
            if (Game.player.state != 3 &&
                Game.player.state != 2) {
                break;
            }
            if (!anyStateMatch(this, Game.player) ||
                !Game.containsPoint(Game.player.posX,
                           Game.player.posY, bounds)) {
                stats[5] = 0;
                break;
            }
            Game.player.movable = false;
            stats[5]++;
            if (isTriggerReady() && stats[5] > 3) {
                Game.playSound(26);
                if (stats[3] == 3) {
                    Game.player.setFacing(4);
                } else if (stats[3] == 0) {
                    Game.player.setFacing(2);
                } else if (stats[3] ==
                           1) {
                    Game.player.setFacing(
                        6);
                }
                if (stats[0] == 13) {
                    Game.player.setActionState(43);
                    return;
                }
                Game.player.setActionState(42);
                return;
            }
            break;
        case 4:
        case 5:
        case 12:
            if (Game.player.state != 3 &&
                Game.player.state != 2) {
                break;
            }
            if (!anyStateMatch(this, Game.player) ||
                !Game.containsPoint(Game.player.posX,
                           Game.player.posY, bounds)) {
                stats[5] = 0;
                break;
            }
            Game.player.movable = false;
            stats[5]++;
            if (isTriggerReady() && stats[5] > 3) {
                Game.playSound(26);
                // Only direction 2 sets a facing here. Other directions keep the player's current
                // facing.
                if (stats[3] == 2) {
                    Game.player.setFacing(0);
                }
                if (stats[0] == 4) {
                    Game.player.setActionState(33);
                } else if (stats[0] == 5) {
                    Game.player.setActionState(34);
                } else if (stats[0] == 12) {
                    Game.player.setActionState(35);
                }
                Game.player.setAction(70);
                return;
            }
            break;
        }
    }

    public final void queueCommand(int x, int y, int dir, boolean resetPending, boolean showHint, boolean special, int kind) {
        // orderKind is static, so the value seen when the order is queued is whichever actor set it
        // last.
        orderKind = kind;
        queueOrderAt(54, x, y, dir, resetPending, showHint, special, true);
    }

    public final void queueMove(int x, int y, int dir, boolean resetPending, boolean showHint, boolean special, int kind) {
        orderKind = kind;
        queueOrderAt(2, x, y, dir, resetPending, showHint, special, true);
    }

    public final void queueOrder(int x, int y, int dir, boolean resetPending, boolean showHint, boolean special, boolean withFlag62) {
        queueOrderAt(2, x, y, dir, resetPending, showHint, special, withFlag62);
    }

    /**
     * The first parameter is passed on as an order code, 2 for moves and 54 for commands.
     */
    public final void queueOrderAt(int type, int x, int y, int dir, boolean resetPending, boolean showHint, boolean special, boolean withFlag62) {
        queueOrderWithTarget(type, x, y, dir, resetPending, showHint, special, withFlag62, this);
    }

	public static void queueOrderWithTarget(int type, int x, int y, int dir, boolean resetPending, boolean showHint, boolean special, boolean withFlag62, Actor target) {
		if (type == 54) {
			Game.sendCommand(10);
		} else if (special) {
			Game.sendCommand(14);
			Game.spawnActor(x, y, 14, 0);
		} else {
			if (Mode.current() == 19 || Mode.current() == 21) {
				Mode.reset();
			}
			Game.sendCommand(15);
		}
		Actor actor = null;


		if (special) {
			if (withFlag62) {
				actor = Game.spawnActor(x, y, type, 62);
			}
		} else if (orderKind >= 0) {

			if (orderKind == 46) {
				actor = Game.spawnActor(x, y, type, orderKind);
				actor.setAction(10);
			} else if (orderKind == 49) {
				actor = Game.spawnActor(x, y, type, orderKind);
				actor.setAction(Game.player.action);
			} else if (orderKind == 61) {
				actor = Game.spawnActor(x, y, type, orderKind);
				Game.captureProgress = 0;
				actor.flags |= 0x800;
				Game.showBanner(10, 10, 65535);
			} else {
				actor = Game.spawnActor(x, y, type, orderKind);
			}
			if (actor != null) {
				// cursorIndex is consumed by one spawned actor and then reset.
				if (cursorIndex > 0) {
					actor.stats[3] = cursorIndex;
					cursorIndex = 0;
				}
			}
		}

		if (target == null) {
				target = Game.player;
		}



		if (actor != null)
			actor.addFlags(2048);
		if (actor != null && target.isInactive()) {
			actor.addFlags(1024);
		}

		Game.applyLevel(dir);
		if (resetPending && dir < 0) {
			Game.pendingLevel = -1;
			Game.clearKeys();
		}
		if (showHint) {
			Game.showBanner(2, 4, 0x10);
		}
	}

	public final boolean isAttackAnim() {
		int anim = getSpriteIndex();
		if (stats[0] == 13 && (anim == 4 || anim == 7 || anim == 8 || anim == 5 || anim == 6)) {
			return true;
		}
		return false;
	}

	// Spawns the blast actor (or queues a move on a miss), frees the linked unit and removes this actor
	public final void detonate(boolean hit) {
		if (hit) {
			// The blast keeps only the 0x200 and 0x400 bits of this actor's flags.
			Game.spawnActor(getCenterX(3), getCenterY(3), 2, 19).addFlags(flags & 0x600);
			Game.refreshActors();
			Game.showBanner(3, 3, 16);
			if (getSpriteIndex() == 4 && attachToIndex(stats[4], false)) {
				stats[4] = -1;
			}
		} else {
			queueMove(posX, posY, -1, true, true, false, 18);
			if (attachToIndex(stats[4], false)) {
				stats[4] = -1;
			}
		}
		destroy();
	}

	// Sets the control (stats[8..9]) and end (stats[10..11]) points of the throw curve
	public final void launchArc() {
		if (getSpriteIndex() == 5) {
			// World coordinates are 8.8 fixed point: the end point is 120 px to the side and 240
			// px down, and the control point is 60 px to the side and 15 px down.
			stats[10] = posX - 30720;
			stats[11] = posY + 61440;
			stats[8] = posX - 15360;
			stats[9] = posY + 3840;
			playAnim(7, 1);
			return;
		}
		if (getSpriteIndex() == 6) {
			stats[10] = posX + 30720;
			stats[11] = posY + 61440;
			stats[8] = posX + 15360;
			stats[9] = posY + 3840;
			playAnim(8, 1);
			return;
		}
	}

	public final void updateProjectile() {
		switch (getSpriteIndex()) {
			case 2:
				if (isActiveFrame(3)) {
					for (int n = 0; n < Game.actorCount; n++) {
						Actor other = Game.actors[n];
						if (other != null && other.stats[0] != 5 && other.stats[0] != 6 && other.stats[0] != 17
								&& other.stats[0] != 18 && other.stats[0] != 13 && Game.actorTouches(other, bounds)) {
							// It bursts once; every actor it touches is knocked.
							if ((flags & 0x8000) == 0) {
								detonate(false);
							}
							// Actors of kinds 22, 1 and 3 are not knocked into state 2 by the hit.
							if (other.stats[0] != 22 && other.stats[0] != 1 && other.stats[0] != 3) {
								other.state = 2;
							}
						}
					}
					return;
				}
				break;
			case 4:
				// The attack rectangle is built once, on first use, and reused afterwards.
				if (bodyBox == null) {
					updateBox(0);
				}
				if (isActiveFrame(3) && Game.boxesOverlap(Game.player.feetBox, bodyBox)) {
					detonate(true);
				}
				for (int n = 0; n < Game.allActorCount; n++) {
					Actor other = Game.allActors[n];
					if (other.type == 27 && !isFinished(other) && other.isPhase5()) {
						other.updateBox(1);
						if (Game.boxesOverlap(bodyBox, other.feetBox)) {
							detonate(true);
						}
					}
				}
				return;
			case 7:
			case 8:
				// Position along the curve from start (stats[6..7]) through stats[8..9] to stats[10..11]
				Game.curvePoint(Game.toScreenX(stats[6]), Game.toScreenY(stats[7]), Game.toScreenX(stats[8]), Game.toScreenY(stats[9]),
						Game.toScreenX(stats[10]), Game.toScreenY(stats[11]), getSpriteSubIndex() * Game.curveScale / getSpriteFrameCount());
				screenX = Game.curveX;
				screenY = Game.curveY;
				syncPosFromScreen();
				if (isActiveFrame(3)) {
					if (bodyBox == null) {
						updateBox(0);
					}
					// Detonates on touching the player or on reaching the end of the curve,
					// whichever comes first.
					if (!Game.boxesOverlap(Game.player.feetBox, bodyBox) && !isSpriteValid()) {
						break;
					}
					detonate(true);
				}
				break;
			default:
				break;
		}
	}

	public final void updateSpecial() {
		switch (stats[0]) {
			case 13:
				updateProjectile();
				break;
			default:
				break;
		}
	}

	public final boolean hasOwner() {
		if (owner != null) {
			return true;
		}
		return false;
	}

	public final void enterState(int newState) {
		switch (newState) {
			case 1:
			case 2:
				playAnim(1, -1);
				if (spriteB == null) {
					spriteB = new Sprite(getAnimation(), posX, posY);
					spriteB.setAnimation(5, -1);
				}
				break;
			case 3:
				clearVelocity();
				// An 18 px per tick upward launch in 8.8 fixed point; updateMode integrates it while
				// velocityY stays negative and removes the actor once it stops rising.
				velocityY = -18 << 8;
				break;
			default:
				break;
		}
		state = newState;
	}

	private void drawUnit(Graphics g) {
		paintSelectionRing(g);
		if (this.stats[0] > 0 && this.stats[0] != 100) {
			this.sprite.alpha = this.stats[0];
		} else {
			applySprite(this.spriteB, this.sprite.flags);
		}

		if (isAirborne()) {
			applyOffsetStep();
		}

		refreshSprite();
		refreshFrame();
	}

	private void updateMode() {
		switch (state) {
			case 0:
				return;
			case 1:
				if (target != null) {
					posX = target.posX;
					posY = target.posY;
					return;
				}
				break;
			case 3:
				if (velocityY < 0) {
					accelY = 768;
					integrate();
				} else {
					queueMove(posX, posY, -1, false, true, false, 2);
					spriteB = null;
					destroy();
				}

				if (!collidesH(3)) {
					destroy();
				}
				break;
			default:
				break;
		}
	}

	public final void setCarrierState(int newState) {
		switch (newState) {
		case 1:
			if (state == 0) {
				pathNode = findNode(stats[1]);
				accelY = 34;
				accelX = 34;
				stats[2] = 6 << 8;
			} else {
				stats[2] = 0;
			}
			playAnim(7, -1);
			break;
		case 2:
			queueMove(posX, posY, -1, false, false, false, 10);
			break;
		case 3:
			queueMove(posX, posY, -1, false, false, false, 10);
			playAnim(6, -1);
			Game.player.overlay.setFrame(13, -1);
			break;
		default:
			break;
		}
		state = newState;
	}


	public final void advancePath() {
		// Kind 13 is a terminal node; the path never advances past it.
		if (pathNode.kind == 13) {
			return;
		}
		pathNode = findNode(pathNode.nextId);
			if (pathNode == null) {
					return;
			}
			if (pathNode.kind == 10) {
					stats[2] = pathNode.speed;
			} else if (pathNode.kind == 11) {
					// Solves v² = u² + 2·a·d for a; the divisor groups as (2·distance) << 8, so
					// speed 512 from rest over distance 10 gives 262144 / 5120 = 51. The distance
					// must not be zero, or the integer division throws.
					int n = (pathNode.speed * pathNode.speed - stats[2] * stats[2]) / (2 * Game.distance(posX, posY, pathNode.positionX, pathNode.positionY) << 8);
					accelY = n;
					accelX = n;
			} else if (pathNode.kind == 13) {
					// Same formula with a target speed of 0, giving the deceleration that brings
					// the actor to rest on the node.
					int n = (0 - stats[2] * stats[2]) / (2 * Game.distance(posX, posY, pathNode.positionX, pathNode.positionY) << 8);
					accelY = n;
					accelX = n;
			} else if (stats[2] > pathNode.speed) {
					accelY = -34;
					accelX = -34;
			} else {
					accelY = 34;
					accelX = 34;
			}
	}

	// Computes this step's velocity toward the active node without moving the actor
	final void computePathVelocity() {
		if (pathNode == null) {
			clearVelocity();
			return;
		}
		// Previews this step's acceleration without storing it; followTarget is what commits the
		// new speed to stats[2].
		int speed = stats[2] + accelY;
		int startX = posX;
		int startY = this.posY;
		// Clamps so acceleration never overshoots the node's speed in the direction it is heading.
		if (accelY > 0 && speed > pathNode.speed || accelY < 0 && speed < pathNode.speed) {
			speed = pathNode.speed;
		}
		int targetX = pathNode.positionX;
		int targetY = pathNode.positionY;
		if (posX == targetX && this.posY == targetY) {
			clearVelocity();
			return;
		}
		int angle = Game.angleOf(targetX - posX, targetY - this.posY);
		deltaX = speed * Game.cos(angle) >> 8;
		velocityY = speed * Game.sin(angle) >> 8;
		// Snaps onto the node when the remaining distance on the dominant axis is no more than one
		// step, so the actor never oscillates around it.
		if (Game.abs(deltaX) > Game.abs(velocityY) && Game.abs(posX - targetX) <= Game.abs(deltaX)
				|| Game.abs(deltaX) <= Game.abs(velocityY) && Game.abs(this.posY - targetY) <= Game.abs(velocityY)) {
			posX = targetX;
			this.posY = targetY;
		} else {
			posX += deltaX;
			this.posY += velocityY;
		}
		// Turns the result into a delta and restores the position, so only deltaX and velocityY
		// change.
		deltaX = posX - startX;
		velocityY = this.posY - startY;
		posX = startX;
		this.posY = startY;
	}

	private boolean followTarget() {
		if (pathNode == null) {
			return true;
		}
		// Unlike computePathVelocity, this stores the new speed and really moves the actor; it
		// returns true once no node remains.
		stats[2] += accelY;
		if (accelY > 0 && stats[2] > pathNode.speed || accelY < 0 && stats[2] < pathNode.speed) {
			stats[2] = pathNode.speed;
		}
		if (stepToward(pathNode.positionX, pathNode.positionY, stats[2])) {
			advancePath();
		}
		if (pathNode == null) {
			return true;
		}
		return false;
	}

	final void setCooldown(int value) {
		stats[5] = value;
	}

	static void updateTimeOfDay() {
		int baseHour = 13;

		// Scroll position in whole screen widths, rounded to the nearest, e.g. width 240 and
		// scrollX 2000 give (2000 + 120) / 240 = 8.
		int hour = (Game.player.scrollX + Screen.width / 2) / Screen.width;

		if (Game.player.isIdle) {
			baseHour = 20;
		}

		int index;
		if (hour >= 8 && hour < 12) {
			// Hours 8 to 11 count back down, so hour 8 with base 13 gives tint 17.
			index = baseHour + 12 - hour;
				Game.player.overlay.setFlipX(true);
		} else {
			index = baseHour + hour - 12;
				Game.player.overlay.setFlipX(false);
		}

		Game.player.overlay.setFrame(index, -1);
	}

	private void updateCarrier() {
		int oldX = posX;
		int oldY = this.posY;

		Actor player = Game.player;

		switch (state) {
		case 1:
			this.stats[5]--;
			if (this.stats[5] < 0) {
				this.stats[5] = 0;
			}
			if (this.stats[5] <= 0) {
				// The unit follows its path only while the player's owner is this unit; otherwise
				// it drops back to state 0.
				if (player.owner != null && player.owner == this) {
					followTarget();
				} else {
					state = 0;
				}
			}

			if (this.stats[6] == 0) {
				// 256 is one pixel in 8.8 fixed point; smaller horizontal moves use the plain walk
				// or idle animation.
				if (posX - oldX >= 256) {
					playAnim(11, -1);
				} else if (posX - oldX <= -256) {
					playAnim(10, -1);
				} else if (posX == oldX && this.posY == oldY) {
					playAnim(6, -1);
				} else {
					playAnim(7, -1);
				}
			} else if (this.stats[6] == 1) {
				playAnim(27, -1);
			}

			break;
		case 2:
			if (player.owner != null && player.owner == this) {
				followTarget();
			}
			break;

			default:
				break;
		}

		// Deltas are recorded after movement so other code sees this tick's displacement.
		deltaX = (posX - oldX);
		velocityY = (this.posY - oldY);
	}

	// Copies position and stats[1..4] to the player or controller whose id is stats[5], then removes this actor
	private void broadcastState() {
		if (Game.enemies == null) {
			return;
		}

		// The player is checked first; a match there removes the actor without updating any
		// controller.
		Player2 player = Game.player;
		if (player.id == this.stats[5]) {
			player.insetView = true;
			player.viewX = posX >> 8;
			player.viewY = posY >> 8;
			player.viewWidth = this.stats[1];
			player.viewHeight = this.stats[2];
			player.panelX = this.stats[3];
			player.panelY = this.stats[4];
			Player2.slideStep = 8;
			destroy();
			return;
		}

	for (int i = 0; i < Game.enemyCount; i++) {
			UnitController other = Game.enemies[i];
			if (other.id == this.stats[5]) {
						other.dirty = true;
						other.cx = posX >> 8;
						other.cy = posY >> 8;
						other.screenW = this.stats[1];
						other.screenH = this.stats[2];
						other.bufX = this.stats[3];
						other.bufY = this.stats[4];
						other.slideTimer = 8;
				}
		}
		destroy();
	}

	public static void startFreeze() {
		freezeTimer = Constants.freezeTicks;
	}

	public static void stopFreeze() {
		freezeTimer = 0;
	}

	public static boolean isFrozen() {
		if (freezeTimer > 0) {
			return true;
		}
		return false;
	}

	public static void tickFreeze() {
		// The countdown only runs while every relevant unit is idle and the player is not in state
		// 68. It ends once freezeTimer reaches 0, i.e. after freezeTicks counted ticks.
		if (isFrozen() && areAllIdle() && Game.player.state != 68) {
			--freezeTimer;
			if (freezeTimer <= 0) {
				stopFreeze();
				// Clears stats[19] on every eligible unit; stopFreeze is reached again through
				// setFreezeState.
				endFreeze(0);
			}
		}
	}

	public static void endFreeze(int freezeFlag) {
		affectUnits(freezeFlag, -1);
	}

	public static void affectUnits(int freezeState, int excludeId) {
		for (int i = 0; i < Game.allActorCount; i++) {
			Actor actor = Game.allActors[i];
			if (differInactive(Game.player, actor)) {
				continue;
			}
			if (actor.type == 27 && !isFinished(actor) && actor.id != excludeId && !actor.hasFlag(64) && actor.state != 34) {
				actor.setFreezeState(freezeState);
			}
		}
	}

	public final void alertNearbySoldiers() {
		for (int i = 0; i < Game.allActorCount; i++) {
			Actor actor = Game.allActors[i];
			if (differInactive(Game.player, actor)) {
				continue;
			}
			if (actor.type == 27 && !isFinished(actor) && actor.id != id && !actor.hasFlag(64) && actor.state != 34) {
				final int distance = Game.distance(actor, this);
				if (distance <= 160) {
					actor.setFacing(directionFromDelta(posX - actor.posX, posY - actor.posY));
				}
			}
		}
	}

	public static void resetAllIdle() {
		for (int i = 0; i < Game.allActorCount; i++) {
			Actor actor = Game.allActors[i];
			if (differInactive(Game.player, actor)) {
				continue;
			}
			if (actor.type == 27 && !isFinished(actor) && !actor.hasFlag(64)) {
				actor.startRest();
			}
		}
	}

	public static void updateAllIdle() {
		for (int i = 0; i < Game.allActorCount; i++) {
			Actor actor = Game.allActors[i];
			if (differInactive(Game.player, actor)) {
				continue;
			}
			if (actor.type == 27 && !isFinished(actor) && !actor.hasFlag(64) && !actor.isStunned() && actor.state != 34 && !actor.isPhase5()) {
				actor.startRetreat();
			}
		}
	}

	public static void releaseTargets() {
		for (int i = 0; i < Game.allActorCount; i++) {
			Actor actor = Game.allActors[i];
			if (actor.type == 27 && !isFinished(actor) && actor.isPhase7() && actor.state != 54 && actor.isInRange(Game.player, 0)) {
				actor.queueMove(actor.posX, actor.posY, -1, false, true, false, 1);
				// The owner's link back is cleared before the owner is destroyed, and only then is
				// this actor's owner reference dropped.
				actor.owner.target = null;
				actor.owner.destroy();
				actor.owner = null;
				actor.destroy();
				actor.removeChild();
			}
		}
	}

	public static boolean areAllIdle() {
		for (int i = 0; i < Game.allActorCount; i++) {
			Actor actor = Game.allActors[i];
			if (differInactive(Game.player, actor)) {
				continue;
			}
			if (actor.type == 27 && !isFinished(actor)) {
				return false;
			}
			// A type 6 actor counts as busy by its target's state, not its own.
			if (actor.type == 6 && !isFinished(actor.target)) {
				return false;
			}
			if (actor.type == 12 && !isFinished(actor)) {
				return false;
			}
		}
		return true;
	}

	public static void updateSpawnEffects() {
		for (int i = 0; i < Game.allActorCount; i++) {
			Actor actor = Game.allActors[i];
			if (actor.type == 27 && !isFinished(actor)) {
				actor.spriteB = new Sprite(Game.spriteSheets[59], actor.screenX, actor.screenY);
				actor.spriteB.setAnimation(15, -1);
			}
		}
	}

	public static void clearAllEffects() {
		for (int i = 0; i < Game.allActorCount; i++) {
			Actor actor = Game.allActors[i];
			if (actor.type == 27 && actor.spriteB != null) {
				actor.spriteB = null;
			}
		}
	}

	public final void drawHealthBar() {
		if (target == null) {
			return;
		}

		// Health bar
		final int barX = this.screenX - 10;
		final int barY = this.screenY - 20;
		final int hp = target.getHp();
		// The bar is 20 px at full health, so 5 of 100 gives 1 px. A positive hp that rounds to 0
		// px is drawn 2 px wide so it stays visible. stats[2] must be non-zero.
		int barWidth = 20 * hp / target.stats[2];
		if (barWidth == 0 && hp > 0) {
			barWidth = 2;
		}
		Game.setColor(16711680);
		Game.fillRect(barX, barY, barWidth, 3);
		Game.setColor(0);
		Game.drawRect(barX, barY, 20, 3);
	}

	public final void setFrame(int anim, int endFrame, int flipType) {
		if (flipType == 0) {
			// Facings 5 to 7 reuse the frames of 3 to 1 mirrored, so facing 6 plays offset 2
			// flipped.
			if (stats[10] >= 5) {
				setFlipX(true);
				anim += 8 - stats[10];
			} else {
				setFlipX(false);
				anim += stats[10];
			}
		} else if (flipType == 1) {
			// This layout has three frames: 2 for facings 3 to 5, 1 for facings 2 and 6 (6
			// mirrored), 0 otherwise.
			if (stats[10] >= 3 && stats[10] <= 5) {
				anim += 2;
				setFlipX(false);
			} else if (stats[10] == 2) {
				++anim;
				setFlipX(false);
			} else if (stats[10] == 6) {
				++anim;
				setFlipX(true);
			} else {
				setFlipX(false);
			}
		} else if (stats[10] >= 5) {
			setFlipX(true);
		} else {
			setFlipX(false);
		}

		playAnim(anim, endFrame);
	}

	public final boolean isJumping() {
		if (getSpriteIndex() >= 28) {
			if (getSpriteIndex() <= 30) {
				return true;
			}
		}
		return false;
	}

	public final void updateSpeed() {
		if (isPhase7()) {
			return;
		} else if (isJumping()) {
			// 5 × 0x400 = 5120 while jumping, against 12800 otherwise; phase 7 keeps the current
			// value.
			altitude = 5 * 0x400;
			return;
		}
		altitude = 12800;
	}

	public final boolean isSpecialA() {
		if (stats[30] == 57 && stats[32] == 3) {
			return true;
		}
		return false;
	}

	public final boolean isSpecialB() {
		if (stats[30] == 47 && stats[32] == 3) {
			return true;
		}
		return false;
	}

	public final boolean hasStatus0() {
		if (stats[15] == 0) {
			return true;
		}
		return false;
	}

	public final boolean hasStatus1() {
		if (stats[15] == 1) {
			return true;
		}
		return false;
	}

	public final boolean hasStatus2() {
		if (stats[15] == 2) {
			return true;
		}
		return false;
	}

	public final boolean hasStatus3() {
		if (stats[15] == 3) {
			return true;
		}
		return false;
	}

	public final boolean hasStatus4() {
		if (stats[15] == 4) {
			return true;
		}
		return false;
	}

	public final boolean hasStatus5() {
		if (stats[15] == 5) {
			return true;
		}
		return false;
	}

	public final boolean hasStatus6() {
		if (stats[15] == 6) {
			return true;
		}
		return false;
	}

		public final boolean isPhase1() {
		if (stats[16] == 1) {
			return true;
		}
		return false;
	}

	public final boolean isPhase2() {
		if (stats[16] == 2) {
			return true;
		}
		return false;
	}

	public final boolean isPhase3() {
		if (stats[16] == 3) {
			return true;
		}
		return false;
	}

	public final boolean isPhase6() {
		if (stats[16] == 6) {
			return true;
		}
		return false;
	}

	public final boolean isPhase4() {
		if (stats[16] == 4) {
			return true;
		}
		return false;
	}

	public final boolean isPhase5() {
		if (stats[16] == 5) {
			return true;
		}
		return false;
	}

	public final boolean isPhase7() {
		if (stats[16] == 7) {
			return true;
		}
		return false;
	}

	public final boolean isPhase8() {
		if (stats[16] == 8) {
			return true;
		}
		return false;
	}

	public final void setFacing(int dir) {
		stats[10] = dir;
	}

	public final int getFacing() {
		return stats[10];
	}

	public final void setHp(int hp) {
		stats[1] = hp;
	}

	public final int getHp() {
		return stats[1];
	}

	public final void updateAI() {

		if (Game.player.isSwapLocked()) {
			if (isFinished(this)) {
						setTransformed(false);
			} else {
				if (!isDeathState()) {
								setTransformed(true);
				}
			}
		}
	}

	// Switches to action 95, saving the previous action in stats[35]; restores it when turned off
	public final void setTransformed(boolean transform) {
		if (transform) {
			if (action != 95) {
				// Guarded by action != 95, so a second call does not overwrite the saved action
				// with 95.
				stats[35] = action;
				setAction(95);
				setHighlight(false);
				palette = 2;
			}
		} else {
			if (action == 95) {
				// The action is restored directly, without setAction.
				action = stats[35];
				setHighlight(true);
				palette = stats[32];
			}
		}
	}

	public final void startRetreat() {
		setFacing(directionFromDelta(Game.player.posX - posX, Game.player.posY - posY));
		setFrame(0, -1, 0);
		this.state = 1;
	}

	public final void startRest() {
		if (!isStunned()) {
			if (state != 13) {
				if (state != 34) {
					setSoldierState(13);
					stats[13] = 0;
			stats[26] = stats[14];
				}
			}
		}
	}

	public final boolean isStunned() {
		if (stats[19] == 1) {
			return true;
		}
		return false;
	}

	public final void setFreezeState(int freezeState) {
		if (Game.player.isInDeathCam()) {
			return;
		}
		if (freezeState == 1) {
			startFreeze();
		} else if (freezeState == 0) {
			stopFreeze();
		}
		stats[19] = freezeState;

		// stats[27] is refilled from stats[28] only when it has run out.
		if (stats[27] <= 0) {
			stats[27] = stats[28];
		}
	}

	// Number of bits set in the low byte of stats[11]
	public final int countSlots() {
		int setCount = 0;
		for (int bit = 0; bit <= 7; bit++) {
			if ((stats[11] & 1 << bit) != 0)
				setCount++;
		}
		return setCount;
	}

	public final boolean hasMultipleSlots() {
		if (countSlots() > 1) {
			return true;
		}
		return false;
	}

	public final void rotateSlot() {
		if (!hasMultipleSlots()) {
			return;
		}
		--stats[13];
		// stats[13] counts down to the next rotation and is refilled from stats[14].
		if (stats[13] <= 0) {
			stats[13] = stats[14];
			// Scans from the slot after the current facing and wraps modulo 8, so with stats[11] =
			// 0b00100101 and facing 0 the next facing is 2. Eight tries come back to the current
			// slot if no other bit is set.
			int bitPos = (stats[10] + 1) % 8;
			for (int k = 0; k < 8; ++k) {
				if ((1 << bitPos & stats[11]) != 0) {
					stats[10] = bitPos;
					setSoldierState(state);
					break;
				}
				bitPos = ++bitPos % 8;
			}
		}
	}

	public final void clearTargets() {
		for (int i = 33; i <= 34; i++) {
			stats[i] = -1;
		}
	}

	public final void addTarget(int targetId) {
		// Only two target slots exist, stats[33] and stats[34]; when both are taken the new id is
		// dropped.
		for (int i = 33; i <= 34; i++) {
			if (stats[i] == -1) {
				stats[i] = targetId;
				return;
			}
		}
	}

	public final boolean containsTarget(int targetId) {
		for (int i = 33; i <= 34; i++) {
			if (stats[i] == targetId) {
				return true;
			}
		}
		return false;
	}

	public final boolean searchTarget() {
		boolean found = false;
		if (isFrozen() || Game.player.isInDeathCam() || state == 34 || hasStatus6() || isPhase3() || isPhase6() || isPhase8()) {
			return false;
		}

		// While a type 27 target is held, no new search is made.
		if (currentTarget != null && currentTarget.type == 27) {
			return true;
		}

		for (int i = 0; i < Game.allActorCount; i++) {
			Actor actor = Game.allActors[i];
			// Only finished type 27 actors not already held in the two target slots are
			// considered.
			if (actor.type != 27 || !isFinished(actor) || containsTarget(actor.id)) {
				continue;
			}
			if (anyStateMatch(actor, this) && isInRange(actor, 0) && Game.distance(actor, this) <= 240 && !hasLineOfSight(posX, posY, actor.posX, actor.posY, 0)) {
				found = true;
				addTarget(actor.id);
				if (actor.state == 45 || actor.state == 46) {
					startRest();
					return false;
				}
				currentTarget = actor;
			}
		}
		return found;
	}

    public final boolean shouldHold() {
        // Phases 6 and 8 ignore the player entirely and hold only while they have a target.
        if (isPhase6() || isPhase8()) {

            if (currentTarget != null) {
                return true;
            }

            return false;
        }

        Actor player = Game.player;

        if (bothInactive(player, this)) {
            return false;
        }

        if (state == 34) {
            return false;
        }

        if (hasStatus6()) {
            return false;
        }

        if (isPhase2() && isStunned()) {

            if (collidesV(3)) {
                return true;
            }

        } else if (isStunned()) {

            return true;
        }

        // This branch has side effects even though it is a query: it clears the player's hidden
        // flag and sets and ends the freeze before reporting true.
        if (anyStateMatch(player, this) && overlapsWith(player, 1)) {
            Game.player.hidden = false;
            setFreezeState(1);
            endFreeze(1);
            return true;
        }

        if (Game.player.hidden) {
            return false;
        }

        if (player.isElevated()) {
            if (!isElevated()) {
                if (state != 12 && state != 13 && state != 14 && state != 7) {
                    return false;
                }
            }
        }

        if (Game.player.isSneaking() && Game.player.canHideFrom(this)) {
            if (state != 12) {
                return false;
            }
        }

        int distance = 320;

        if (isAtPost() || isPhase3()) {
            distance = 480;
        }

        // closeRange covers the player being outside the arc of relation 0 but within relation 1
        // and no more than 80 units away, so a player at the actor's side or back is still noticed
        // when very close.
        boolean closeRange = !isInRange(player, 0) && isInRange(player, 1) && Game.distance(player, this) <= 80;

        // Detection needs the player within the arc and the range (320, or 480 at a post and in
        // phase 3), or closeRange, and in both cases the hasLineOfSight call with the two
        // positions must return false.
        boolean detected = (isInRange(player, 0) && Game.distance(player, this) <= distance || closeRange)
                && !hasLineOfSight(posX, posY, player.posX, player.posY, 0);

        // While the player is in state 63 or 64, detection does not hold the actor: it turns
        // toward its target, switches to action 13, restarts stats[13] and reloads stats[26] from
        // stats[14], then reports false.
        if (detected && (Game.player.state == 63 || Game.player.state == 64)) {

            moveTowards(currentTarget);

            setSoldierState(13);

            stats[13] = 0;

            stats[26] = stats[14];

            return false;
        }

        if (detected && isPhase3()) {
            setFreezeState(1);
        }

        return detected;
    }

    public final boolean isInRange(Actor other, int type) {

        return isAimedAt(other.posX, other.posY, type);
    }

    public final boolean isAimedAt(int targetX, int targetY, int relation) {

        int angle = Game.angleOf(targetX - posX, targetY - posY);

        if (relation == 0) {

            // Relation 0 tests the arc around stats[10]; any other value tests facing.
            return isInArc(stats[10], angle);
        }

        return isFacing(stats[10], angle);
    }

    public final void moveTowards(Actor other) {

        if (other == null) {
            return;
        }

        setDirection(other.posX, other.posY);
    }

    public final void setDirection(int targetX, int targetY) {
        int dir = directionFromDelta(targetX - posX, targetY - posY);

        // Re-applying the current action happens only when the direction changes, so the facing is
        // refreshed without restarting every tick.
        if (stats[10] != dir) {

            stats[10] = dir;

            setSoldierState(state);
        }

    }

    public final int getTerrainMask() {
        int mask = 2304;

        // States 3, 20, 19, 9 and 6 move with a different terrain mask.
        if (state == 3 || state == 20 || state == 19 || state == 9 || state == 6) {
            mask = 3584;
        }

        return mask;
    }

    public final boolean isInAttackZone() {

        // Only a stunned soldier at its post has an attack zone. Kind seven accepts two separate angle ranges,
        // and its upper one excludes ANGLE_MAX.
        if (isAtPost() && isStunned()) {

            // tile + angle zones

            int tile = updateCurrentTile();
            int angle = Game.angleOf(Game.player.posX - posX, Game.player.posY - posY);

            if (isTileKindSix(tile) && angle >= AngleUnits.ANGLE_LOW && angle <= AngleUnits.ANGLE_HIGH) {
                return true;
            }

            if (isTileKindSeven(tile) && (angle >= AngleUnits.ANGLE_MIN && angle <= AngleUnits.ANGLE_LOW
                    || angle >= AngleUnits.ANGLE_HIGH && angle < AngleUnits.ANGLE_MAX)) {
                return true;
            }

            if (isTileKindFour(tile) && angle >= AngleUnits.ANGLE_MID && angle <= AngleUnits.ANGLE_MAX) {
                return true;
            }

            if (isTileKindFive(tile) && angle >= AngleUnits.ANGLE_MIN && angle <= AngleUnits.ANGLE_MID) {
                return true;
            }

            return false;
        }

        return false;
    }

    public final boolean isAtPost() {

        return state == 21 || state == 22 || state == 23 || state == 24 || state == 25 || state == 26;
    }

    public final boolean isDeathState() {
        return state == 44 || state == 38 || state == 40 ||
                state == 43 || state == 41 || state == 42 || state == 39
                || state == 45 || state == 46 || state == 47 || state == 37
                || state == 48 || state == 49 || state == 50 || state == 55;
    }

    /**
     * States 21 and 25 can never attack through canAttack, so attack types 4, 2 and 1 are the only
     * way they count as able to attack.
     */
    public final boolean canAttackFrom(int attackType) {

        // placement (can attack from other directions)

        return state != 21 && state != 25 || attackType != 4 && attackType != 2 && attackType != 1 ? canAttack() : true;

    }

    public final boolean canAttack() {
        return canAttackNow() && state != 21 && state != 25 && state != 33 && state != 31 && state != 54;
    }

    public final boolean canAttackNow() {

        if (hasPendingTask()) {

            return false;
        }

        // With status 6, the result depends only on whether the player is vulnerable.
        if (!hasStatus6()) {

            return isAwake() && !hasFlag(64) && !isDeathState() && state != 0 && state != 54;
        }

        return Game.player.isVulnerable();
    }

    public final boolean canRetreat() {
        return !isStunned() && !isPhase5() && state != 8 && state != 9 && state != 10 && state != 12 && state != 13 && state != 14 && state != 21 && state != 25;
    }

    public final void acquireTarget() {
        if (isPhase6() || isPhase8()) {

            // Phases 6 and 8 keep an existing target; findIdleUnit is consulted only when there is
            // none.
            if (currentTarget == null) {

                currentTarget = pickMinion(this);
            }

            return;
        }

        // While the player is in state 20, the player's assistTarget is targeted instead of the
        // player.
        if (Game.player.state == 20) {

            currentTarget = Game.player.assistTarget;

            return;
        }

        currentTarget = Game.player;
    }

    public final boolean isIdle() {
        if (isPhase2() && (state == 17 || state == 23)) {
            return false;
        } else if (!isPhase3() && !isPhase6()) {
            return state != 30 && state != 31 && state != 35 && state != 36 && state != 19 && state != 29 && state != 26 && state != 32 && state != 22 && state != 53;
        } else {
            return false;
        }
    }

    public final void takeDamage(int damage, int attackType, int source) {

        // Already-dead actors, pairs where both are inactive, and attack type 11 take no damage at
        // all.
        if (getHp() <= 0) {
            return;
        }

        if (bothInactive(this, Game.player)) {
            return;
        }

        if (attackType == 11) {
            return;
        }

        // In phase 5 the actor only loses health; the linked assistTarget, which must be non-null
        // here, is torn down only when health runs out while assistTarget.state is 1.
        if (isPhase5()) {

            stats[1] -= damage;

            if (getHp() <= 0) {

                if (assistTarget.state == 1) {

                    queueMove(posX, posY, -1, false, true, false, 5);

                    if (Game.isModeActive() && assistTarget.spriteB.animationIndex != 11 && assistTarget.spriteB.animationIndex != 13) {

                        assistTarget.sprite.setAnimation(33, 1);

                    } else {
                        assistTarget.sprite.setAnimation(31, 1);
                    }

                    assistTarget.spriteB.setLoopCount(-1);

                    assistTarget.target.destroy();

                    assistTarget.target = null;

                    assistTarget.state = 3;

                    if (Game.isModeActive()) {
                        assistTarget.setAction(action - 1);
                    }

                }
            }

            return;
        }

        if (isPhase7()) {

            stats[1] -= damage;

            if (getHp() <= 0) {
                return;
            }

            setSoldierState(53);

            return;
        }

        // An idle phase 2 actor loses its assistTarget and then falls through to the normal damage
        // handling below.
        if (isPhase2() && isIdle()) {

            if (assistTarget != null) {

                assistTarget.destroy();

                assistTarget = null;
            }
        } else if (isAttackAction()) {

            stats[1] -= damage;

            if (getHp() <= 0) {

                setSoldierState(37);
            }

            return;
        }

        // Attack types 4 and 2 set damage to 9999, which kills unless the remaining health exceeds
        // that.
        if (attackType == 4 || attackType == 2) {

            damage = 9999;

            if (Game.altMode && attackType == 4 && Game.optionEnabled()) {

                clearVelocity();

                stats[26] = 32;

                setSoldierState(50);

            } else {

                // (direction + 4) % 8 faces the opposite way to the current motion, e.g. moving in
                // direction 1 gives facing 5.
                setFacing((directionFromDelta(deltaX, velocityY) + 4) % 8);

                setSoldierState(43);
            }
        } else if (attackType == 1) {

            if (!Game.altMode) {

                setFacing((directionFromDelta(deltaX, velocityY) + 4) % 8);

                setSoldierState(43);

            } else {

                clearVelocity();
                stats[26] = 32;
                setSoldierState(50);
            }
        } else if (attackType != 12 && attackType != 13) {

            if (source == 22 || source == 1 || source == 3 || source == 2) {

                damage = 9999;

                if (findFreeDirection()) {

                    setSoldierState(45);

                } else {

                    setFacing((directionFromDelta(deltaX, velocityY) + 4) % 8);

                    if (Game.altMode && Game.optionEnabled()) {

                        setSoldierState(48);

                    } else {
                        setSoldierState(40);
                    }
                }
            }
        } else {

            damage = 9999;
            setSoldierState(42);
        }

        // Sources 1 and 2 alert nearby units instead of freezing, and do so only without status 6.
        if (source != 1 && source != 2) {
            setFreezeState(1);
            endFreeze(1);
        } else if (!hasStatus6()) {

            alertNearbySoldiers();
        }

        // Only the branches above that fall through reach this subtraction. The phase 5, phase 7
        // and attack-action branches have already applied damage and returned.
        stats[1] -= damage;

        if (isIdle()) {

            if (getHp() <= 0) {
                return;
            }

            if (attackType == 10) {

                setSoldierState(34);

                return;
            }

            if (attackType == 3) {

                setFacing((directionFromDelta(deltaX, velocityY) + 4) % 8);

                setSoldierState(33);

                return;
            }

            if (isAtPost()) {

                setSoldierState(22);

                return;
            }

            // Two thirds uses integer division, e.g. stats[2] = 100 gives a threshold of 66. The
            // roll makes this reaction happen about half the time.
            if (isSpecialA() && getHp() <= stats[2] * 2 / 3 && Game.randomRange(0, 100) < 50) {

                syncScreenFromPos();

                // The new facing depends on which half of the screen the actor is on, split at
                // screenY 240 and screenX 400.
                if (getFacing() == 2 || getFacing() == 6) {

                    setFacing(screenY > 240 ? 0 : 4);

                } else {
                    setFacing(screenX > 400 ? 6 : 2);
                }

                setSoldierState(31);

                return;
            }

            if (isPhase7()) {

                setSoldierState(53);

                return;
            }

            setSoldierState(32);
        }
    }

    public final void startTrack() {
        // Runs only while stats[6] is positive. Setting it to -1 prevents a restart until
        // something sets it again.
        if (stats[6] > 0) {
            trackPlayer = new TrackPlayer();
            trackPlayer.load(TrackPlayer.findIndex(stats[6]));
            trackPlayer.reset();
            stats[6] = -1;
        }
    }

    public final void startTransform() {
        // The spawned actor links back to this one through its target field and shares
        // currentTarget.
        assistTarget = Game.spawnActor(stats[18]);
        assistTarget.posX = posX;
        assistTarget.posY = posY;
        assistTarget.state = 1;
        assistTarget.target = this;
        assistTarget.currentTarget = currentTarget;
        setSoldierState(27);
        if (Game.isModeActive()) {
            assistTarget.setFrame(18, -1);
            assistTarget.spriteB = new Sprite(assistTarget.getAnimation(), assistTarget.posX, assistTarget.posY);
            if (assistTarget.stats[1] == 1) {
                assistTarget.spriteB.setAnimation(16, -1);
            } else {
                assistTarget.spriteB.setAnimation(14, -1);
            }

            // When node stats[20] does not exist, the assist actor is set up the same way as
            // outside mode, with frame 20, animation 11 and stats[3] set to 1.
            pathNode = findNode(stats[20]);
            if (pathNode != null) {
                pathNode.resetTimer();
            } else {
                assistTarget.stats[3] = 1;
                assistTarget.setFrame(20, -1);
                assistTarget.spriteB.setAnimation(11, -1);
            }
            Game.playSound(36);
        } else {
            assistTarget.setFrame(20, -1);
            assistTarget.spriteB = new Sprite(assistTarget.getAnimation(), assistTarget.posX, assistTarget.posY);
            assistTarget.spriteB.setAnimation(11, -1);
        }
    }

    public final void prepareMove() {
        // Creates the helper only once. currentTarget must be non-null on the first call.
        if (assistTarget == null) {
            assistTarget = Game.spawnActor(posX, posY, 7, 0);
            assistTarget.setFrame(-1, -1);
            assistTarget.setFrame(0, -1);
            assistTarget.posX = currentTarget.getCenterX(0);
            assistTarget.posY = currentTarget.getCenterY(0);
            assistTarget.target = this;
        }
    }

    public final void planNextAction() {
        if (!hasStatus6()) {
            startTrack();
        }

        // Targets and timers are reset before the freeze state and the first action are chosen.
        clearTargets();
        resetTimers();
        if (isFrozen() || Game.isModeActive()) {
            setFreezeState(1);
        } else {
            setFreezeState(0);
        }

        if (isPhase5()) {
            startTransform();
        } else if (isPhase7()) {
            spawnWorker();
        } else {
            MapTile node = findNode(stats[20]);
            // A kind 9 node at stats[20] takes priority over the status flags.
            if (node != null && node.kind == 9) {
                setSoldierState(21);
            } else if (!hasStatus2() && !hasStatus3()) {
                if (!hasStatus4() && !hasStatus5() && !hasStatus6()) {
                    setSoldierState(1);
                } else {
                    setSoldierState(2);
                }
            } else {
                setSoldierState(4);
            }
        }
    }

    public final void updateAttackState() {
        if (shouldHold()) {

            if (isStunned()) {
                setSoldierState(17);
            } else {
                setSoldierState(12);
            }

        } else if (searchTarget()) {
            setSoldierState(8);
        } else {
            if (hasStatus6() && !Game.player.hidden && !Game.player.isSneaking()) {

                int distance = Game.distance(this, currentTarget);

                // A frozen actor reacts from further away: 240 units instead of 160.
                if (distance <= 160 || isFrozen() && distance <= 240) {

                    stats[15] = 1;
                    startTrack();
                }

            } else if (!hasStatus2() && !hasStatus3()) {

                startRest();
            } else {
                setSoldierState(4);
            }
        }
    }

    public final void updateFireState() {
        if (shouldHold()) {

            if (isStunned()) {
                setSoldierState(17);
            } else {
                setSoldierState(12);
            }

        } else {
            MapTile node;
            placeEffect(82);
            moveTowards(currentTarget);
            // When stats[26] counts down to zero, the current position is stored in stats[3] and
            // stats[4] as the point the move-to state walks back to.
            if (--stats[26] <= 0) {

                if (isSpecialB() && attachToIndex(stats[17], false)) {
                    stats[17] = -1;
                }

                stats[3] = posX;
                stats[4] = posY;
                if ((node = findNode(stats[21])) != null && node.kind == 1) {

                    currentTarget = null;
                    stats[11] = 85;
                    stats[27] = 2;
                    stats[13] = 0;
                    stats[26] = stats[14];
                    setSoldierState(14);
                    stats[22] = 0;
                    wayPoint = null;

                } else {
                    setSoldierState(9);
                }
            }
        }
    }

    public final void updateBombState() {
        if (shouldHold()) {
            if (isStunned()) {
                setSoldierState(17);
            } else {
                setSoldierState(12);
            }
        } else {
            placeEffect(82);
            moveTowards(currentTarget);
            moveToward(currentTarget.posX, currentTarget.posY, getTerrainMask());
            // Arriving within 40 units ends the approach and drops the target and path.
            // currentTarget must be non-null until then.
            if (Game.distance(this, currentTarget) <= 40) {
                setSoldierState(10);
                currentTarget = null;
                clearPath();
            }
        }
    }

    public final void updateWaitState() {

        if (shouldHold()) {
            if (isStunned()) {
                setSoldierState(17);
            } else {
                setSoldierState(12);
            }
        } else {

            // Frames play in order: 129 once, then 130 loops until stats[26] runs out, then 131
            // once before the next action.
            if (isFrame(129)) {

                setFrame(130, -1, 2);

            } else if (getSpriteIndex() == 130) {

                placeEffect(82);
                if (--stats[26] <= 0) {
                    setFrame(131, 1, 2);
                }

            } else if (isFrame(131)) {

                stats[11] = 85;

                if (hasMultipleSlots()) {

                    setSoldierState(13);
                    stats[27] = 2;
                    stats[13] = 0;
                    stats[26] = stats[14];

                } else if (!hasStatus2() && !hasStatus3()) {

                    setSoldierState(11);
                } else {

                    setSoldierState(4);
                }
            }
        }
    }

    public final void updateReloadState() {
        if (shouldHold()) {
            if (isStunned()) {
                setSoldierState(17);
            } else {
                setSoldierState(12);
            }
        } else {
            MapTile node;
            placeEffect(82);
            rotateSlot();
            if (--stats[26] <= 0) {

                // A kind 1 node at stats[21] saves the current position as the return point before
                // action 6.
                if ((node = findNode(stats[21])) != null && node.kind == 1) {

                    stats[3] = posX;
                    stats[4] = posY;
                    setSoldierState(6);
                    stats[22] = 0;
                    wayPoint = null;
                } else if (state == 14) {
                    setSoldierState(6);
                } else if (previousState == 10) {
                    setSoldierState(15);
                } else {
                    setSoldierState(1);
                }
            }
        }
    }

    public final void updateDeathState() {
        if (shouldHold()) {
            if (isStunned()) {
                setSoldierState(17);
            } else {
                setSoldierState(12);
            }
        } else if (isSpriteValid()) {
            if (hasStatus2() || hasStatus3()) {
                setSoldierState(4);
            } else {
                setSoldierState(11);
            }
        }
    }

    public final void updateMoveToState() {
        if (shouldHold()) {
            if (isStunned()) {
                setSoldierState(17);
            } else {
                setSoldierState(12);
            }
        } else {
            setDirection(stats[3], stats[4]);
            if (moveToward(stats[3], stats[4], getTerrainMask())) {
                if (hasStatus2() || hasStatus3()) {
                    setSoldierState(4);
                } else {
                    setSoldierState(1);
                }
            }
        }
    }

    public final void updateApproachState() {
        moveTowards(currentTarget);
        // currentTarget must be non-null in this state.
        moveToward(currentTarget.posX, currentTarget.posY, getTerrainMask());
        // The hold check runs after this, so when shouldHold is false, action 1 overrides the
        // action 17 set here.
        if (Game.distance(this, currentTarget) <= 320 && overlapsWith(currentTarget, 1)) {
            setSoldierState(17);
        }

        if (!shouldHold()) {
            setSoldierState(1);
        }
    }

    public final void updateRouteState() {
        if (shouldHold()) {

            if (isStunned()) {
                setSoldierState(17);
            } else {

                setSoldierState(12);
            }

        } else if (state == 4 && searchTarget()) {

            setSoldierState(8);

        } else {

            // Routes come in two chains: state 4 follows node stats[20] and other states follow
            // node stats[21]. Which one is chosen is decided by state at each step.
            int index = 0;

            if (state == 4) {
                index = stats[20];
            } else {
                index = stats[21];
            }

            if (index >= 0 && wayPoint == null) {

                if (state == 4) {
                    wayPoint = findNode(stats[20]);
                } else {
                    wayPoint = findNode(stats[21]);
                }

                // Any index of 0 or more must resolve to a node here, because its delay is read
                // without a null check.
                stats[26] = wayPoint.delay;
            }

            if (wayPoint != null) {

                setDirection(wayPoint.positionX, wayPoint.positionY);

                if (moveToward(wayPoint.positionX, wayPoint.positionY, getTerrainMask())) {

                    // stats[22] is the route direction: 0 follows nextId links and 1 follows
                    // previousId links. At a node with no link in the current direction, it flips to
                    // the other, so a patrol walks the chain back and forth.
                    if (stats[22] == 0) {

                        if (wayPoint.nextId >= 0) {

                            if (state == 4) {
                                stats[20] = wayPoint.nextId;
                            } else {
                                stats[21] = wayPoint.nextId;
                            }

                        } else if (wayPoint.previousId >= 0) {

                            stats[22] = 1;

                            if (state == 4) {
                                stats[20] = wayPoint.previousId;
                            } else {
                                stats[21] = wayPoint.previousId;
                            }

                        }


                    } else if (wayPoint.previousId >= 0) {

                        if (state == 4) {
                            stats[20] = wayPoint.previousId;
                        } else {
                            stats[21] = wayPoint.previousId;
                        }

                    } else if (wayPoint.nextId >= 0) {

                        stats[22] = 0;

                        if (state == 4) {
                            stats[20] = wayPoint.nextId;
                        } else {
                            stats[21] = wayPoint.nextId;
                        }
                    }

                    // A priority of -1 leaves the current facing unchanged at the waypoint.
                    if (wayPoint.facing != -1) {
                        stats[10] = wayPoint.facing;
                    }

                    // Clearing the node makes the next call look up the following waypoint and
                    // reload the stats[26] wait from its delay.
                    wayPoint = null;

                    if (state == 4) {
                        setSoldierState(5);
                    } else {
                        setSoldierState(7);
                    }
                }
            }
        }
    }

    public final void updateRouteWait() {
        if (shouldHold()) {
            if (isStunned()) {
                setSoldierState(17);
            } else {
                setSoldierState(12);
            }
        } else {
            if (state == 5 && searchTarget()) {
                setSoldierState(8);
            } else {
                // stats[26] is the waypoint wait loaded by the seek state. When it runs out, state
                // 5 resumes route 4; otherwise stats[22] chooses action 6 or 15.
                if (--stats[26] <= 0) {
                    if (state == 5) {
                        setSoldierState(4);
                    } else if (stats[22] == 0) {
                        setSoldierState(6);
                    } else {
                        setSoldierState(15);
                    }
                }
            }
        }
    }

    public final void updateSpawnState() {
        placeEffect(80);
        moveTowards(currentTarget);
        // stats[27] counts down before the hold check; until it reaches zero, the actor only turns
        // toward its target.
        if (--stats[27] <= 0) {
            if (shouldHold()) {
                setFreezeState(1);
                endFreeze(1);
                if (anyStateMatch(currentTarget, this) && overlapsWith(currentTarget, 1)) {
                    setSoldierState(16);
                } else {
                    setSoldierState(17);
                }
            } else {
                setSoldierState(0);
            }
        }
    }

    public final void updateCaptureState() {
        if (pathNode != null) {
            setDirection(pathNode.positionX, pathNode.positionY);
        }
        // A stepPath result of 1 ends the capture and clears the node index stats[20].
        if (stepPath(getTerrainMask(), Game.tickMs) == 1) {
            setSoldierState(1);
            stats[20] = -1;
        }
    }

    public final void updateGoToPost() {
        MapTile node = findNode(stats[20]);
        // Only a kind 0 node keeps this state going. Otherwise the actor returns to action 1.
        if (node != null && node.kind == 0) {
            setDirection(node.positionX, node.positionY);
            if (moveToward(node.positionX, node.positionY, getTerrainMask())) {
                setSoldierState(21);
            }
        } else {
            setSoldierState(1);
        }
    }

    public final void resetTimers() {
        // Phases 2, 3 and 6 get a shorter stats[23] value of 1; all others get 3.
        if (!isPhase2() && !isPhase3() && !isPhase6()) {
            stats[23] = 3;
        } else {
            stats[23] = 1;
        }

        stats[24] = stats[25];
    }

    public final void updateIdle() {
        if (isPhase2()) {
            if (isSpriteValid()) {
                if (state == 18) {
                    setSoldierState(17);
                } else if (state == 25) {
                    setSoldierState(23);
                }
            }
        } else if (--stats[24] <= 0) {
            resetTimers();
            if (isPhase1()) {
                int roll = Game.randomRange(0, 100);
                // While the player sneaks the roll succeeds below 30 instead of below 20.
                if (Game.player.isSneaking() && roll < 30 || roll < 20) {
                    if (state == 18) {
                        setSoldierState(29);
                    } else if (state == 25) {
                        setSoldierState(26);
                    }
                } else if (state == 18) {
                    setSoldierState(17);
                } else if (state == 25) {
                    setSoldierState(24);
                }
            } else if (isPhase4()) {
                if (state == 18) {
                    setSoldierState(29);
                } else if (state == 25) {
                    setSoldierState(26);
                }
            } else if (state == 18) {
                setSoldierState(17);
            } else if (state == 25) {
                setSoldierState(24);
            }
        }
    }

    public final void updateSwap() {
        if (assistTarget.stats[1] == 1) {
            Game.player.updateBox(1);
            updateBox(1);
            // When the player's box overlaps this one, spriteC is created once and kept until the
            // overlap ends. The player's owner.stats[6] records the overlap as 1 or 0.
            if (Game.boxesOverlap(Game.player.feetBox, feetBox)) {
                assistTarget.spriteB.setAnimation(17, -1);
                if (assistTarget.spriteC == null) {
                    assistTarget.spriteC = new Sprite(assistTarget.getAnimation(), assistTarget.posX, assistTarget.posY);
                    assistTarget.spriteC.setAnimation(35, -1);
                }

                Game.player.owner.stats[6] = 1;
            } else {
                assistTarget.spriteB.setAnimation(16, -1);
                assistTarget.spriteC = null;
                Game.player.owner.stats[6] = 0;
            }
        }
    }

    public final void updateConvert() {
        if (!Game.isModeActive()) {
            return;
        }

        int stepValue = 0;
        if (pathNode != null) {
            stepValue = pathNode.stepSpeed;
        }

        // In mode, a stepPath result of 4 on a kind 8 node marks assistTarget.stats[3].
        if (stepPath(stepValue, Game.tickMs) == 4 && pathNode != null && pathNode.kind == 8) {
            assistTarget.stats[3] = 1;
        }

        updateSwap();

        assistTarget.posX = posX;

        assistTarget.posY = posY;

        // The box is refreshed after moving so the overlap checks below use the current position.
        updateBox(1);


        for (int index = 0; index < Game.actorCount; ++index) {

            Actor other = Game.actors[index];

            // Only type 27 actors that are not finished and not in phase 5 react to overlapping
            // this actor's box, and they switch to action 41.
            if (other.type == 27 && !isFinished(other) && !other.isPhase5()) {

                other.updateBox(0);

                if (Game.boxesOverlap(feetBox, other.bodyBox)) {
                    other.setSoldierState(41);
                }
            }
        }

    }

    public final void updateAnimation() {

        updateConvert();

        if (assistTarget.stats[2] == 5) {

            if (assistTarget.stats[3] == 1) {

                int angle = Game.angleOf(currentTarget.posX - posX, currentTarget.posY - posY);

                int degrees = Game.angleToDegrees(angle);

                // Rounds the angle to the nearest 30° step, e.g. 44° gives (44 + 15) / 30 = 1 and
                // 359° gives 12.
                stats[18] = (degrees + 15) / 30;
            }

            if (Game.isModeActive()) {
                return;
            }

            // For sweep kind 5, assistTarget.stats[3] toggles on and off. Turning it off arms a
            // fixed 48-tick pause and returns early. Only turning it on falls through to reload
            // stats[13] from stats[14].
            if (--stats[13] > 0) {
                return;
            }

            if (assistTarget.stats[3] == 1) {

                assistTarget.stats[3] = 0;

                stats[13] = 48;

                return;
            }

            assistTarget.stats[3] = 1;

        } else {

            if (--stats[13] > 0) {
                return;
            }

            // Each sweep kind moves stats[18] one step per period and bounces between limits: kind
            // 1 between 3 and 9, kind 2 between 9 and 15, kind 3 between 6 and 12, kind 4 between
            // 0 and 6. Kind 0 only counts upward and has no limit.
            switch (assistTarget.stats[2]) {
                case 0:

                    ++stats[18];

                    break;
                case 1:

                    if (stats[22] == 1) {

                        --stats[18];

                        if (stats[18] <= 3) {
                            stats[22] = 0;
                        }

                    } else {

                        ++stats[18];

                        if (stats[18] >= 9) {
                            stats[22] = 1;
                        }
                    }

                    break;
                case 2:

                    if (stats[22] == 1) {

                        --stats[18];

                        if (stats[18] <= 9) {
                            stats[22] = 0;
                        }

                    } else {

                        ++stats[18];

                        if (stats[18] >= 15) {
                            stats[22] = 1;
                        }
                    }

                    break;
                case 3:

                    if (stats[22] == 1) {

                        --stats[18];

                        if (stats[18] <= 6) {
                            stats[22] = 0;
                        }

                    } else {

                        ++stats[18];

                        if (stats[18] >= 12) {
                            stats[22] = 1;
                        }
                    }

                    break;
                case 4:

                    if (stats[22] == 1) {

                        --stats[18];

                        if (stats[18] <= 0) {
                            stats[22] = 0;
                        }

                    } else {

                        ++stats[18];

                        if (stats[18] >= 6) {
                            stats[22] = 1;
                        }
                    }

                    break;
                default:
                    break;
            }
        }

        // Reached by the sweep kinds and by kind 5 only when it switches on, so the next step
        // waits stats[14] ticks.
        stats[13] = stats[14];
    }

    public final void updateFacing() {
        switch(assistTarget.stats[2]) {
        case 0:
            stats[18] = 0;
            break;

        case 1:
            stats[18] = 3;
            break;

        case 2:
            stats[18] = 9;
            break;

        case 3:
            stats[18] = 6;
            break;

        case 4:
            stats[18] = 0;
            break;

        case 5:
            stats[18] = 0;
            if(Game.isAlternateMode()) {
                stats[18] = getFacing();
            }
            break;
        }
        // Runs for every stats[2] value. For values outside 0..5, stats[18] keeps its previous
        // value.
        stats[13] = stats[14];
    }

    public final void updateSoldierAttack() {
        // Movement toward currentTarget is skipped only while phase 2 has isAnimationInRange(489, 0) true.
        if(!isPhase2() || (isPhase2() && !isAnimationInRange(489, 0))) {
            moveTowards(currentTarget);
        }
        switch(state) {
        case 28:
            updateAnimation();
            if(getHp() <= 0) {
                return;
            }
            // Folds stats[18] into a 0..11 index when it is non-negative. Indices 4 to 8 are drawn
            // mirrored: 6 is flipped, while 3 and 9 (both set by updateFacing) are not.
            int index = stats[18] % 12;
            setFrame(145, -1);
            if(index >= 4 && index <= 8) {
                setFlipX(true);
            } else {
                setFlipX(false);
            }
            int frame = UnitStats.frames[index];
            // The assist target uses the alternate frame table when its stats[3] is 0. It is
            // re-framed only when its index differs, and it copies this actor's mirroring.
            if(assistTarget.stats[3] == 0) {
                frame = UnitStats.altFrames[index];
            }
            if(assistTarget.getSpriteIndex() != frame) {
                assistTarget.setFrame(frame, -1);
                assistTarget.setFlipX(isFlipX());
            }
            return;

        case 17:
        case 23:
            if(isPhase2() && isAnimationInRange(484, 0)) {
                if(Game.isAlternateMode()) {
                    assistTarget.posX = currentTarget.getCenterX(0);
                    assistTarget.posY = currentTarget.getCenterY(0);
                }
                if(isSpriteValid()) {
                    setFrame(489, 1, 0);
                    Game.playSound(40);
                    assistTarget.addFlags(16);
                }
                return;
            }
            if(isPhase3() && isAnimationInRange(365, 0)) {
                // Flag 16 on the assist target follows whether the player is aiming at this actor.
                // setSoldierState states 17/23 apply the same rule on entry, so keep the two in step.
                if(Game.player.isAiming() && Game.player.isTargeting(this)) {
                    assistTarget.addFlags(16);
                } else {
                    assistTarget.clearFlags(16);
                }
                assistTarget.posX = currentTarget.getCenterX(0);
                assistTarget.posY = currentTarget.getCenterY(0);
                if(isSpriteValid()) {
                    setFrame(375, 1, 0);
                    // The assist target is destroyed and nulled here, so the phase 3 branch above
                    // runs its hit logic once.
                    assistTarget.destroy();
                    assistTarget = null;
                }
                return;
            }
            if(isPhase6() && isAnimationInRange(365, 0)) {
                if(isSpriteValid()) {
                    setFrame(375, 1, 0);
                }
                return;
            }
            updateBox(2);
            if(!Game.isEmptyBox(muzzleBox)) {
                endFreeze(1);
                int angle = getAngleToTarget();
                int shotKind = 5;
                // The shot kind is 5 by default, 8 in phase 2 with an assist target, and 6 in phases 3
                // and 6. Phase 8 keeps 5.
                if(isPhase2() && assistTarget != null) {
                    shotKind = 8;
                    // In phase 2 the shot aims along the vector from the hit point in muzzleBox to
                    // the assist target. The target is then consumed, so this applies to one hit
                    // only.
                    angle = Game.angleOf(assistTarget.posX - muzzleBox[0], assistTarget.posY - muzzleBox[1]);
                    assistTarget.destroy();
                    assistTarget = null;
                } else if(isPhase3()) {
                    shotKind = 6;
                } else if(isPhase6()) {
                    shotKind = 6;
                    if(currentTarget != null && currentTarget.type == 14) {
                        // A target with 0x8000 set takes no damage, but it is still dropped once
                        // isFinished reports it.
                        if((currentTarget.flags & 0x8000) == 0) {
                            currentTarget.damageMinion(100);
                        }
                        if(isFinished(currentTarget)) {
                            currentTarget = null;
                        }
                    }
                } else if(isPhase8()) {
                    if(currentTarget != null && currentTarget.type == 14) {
                        if((currentTarget.flags & 0x8000) == 0) {
                            currentTarget.damageMinion(3);
                        }
                        if(isFinished(currentTarget)) {
                            currentTarget = null;
                        }
                    }
                }
                // 0x200 is the same bit as flag 512. The shot carries it if either this actor or
                // the player has it. State 47 clears it on this actor.
                if(!hasFlag(512) && !Game.player.hasFlag(512)) {
                    Game.spawnProjectile(shotKind, angle, muzzleBox[0], muzzleBox[1], getAction(), posX, posY, false, 0, flags);
                } else {
                    Game.spawnProjectile(shotKind, angle, muzzleBox[0], muzzleBox[1], getAction(), posX, posY, false, 0, flags | 0x200);
                }
            }
            // Outside phase 2, each valid sprite frame replays the animation and spends one of
            // stats[23]. The state ends when that count reaches 0. Phase 2 ends after a single
            // valid sprite.
            if(!isPhase2() && isSpriteValid()) {
                setFrame(18, 1, 0);
                stats[23]--;
            }
            if((!isPhase2() && stats[23] <= 0) || (isPhase2() && isSpriteValid())) {
                // Exits pair up by entry state: 17 goes to 18 and 23 goes to 25.
                if(state == 17) {
                    setSoldierState(18);
                } else if(state == 23) {
                    setSoldierState(25);
                }
            }
            return;

        case 26:
        case 29:
            if(collidesV(3)) {
                endFreeze(1);
                updateBox(2);
                if(!Game.isEmptyBox(muzzleBox)) {
                    spawnChild(24, currentTarget.posX, currentTarget.posY);
                    Game.playSound(38);
                }
            }
            if(sprite.isFinished()) {
                // Phase 4 skips the middle state: 29 goes straight to 18 and 26 to 25. Otherwise
                // 29 chains to 17 and 26 to 23.
                if(isPhase4()) {
                    if(state == 29) {
                        setSoldierState(18);
                    } else if(state == 26) {
                        setSoldierState(25);
                    }
                } else if(state == 29) {
                    setSoldierState(17);
                } else if(state == 26) {
                    setSoldierState(23);
                }
            }
            return;

        case 16:
            updateBox(2);
            if(!Game.isEmptyBox(muzzleBox)) {
                Game.playSound(39);
                applyEffect(currentTarget, getAttackPower(5), 7, 0, 0, 5);
            }
            if(sprite.isFinished()) {
                setSoldierState(1);
            }
            return;
        }
    }

    public final void updateStrike() {
        placeEffect(80);
        updateBox(2);
        // The first hit detaches the assist target. It is nulled afterwards, so later hits do
        // nothing more here.
        if(!Game.isEmptyBox(muzzleBox) && assistTarget != null) {
            assistTarget.destroy();
            assistTarget = null;
        }
        if(sprite.isFinished()) {
            setSoldierState(1);
        }
    }

    public final void updateRest() {
        // A collision zeroes velocity on both axes.
        if(moveWithCollision()) {
            deltaX = 0;
            velocityY = 0;
        }
        if(isSpriteValid()) {
            setSoldierState(29);
        }
    }

    public final boolean isAttackAction() {
        if(state == 35 || state == 36) {
            return true;
        }
        return false;
    }

    public final void updateFollow() {
        if(state == 35 || state == 36) {
            placeEffect(80);
        }
        Game.player.updateBox(1);
        // updateBox(1) must run first, because the position is taken from the player's box centre
        // and feetBox[1]. Depth is kept one above the player.
        posX = Game.player.getCenterX(1);
        posY = Game.player.feetBox[1];
        action = Game.player.action + 1;
    }

    public final void updateLinkTarget() {
        // -1 means no linked actor. The link is refreshed while this actor is inside its feetBox area
        // and suspended otherwise.
        if(stats[29] != -1) {
            Actor linked = Game.findActor(stats[29]);
            if(linked != null) {
                if(Game.containsPoint(posX, posY, linked.feetBox)) {
                    linked.wake();
                } else {
                    linked.suspend();
                }
            }
        }
        return;
    }

    public final boolean findFreeDirection() {
        if(!isCurrentTileOpen()) {
            return false;
        }
        // Converts fixed point to pixels, then to 40-pixel tiles. For example, pixel 95 lies in
        // tile 2.
        int tileX = Game.fromFixed(posX) / 40;
        int tileY = Game.fromFixed(posY) / 40;
        // Direction 0 is skipped. The neighbours are tried in the order right (2), down (4), left
        // (6), and the first tile not in {12, 13, 17..21} wins.
        for(int dir = 0; dir <= 6; dir += 2) {
            if(dir == 0) {
                continue;
            }
            int nx = tileX;
            int ny = tileY;
            if(dir == 2) {
                nx++;
            } else if(dir == 4) {
                ny++;
            } else if(dir == 6) {
                nx--;
            }
            int tile = Game.tileAt(nx, ny);
            if(tile != 12 && tile != 13 && tile != 17 && tile != 18 && tile != 19 && tile != 20 && tile != 21) {
                if(dir == 2) {
                    deltaX = 3072;
                    velocityY = 6144;
                    stats[10] = 6;
                } else if(dir == 4) {
                    velocityY = 6144;
                } else if(dir == 6) {
                    deltaX = -3072;
                    velocityY = 6144;
                    stats[10] = 2;
                }
                return true;
            }
        }

        return false;
    }

    public final void updateGlide() {
        integrate();
        int doneX = 0;
        int doneY = 0;
        if(deltaX != 0) {
            // Friction of 512 per tick toward zero. For example, 2048 takes three ticks to reach
            // 512.
            deltaX += deltaX >= 0 ? -512 : 512;
            if(Game.abs(deltaX) <= 512) {
                doneX = 1;
            }
        } else {
            doneX = 1;
        }
        if(velocityY != 0) {
            velocityY += velocityY >= 0 ? -512 : 512;
            if(Game.abs(velocityY) <= 512) {
                doneY = 1;
            }
        } else {
            doneY = 1;
        }
        if(doneX != 0 && doneY != 0) {
            setSoldierState(47);
        }
    }

    public final boolean isNearTarget(int limit) {
        moveWithCollision();
        int nearX = 0;
        int nearY = 0;
        // accelX and timer are set opposite in sign to the current velocity. The result is true
        // only when both velocity components are within limit.
        accelX = deltaX >= 0 ? -limit : limit;
        if(Game.abs(deltaX) <= Game.abs(limit)) {
            nearX = 1;
        }
        accelY = velocityY >= 0 ? -limit : limit;
        if(Game.abs(velocityY) <= Game.abs(limit)) {
            nearY = 1;
        }
        if(nearX != 0 && nearY != 0) {
            return true;
        }
        return false;
    }

    public final void updateTurn() {
        if(isNearTarget(512)) {
            // Assigns the state directly instead of calling setSoldierState, so no animation starts and
            // previousState is unchanged. The same applies at the other direct assignments of 44.
            state = 44;
        }
    }

    public final void updateApproach() {
        if(isNearTarget(768)) {
            setSoldierState(1);
        }
    }

    public final void updateWander() {
        if(isAnimationInRange(46, 1)) {
            // The wander sound repeats every 10th tick.
            if(Game.frameCounter % 10 == 0) {
                Game.playSound(34);
            }
            if(moveWithCollision()) {
                deltaX = 0;
                velocityY = 0;
            }
            if(deltaX == 0 && velocityY == 0) {
                // When stopped, the actor picks a random diagonal of 2304 on each axis.
                deltaX = (Game.randomBool() ? 1 : -1) * 2304;
                velocityY = (Game.randomBool() ? 1 : -1) * 2304;
            }
            setFacing(directionFromDelta(deltaX, velocityY));
            setSoldierState(state);
            // stats[26] counts down the wander. When it expires, animation 49 is queued.
            if(--stats[26] <= 0) {
                setFrame(49, 1, 1);
            }
            return;
        }
        if(isAnimationInRange(49, 1)) {
            if(isSpriteValid()) {
                setFrame(52, 1, 1);
            }
        } else if(isSpriteValid()) {
            state = 44;
            Game.stopSound(0);
        }
    }

    public final void updateBuild() {
        if(stats[17] >= 0) {
            Actor other = Game.findActor(stats[17]);
            // stats[17] holds an actor index, and a negative value means none. An actor of type 38
            // takes over this position and this actor is removed. Otherwise attachment is retried
            // each tick until it succeeds, and then the index is cleared.
            if(other != null && other.type == 38) {
                destroy();
                other.posX = posX;
                other.posY = posY;
            } else if(attachToIndex(stats[17], true)) {
                stats[17] = -1;
            }
        }
        if(!isSpriteValid()) {
            return;
        }
        if(hasStatus6()) {
            destroy();
            return;
        }
        if(isPhase7()) {
            if(!collidesH(3)) {
                destroy();
                return;
            }
        } else {
            if(!isCurrentTileOpen() && !hasFlag(128)) {
                if(Game.isAlternateMode()) {
                    setAction(currentTarget.action - 3);
                }
                markForRemoval();
                return;
            }
            if(currentTarget != null && action == currentTarget.action) {
                setAction(currentTarget.action - 3);
            }
        }
    }

    public final void spawnWorker() {
        // The worker is looked up by the index in stats[18]. It is placed on this actor one depth
        // below and points back here through target.
        owner = Game.findActor(stats[18]);
        owner.posX = posX;
        owner.posY = posY;
        owner.target = this;
        owner.setAction(action - 1);
        setSoldierState(51);
        owner.enterState(1);
        Game.playSound(36);
    }

    public final boolean hasPathAnimator() {
        if(spriteC != null) {
            return true;
        }
        return false;
    }

    public final void startPath() {
        if(spriteC == null) {
            spriteC = new Sprite(getAnimation(), posX, posY);
            spriteC.setAnimation(412, -1);
        }
        // The countdown restarts on every call, even when spriteC already exists.
        stats[26] = Timing.pathTime;
    }

    public final void updatePathAnimator() {
        if(hasPathAnimator()) {
            placeEffect(137);
            if(--stats[26] <= 0) {
                queueMove(posX, posY, -1, false, true, false, 1);
                // owner.target is cleared before the owner is destroyed, so the owner does not
                // keep a reference to this actor.
                owner.target = null;
                owner.destroy();
                owner = null;
                destroy();
                removeChild();
            }
        }
    }

    public final void updateRide() {
        deltaX = 0;
        // Vertical velocity is forced to -4608 every tick, before any steering.
        velocityY = -4608;
        integrate();
        if(state == 54 || state == 55) {
            return;
        }
        MapTile node = findNode(stats[20]);
        if(node != null) {
            // The path node counts as reached within fromFixed(1536) pixels. stats[20] is then set
            // to -1, so steering falls through to the screen-bounds branch from the next tick.
            if(moveTowardPoint(Game.fromFixed(node.positionX), Game.fromFixed(node.positionY), Game.fromFixed(1536))) {
                stats[20] = -1;
            }
        } else {
            boolean bCanMove = true;
            for(int idx = 0; idx < Game.actorCount; idx++) {
                Actor other = Game.actors[idx];
                if(other.type == 27 && !isFinished(other) && other.id != id) {
                    bCanMove = !overlapsWith(other, 0);
                } else if(other == Game.player) {
                    bCanMove = !overlapsWith(other, 0);
                }
            }

            if(bCanMove) {
                syncScreenFromPos();
                currentTarget.syncScreenFromPos();
                // Screen is 800x480. The margins are 25 pixels horizontally and 50 vertically.
                if(screenX - 25 <= 0) {
                    accelX = 768;
                } else if(screenX + 25 >= 800) {
                    accelX = -768;
                }
                if(screenY - 50 <= 0) {
                    accelY = 768;
                } else if(screenY + 50 >= 480) {
                    accelY = -768;
                }
                int midY;
                // The vertical goal alternates between 120 and 360, switching every 150 ticks over
                // a 300-tick cycle.
                if(Game.frameCounter % 300 < 150) {
                    midY = 120;
                } else {
                    midY = 360;
                }
                if(screenY < midY) {
                    accelY = 768;
                } else if(screenY > midY) {
                    accelY = -768;
                } else {
                    accelY = 0;
                }
            }
        }
        updatePathAnimator();
        // Terrain is looked up with the fixed-point coordinates shifted right by 8.
        if(owner != null && Game.terrainAt(posX >> 8, posY >> 8) == 15) {
            if(owner.spriteB != null && owner.spriteB.animationIndex == 5) {
                owner.spriteB.setAnimation(11, -1);
            }
            // Post-increment means the check first passes when the counter already reads 16, which
            // is the 17th consecutive tick on terrain 15. Leaving that terrain resets the counter
            // to 0.
            if(stats[27]++ >= 16) {
                Actor spawned = Game.spawnActor(posX, posY, 24, 12);
                // The spawned actor keeps its own sprite index but is re-framed with mode 1 after
                // the -1 reset.
                int spriteIndex = spawned.getSpriteIndex();
                spawned.setFrame(-1, -1);
                spawned.setFrame(spriteIndex, 1);
                owner.target = null;
                owner.destroy();
                owner = null;
                destroy();
            }
        } else {
            stats[27] = 0;
            if(owner != null && owner.spriteB != null) {
                owner.spriteB.setAnimation(5, -1);
            }
        }
    }

    public final void updateHunt() {
        updateRide();
        // Once the stats[24] countdown has run out, each tick has a 50% chance to switch to state
        // 52.
        if(--stats[24] <= 0 && Game.randomRange(0, 100) < 50) {
            setSoldierState(52);
        }
    }

    public final void updateAttackUnit() {
        updateRide();
        updateBox(2);
        if(!Game.isEmptyBox(muzzleBox)) {
            spawnChild(0, currentTarget.posX, currentTarget.posY);
            Game.playSound(38);
        }
        if(isSpriteValid()) {
            startRest();
            setSoldierState(51);
            setFlipX(false);
        }
    }

    public final void updateRideHit() {
        updateRide();
        if(isSpriteValid()) {
            setSoldierState(51);
            setFlipX(false);
        }
    }

    public final void updateCarry() {
        updateRide();
        if(isAirborne()) {
            // The new stats[5] is mirrored into owner.stats[0], and the owner takes this actor's
            // altitude. The landing sound plays only on the tick airborne ends.
            stats[5] = applyAccel(stats, 36);
            owner.altitude = altitude;
            owner.stats[0] = stats[5];
            if(!isAirborne()) {
                Game.playSound(17);
            }
            return;
        } else {
            setSoldierState(51);
            return;
        }
    }

    public final void updateReturn() {
        updateRide();
        // Both branches release the owner to depth + 1 in mode 3. Losing the horizontal collision
        // also destroys this actor.
        if(!collidesH(3)) {
            destroy();
            owner.target = null;
            owner.setAction(action + 1);
            owner.enterState(3);
            owner = null;
        } else if(isSpriteValid()) {
            state = 44;
            owner.target = null;
            owner.setAction(action + 1);
            owner.enterState(3);
            owner = null;
        }
    }

    public final void updateOffscreenMarker() {
        if(Game.player.isAlive() && !isDeathState()) {
            syncScreenFromPos();
            // Acts only when edgeIntersect reports a crossing of the 800x480 screen from its
            // centre (400, 240) and the actor lies outside Game.safeArea.
            if(Game.edgeIntersect(400, 240, screenX, screenY, 0, 0, 800, 480) != 0 && !Game.containsPoint(posX, posY, Game.safeArea)) {
                // The angle in degrees is rounded to one of 45-degree sectors, offset by 53. For
                // example, 90 degrees gives (90+23)/45 = 2, so 55.
                int angle = 53 + (Game.angleToDegrees(Game.angleOf(screenX - 400, screenY - 240)) + 23) / 45;
                int px;
                int py;
                if(screenX < Game.edgePoints[0][0]) {
                    px = Game.edgePoints[0][0];
                    py = Game.edgePoints[0][1];
                } else {
                    px = Game.edgePoints[1][0];
                    py = Game.edgePoints[1][1];
                }
                // The marker point is pulled 20 pixels inside any screen edge it touches.
                if(px <= 0) {
                    px += 20;
                } else if(px >= 800) {
                    px -= 20;
                }
                if(py <= 0) {
                    py += 20;
                } else if(py >= 480) {
                    py -= 20;
                }
                if(attachAt(angle, Game.screenToWorldX(px), Game.screenToWorldY(py))) {
                    activateChild();
                }
            }
        }
    }

    // Enters the given state: starts its animation and sounds, then remembers the previous state.
    public final void setSoldierState(int newState) {
        switch(newState) {
        case 1:
            // Facing and stats[11] are reset from stats[9] and stats[12] only when entering state
            // 1 from another state. Re-entering state 1 keeps the current values.
            if(state != 1) {
                setFacing(stats[9]);
                stats[11] = stats[12];
            }
            if(isPhase3()) {
                setFrame(365, -1, 0);
            } else if(isPhase6()) {
                setFrame(365, -1, 0);
            } else {
                setFrame(0, -1, 0);
            }
            break;

        case 2:
            setFrame(stats[0], -1, 2);
            break;

        case 17:
        case 23:
            if(isPhase2()) {
                setFrame(484, 1, 0);
                prepareMove();
            } else if(isPhase3()) {
                setFrame(365, 1, 0);
                prepareMove();
                if(Game.player.isAiming() && Game.player.isTargeting(this)) {
                    assistTarget.addFlags(16);
                } else {
                    assistTarget.clearFlags(16);
                }
            } else if(isPhase6()) {
                setFrame(365, 1, 0);
            } else {
                setFrame(18, 1, 0);
            }
            break;

        case 18:
            if(!isPhase2() && !isPhase4()) {
                Game.playSound(20);
            }
            if(isPhase2()) {
                setFrame(479, 1, 0);
            } else if(isPhase4()) {
                setFrame(99, -1, 0);
            } else if(isPhase3()) {
                setFrame(370, -1, 0);
            } else if(isPhase6()) {
                setFrame(370, -1, 0);
            } else {
                setFrame(23, -1, 0);
            }
            break;

        case 25:
            if(!isPhase2() && !isPhase4()) {
                Game.playSound(20);
            }
            if(isPhase2()) {
                setFrame(479, 1, 0);
            } else if(isPhase4()) {
                setFrame(28, -1, 1);
            } else {
                setFrame(28, -1, 1);
            }
            break;

        case 15:
            setFrame(122, 1, 1);
            break;

        case 5:
            setFrame(0, -1, 0);
            break;

        case 19:
        case 20:
            setFrame(10, -1, 1);
            break;

        case 21:
            setFrame(28, -1, 1);
            break;

        case 22:
        case 32:
        case 33:
            setFrame(31, 1, 0);
            if(Game.randomBool());
            Game.playSound(-1);
            break;

        case 24:
            setFrame(0, -1, 0);
            stats[27] = Timing.carryTime;
            break;

        case 3:
        case 6:
        case 9:
            setFrame(5, -1, 0);
            break;

        case 30:
            setFrame(132, 1, 2);
            break;

        case 31:
            setFrame(142, 1, 1);
            Game.playSound(41);
            clearVelocity();
            // Facing codes map to axes: 0 means -Y, 2 means +X, 4 means +Y and 6 means -X. The
            // push speed is 768.
            if(getFacing() == 0) {
                velocityY = -768;
            } else if(getFacing() == 4) {
                velocityY = 768;
            } else if(getFacing() == 6) {
                deltaX = -768;
            } else if(getFacing() == 2) {
                deltaX = 768;
            }
            break;

        case 4:
        case 11:
            setFrame(13, -1, 0);
            break;

        case 26:
        case 29:
            setFrame(116, 1, 1);
            break;

        case 8:
            setFrame(0, -1, 0);
            stats[26] = Timing.idleTime;
            break;

        case 27:
            setFrame(145, -1, 2);
            break;

        case 10:
            setFrame(129, 1, 2);
            stats[26] = Timing.chargeTime;
            break;

        case 28:
            setFrame(145, -1, 2);
            break;

        case 13:
        case 14:
            setFrame(99, -1, 0);
            break;

        case 16:
            setFrame(133, 1, 2);
            break;

        case 7:
            setFrame(99, -1, 0);
            break;

        case 47:
            setFrame(76, 1, 2);
            clearFlags(512);
            setAction(20);
            stats[1] = 0;
            Game.stopSound(0);
            break;

        case 36:
            setFrame(499, 1);
            break;

        case 41:
            setFrame(104, 1, 0);
            int ownerAngle = Game.angleOf(posX - Game.player.owner.posX, posY - Game.player.owner.posY);
            // Knockback of 6400, scaled by cos and sin, along the direction from the player's
            // owner to this actor.
            deltaX = Game.fromFixed(6400 * Game.cos(ownerAngle));
            velocityY = Game.fromFixed(6400 * Game.sin(ownerAngle));
            Game.playSound(-1);
            stats[1] = 0;
            Game.stopSound(0);
            break;

        case 37:
            setFrame(500, 1);
            Game.playSound(-1);
            stats[1] = 0;
            Game.stopSound(0);
            break;

        case 38:
            setFrame(90, 1, 1);
            Game.playSound(-1);
            stats[1] = 0;
            Game.stopSound(2);
            Game.stopSound(0);
            break;

        case 39:
            setFrame(85, 1, 2);
            Game.playSound(-1);
            stats[1] = 0;
            Game.stopSound(2);
            Game.stopSound(0);
            break;

        case 42:
            setFrame(114, 1);
            Game.playSound(-1);
            stats[1] = 0;
            Game.stopSound(0);
            break;

        case 35:
            setFrame(498, 1);
            break;

        case 40:
            setFrame(58, 1, 0);
            Game.playSound(-1);
            stats[1] = 0;
            Game.stopSound(0);
            Game.stopSound(1);
            break;

        case 43:
            setFrame(58, 1, 0);
            Game.playSound(-1);
            stats[1] = 0;
            Game.stopSound(0);
            Game.stopSound(1);
            break;

        case 45:
            setFrame(74, 1, 2);
            Game.playSound(-1);
            break;

        case 46:
            setFrame(75, 1, 2);
            break;

        case 48:
            setFrame(63, 1, 1);
            Game.playSound(-1);
            stats[1] = 0;
            Game.stopSound(0);
            Game.stopSound(1);
            break;

        case 34:
            setFrame(119, -1, 1);
            stats[26] = Timing.stunTime;
            setFreezeState(0);
            break;

        case 50:
            setFrame(46, -1, 1);
            stats[1] = 0;
            break;

        case 12:
            setFrame(0, -1, 0);
            break;

        case 49:
            int playerAngle = Game.angleOf(posX - Game.player.posX, posY - Game.player.posY);
            deltaX = Game.fromFixed(2560 * Game.cos(playerAngle));
            velocityY = Game.fromFixed(2560 * Game.sin(playerAngle));
            // The actor faces opposite to its travel direction, (d + 4) % 8. For example, travel 2
            // gives facing 6.
            setFacing((directionFromDelta(deltaX, velocityY) + 4) % 8);
            setFrame(55, 1, 1);
            Game.playSound(-1);
            stats[1] = 0;
            Game.stopSound(0);
            break;

        case 44:
            if(Game.randomRange(0, 100) < 50) {
                setFrame(36, 1, 0);
            } else {
                setFrame(55, 1, 1);
            }
            Game.playSound(-1);
            stats[1] = 0;
            Game.stopSound(0);
            // In alternate mode, an actor that is off the ground gets setAction(depth - 1) when
            // entering state 44.
            if(Game.isAlternateMode() && !isCurrentTileOpen()) {
                setAction(this.action - 1);
            }
            break;

        case 51:
        case 54:
            setFrame(400, -1);
            break;

        case 52:
            // Mirrors the sprite when currentTarget lies to the left.
            setFlipX(currentTarget.posX < posX);
            setFrame(407, 1);
            break;

        case 53:
            setFlipX(currentTarget.posX < posX);
            setFrame(404, 1);
            break;

        case 55:
            spriteC = null;
            setFlipX(currentTarget.posX < posX);
            setFrame(406, 1);
            Game.playSound(-1);
            stats[1] = 0;
            Game.stopSound(0);
            break;
        }
        // Order matters: the switch above reads the old state (case 1 compares against it), so
        // state is overwritten only after it and previousState records the state being left.
        previousState = state;
        state = newState;
    }

	public final void updateSoldier() {
		if (isDisabled()) {
			return;
		}
		if (isInactive()) {
			return;
		}
		// Retarget every frame unless the current opponent is of type 27.
		if (currentTarget == null || currentTarget.type != 27) {
			acquireTarget();
		}
		if (shouldHold()) {
			acquireTarget();
		}
		syncScreenFromPos();
		if (getHp() <= 0) {
			if (!isDeathState()) {
				if (isAirborne()) {
					setSoldierState(55);
				} else {
					setSoldierState(44);
				}
			}
			// A dead actor in state 50 can still be struck into state 41.
			if (Game.isPlayerStriking() && anyStateMatch(Game.player, this) && state == 50) {
				updateBox(0);
				Game.player.updateBox(1);
				if (Game.boxesOverlap(Game.player.feetBox, bodyBox)) {
					setSoldierState(41);
				}
			}
		} else {
			if (isVulnerable()) {
				if (Game.isPlayerStriking() && anyStateMatch(Game.player, this) && !isBlocking() && !isAirborne()
						&& !isKnockedDown() && !isDeathState()) {
					updateBox(0);
					Game.player.updateBox(1);
					if (Game.boxesOverlap(Game.player.feetBox, bodyBox)) {
						setSoldierState(41);
					}
				} else if (checkShotHits() && getHp() <= 0 && !isDeathState()) {
					if (findFreeDirection()) {
						setSoldierState(45);
					} else {
						setSoldierState(44);
					}
				}
			}
			MapTile tile;
			if (!isDeathState() && shouldHold() && (isApproaching() || isRetreating() || isCircling() || isStrafing())
					&& state != 19 && (tile = findNode(stats[20])) != null && tile.kind == 12) {
				pathNode = tile;
				if (pathNode != null) {
					pathNode.resetTimer();
				}
				setSoldierState(19);
			}
			MapTile postTile;
			if (!isDeathState() && shouldHold() && (isApproaching() || isRetreating() || isCircling() || isStrafing())
					&& !isGuarding() && state != 20 && (postTile = findNode(stats[20])) != null
					&& postTile.kind == 0) {
				setSoldierState(20);
			}
			// A guard whose tile is taken, or who must leave its post, gives up its post
			// (stats[20] = -1) and returns to state 1.
			if (isGuarding() && !isPostFree(getPostNode()) || shouldLeavePost()) {
				stats[20] = -1;
				setSoldierState(1);
			}
		}
		if (!isFrozen() && shouldHold() && !isStunned() && !isGrabbed()) {
			setCooldown(0);
		}
		switch (state) {
		case 0:
			planNextAction();
			break;
		case 1:
		case 2:
			updateAttackState();
			break;
		case 3:
			updateApproachState();
			break;
		case 4:
		case 6:
			updateRouteState();
			break;
		case 5:
		case 7:
			updateRouteWait();
			break;
		case 8:
			updateFireState();
			break;
		case 9:
			updateBombState();
			break;
		case 10:
			updateWaitState();
			break;
		case 11:
			updateMoveToState();
			break;
		case 12:
			updateSpawnState();
			break;
		case 13:
		case 14:
			updateReloadState();
			break;
		case 15:
			updateDeathState();
			break;
		case 16:
		case 17:
		case 29:
			updateSoldierAttack();
			if (!isStunned() && !isGrabbed()) {
				if (differInactive(currentTarget, this)) {
					setCooldown(0);
					setSoldierState(0);
					break;
				}
				if (!Game.isPlayerStriking() && anyStateMatch(currentTarget, this) && overlapsWith(currentTarget, 1)) {
					setSoldierState(16);
					break;
				}
				int distance = Game.distance(this, currentTarget);
				// This does not break, so tryAttack or a later setState in the same frame can
				// still override state 1.
				if (isCrouching() && anyStateMatch(currentTarget, this) && distance < 320) {
					stats[16] = 0;
					setSoldierState(1);
				}
				if (distance <= 320 && tryAttack(1)) {
					break;
				}
				if (!isApproaching() && !isHolding() && !isCircling()) {
					setSoldierState(3);
					break;
				}
				if (!shouldHold()) {
					setSoldierState(1);
				}
			}
			break;
		case 18:
		case 25:
			updateIdle();
			break;
		case 19:
			updateCaptureState();
			break;
		case 20:
			updateGoToPost();
			break;
		case 21:
			if (isReadyToResume()) {
				setSoldierState(23);
			}
			break;
		case 22:
		case 32:
			moveTowards(currentTarget);
			if (sprite.isFinished()) {
				if (isGuarding()) {
					setSoldierState(21);
				} else {
					setSoldierState(1);
				}
				if (hasStatus6()) {
					stats[15] = 1;
					startTrack();
				}
			}
			break;
		case 23:
		case 26:
			updateSoldierAttack();
			if (differInactive(currentTarget, this)) {
				setCooldown(0);
				setSoldierState(0);
				break;
			}
			if (!isTargetInRange(1) && !shouldHold()) {
				setSoldierState(21);
			}
			break;
		case 24:
			if (--stats[27] <= 0) {
				setSoldierState(23);
			}
			break;
		case 27:
			setSoldierState(28);
			updateFacing();
			break;
		case 28:
			updateSoldierAttack();
			break;
		case 30:
			updateRest();
			break;
		case 31:
			updateApproach();
			break;
		case 33:
			updateStrike();
			break;
		case 34:
			if (--stats[26] <= 0) {
				setSoldierState(1);
			}
			break;
		case 35:
			updateFollow();
			if (isSpriteValid()) {
				setSoldierState(36);
			}
			break;
		case 36:
			updateFollow();
			if (isSpriteValid()) {
				// The effect is spawned once, on entering the last phase of the sequence; the
				// actor is removed when that phase ends.
				setSoldierState(37);
				queueMove(posX, posY, -1, false, true, false, 23);
			}
			break;
		case 37:
			updateFollow();
			if (isSpriteValid()) {
				destroy();
			}
			break;
		case 38:
		case 39:
		case 42:
		case 44:
		case 47:
		case 48:
			updateBuild();
			break;
		case 40:
		case 41:
		case 43:
		case 49:
			updateGlide();
			break;
		case 45:
			if (sprite.isFinished()) {
				setSoldierState(46);
			}
			break;
		case 46:
			updateTurn();
			break;
		case 50:
			updateWander();
			break;
		case 51:
			updateHunt();
			break;
		case 52:
			updateAttackUnit();
			break;
		case 53:
			updateRideHit();
			break;
		case 54:
			updateCarry();
			break;
		case 55:
			updateReturn();
			break;
		default:
			break;
		}
		// Physics and effects run after the state update, so they see any state change made this
		// frame.
		moveWithCollision();
		updateOffscreenMarker();
		// The aim hint shows while the player aims, shoots or reloads at this actor and it is
		// alive; otherwise the scan hint shows when the player scans it.
		if (!Game.player.isAiming() && !Game.player.isShooting() && !Game.player.isReloading()
				|| Game.player.focusTarget != this || isFinished(this)) {
			if (Game.player.isScanning() && Game.player.focusTarget == this && !isFinished(this)) {
				Game.scanHintShown = true;
				placeEffect(147);
			}
		} else {
			Game.aimHintShown = true;
			placeEffect(121);
		}
		updateLinkTarget();
	}

	public final void drawCaptureBar() {
		if (!isAllied() && stats[4] != 0 && stats[4] != Balance.captureTime) {
			int x = screenX - 15;
			int y = screenY + 0;
			Game.setColor(65280);
			// Multiplying before dividing keeps partial progress visible: with captureTime 4 and
			// progress 1, 30 * 1 / 4 = 7 px. The bar is hidden at zero and at full progress.
			Game.fillRect(x, y, 30 * stats[4] / Balance.captureTime, 4);
			Game.setColor(0);
			Game.drawRect(x, y, 30, 4);
			return;
		}
	}

	public final boolean isHealthBarVisible() {
		if (state != 7 && stats[5] != 1) {
			return true;
		}
		return false;
	}

	public final void convert() {
		stats[5] = 1;
		currentTarget = null;
		spriteB = new Sprite(getAnimation(), posX, posY);
		spriteB.setAnimation(31, -1);
		addFlags(131072);
	}

	public final void drawTurretHealthBar() {
		if (state != 7 && stats[5] != 1) {
			int x = screenX - 10;
			int y = screenY + 0;
			Game.setColor(16711680);
			// stats[1] must not be zero; 5 of 10 health draws a 10 px bar out of 20.
			Game.fillRect(x, y, 20 * stats[0] / stats[1], 3);
			Game.setColor(0);
			Game.drawRect(x, y, 20, 3);
			return;
		}
	}

	public final boolean isHostile() {
		if (stats[5] == 0) {
			return true;
		}
		return false;
	}

	public final boolean isAllied() {
		if (stats[5] == 1) {
			return true;
		}
		return false;
	}

	public final boolean isFrenzied() {
		if (stats[5] == 2) {
			return true;
		}
		return false;
	}

	// picks the frame offset and mirroring for the current facing (stats[2], 0..7)
	public final void setDirectionalFrame(int frame, int loop, int layout) {
		int direction = stats[2];
		if (layout == 0) {
			// Directions 5 to 7 reuse the frames of 3 to 1 mirrored: direction 6 gives offset 8 -
			// 6 = 2 with flipX set.
			if (direction >= 5) {
				setFlipX(true);
				frame = frame + 8 - direction;
			} else {
				setFlipX(false);
				frame += direction;
			}
		} else if (layout == 1) {
			// In this layout directions 3 to 5 share offset 2, directions 2 and 6 share offset 1
			// (6 mirrored), and 0, 1 and 7 use the base frame.
			if (direction >= 3 && direction <= 5) {
				frame += 2;
				setFlipX(false);
			} else if (direction != 2) {
				if (direction == 6) {
					frame++;
					setFlipX(true);
				} else {
					setFlipX(false);
				}
			} else {
				frame++;
				setFlipX(false);
			}
		} else if (direction >= 5) {
			setFlipX(true);
		} else {
			setFlipX(false);
		}
		setFrame(frame, loop);
	}

	public final void takeTurretDamage(int damage, int force, int attackType) {
		// Hits are ignored once destroyed (state 7) and for attack type 7. Health reaching zero
		// destroys the turret before any retargeting.
		if (state != 7 && attackType != 7) {
			stats[0] -= damage;
			if (stats[0] <= 0) {
				setTurretState(7);
				return;
			}
			if (state != 6) {
				stats[8] = 1;
				// Only an idle turret hit by attack type 0 turns on the player.
				if (state == 1 && attackType == 0) {
					currentTarget = Game.player;
					setTurretState(3);
				}
			}
			return;
		}
	}

	public final void faceActor(Actor other) {
		if (other == null) {
			return;
		}
		faceTowards(other.posX, other.posY);
	}

	public final void faceTowards(int x, int y) {
		int direction = directionFromDelta(x - posX, y - posY);
		// Only a real change of direction re-applies the state; re-applying it every frame would
		// restart the animation constantly.
		if (stats[2] != direction) {
			stats[2] = direction;
			setTurretState(state);
		}
	}

	public final void acquirePlayer() {
		if (differInactive(Game.player, this)) {
			return;
		}
		if (Game.distance(this, Game.player) <= 200 || isFrozen() && Game.distance(this, Game.player) <= 480) {
			if (Game.player.cloaked) {
				Game.player.clearFlags(16);
				Game.player.cloaked = false;
				Game.player.cloakTimer = 0;
			}
			currentTarget = Game.player;
			endFreeze(1);
			setTurretState(3);
		}
	}

	public final void acquireEnemy() {
		// Only candidates strictly closer than 480 count. If none qualifies, opponent keeps its
		// previous value.
		int bestDistance = 480;
		for (int index = 0; index < Game.actorCount; index++) {
			Actor candidate = Game.actors[index];
			if (!differInactive(candidate, this)) {
				if (candidate.type == 27 && candidate.canAttackNow()) {
					int distance = Game.distance(this, candidate);
					if (distance < bestDistance) {
						bestDistance = distance;
						currentTarget = candidate;
					}
				} else {
					int distance;
					if (candidate.type == 12 && !isFinished(candidate) && !candidate.isAllied()
							&& candidate.getCurrentState() != 22
							&& (distance = Game.distance(this, candidate)) < bestDistance) {
						bestDistance = distance;
						currentTarget = candidate;
					}
				}
			}
		}
		if (currentTarget != null) {
			setTurretState(3);
		}
	}

	public final void chooseTurretTarget() {
		if (isHostile()) {
			acquirePlayer();
			return;
		}
		if (isAllied()) {
			acquireEnemy();
			return;
		}
		if (isFrenzied()) {
			stats[6] = 2;
			setTurretState(6);
		}
	}

	public final void mirrorArray(int[] values) {
		if (stats[2] == 3 || stats[2] == 7) {
			int temp = values[2];
			values[2] = values[0];
			values[0] = temp;
		}
	}

	public final void setTurretState(int newState) {
		switch (newState) {
		case 1:
			setDirectionalFrame(0, -1, 0);
			currentTarget = null;
			break;
		case 2:
			setDirectionalFrame(0, -1, 0);
			stats[3] = Balance.cooldownTime;
			currentTarget = null;
			break;
		case 3:
			setDirectionalFrame(15, 1, 0);
			break;
		case 4:
			setDirectionalFrame(5, -1, 0);
			stats[6] = Balance.aimTime;
			break;
		case 5:
			setDirectionalFrame(10, 1, 0);
			stats[3] = Balance.cooldownTime;
			break;
		case 6:
			setDirectionalFrame(5, 1, 0);
			break;
		case 7:
			setDirectionalFrame(22, 1, 2);
			queueMove(posX, posY, -1, false, true, false, 5);
			spriteB = null;
			break;
		default:
			break;
		}
		// Record the old state before overwriting it.
		previousState = this.state;
		this.state = newState;
	}

	public final void updateTurret() {
		if (!isAllied()) {
			checkShotHits();
		}
		syncScreenFromPos();
		// When the frenzy countdown in stats[7] runs out, the turret turns hostile again (stats[5]
		// = 0) and enters cooldown.
		if (state != 7 && isFrenzied() && --stats[7] <= 0) {
			spriteB = null;
			stats[5] = 0;
			setTurretState(2);
		}
		switch (state) {
		case 0:
			setTurretState(1);
			return;
		case 1:
			chooseTurretTarget();
			return;
		case 2:
			if (--stats[3] <= 0) {
				// Capture progress is cleared only when cooldown ends.
				stats[4] = 0;
				setTurretState(1);
				Game.player.cooldownDone = true;
				return;
			}
			break;
		case 3:
			if (isSpriteValid()) {
				setTurretState(4);
				return;
			}
			break;
		case 4:
			if (Game.player.cloaked) {
				Game.player.clearFlags(16);
				Game.player.cloaked = false;
				Game.player.cloakTimer = 0;
			}
			if (--stats[6] <= 0) {
				setTurretState(5);
				return;
			}
			// Firing continues every frame while the target stays valid and within 480. Losing the
			// target drops the turret back to idle.
			if (currentTarget != null && !isFinished(currentTarget) && Game.distance(this, currentTarget) <= 480
					&& !differInactive(currentTarget, this)) {
				faceActor(currentTarget);
				updateBox(2);
				if (!Game.isEmptyBox(muzzleBox)) {
					endFreeze(1);
					startFreeze();
					int angle = getAngleToTarget();
					int targetFlag;
					if (currentTarget == Game.player) {
						targetFlag = 5;
					} else {
						targetFlag = 0;
					}
					// mirrorArray swaps entries 0 and 2 in place, so the shot point is taken from
					// a copy; mirroring muzzleBox itself would leave it flipped for the next
					// frame's box test.
					System.arraycopy(muzzleBox, 0, Game.tempBox, 0, 4);
					mirrorArray(Game.tempBox);
					// fire from one of the two muzzle points of the box at random
					int xIndex = 0;
					int yIndex = 1;
					if (Game.randomRange(0, 2) == 1) {
						xIndex = 2;
						yIndex = 3;
					}
					int shotKind = targetFlag | shotFlag;
					Game.spawnProjectile(shotKind, angle, Game.tempBox[xIndex], Game.tempBox[yIndex],
							getAction(), posX, posY, false, 0, flags | 0x10);
					return;
				}
				break;
			}
			setTurretState(1);
			return;
		case 5:
			if (Game.player.cloaked) {
				Game.player.clearFlags(16);
				Game.player.cloaked = false;
				Game.player.cloakTimer = 0;
			}
			if (--stats[3] <= 0) {
				setTurretState(1);
				return;
			}
			break;
		case 6: {
			// spins through all eight directions, firing once per step
			if (isSpriteValid()) {
				if (--stats[6] <= 0) {
					stats[6] = 2;
					// Directions wrap from 7 back to 0, and resetting stats[6] to 2 holds each
					// direction for two finished animations before turning again.
					stats[2] = ++stats[2] % 8;
				}
				// Re-entering the current state reloads the frame for the new direction;
				// previousState then equals state.
				setTurretState(state);
				return;
			}
			updateBox(2);
			if (Game.isEmptyBox(muzzleBox)) {
				return;
			}
			int angle = getZoneEdge(stats[2]);
			Game.spawnProjectile(7, angle, muzzleBox[0], muzzleBox[1], getAction(), posX, posY, false, 0,
					flags);
			return;
		}
		case 7:
			// The spriteC check creates the wreck sprite only once after the destruction animation
			// ends.
			if (isSpriteValid() && spriteC == null) {
				spriteC = new Sprite(Game.spriteSheets[2], screenX, screenY);
				spriteC.setAnimation(14);
			}
			break;
		default:
			break;
		}
	}

	public final boolean isFrameReached() {
		if (stats[1] == sprite.animationIndex) {
			return true;
		}
		return false;
	}

	public final void drawSprite() {
		sprite.setPosition(screenX, screenY);
		sprite.draw();
	}

	// the player holds the key while standing in the box until stats[10] reaches 2000
	public final void updateSwitch() {
		if (!isFrameReached()) {
			if (sprite.frameIndex < 0) {
				sprite.setFrame(sprite.getFrameCount() - 1);
			}
			return;
		}
		syncScreenFromPos();
		updateBox(1);
		if (Game.containsPoint(Game.player.posX, Game.player.posY, feetBox)
				&& (Game.player.state == 2 || Game.player.state == 12)) {
			Game.player.setInteracting(this, true);
			// The anchor tile is looked up once on first contact; the isNear calls below need
			// getTile(stats[8]) to return a tile.
			if (wayPoint == null) {
				wayPoint = findNode(this.stats[8]);
			}
			// Progress starts only on a fresh press while stats[10] is zero; after that, holding
			// the key adds frameDelta each frame.
			if (this.stats[10] == 0 && Game.isKeyPressed(16416)) {
				this.stats[10] += Game.frameDelta;
			}
			if (Game.isKeyHeld(16416) && this.stats[10] > 0) {
				this.stats[10] += Game.frameDelta;
				if (isNear(wayPoint.positionX, wayPoint.positionY, 135)) {
					Game.showInteractPrompt = true;
					showPrompt();
				}
				// Progress is capped at 2000. The sprite is moved to animation stats[2], so
				// isFrameReached fails from then on unless stats[1] equals stats[2].
				if (this.stats[10] >= 2000) {
					this.stats[10] = 2000;
					sprite.setAnimation(this.stats[2], 1);
					syncScreenFromPos();
					Game.player.setInteracting(this, false);
					Game.clearKeys();
					attachToIndex(this.stats[7], false);
					if (this.stats[9] == 1) {
						Game.switchesActivated++;
					}
					Game.playSound(16);
					return;
				}
			} else {
				// Releasing drains progress back toward zero, clamped at 0, so the player must
				// hold for the full 2000 again.
				this.stats[10] -= Game.frameDelta;
				if (this.stats[10] < 0) {
					this.stats[10] = 0;
				}
				if (isNear(wayPoint.positionX, wayPoint.positionY, 135)) {
					Game.showInteractPrompt = true;
					showPrompt();
					return;
				}
			}
		} else if (Game.player.interactTarget == this) {
			this.stats[10] = 0;
			Game.player.setInteracting(this, false);
		}
	}

	public final void drawCounter(int x, int y) {
		Player2 player = Game.player;
		if (player.focusTarget.posX - player.posX > 0) {
			x -= 43;
			y += 0;
		}
		FrameLoader sheet = Game.spriteSheets[59];
		int value = player.comboCount;
		// Any state other than 2 switches to the digit set 12 frames further on.
		int frameOffset = state != 2 ? 12 : 0;
		int digit = 0;
		sheet.drawFrame(Game.currentGraphics, 98, 0, x + 23 + 0, y + 25 + 0, 0);
		sheet.drawFrame(Game.currentGraphics, 45 + frameOffset, 0, x + 30 + 0, y + 27 + 0, 0);
		// digits are drawn right to left
		while (value != 0) {
			sheet.drawFrame(Game.currentGraphics, 34 + frameOffset + value % 10, 0, x + 43 + digit * -9 + 0, y + 41 + 0, 0);
			value /= 10;
			digit++;
		}
		sheet.drawFrame(Game.currentGraphics, 44 + frameOffset, 0, x + 60 + 0, y + 41 + 0, 0);
	}

	public final void drawWithTether(Actor other) {
		Player2 player = Game.player;
		if (state != 5 && state != 6) {
			if (other == null) {
				return;
			}
			if (state == 2 && (other.type == 27 && other.isTethered() || player.isTethering(player.focusTarget))) {
				player.computeOffsets();
				int startX = Game.toScreenX(player.getCenterX(3));
				int startY = Game.toScreenY(player.getCenterY(3));
				// attachPoint is static, so this reads whatever the last computeOffsets call left;
				// null falls back to the anchor point.
				if (attachPoint != null) {
					startX = Game.toScreenX(player.posX) + attachPoint[0];
					startY = Game.toScreenY(player.posY) + attachPoint[1];
				}
				int endX = Game.toScreenX(player.focusTarget.getCenterX(0));
				int endY = Game.toScreenY(player.focusTarget.getCenterY(0));
				if (player.focusTarget.isAnimationInRange(365, 0) || player.focusTarget.isAnimationInRange(370, 0)
						|| player.focusTarget.isAnimationInRange(365, 0) || player.focusTarget.isAnimationInRange(375, 0)) {
					player.focusTarget.computeOffsets();
					if (attachPoint != null) {
						endX = Game.toScreenX(player.focusTarget.posX) + attachPoint[0];
						endY = Game.toScreenY(player.focusTarget.posY) + attachPoint[1] + 15;
					}
				}
				Game.currentGraphics.setColor(-862322690);
				Game.currentGraphics.drawLine(startX, startY, endX, endY - 30);
			}
			if (other.type == 27 && !other.isCrouching()) {
				sprite.setPosition(screenX, screenY - 50);
			} else {
				sprite.setPosition(screenX, screenY);
			}
			sprite.draw();
			if (isNotResting() && player.focusTarget != null) {
				drawCounter(sprite.posX, sprite.posY);
			}
			return;
		}
		sprite.setPosition(screenX, screenY);
		sprite.draw();
	}

	public static void drawTether(UnitController enemy, Actor other) {
		Actor player = Game.player;
		if (player.state != 68 && player.state != 69 && player.state != 78) {
			if (other == null) {
				return;
			}
			// In hard mode any tether already started is forced to phase 3, which draws nothing.
			if (isFrozen() && enemy.tetherPhase != 0) {
				enemy.tetherPhase = 3;
			}
			if (Game.activeTrack != null) {
				return;
			}
			if (enemy.state == 7) {
				return;
			}
			if (enemy.overlaySprite == null) {
				enemy.overlaySprite = new Sprite(Game.spriteSheets[0], Game.toScreenX(other.posX),
						Game.toScreenY(other.posY));
				enemy.overlaySprite.setAnimation(16, -1);
			}
			enemy.overlaySprite.update(Game.frameDelta);
			int drawX;
			int drawY;
			if (other.type == 27) {
				drawX = Game.toScreenX(other.posX);
				drawY = Game.toScreenY(other.posY) - 40;
			} else {
				if (other.type != 19) {
					return;
				}
				drawX = Game.toScreenX(other.posX);
				drawY = Game.toScreenY(other.posY) - 20;
			}
			int step = enemy.tetherTick / 3;
			switch (enemy.tetherPhase) {
			case 0:
				enemy.overlaySprite.setAnimation(19, 1);
				if (isFrozen()) {
					enemy.tetherPhase = 3;
					break;
				}
				enemy.tetherPhase = 1;
				break;
			case 1:
				// step is tetherTick / 3, so each of frames 21 to 31 shows for three ticks, and
				// tick 33 moves on to phase 2.
				if (step >= 11) {
					enemy.overlaySprite.setAnimation(32, 1);
					enemy.tetherPhase = 2;
					break;
				}
				enemy.overlaySprite.setAnimation(21 + step, 1);
				enemy.tetherTick++;
				break;
			case 2: {
				if (enemy.overlaySprite.animationIndex == 32 && enemy.overlaySprite.isFinished()) {
					enemy.overlaySprite.setAnimation(33, -1);
				}
				int startX = Game.toScreenX(enemy.getCenterX(3));
				int startY = Game.toScreenY(enemy.getCenterY(3));
				enemy.computeOffsets();
				if (attachPoint != null) {
					startX = Game.toScreenX(enemy.posX) + attachPoint[0];
					startY = Game.toScreenY(enemy.posY) + attachPoint[1];
				}
				enemy.focusUnit.updateBox(0);
				int endX = Game.toScreenX(enemy.focusUnit.getCenterX(0));
				int endY = Game.toScreenY(enemy.focusUnit.getCenterY(0));
				Game.currentGraphics.setColor(-862322690);
				Game.currentGraphics.drawLine(startX, startY, endX, endY - 30);
				if (enemy.state != 7) {
					enemy.aimDirection = enemy.getFacingIndex(enemy.angleTo(other, 0, 0));
					enemy.setFrame(enemy.pickDirection(217, enemy.aimDirection), -1);
				}
				break;
			}
			case 3:
				return;
			default:
				break;
			}
			enemy.overlaySprite.setPosition(drawX, drawY - 50);
			enemy.overlaySprite.draw();
			return;
		}
	}

	public final void drawTethers() {
		drawWithTether(Game.player.focusTarget);
		for (int index = 0; index < Game.enemyCount; index++) {
			if (Game.enemies[index].focusUnit != null) {
				drawTether(Game.enemies[index], Game.enemies[index].focusUnit);
			}
		}
	}

	public final void moveForward() {
		int heading = getHeldDirection();
		posX += Game.fromFixed(deltaX * Game.cos(heading));
		posY += Game.fromFixed(deltaX * Game.sin(heading));
		// worldBounds holds min x, min y, max x, max y, and the step is clamped to it.
		posX = Game.clamp(posX, Game.viewport[0], Game.viewport[2]);
		posY = Game.clamp(posY, Game.viewport[1], Game.viewport[3]);
	}

	final void setLockOnState(int newState) {
		switch (newState) {
		case 0:
			if (isFrozen()) {
				break;
			}
			stats[0] = 0;
			break;
		case 2:
			Game.player.notifyLock(newState, true);
			break;
		case 6:
			stats[3] = Game.randomRange(0, 1500);
			break;
		default:
			break;
		}
		this.state = newState;
	}

	final boolean isNotResting() {
		if (stats[0] != 1) {
			return true;
		}
		return false;
	}

	final void snapToHome() {
		posX = pathNode.positionX;
		posY = pathNode.positionY;
		stats[0] = 1;
		if (stats[0] == 0) {
			posX = pathNode.positionX;
			posY = pathNode.positionY;
		} else if (isWithinDistance(2560)) {
			stats[0] = 2;
			return;
		}
		stats[0] = 1;
	}

	final boolean isOtherTarget(Actor other) {
		if (other != currentTarget && currentTarget != null && other != null && !Game.player.isAlly(currentTarget)) {
			return true;
		}
		return false;
	}

    public final void updateLockOn()
	{
        final Actor targetUnit = Game.player.lockTarget;
        // Flag 16 is cleared every frame and set again on each path that hides this actor. The
        // early return for unsupported target types leaves it cleared.
        clearFlags(16);
        if (targetUnit == null && !this.isFrozen() || isFinished(targetUnit)) {
            stats[0] = 0;
        }
        // When the player is in any of these states or conditions, no tracking happens and the
        // else branch only sets flag 16.
        if (!(Game.player.state == 68 || Game.player.state == 69 || Game.player.state == 78 ||
			Game.player.state == 30 || Game.player.state == 32 || Game.player.state == 31 ||
			Game.player.state == 70 || Game.player.state == 71 || Game.player.state == 65 ||
			Game.player.state == 66 || Game.player.state == 67 || Game.player.state == 63 ||
			Game.player.state == 64 || Game.player.isInDeathCam() ||
			(Game.activeDialogue != null && !Game.player.isStunned()) ||
			(Game.activeTrack != null && !Game.player.isStunned()) ||
			!Game.player.canControl || (!Game.player.onFoot && !Game.player.isStunned()) ||
			(targetUnit == null && !Game.player.isBusy()))) {
            this.currentTarget = targetUnit;

			int lockStep = 0;

			if (this.sprite == null) {
				this.sprite = new Sprite(Game.spriteSheets[0], 0, 0);
				this.sprite.setAnimation(16, -1);
			}
			if (this.spriteC == null) {
				this.spriteC = new Sprite(Game.spriteSheets[0], 0, 0);
				this.spriteC.setAnimation(39, -1);
			}

			if (this.pathNode == null) {
				this.pathNode = new MapTile();
			}

			// State 6 follows the target directly. A new target gets a random orbit phase in
			// 0..1499, so the circling does not restart at the same point.
			if (this.state == 6) {
				if (this.target != targetUnit) {
					this.target = targetUnit;
					this.stats[3] = Game.randomRange(0, 1500);
				}
			} else if (!Game.player.isBusy()) {
				if (targetUnit.type == 27 && !targetUnit.canRetreat() && this.state != 0 && this.state != 3) {
					this.setLockOnState(3);
				} else if (targetUnit.type == 27 && targetUnit.canRetreat() && this.state == 3) {
					this.setLockOnState(1);
				}

				if (targetUnit.type == 27) {
					// Aims 10240 position units above type-27 targets, unless an offset from
					// computeOffsets replaces the point.
					this.pathNode.positionX = targetUnit.posX;
					this.pathNode.positionY = targetUnit.posY - 10240;

					if (targetUnit.isAnimationInRange(365, 0) || targetUnit.isAnimationInRange(370, 0) || targetUnit.isAnimationInRange(365, 0) || targetUnit.isAnimationInRange(375, 0)) {
						targetUnit.computeOffsets();
						if (attachPoint != null) {
							this.pathNode.positionX = targetUnit.posX + (attachPoint[0] << 8);
							this.pathNode.positionY = targetUnit.posY + (attachPoint[1] << 8);
						}
					}
				} else {
					// Apart from type 27, only types 12, 19, 11 and 4 are tracked. Any other type
					// returns before a position is chosen.
					if (targetUnit.type != 12 && targetUnit.type != 19 &&
						targetUnit.type != 11 && targetUnit.type != 4) {
						return;
					}
					this.pathNode.positionX = targetUnit.getCenterX(0);
					this.pathNode.positionY = targetUnit.getCenterY(0);
				}

				// While the player moves, attacks or grabs, the mode is set to -1 and the actor is
				// hidden for this frame.
				if (Game.player.isMoving() || Game.player.isShooting() ||
					Game.player.canGrabTarget()) {
					this.setLockOnState(-1);
					this.addFlags(16);
					return;
				}
				// Three lock levels per animation frame: lockLevel 17 gives lockStep 5 and
				// animation 26. At lockLevel 33, lockStep reaches 11 and case 1 switches to the
				// locked animation.
				lockStep = Game.player.lockLevel / 3;
				if (Game.player.lockPending) {
					Game.player.hitChance = 65 + Game.player.lockLevel * 1;
				}
			}
            switch (this.state) {
            case 0: {
                // Hit chance is 65 plus lockLevel, jittered by up to 4 either way and capped at
                // 100. With lockLevel 0 it spans 61..69.
                Game.player.hitChance = 65 + Game.player.lockLevel * 1;
                Game.player.hitChance += Game.randomRange(-4, 4);
                if (Game.player.hitChance > 100) {
                    Game.player.hitChance = 100;
                }
                this.sprite.setAnimation(21 + lockStep, 1);
                if ((targetUnit.type == 27 && targetUnit.canRetreat()) || (targetUnit.type == 19 && !this.isFrozen())) {
                    this.setLockOnState(1);
                }
                else {
                    this.setLockOnState(3);
                }
                this.snapToHome();
                break;
            }
            case 1: {
                if (lockStep >= 11) {
                    this.sprite.setAnimation(32, 1);
                    this.setLockOnState(2);
                    break;
                }
                this.sprite.setAnimation(21 + lockStep, 1);
                // Lock builds every frame while the target stays where it was last frame
                // (stats[1], stats[2]), and only every other frame while it moves.
                if ((this.stats[1] - targetUnit.posX == 0 && this.stats[2] - targetUnit.posY == 0) || Game.frameCounter % 2 == 0) {
                    Game.player.lockLevel++;
                }
                Game.player.hitChance = 65 + Game.player.lockLevel * 1;
                Game.player.hitChance += Game.randomRange(-4, 4);
                if (Game.player.hitChance > 100) {
                    Game.player.hitChance = 100;
                }
                this.snapToHome();
                break;
            }
            case 2: {
                if (this.sprite.animationIndex == 32 && this.sprite.isFinished()) {
                    this.sprite.setAnimation(33, -1);
                }
                Game.player.notifyLock(this.state, false);
                Game.player.hitChance = 100;
                Game.player.hitChance += Game.randomRange(-4, 4);
                if (Game.player.hitChance > 100) {
                    Game.player.hitChance = 100;
                }
                this.snapToHome();
                break;
            }
            case 3: {
                if (this.isNotResting()) {
                    Game.player.hitChance = 65 + Game.player.lockLevel * 1;
                    Game.player.hitChance += Game.randomRange(-4, 4);
                }
                else {
                    Game.player.hitChance = 65;
                }
                if (Game.player.hitChance > 100) {
                    Game.player.hitChance = 100;
                }
                this.setFrame(21 + lockStep, 1);
                this.snapToHome();
                break;
            }
            case 4: {
                if (Game.player.isStunned()) {
                    this.setFrame(43, -1);
                    Game.player.aimAngle = Angles.aimCenter;
                }
                else if (Game.player.isInDialogue()) {
                    this.sprite.setAnimation(34, -1);
                    this.deltaX = (this.velocityY = 1536);
                }
                else if (Game.player.isInMenu()) {
                    this.sprite.setAnimation(40, -1);
                    this.deltaX = (this.velocityY = 1536);
                }
                else {
                    this.sprite.setAnimation(21, -1);
                    this.deltaX = (this.velocityY = 1536);
                }
                final int angle = this.getZoneEdge(Game.player.getFacing());
                this.posX = Game.player.posX + Game.fromFixed(Game.cos(angle) * 30720);
                this.posY = Game.player.posY + Game.fromFixed(Game.sin(angle) * 30720);
                this.setLockOnState(5);
                this.moveForward();
                break;
            }
            case 5: {
                if (Game.player.isStunned()) {
                    this.updateBox(0);
                    Game.player.steerAim();
                    // Rounds the angle to the nearest step index. With a step of 16, an angle of
                    // 40 gives (40+8)/16 = 3.
                    final int stepIndex = (Game.player.aimAngle + AimRange.step / 2) / AimRange.step;
                    int frameIndex;
                    // Indices 8..11 reuse frames 47..44 mirrored: index 8 gives 47 and index 11
                    // gives 44. Other indices map to 31+index, so index 12 gives 43 and index 16
                    // gives 47.
                    if (stepIndex >= 8 && stepIndex < 12) {
                        frameIndex = 55 - stepIndex;
                        this.setFlipX(true);
                    }
                    else {
                        frameIndex = 43 + stepIndex - 12;
                        this.setFlipX(false);
                    }
                    this.setFrame(frameIndex, -1);
                    this.posX = Game.player.posX + Game.fromFixed(Game.cos(Game.player.aimAngle) * 51200);
                    this.posY = Game.player.posY + Game.fromFixed(Game.sin(Game.player.aimAngle) * 51200);
                }
                else if (Game.player.isInMenu()) {
                    this.updateBox(0);
                    if (Game.player.lockTarget != null) {
                        this.sprite.setAnimation(41, -1);
                    }
                    else {
                        this.sprite.setAnimation(40, -1);
                    }
                    if (Game.isKeyHeld(16350)) {
                        this.moveForward();
                    }
                }
                else if (Game.isKeyHeld(16350)) {
                    this.moveForward();
                }
                // Every branch of case 5 ends inside the view bounds, including after
                // moveForward.
                this.posX = Game.clamp(this.posX, Game.viewport[0], Game.viewport[2]);
                this.posY = Game.clamp(this.posY, Game.viewport[1], Game.viewport[3]);
                break;
            }
            case 6: {
                if (Game.player.state != 49) {
                    // The orbit phase advances with frame time and wraps at 1500. It holds still
                    // while the player is in state 49.
                    this.stats[3] += Game.frameDelta;
                    this.stats[3] %= 1500;
                }
                this.posX = targetUnit.getCenterX(0);
                this.posY = targetUnit.getCenterY(0);
                // Distance is capped at 320, and anything under 120 counts as 0, so close targets
                // get the tightest orbit and the widest windows.
                int distance = Game.distance(Game.player.posX, Game.player.posY, targetUnit.posX, targetUnit.posY);
                if (distance > 320) {
                    distance = 320;
                }
                if (distance < 120) {
                    distance = 0;
                }
                // Circle around the target; the orbit widens with distance
                final int orbitRadius = 40 * (110 + 90 * distance / 320) / 100;
                // stats[3] runs 0..1499 and maps onto one full turn, so the sine completes one
                // cycle per 1500 units of frame time.
                final int orbitOffset = Game.fromFixed(orbitRadius * Game.sin(this.stats[3] * Angles.full / 1500));
                // The cycle is split into quarters at 375, 750 and 1125. Additive operators bind
                // tighter than the shift, so (orbitRadius - orbitOffset) is converted to position
                // units as a whole.
                if (this.stats[3] < 375) {
                    this.posX -= orbitRadius - orbitOffset << 8;
                }
                else if (this.stats[3] >= 375 && this.stats[3] < 750) {
                    this.posX += orbitRadius - orbitOffset << 8;
                }
                else if (this.stats[3] >= 750 && this.stats[3] < 1125) {
                    this.posX += orbitRadius + orbitOffset << 8;
                }
                else {
                    this.posX -= orbitRadius + orbitOffset << 8;
                }
                // span shrinks as distance grows: 1400 at d=0 and 750 at d=320.
                final int span = 750 + 650 * (320 - distance) / 320;
                // Both windows are span/2 wide and centred on 375 and 1125. For d=320 they are
                // 187..562 and 937..1312, and for d=0 they are 25..725 and 775..1475.
                final int firstStart = (1500 - span) / 4;
                final int firstEnd = (1500 + span) / 4;
                final int secondStart = (4500 - span) / 4;
                final int secondEnd = (4500 + span) / 4;
                if (this.stats[3] >= firstStart && this.stats[3] <= firstEnd || this.stats[3] >= secondStart && this.stats[3] <= secondEnd) {
                    this.setFrame(33, -1);
                    break;
                }
                this.setFrame(8, -1);
                break;
            }
            default:
                break;
        }
            // Remembers the target position so the next frame's case 1 can tell whether it moved.
            if (targetUnit != null) {
                this.stats[1] = targetUnit.posX;
                this.stats[2] = targetUnit.posY;
            }
        }
        else {
            this.addFlags(16);
        }
    }

	/**
	 * Kinds 0..4 map to base frames 3, 8, 13, 14 and 15, and any other kind leaves -1. A facing of
	 * -1 keeps the base frame; otherwise adjustOffset shifts it.
	 */
	public final int chooseAnimation(int kind, int facing, int loopMode) {
		int frame = -1;

		switch(kind) {
			case 0:
				if (this.isMountable()) {
					frame = 3;
				} else {
					frame = 3;
				}
				break;
			case 1:
				if (this.isMountable()) {
					frame = 8;
				} else {
					frame = 8;
				}
				break;
			case 2:
				if (this.isMountable()) {
					frame = 13;
				} else {
					frame = 13;
				}
				break;
			case 3:
				if (this.isMountable()) {
					frame = 14;
				} else {
					frame = 14;
				}
				break;
			case 4:
				if (this.isMountable()) {
				}
				frame = 15;
		}

		if (facing != -1) {
			frame = adjustOffset(frame, 0, facing);
		}

		this.setFrame(frame, loopMode);
		return frame;
	}

	public final boolean isMountable() {
		if (this.stats[0] == 53) {
			return true;
		}
		return false;
	}
	public final void paintMount(Graphics graphics) {
		paintSelectionRing(graphics);
		setHighlight(false);
		refreshSprite();
	}

	public final void setMountState(int newState) {
		switch(newState) {
			case 0:
				this.setFlipX(false);
				this.chooseAnimation(2, -1, -1);
				break;
			case 1:
				this.chooseAnimation(0, Game.player.getFacing(), -1);
				break;
			case 2:
				this.setFlipX(false);
				this.chooseAnimation(3, -1, 1);
				break;
			case 3:
				this.setFlipX(false);
				this.chooseAnimation(4, -1, 1);
		}

		// State 4 plays no animation here; only the state is stored.
		this.state = newState;
	}

	public final void showUsePrompt() {
		if (this.isMountable()) {
			this.placeEffect(144);
			Game.mountPrompt = true;
		} else {
			this.placeEffect(144);
			Game.usePrompt = true;
		}

	}

	public final boolean isUseKeyPressed() {
		if (this.isMountable()) {
			Game.mountPrompt = true;
			return Game.isKeyPressed(262144);
		} else {
			return Game.isKeyPressed(16416);
		}
	}

	public final void updatePosition() {
		attachPoint = Game.player.computeOffsets();
		int offsetX = 0;
		int offsetY = 0;
		if (attachPoint != null) {
			offsetX = attachPoint[0] << 8;
			offsetY = attachPoint[1] << 8;
		}

		// Half the offset in position units: attachPoint[0] = 10 gives 2560 after the shift and 1280
		// after halving.
		this.posX = Game.player.posX + (offsetX >> 1);
		this.posY = Game.player.posY + (offsetY >> 1);
	}

	/**
	 * States: 0 waits for the player to overlap, 2 plays the mount animation and then goes to 1
	 * (carried), and 3 plays the dismount animation and then goes back to 0.
	 */
	public final void updateMount() {
		clampSubIndex();
		switch(this.state) {
			case 0:
				this.updateBox(0);
				if (Game.containsPoint(Game.player.posX, Game.player.posY, this.bodyBox)) {
					this.showUsePrompt();
					if (this.isUseKeyPressed()) {
						// stats[0] == 53 picks mounting. Otherwise the player leaves foot mode and
						// is attached at index stats[2].
						if (this.isMountable()) {
							this.setMountState(2);
							Game.player.mount = this;
							Game.player.setActionState(75);
						} else {
							Game.player.onFoot = false;
							this.attachToIndex(this.stats[2], false);
							this.setMountState(4);
						}
					}
				} else {
					Game.mountPrompt = false;
				}
				break;
			case 1:
				if (Game.isKeyHeld(16350)) {
					this.chooseAnimation(0, Game.player.getFacing(), -1);
				} else {
					this.chooseAnimation(1, Game.player.getFacing(), -1);
				}

				if (Game.player.state == 26) {
					this.setMountState(3);
				}

				// Dismounting on input is allowed only while no owner is set.
				if (this.isUseKeyPressed() && this.owner == null) {
					this.setMountState(3);
					Game.player.setActionState(76);
					Game.player.mount = null;
				}

				this.updatePosition();
				break;
			case 2:
				if (this.sprite.isFinished()) {
					this.setMountState(1);
				}

				this.updatePosition();
				break;
			case 3:
				if (this.sprite.isFinished()) {
					this.setMountState(0);
				}

				this.updatePosition();
		}

	}

	public final void reset() {
		this.setPropState(0);
	}

	/**
	 * Bit 16 of stats[4] matches type 27 and bit 8 matches type 0. Every other type never matches.
	 */
	public final boolean canHit(Actor other) {
		if (other.type == 27) {
			if ((this.stats[4] & 16) != 0) {
				return true;
			}

			return false;
		} else if (other.type == 0) {
			if ((this.stats[4] & 8) != 0) {
				return true;
			}

			return false;
		} else {
			return false;
		}
	}

    public final void hitNearby(final int amount) {
        this.updateBox(0);
        // Nothing is alerted while this actor's box is off screen.
        if (!Game.isEmptyBox(this.bodyBox)) {
            for (int index = 0; index < Game.actorCount; ++index) {
                final Actor other = Game.actors[index];
                if (this.canHit(other)) {
                    other.updateBox(0);
                    if (Game.boxesOverlap(this.bodyBox, other.bodyBox)) {
                        this.applyEffect(other, this.stats[8], amount, 0, 0, amount);
                    }
                }
            }
        }
    }

	public final boolean isAttackState() {
		if (this.state == 2) {
			return true;
		}

		return false;
	}

	public final boolean isFlyer() {
		if (this.stats[0] == 42) {
			return true;
		}

		return false;
	}

	public final boolean hasBoost() {
		if (this.state == 0 && (this.stats[4] & 32) != 0) {
			return true;
		}

		return false;
	}

	public final boolean isTouchedByPlayer() {
		if ((this.stats[4] & 64) != 0) {
			this.updateBox(0);
			if (Game.boxesOverlap(this.bodyBox, Game.player.bodyBox)) {
				return true;
			}
		}

		return false;
	}

	public final void applyForce(int dx, int dy, int amount) {
		int angle = Game.angleOf(dx, dy);
		if (this.isFlyer()) {
			// These feed the draw offset in drawSelf. They are set only for stats[0] == 42 and
			// cleared on entering state 0.
			this.stats[9] = Game.fromFixed(Game.cos(angle) * 2);
			this.stats[10] = Game.fromFixed(Game.sin(angle) * 2);
		}

		// stats[6] reaching 0 or below sends state 0 to state 1 in updateProp.
		this.stats[6] -= amount;
	}

	public final void drawSelf() {
		this.sprite.palette = this.palette;
		this.sprite.setPosition(this.screenX + this.stats[9], this.screenY + this.stats[10]);

		this.sprite.draw();
	}

	/**
	 * State 0 restores stats[6] from stats[5] and zeroes the draw offset. Each state takes its
	 * frame from stats[1], stats[2] or stats[3].
	 */
	public final void setPropState(int newState) {
		switch(newState) {
			case 0:
				this.stats[6] = this.stats[5];
				this.stats[9] = 0;
				this.stats[10] = 0;
				this.setFrame(this.stats[1], -1);
				this.setAction(this.stats[11]);
				break;
			case 1:
				if (this.stats[0] == 56 && this.stats[2] == 5) {
					this.setAction(21);
				}

				if (this.stats[0] == 42) {
					Actor spawned = Game.spawnActor(this.posX, this.posY, 2, 8);
					spawned.markInactive();
					Game.trigger(2, 3, 16);
				}

				this.setFrame(this.stats[2], 1);
				break;
			case 2:
				if (this.stats[0] == 56 && (this.stats[3] == 6 || this.stats[3] == 3)) {
					this.markForRemoval();
				}

				this.setAction(19);
				this.setFrame(this.stats[3], -1);
		}

		this.state = newState;
	}

	/**
	 * Bits 1, 2 and 4 of stats[4] enable the nearby alert in states 0, 1 and 2 respectively. State
	 * 0 also leaves early when the player overlaps and bit 64 is set.
	 */
	public final void updateProp() {
		switch(this.state) {
			case 0:
				if ((this.stats[4] & 1) != 0) {
					this.hitNearby(13);
				}

				if (this.stats[6] <= 0) {
					this.setPropState(1);
				} else if (this.isTouchedByPlayer()) {
					if (Game.player.isStunned()) {
						Game.player.owner.setCooldown(2);
					}

					this.setPropState(1);
				}
				break;
			case 1:
				if ((this.stats[4] & 2) != 0) {
					this.hitNearby(12);
				}

				if (this.sprite.isFinished()) {
					this.setPropState(2);
				}
				break;
			case 2:
				if ((this.stats[4] & 4) != 0) {
					this.hitNearby(12);
				}
		}

	}

	/**
	 * Mode 0: directions 0..4 add the direction, and 5..7 mirror with frame + 8 - direction, so 5
	 * gives +3 and 7 gives +1. Mode 1: directions 3..5 add 2, 2 and 6 add 1 (6 flipped), and the
	 * rest add 0. Other modes only flip.
	 */
	public final void setGrabberFacingFrame(int frame, int loopMode, int mode) {
		int direction = this.stats[3];
		if (mode == 0) {
			if (direction >= 5) {
				this.setFlipX(true);
				frame = frame + 8 - direction;
			} else {
				this.setFlipX(false);
				frame += direction;
			}
		} else if (mode == 1) {
			if (direction >= 3 && direction <= 5) {
				frame += 2;
				this.setFlipX(false);
			} else if (direction == 2) {
				++frame;
				this.setFlipX(false);
			} else if (direction == 6) {
				++frame;
				this.setFlipX(true);
			} else {
				this.setFlipX(false);
			}
		} else if (direction >= 5) {
			this.setFlipX(true);
		} else {
			this.setFlipX(false);
		}

		this.setFrame(frame, loopMode);
	}

	public final boolean isStationary() {
		if (this.stats[4] == 1) {
			return true;
		}

		return false;
	}

	public final boolean isStateTwo() {
		if (this.stats[4] == 2) {
			return true;
		}

		return false;
	}

	public final boolean isStateThree() {
		if (this.stats[4] == 3) {
			return true;
		}

		return false;
	}

	public final void lookAtActor(Actor other) {
		if (other == null) {
			return;
		}

		this.lookAt(other.posX, other.posY);
	}

	public final void lookAt(int x, int y) {
		int direction = this.directionFromDelta(x - this.posX, y - this.posY);
		// The state is re-entered only when the direction changes, so the current animation is not
		// restarted every frame.
		if (this.stats[3] != direction) {
			this.stats[3] = direction;
			this.setGrabberState(this.state);
		}

	}

	public final int getRange() {
		int range = 2048;
		if (this.state == 9) {
			range = 2048;
		} else if (this.state == 6) {
			range = 4096;
		}

		return range;
	}

	public final int getHealth() {
		return this.stats[1];
	}

	public final boolean isTargetInRange() {
		Actor opponent = this.currentTarget;
		int range = 120;
		// The reach doubles from 120 to 240 in state 5, when frozen, or when stats[4] is 3.
		if (this.state == 5 || this.isFrozen() || this.isStateThree()) {
			range = 240;
		}

		return !differInactive(opponent, this) && Game.distance(opponent, this) <= range && !this.hasLineOfSight(this.posX, this.posY, opponent.posX, opponent.posY, 0);
	}

	public static boolean isDisabled() {
		return false;
	}

	public final void onHit(int source, int amount) {
		if (this.getHealth() <= 0 || differInactive(this, this.currentTarget)) {
			return;
		}

		if (this.getHealth() > 0) {
			// A zero amount switches to state 6 without any flee setup.
			if (amount == 0) {
				this.setGrabberState(6);
				return;
			}

			if (source == 10) {
				Game.playSound(13);
				this.setGrabberState(9);
				this.pathNode = this.findNode(this.stats[9]);
				if (this.pathNode != null) {
					this.pathNode.resetTimer();
					return;
				}
				// With no flee node, the exit point is 80 left of the view or at cameraX + 880 right of
				// it. stats[6] keeps the starting Y.
				int leftX = Game.toFixed(Game.cameraX - 80);
				int rightX = Game.toFixed(Game.cameraX + Screen.width + 80);
				this.stats[5] = Game.randomBool() ? leftX : rightX;
				this.stats[6] = this.posY;
			}
		}
	}

	public final void chooseNextState() {
		// The track is loaded only once: stats[2] becomes -1, so later calls skip it.
		if (this.stats[2] > 0) {
			this.trackPlayer = new TrackPlayer();
			this.trackPlayer.load(TrackPlayer.findIndex(this.stats[2]));
			this.trackPlayer.reset();
			this.stats[2] = -1;
		}

		if (this.isStationary()) {
			this.setGrabberState(3);
		} else if (this.isStateTwo()) {
			this.setGrabberState(2);
		} else {
			this.setGrabberState(1);
		}
	}

	public final void watchStep() {
		if (this.isTargetInRange()) {
			this.setGrabberState(5);
			this.stats[10] = Timing.alert;
		}
	}

	public final void patrolStep() {
		if (this.isTargetInRange()) {
			this.setGrabberState(5);
			this.stats[10] = Timing.alert;
		} else {
			if (this.stats[7] >= 0 && this.wayPoint == null) {
				this.wayPoint = this.findNode(this.stats[7]);
				if (this.wayPoint != null) {
					this.stats[10] = this.wayPoint.delay;
				}
			}

			if (this.wayPoint != null) {
				this.lookAt(this.wayPoint.positionX, this.wayPoint.positionY);
				if (this.moveToward(this.wayPoint.positionX, this.wayPoint.positionY, this.getRange())) {
					// stats[8] holds the walking direction along the path
					if (this.stats[8] == 0) {
						if (this.wayPoint.nextId >= 0) {
							this.stats[7] = this.wayPoint.nextId;
						} else if (this.wayPoint.previousId >= 0) {
							this.stats[8] = 1;
							this.stats[7] = this.wayPoint.previousId;
						}
					} else if (this.wayPoint.previousId >= 0) {
						this.stats[7] = this.wayPoint.previousId;
					} else if (this.wayPoint.nextId >= 0) {
						this.stats[8] = 0;
						this.stats[7] = this.wayPoint.nextId;
					}

					// A priority of -1 keeps the current facing.
					if (this.wayPoint.facing != -1) {
						this.stats[3] = this.wayPoint.facing;
					}

					this.wayPoint = null;
					this.setGrabberState(4);
				}
			}

		}
	}

	public final void waitStep() {
		if (this.isTargetInRange()) {
			this.setGrabberState(5);
			this.stats[10] = Timing.alert;
		} else {
			--this.stats[10];
			if (this.stats[10] <= 0) {
				this.setGrabberState(3);
			}

		}
	}

	public final void pursueStep() {
		// The sound repeats every fifth frame while this runs.
		if (Game.frameCounter % 5 == 0) {
			Game.playSound(12);
		}

		this.lookAtActor(this.currentTarget);
		// A pending lock is cancelled every frame this runs.
		if (Game.player.lockPending) {
			Game.player.setLockBlink(16);
			Game.player.lockPending = false;
			Game.player.lockTimer = 0;
		}

		if (this.isTargetInRange()) {
			if (this.getSlotPosition() == 1) {
				this.updateAllIdle();
			}

			// stats[10] counts down before acting. When stats[4] is 3, the countdown does not
			// delay the action.
			--this.stats[10];
			if (this.stats[10] > 0 && !this.isStateThree()) {
				return;
			}

			if (Game.player.state == 20) {
				this.setGrabberState(9);
				return;
			}

			if (anyStateMatch(this.currentTarget, this)) {
				if (this.currentTarget.state != 67 && this.currentTarget.state != 26 && (this.isStateThree() && overlapsWith(this.currentTarget, 1) || !this.isStateThree())) {
					this.setGrabberState(6);
					return;
				}
			}
		} else {
			if (this.isStationary()) {
				this.setGrabberState(3);
			} else {
				this.setGrabberState(1);
			}

		}
	}

    public final void chaseStep()
    {
        lookAtActor(currentTarget);

        // grab the target once it is reached and not in a state that prevents it
        if (moveToward(currentTarget.posX, currentTarget.posY, getRange()) && anyStateMatch(currentTarget, this) && currentTarget.state != 33 && currentTarget.state != 34
                && currentTarget.state != 35 && currentTarget.state != 66 && currentTarget.state != 67 && currentTarget.state != 26 && currentTarget.state != 23
                && overlapsWith(currentTarget, 1))
        {
            if (currentTarget.state == 68 || currentTarget.state == 72 || currentTarget.state == 73 || currentTarget.state == 78)
            {
                Game.switchScreen(-4, -2, false);
                Player2.runMenuSelect();
            }

            Game.player.faceHolder(this);
            Game.player.setActionState(67);
            // holder must be this actor, or the check below and holdStep release the grab on the
            // next frame.
            Game.player.holder = this;

            lookAtActor(currentTarget);

            setGrabberState(7);

            posX = currentTarget.posX;
            posY = currentTarget.posY;
        }

        // This also runs in the frame of a grab. Because holder was just set to this, it undoes
        // the grab only when currentTarget's state is 26.
        if (!anyStateMatch(currentTarget, this) || currentTarget.state == 67 && Game.player.holder != this || currentTarget.state == 26)
        {
            setGrabberState(5);
        }
    }

    public final void holdStep()
    {
        // The grab is kept only while the player matches, is in state 67 and is held by this
        // actor. Any other case goes back to pursuing.
        if (!anyStateMatch(Game.player, this) || Game.player.state == 67 && Game.player.holder != this || Game.player.state != 67)
        {
            setGrabberState(5);
        }

        deactivateChild();

        Game.player.holder = this;

        // damage the held player every fifth frame
        if (Game.frameCounter % 5 == 0)
        {
            // At 10 damage per fifth frame, 30 frames held deal 60.
            Game.player.takeDamage(this, 10, 0);
            Game.playSound(12);
        }
    }

    public final void fleeStep()
    {
        // A zero stats[5] means no point is set, and the actor follows pathNode instead. A
        // point with x exactly 0 is therefore treated as unset.
        if (stats[5] != 0)
        {
            lookAt(stats[5], stats[6]);

            if (stepToward(stats[5], stats[6], getRange()))
            {
                // Without flag 3 the actor despawns at the point. With it, the actor keeps
                // wandering between off-screen points.
                if (!hasFlag(3))
                {
                    destroy();
                    return;
                }

                // pick a new point just outside the left or right screen edge
                int leftX = Game.toFixed(Game.cameraX - 120);
                // For example, cameraX 1000 gives points at 880 and 1920 before conversion to
                // fixed point.
                int rightX = Game.toFixed(Game.cameraX + Screen.width + 120);
                stats[5] = Game.randomBool() ? leftX : rightX;
                // Keeping the current y makes the next leg horizontal.
                stats[6] = posY;
                return;
            }
        }
        else
        {
            // A result of 1 marks the end of the path.
            if (stepPath(getRange(), Game.tickMs) == 1)
            {
                destroy();
                return;
            }

            lookAt(pathNode.positionX, pathNode.positionY);
        }
    }

    public final void knockdownStep()
    {
        if (state == 8 && isFrame(4))
        {
            setGrabberFacingFrame(5, -1, 2);

            // This keeps the actor and currentTarget from sharing one depth value.
            if (currentTarget != null && action == currentTarget.action)
            {
                setAction(currentTarget.action - 1);
            }
        }
    }

    /**
     * The animation is chosen before state changes, so previousState keeps the state being left.
     * Setting the current state again replays its animation.
     */
    public final void setGrabberState(int newState)
    {
        switch (newState)
        {
            case 1:
            case 4:
                setGrabberFacingFrame(9, -1, 1);
                break;
            case 2:
                setGrabberFacingFrame(stats[0], -1, 2);
                break;
            case 3:
                setGrabberFacingFrame(15, -1, 1);
                break;
            case 5:
                setGrabberFacingFrame(6, -1, 1);
                break;
            case 6:
            case 9:
                setGrabberFacingFrame(12, -1, 1);
                break;
            case 7:
                setGrabberFacingFrame(3, -1, 2);
                break;
            case 8:
                setGrabberFacingFrame(4, 1, 2);
                Game.playSound(13);
                stats[1] = 0;
                break;
            case 10:
                setGrabberFacingFrame(18, 1, 1);
                Game.playSound(13);
                stats[1] = 0;
                break;
            default:
                break;
        }
        previousState = state;
        state = newState;
    }

    public final void updateGrabber()
    {
        if (!isFrozen() && !isDisabled())
        {
            // The player is rebound as currentTarget every frame. Frozen or disabled actors skip the
            // whole update.
            currentTarget = Game.player;

            switch (state)
            {
                case 0:
                    chooseNextState();
                    return;
                case 1:
                case 2:
                    patrolStep();
                    return;
                case 3:
                    watchStep();
                    return;
                case 4:
                    waitStep();
                    return;
                case 5:
                    pursueStep();
                    return;
                case 6:
                    chaseStep();
                    return;
                case 7:
                    holdStep();
                    return;
                case 8:
                case 10:
                    knockdownStep();
                    break;
                case 9:
                    // Any actor in state 9 moves a player in state 67 to state 2, whichever actor
                    // holds it.
                    if (Game.player.state == 67)
                    {
                        Game.player.setActionState(2);
                    }
                    fleeStep();
                    return;
                default:
                    break;
            }
            return;
        }
    }

    final void doorStep()
    {
        // Flag 16 is set every frame and cleared only while the player stands in the trigger at an
        // idle, unlocked door.
        addFlags(16);

        if (Game.containsPoint(Game.player.posX, Game.player.posY, bounds) && !differInactive(Game.player, this) && Game.player.canInteract())
        {
            if (stats[2] > 0 && assistTarget == null)
            {
                assistTarget = Game.findActor(stats[2]);
            }

            if (attached == null)
            {
                attached = Game.findActor(stats[9]);
            }

            if (state == 0 && !isLocked())
            {
                clearFlags(16);

                if (Game.isKeyPressed(16416))
                {
                    Game.consumeKey(16416);
                    state = 1;
                    Game.player.setFacing(stats[7]);

                    // Airborne players get action state 27 instead of 8.
                    if (!Game.player.isGrounded())
                    {
                        Game.player.setActionState(27);
                        return;
                    }

                    Game.player.setActionState(8);
                    return;
                }
            }
            else if (state == 1)
            {
                // wait for the assistTarget door to open, then for the player's animation, then fade out
                if (assistTarget == null || assistTarget.getSpriteIndex() == stats[5])
                {
                    if (Game.player.isFrame(stats[6]) && Game.player.isSpriteValid() || stats[6] < 0)
                    {
                        Game.fadeOut(4);
                        state = 2;
                        return;
                    }

                    Game.player.setFrame(stats[6], 1);
                    return;
                }

                if (assistTarget.getSpriteIndex() == stats[3])
                {
                    assistTarget.setFrame(stats[4], 1);
                    Game.playSound(33);
                    return;
                }

                if (assistTarget.getSpriteIndex() == stats[4] && assistTarget.isSpriteValid())
                {
                    assistTarget.setFrame(stats[5], -1);
                    return;
                }
            }
            else if (state == 2 && Game.isFadeDone())
            {
                // move the player to the attached exit
                Game.player.setFacing(stats[8]);
                // attached must have been found through stats[9], or this fails.
                Game.player.posX = attached.getCenterX(3);
                Game.player.posY = attached.getCenterY(3);
                // The >> 8 turns fixed point into pixels, and the 400 and 240 offsets centre the
                // player. For example, posX 25600 is 100 px, which gives a camera x of -300.
                Game.setCamera((Game.player.posX >> 8) - 400, (Game.player.posY >> 8) - 240);
                Game.cameraOffsetX = -400;
                Game.cameraOffsetY = -240;

                if (Game.override != null)
                {
                    Game.override = null;
                    Game.applySetting(Game.defaultSetting);
                }

                Game.fadeIn(4);
                return;
            }
        }
        else
        {
            // Leaving the trigger resets the door at any stage.
            state = 0;
        }
    }

    final void warpStep()
    {
        if (Game.containsPoint(Game.player.posX, Game.player.posY, bounds))
        {
            if (state == 0)
            {
                Game.player.setActionState(27);
                Game.fadeOut(4);
                state = 1;
                return;
            }

            if (state == 1 && Game.isFadeDone())
            {
                if (pathNode == null)
                {
                    // stats[2] must name an existing path. The path is looked up once and cached.
                    pathNode = findNode(stats[2]);
                }

                Game.player.pathNode = pathNode;
                Game.player.setActionState(28);
                Game.player.posX = pathNode.positionX;
                Game.player.posY = pathNode.positionY;
                Game.setCamera((pathNode.positionX >> 8) - 400, (pathNode.positionY >> 8) - 240);
                Game.cameraOffsetX = -400;
                Game.cameraOffsetY = -240;

                // -1 means no linked actor.
                if (stats[3] != -1 && attached == null)
                {
                    attached = Game.findActor(stats[3]);
                }

                if (attached != null)
                {
                    if (Game.override != null)
                    {
                        Game.override = null;
                        Game.applySetting(Game.defaultSetting);
                    }

                    attached.update(false);
                    Game.updateCamera();
                    Game.setCamera(Game.cameraHomeX, Game.cameraHomeY);
                    Game.updateCamera();
                }

                // Override is non-null here only when attached is null, since the block above clears
                // it.
                if (Game.override != null)
                {
                    Game.override = null;
                    Game.applySetting(Game.defaultSetting);
                }

                Game.fadeIn(4);
                return;
            }
        }
        else
        {
            // Leaving the trigger resets the warp at any stage.
            state = 0;
        }
    }

    public final boolean isBossStunned()
    {
        if (stats[4] == 1)
        {
            return true;
        }
        return false;
    }

    public final int getBossHealth()
    {
        return stats[0];
    }

    public final boolean isVulnerable()
    {
        if (!isDead() && state != 0 && state != 1)
        {
            return true;
        }
        return false;
    }

    /**
     * Blocked hits are ignored and health may go negative; death is handled in updateBoss once
     * settled. A surviving hit of kind 11 stuns the actor into state 5, where updateBoss does
     * nothing.
     */
    public final void damage(int amount, int kind)
    {
        if (getBossHealth() > 0 && !differInactive(this, currentTarget))
        {
            stats[0] -= amount;

            if (getBossHealth() > 0 && kind == 11)
            {
                stats[4] = 1;
                spriteB = new Sprite(getAnimation(), posX, posY);
                spriteB.setAnimation(32, -1);
                setBossState(5);
            }
            return;
        }
    }

    public final void setBossState(int newState)
    {
        switch (newState)
        {
            case 1:
                setFrame(33, -1);
                break;
            case 2:
                setFrame(34, 1);
                break;
            case 3:
            case 5:
                setFrame(35, -1);
                break;
            case 4:
                setFrame(36, 1);
                break;
            default:
                break;
        }
        previousState = state;
        state = newState;
    }

    public final void updateBoss()
    {
        if (!isFrozen() && !isDisabled())
        {
            // An attached actor of type 22 is chased instead of the player.
            if (Game.player.assistTarget != null && Game.player.assistTarget.type == 22)
            {
                currentTarget = Game.player.assistTarget;
            }
            else
            {
                currentTarget = Game.player;
            }

            if (isVulnerable() && isSpriteValid() && getBossHealth() <= 0)
            {
                setBossState(6);
            }

            switch (state)
            {
                case 0:
                    if (stats[1] > 0)
                    {
                        trackPlayer = new TrackPlayer();
                        trackPlayer.load(TrackPlayer.findIndex(stats[1]));
                        trackPlayer.reset();
                        // -1 marks the script as loaded so it is created once.
                        stats[1] = -1;
                    }
                    setBossState(1);
                    return;
                case 1:
                    if (anyStateMatch(currentTarget, this) && Game.distance(currentTarget, this) <= 240)
                    {
                        setBossState(2);
                        return;
                    }
                    break;
                case 2:
                    // The player's cloak is cancelled every frame in states 2 and 3.
                    if (Game.player.cloaked)
                    {
                        Game.player.clearFlags(16);
                        Game.player.cloaked = false;
                        Game.player.cloakTimer = 0;
                    }

                    if (isSpriteValid())
                    {
                        setBossState(3);
                        deactivateChild();
                        return;
                    }
                    break;
                case 3:
                    {
                        if (Game.player.cloaked)
                        {
                            Game.player.clearFlags(16);
                            Game.player.cloaked = false;
                            Game.player.cloakTimer = 0;
                        }

                        moveToward(currentTarget.posX, currentTarget.posY, 2816);

                        if (overlapsWith(currentTarget, 1))
                        {
                            setBossState(4);
                            deactivateChild();
                            return;
                        }
                        break;
                    }
                case 4:
                    if (isSpriteValid())
                    {
                        setBossState(6);
                        deactivateChild();
                        return;
                    }
                    break;
                case 5:
                    return;
                case 6:
                    if (attachToIndex(stats[3], false))
                    {
                        // -1 marks the event as fired.
                        stats[3] = -1;
                    }
                    queueMove(posX, posY, -1, false, true, false, 18);
                    destroy();
                    deactivateChild();
                    break;
                default:
                    break;
            }
            return;
        }
    }

    public static Actor createMinion(int x, int y, int variant, int strength)
    {
        short[] data = new short[9];
        data[0] = 14;
        data[1] = -1;
        // The short casts truncate values outside -32768 to 32767.
        data[2] = (short) Game.fromFixed(x);
        data[3] = (short) Game.fromFixed(y);
        data[4] = (short) variant;
        data[5] = 0;
        data[6] = 20;
        data[7] = (short) strength;
        data[8] = (short) (Game.randomBool() ? -1 : 0);

        return create(14, data);
    }

    /**
     * stats[1] must be 0 to 7. Mode 0 draws 5 to 7 as mirrored 3 to 1; for example, dir 7 gives
     * anim + 1 mirrored. Mode 1 uses anim + 2 for 3 to 5 and anim + 1 for 2 and 6, with 6
     * mirrored. Any other mode only mirrors.
     */
    public final void playFacingAnimation(int anim, int loop, int mode)
    {
        // stats[1] holds one of eight directions; some are drawn mirrored
        int dir = stats[1];

        if (mode == 0)
        {
            if (dir >= 5)
            {
                setFlipX(true);
                anim = anim + 8 - dir;
            }
            else
            {
                setFlipX(false);
                anim += dir;
            }
        }
        else if (mode == 1)
        {
            if (dir >= 3 && dir <= 5)
            {
                anim += 2;
                setFlipX(false);
            }
            else if (dir != 2)
            {
                if (dir == 6)
                {
                    anim++;
                    setFlipX(true);
                }
                else
                {
                    setFlipX(false);
                }
            }
            else
            {
                anim++;
                setFlipX(false);
            }
        }
        else if (dir >= 5)
        {
            setFlipX(true);
        }
        else
        {
            setFlipX(false);
        }

        setFrame(anim, loop);
    }

    public final void turnToward(int x, int y)
    {
        int dir = directionFromDelta(x - posX, y - posY);

        if (stats[1] != dir)
        {
            stats[1] = dir;
            // Re-entering the same state reselects the facing animation. Re-entering state 3 here
            // would count another loss; it is called only from state 2 of updateMinion.
            setMinionState(state);
        }
    }

    public final int getMinionHealth()
    {
        return stats[0];
    }

    public final boolean isMinionAlive()
    {
        if (!isDead() && state != 0 && state != 3)
        {
            return true;
        }
        return false;
    }

    public final void damageMinion(int amount)
    {
        if (getMinionHealth() > 0 && isMinionAlive())
        {
            stats[0] -= amount;

            if (getMinionHealth() <= 0)
            {
                setMinionState(3);
            }
            return;
        }
    }

    public final void setMinionState(int newState)
    {
        switch (newState)
        {
            case 1:
                playFacingAnimation(0, -1, 1);
                break;
            case 2:
                playFacingAnimation(6, -1, 1);
                break;
            case 3:
                if (Game.fancyDeaths)
                {
                    if (Game.randomRange(0, 100) < 50)
                    {
                        playFacingAnimation(32, 1, 2);
                    }
                    else
                    {
                        playFacingAnimation(36, 1, 2);
                    }
                }
                else
                {
                    removeMinion(this);
                    destroy();
                }
                // target must be set, as spawnStep does. A loss is counted in both branches. With
                // fancy deaths the minion stays listed and is not destroyed here.
                target.addLost();
                break;
            default:
                break;
        }
        previousState = state;
        state = newState;
    }

    public final void updateMinion()
    {
        if (!isFrozen() && !isDisabled())
        {
            // This also catches health dropped by other paths. isMinionAlive is false in state 3,
            // so the loss is counted once.
            if (isMinionAlive() && isSpriteValid() && getMinionHealth() <= 0)
            {
                setMinionState(3);
            }

            switch (state)
            {
                case 0:
                    pathNode = findNode(stats[4]);

                    if (pathNode != null)
                    {
                        pathNode.resetTimer();
                        // The path speed is drawn between 768 and 1280.
                        stats[2] = Game.randomRange(768, 1280);
                        setMinionState(2);
                        return;
                    }

                    // Without a path the minion stays in state 1 and never moves.
                    setMinionState(1);
                    return;
                case 1:
                    return;
                case 2:
                    // reaching the end of the path counts as an arrival for the spawner
                    if (stepPath(stats[2], Game.tickMs) == 1)
                    {
                        removeMinion(this);
                        target.addArrived();
                        destroy();
                        return;
                    }

                    turnToward(pathNode.positionX, pathNode.positionY);
                    break;
                default:
                    break;
            }
            return;
        }
    }

    public static void drawWaveStatus(Graphics graphics)
    {
        if (minionSpawner != null && minionSpawner.state != 0)
        {
            String text = new StringBuffer().append(Game.getText(326)).append(" ").append(Game.getText(324)).append(":").append(getArrivedCount())
                    .append("/").append(getRequiredCount()).append(" ").append(Game.getText(325)).append(":").append(getLostCount()).toString();
            Game.setColor(Integer.MIN_VALUE);
            Game.spriteSheets[5].measure(text);
            int width = FrameLoader.measuredWidth() + 6;
            // The box's right edge is 800 - 80 = 720, matching the right/top anchored text at x
            // 720. For example, a measured width of 200 gives a box at x 514, 206 wide.
            Game.fillRect(graphics, Screen.width - width - 80, 0, width, 30);
            Game.spriteSheets[5].setPalette(0);
            Game.spriteSheets[5].drawString(graphics, text, 720, 4, 24);
            return;
        }
    }

    /**
     * These need minionSpawner to be set. On the spawner, stats[4] is required, [5] arrived and
     * [6] lost.
     */
    public static int getLostCount()
    {
        return minionSpawner.stats[6];
    }

    public static int getRequiredCount()
    {
        return minionSpawner.stats[4];
    }

    public static int getArrivedCount()
    {
        return minionSpawner.stats[5];
    }

    public static void resetMinions(Actor spawner)
    {
        minionCount = 0;

        for (int i = 0; i < minions.length; i++)
        {
            minions[i] = null;
        }

        minionSpawner = spawner;
    }

    public static void removeMinion(Actor minion)
    {
        if (minion == null)
        {
            return;
        }

        for (int i = 0; i < minionCount; i++)
        {
            if (minions[i] == minion)
            {
                minions[i] = null;
                return;
            }
        }
    }

    public static void addMinion(Actor minion)
    {
        if (minion != null && minionCount < minions.length)
        {
            minions[minionCount] = minion;
            minionCount++;
            return;
        }
    }

    public static int countActiveMinions()
    {
        int count = 0;

        for (int i = 0; i < minionCount; i++)
        {
            Actor minion = minions[i];

            if (minion != null && !isBlocked(minion))
            {
                count++;
            }
        }
        return count;
    }

    public static Actor pickMinion(Actor hunter)
    {
        Actor picked = null;

        if (!hunter.isPhase8())
        {
            // a bounded number of random tries
            for (int tries = 0; minionCount > 0 && tries < minions.length; tries++)
            {
                int index = Game.randomRange(0, minionCount - 1);
                Actor candidate = minions[index];

                if (candidate != null && !isBlocked(candidate) && candidate.isMinionAlive() && candidate.stats[5] == 0)
                {
                    picked = candidate;
                    break;
                }
            }
        }
        else
        {
            // Only minions closer than 240 are considered.
            int nearest = 240;

            for (int i = 0; i < minionCount; i++)
            {
                Actor candidate = minions[i];
                int distance;

                if (candidate != null && !isBlocked(candidate) && candidate.isMinionAlive() && candidate.stats[5] == 0
                        && (distance = Game.distance(hunter, candidate)) < nearest)
                {
                    nearest = distance;
                    picked = candidate;
                }
            }
        }

        // mark the minion as taken
        if (picked != null)
        {
            // For minions, stats[5] is this taken mark, so each minion goes to one hunter. For a
            // spawner, stats[5] is the arrived count.
            picked.stats[5] = 1;
        }
        return picked;
    }

    public final void addArrived()
    {
        stats[5]++;
    }

    public final void addLost()
    {
        stats[6]++;
    }

    public final boolean isGoalReached()
    {
        if (stats[5] == stats[4])
        {
            return true;
        }
        return false;
    }

    public final boolean isGoalLost()
    {
        int possible = countActiveMinions() + stats[3];

        // possible is the number of minions that can still arrive: active ones plus stats[3]
        // still to spawn. For example, required 10, arrived 6, 3 active and 2 to spawn gives
        // possible 5 against 4 needed, so not lost. With nothing active and nothing left to spawn,
        // this returns true.
        if (possible > 0 && stats[4] - stats[5] <= possible)
        {
            return false;
        }
        return true;
    }

    public final void spawnStep()
    {
        // stats[3] is minions left to spawn, [7] the countdown and [8] the interval. For example,
        // an interval of 30 spawns one minion every 30 calls.
        if (stats[3] > 0 && --stats[7] <= 0)
        {
            stats[7] = stats[8];

            Actor minion = createMinion(posX, posY, 0, stats[0]);
            minion.target = this;
            minion.addFlags(4);
            minion.addFlags(1024);
            addMinion(minion);

            // choose one of three paths at random
            int roll = Game.randomRange(0, 100);
            int pathId;

            // A roll below 33 picks the first path, 33 to 65 the second, and anything else the
            // third.
            if (roll < 33)
            {
                pathId = stats[9];
            }
            else if (roll >= 33 && roll < 66)
            {
                pathId = stats[10];
            }
            else
            {
                pathId = stats[11];
            }

            minion.stats[4] = pathId;
            stats[3]--;
        }

        // Lost is checked before reached. Both may run in the same call.
        if (isGoalLost())
        {
            Game.onGoalLost();
            setSpawnerState(2);
        }

        if (isGoalReached())
        {
            if (attachToIndex(stats[12], false))
            {
                stats[12] = -1;
            }
            setSpawnerState(2);
        }
    }

    public final void setSpawnerState(int newState)
    {
        switch (newState)
        {
            case 0:
                resetMinions(this);
                break;
            default:
                break;
        }
        previousState = state;
        state = newState;
    }

    public final void updateSpawner()
    {
        switch (state)
        {
            case 0:
                setSpawnerState(1);
                return;
            case 1:
                spawnStep();
                return;
            case 2:
                destroy();
                break;
            default:
                break;
        }
    }

    public final boolean isPathMode()
    {
        if (stats[0] == 0)
        {
            return true;
        }
        return false;
    }

    public final boolean isAmbushMode()
    {
        if (stats[0] == 1)
        {
            return true;
        }
        return false;
    }

    public final void initPart()
    {
        if (isPathMode())
        {
            pathNode = findNode(stats[1]);

            if (pathNode != null)
            {
                pathNode.resetTimer();
            }

            setPartState(2);
            return;
        }

        // Parts that are not in path mode start hidden.
        setPartState(3);
        spriteB = new Sprite(getAnimation(), screenX, screenY);
        spriteB.setAnimation(7, -1);
    }

    public final void pathStep()
    {
        int delay = 0;

        if (pathNode != null)
        {
            delay = pathNode.delay;
        }

        stepPath(delay, Game.tickMs);
        updateBox(0);

        // knock the player back on contact
        if (!Game.player.isInvulnerable() && Game.containsPoint(Game.player.posX, Game.player.posY, bodyBox))
        {
            Game.player.frameMoveX = -1;
            Game.player.stats[28] = -12800;
            Game.playSound(36);
        }
    }

    public final void hiddenStep()
    {
        // wait below the visible screen area
        screenX = 400;
        screenY = 800;
        syncPosFromScreen();

        if (--stats[2] <= 0)
        {
            setPartState(4);
        }
    }

    public final void aimStep()
    {
        if (state == 4)
        {
            Game.player.syncScreenFromPos();
            // Clamping keeps the part 50 px inside either screen edge.
            int targetX = Game.screenToWorldX(Game.clamp(Game.player.screenX, 50, 750));

            if (stepToward(targetX, Game.screenToWorldY(450), 40))
            {
                onApproached();
            }

            if (--stats[2] <= 0)
            {
                setPartState(5);
                // Stored in screen coordinates and converted back each frame, so the locked spot
                // moves with the camera.
                stats[3] = Game.toScreenX(targetX);
            }
            return;
        }

        if (stepToward(Game.screenToWorldX(stats[3]), Game.screenToWorldY(450), 40))
        {
            onApproached();
        }

        if (--stats[2] <= 0)
        {
            setPartState(6);
            // Each rising frame the speed grows by timer: -5, -6, -7 and so on.
            velocityY = -5;
            accelY = -1;
            screenX = stats[3];
        }
    }

    public final void riseStep()
    {
        if (screenY <= 420)
        {
            screenY = 420;

            if (--stats[2] <= 0)
            {
                setPartState(7);
            }
        }
        else
        {
            // The player is hit only while the part is still rising.
            updateBox(1);
            Game.player.updateBox(0);

            if (!Game.isEmptyBox(feetBox) && Game.boxesOverlap(feetBox, Game.player.bodyBox))
            {
                applyEffect(Game.player, 150, 14, 0, 0, -1);
                Player2.vibrate(16);
            }

            screenY += velocityY;
            velocityY += accelY;
            // The rest timer is reloaded on every rising frame, so the rest counts from arrival at
            // 420.
            stats[2] = BossTimings.restTime;

            if (screenY <= 420)
            {
                screenY = 420;
            }
        }

        syncPosFromScreen();
    }

    public final void sinkStep()
    {
        screenY += 5;
        syncPosFromScreen();

        if (screenY >= 800)
        {
            setPartState(3);
        }
    }

    /**
     * Timers are loaded on entry. The cycle runs hidden 3, aim 4, lock 5, rise 6, sink 7, then
     * back to 3.
     */
    public final void setPartState(int newState)
    {
        switch (newState)
        {
            case 3:
                stats[2] = BossTimings.hideTime;
                break;
            case 4:
                stats[2] = BossTimings.aimTime;
                break;
            case 5:
                stats[2] = BossTimings.lockTime;
                break;
            case 6:
                Game.playSound(37);
                break;
            default:
                break;
        }
        previousState = state;
        state = newState;
    }

    public final void updatePart()
    {
        baseStep();

        int previousY = posY;

        switch (state)
        {
            case 0:
                initPart();
                break;
            case 2:
                pathStep();
                break;
            case 3:
                hiddenStep();
                break;
            case 4:
            case 5:
                aimStep();
                break;
            case 6:
                riseStep();
                break;
            case 7:
                sinkStep();
                break;
            default:
                break;
        }

        // carry the player standing on this part along with its vertical movement
        if (isPathMode() && Game.containsPoint(Game.player.posX, Game.player.posY, bounds) && !Game.player.isInvulnerable())
        {
            // Game.player.attached must be non-null here. previousY is read after baseStep and
            // before the state step, so posY - previousY is this frame's own movement. For example,
            // a part that rose by 512 gives 4608 + 512 = 5120 in stats[30].
            Game.player.attached.attached = this;
            Game.player.stats[30] = 4608 - (posY - previousY);
        }
    }

    /**
     * A message (type 101, see Game.spawnMessage) goes once paintText has shown it out.
     */
    final void displayMessage() {
        if (label == null) {
            destroy();
        }
    }

    final void handleWorkerOrder() {
    }

    /**
     * At least seconds have passed since resetTimer; stats[11] holds the frame it was reset.
     */
    final boolean isTimerDone(int seconds) {
        return Game.frameCounter - stats[11] >= seconds * 1000 / GameConstants.tickMillis;
    }

    final void resetTimer(int seconds) {
        stats[11] = Game.frameCounter;
    }

    final void updateTooltip() {
    }

    final boolean isNearlyFinished() {
        return false;
    }

    /**
     * The actor given becomes this actor's target, the actor a type-7 effect of kind 0 stays
     * with (updateAction).
     */
    final void attachTo(Actor other) {
        target = other;
    }

    final boolean isActiveFrame(int frameIndex) {
        return getSpriteSubIndex() == frameIndex;
    }

    /**
     * Ends the opacity drawUnit gave the sprite for its draw.
     */
    final void refreshFrame() {
        resetSpriteHold();
    }

    final int getCurrentState() {
        return state;
    }

    final int getPostNode() {
        return stats[20];
    }

    /**
     * No other soldier guards at the post node.
     */
    final boolean isPostFree(int nodeId) {
        for (int i = 0; i < Game.allActorCount; i++) {
            Actor other = Game.allActors[i];
            if (other != this && other.type == 27 && !isFinished(other) && other.stats[20] == nodeId && other.isGuarding()) {
                return false;
            }
        }
        return true;
    }

    final boolean isApproaching() {
        return false;
    }

    final boolean isRetreating() {
        return false;
    }

    final boolean isCircling() {
        return false;
    }

    final boolean isStrafing() {
        return false;
    }

    final boolean isHolding() {
        return false;
    }

    final boolean isBlocking() {
        return false;
    }

    final boolean isKnockedDown() {
        return false;
    }

    final boolean isCrouching() {
        return false;
    }

    /**
     * The player holds this soldier.
     */
    final boolean isGrabbed() {
        return Game.player.heldObject == this;
    }

    /**
     * At its post node (stats[20]): waiting there (21), fighting from it (23, 26) or pausing (24).
     */
    final boolean isGuarding() {
        return stats[20] >= 0 && (state == 21 || state == 23 || state == 24 || state == 26);
    }

    /**
     * A guard leaves its wait (21) for the fight (23) on the terms that send it back: its target
     * in range or a reason to hold.
     */
    final boolean isReadyToResume() {
        return isTargetInRange(1) || shouldHold();
    }

    /**
     * The target lies within 320 px, in the arc (kind 0) or the facing (otherwise) of stats[10].
     */
    final boolean isTargetInRange(int kind) {
        return currentTarget != null && !isFinished(currentTarget) && Game.distance(this, currentTarget) <= 320
                && isInRange(currentTarget, kind);
    }

    final boolean isTethered() {
        return Game.player.isTethering(this);
    }

    /**
     * Within distance (fixed point) of the home node, pathNode.
     */
    final boolean isWithinDistance(int distance) {
        return Game.distance(posX, posY, pathNode.positionX, pathNode.positionY) <= distance >> 8;
    }

    final boolean shouldLeavePost() {
        return false;
    }

    final void showPrompt() {
    }

    final boolean tryAttack(int kind) {
        return false;
    }

    /**
     * Within radius of the world point (x, y).
     */
    final boolean isNear(int x, int y, int radius) {
        return Game.distance(posX, posY, x, y) <= radius;
    }

    final int getSlotPosition() {
        return 0;
    }

    /**
     * Boss and minion health are both stats[0].
     */
    final boolean isDead() {
        return stats[0] <= 0;
    }

    /**
     * The box of the part, which the step below and the carrying test read.
     */
    final void baseStep() {
        updateBox(3);
    }

    final boolean isLocked() {
        return false;
    }

    final void onApproached() {
    }

    // Script effects 1/5 and 1/6: every flag is cleared (1/5 then sets 256 alone).
    final void clearAll() {
        flags = 0;
    }

    // Script op 111: the actor is put at (x, y) in pixels.
    final void moveTo(int x, int y) {
        posX = x << 8;
        posY = y << 8;
    }

    final void setAnim(int anim) {
        setFrame(anim, -1);
    }

    final void setVisible(boolean shown) {
        visible = shown;
    }

    // Script commands 16 and 19: mode 1 holds the view where the script puts it, 0 lets it follow
    // again; the snaps move it at once onto what it follows, along one axis.
    static void setCameraMode(int mode) {
        Game.holdCamera = mode == 1;
    }

    static void snapCameraX() {
        Actor focus = Game.focusedActor != null ? Game.focusedActor : Game.player;
        if (focus != null) {
            Game.setCamera((focus.posX >> 8) + Game.cameraOffsetX, Game.cameraY);
        }
    }

    static void snapCameraY() {
        Actor focus = Game.focusedActor != null ? Game.focusedActor : Game.player;
        if (focus != null) {
            Game.setCamera(Game.cameraX, (focus.posY >> 8) + Game.cameraOffsetY);
        }
    }
}
