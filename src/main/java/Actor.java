class Actor {

    int subType;

    int variant;

    int status;

    int type;

    int posX;

    int posY;

    int depth;

    int moveX;

    int moveY;

    int dirX;

    int dirY;

    int speed;

    int counter;

    int drawX;

    int drawY;

    /**
     * Bit 1 mirrors X and bit 2 mirrors Y, and the low three bits go to the frame box lookup. 512,
     * 1024 and 65536 are the state bits tested below.
     */
    int flags;

    int[] params;
    int[] bodyBox = new int[4];
    int[] attackBox;
    int[] hurtBox;
    public static MapTile[] mapTiles = new MapTile[1000];

    public static int mapTileCount = 0;

    int[] linkedBox;

    int palette;
    int timer;
    static int frameCounter;
    Sprite sprite;

    Sprite altSprite;

    Sprite effectSprite;

    Sprite overlaySprite;

    Dialogue node;

    int nodeIndex;

    TrackPlayer trackPlayer;

    Actor owner;

    Actor partner;

    Actor companion;

    Actor target;

    int[] stats = new int[13];

    boolean pendingRemoval;

    int loopCount = -1;

    static int[] attachOffset;

    static int dataLength = 0;

    static short[] dataBuffer = new short[500];

    static int[] tempBox = new int[4];

    static boolean frozen;

    static int[][] boxPool = new int[20][4];

    static int boxPoolIndex;

    MapTile tile;

    Actor next;

    static int spawnCount = 0;

    public MapTile homeTile;

    public boolean enabled = true;

    int[] pathData;

    String label = null;

    public static boolean displayed = false;

    static int[][] grid = (int[][])null;

    public static int tick = 0;

    public static int boostTime;

    public static int boostMax;

    public static int count = 0;

    public static int cursorIndex = 0;

    public static int cameraScale = 256;

    static Actor[] units = new Actor[100];

    static int idCounter = 0;
    static Actor lastPart;
    
    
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
            Player2 player;
            (player = new Player2()).loadFromData(actorType, data);
            Game.addActor(player);
            return player;
        }

        if (actorType == 8)
        {
            UnitController unitcontroller;
            (unitcontroller = new UnitController()).loadFromData(actorType, data);
            Game.addActor(unitcontroller);
            return unitcontroller;
        }

        if (actorType == 2 && Game.actorCount >= 60)
        {
            return null;
        }

        Actor actor;
        (actor = new Actor()).loadFromData(actorType, data);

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
            this.sprite.attributes |= 1;
        }
        else
        {
            this.flags &= ~ 1;
            this.sprite.attributes &= ~ 1;
        }
    }

    static void setSpriteFlipX (Sprite sprite, boolean flipped)
    {
        if (flipped)
        {
            sprite.attributes |= 1;
        }
        else
        {
            sprite.attributes &= ~ 1;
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
            this.sprite.attributes |= 1;
        }
        else if ((this.flags & 1) == 0)
        {
            this.sprite.attributes &= ~ 1;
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


    public final boolean isDisabled2 ()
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
        return isInactive() || isDisabled2() ? false : true;
    }


    public static boolean bothInactive (Actor first, Actor second)
    {
        if (first.isInactive() && second.isInactive())
        {
            return true;
        }

        return false;
    }


    public static boolean bothDisabled (Actor first, Actor second)
    {
        if (first.isDisabled2() && second.isDisabled2())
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
        return bothInactive(first, second) || bothDisabled(first, second) ||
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
     * to drawX and drawY plus that offset.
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
            offsetX = attachOffset[0];
            offsetY = attachOffset[1];
        }

        target.setPosition(this.drawX + offsetX, this.drawY + offsetY);
        target.refresh();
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

        int frame = this.sprite.animation.animationStart[this.getSpriteIndex()] +
                    this.clampSubIndex();
        this.moveX = this.sprite.animation.getMoveX(frame) << 8;

        if ((this.flags & 1) != 0)
        {
            this.moveX = -this.moveX;
        }

        this.moveY = this.sprite.animation.getMoveY(frame) << 8;

        if ((this.flags & 2) != 0)
        {
            this.moveY = -this.moveY;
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
     * animation -1 with count 1, then applies the request. loopCount keeps the last requested
     * count for this check.
     */
    final void setFrame (int animationIndex, int loopCount)
    {
        if (this.loopCount == -1 && loopCount != -1 && animationIndex == this.getSpriteIndex())
        {
            this.sprite.setAnimation(-1, 1);
        }

        this.sprite.setAnimation(animationIndex, loopCount);
        this.loopCount = loopCount;
    }


    final boolean isSpriteValid ()
    {
        return this.sprite.isValid();
    }


    final boolean isFrame (int animationIndex)
    {
        return this.sprite.animationIndex == animationIndex && this.sprite.isValid() ? true : false;
    }


    final int getSpriteIndex ()
    {
        if (this.sprite != null && this.sprite.animation != null)
        {
            return this.sprite.animationIndex;
        }

        return -1;
    }


    final int getSpriteSubIndex ()
    {
        if (this.sprite != null && this.sprite.animation != null)
        {
            return this.sprite.frameIndex;
        }

        return -1;
    }


    final int getSpriteFrameCount ()
    {
        if (this.sprite != null && this.sprite.animation != null)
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
        int subIndex;
        return (subIndex = this.getSpriteSubIndex()) >= this.getSpriteFrameCount() ?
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
     * Sets flag 65536 and pendingRemoval together.
     */
    public final void markForRemoval ()
    {
        this.addFlags(65536);
        this.pendingRemoval = true;
    }


    public static void placeSprite (Sprite target, int x, int y, int attributes)
    {
        if (target != null)
        {
            target.attributes = attributes;
            target.setPosition(x, y);
            target.refresh();
        }
    }


    /**
     * Unlike placeSprite, this also copies the actor's palette and positions at drawX and drawY.
     */
    public final void applySprite (Sprite target, int attributes)
    {
        if (target != null)
        {
            target.palette = this.palette;
            target.attributes = attributes;
            target.setPosition(this.drawX, this.drawY);
            target.refresh();
        }
    }


    public final void refreshSprite ()
    {
        if (this.sprite != null)
        {
            this.sprite.palette = this.palette;
            this.sprite.setPosition(this.drawX, this.drawY);
            this.sprite.refresh();
        }
    }


    final void resetSpriteHold ()
    {
        if (this.sprite == null)
        {
            return;
        }

        this.sprite.holdTime = -1;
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
            this.sprite.holdTime = holdTime;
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
            animation = this.sprite.animation;
        }
        else if (Game.typeSheetIndex[this.type] >= 0)
        {
            animation = Game.spriteSheets[Game.typeSheetIndex[this.type]];
        }

        return animation;
    }


    /**
     * Eight-way code from the signs of dirX and dirY: 0 for negative Y alone, 2 for positive X, 4
     * for positive Y and 6 for negative X. Odd values are the diagonals, and -1 means both are
     * zero. Codes 5 to 7 are exactly the negative-X ones.
     */
    final int getDirection ()
    {
        if (this.dirX > 0)
        {
            return this.dirY > 0 ? 3 : (this.dirY < 0 ? 1 : 2);
        }

        if (this.dirX < 0)
        {
            return this.dirY > 0 ? 5 : (this.dirY < 0 ? 7 : 6);
        }

        return this.dirY > 0 ? 4 : (this.dirY < 0 ? 0 : -1);
    }


    /**
     * The result is the shared static attachOffset, so a later call on any actor replaces it; read
     * both values before then. X is negated when the actor is flipped, and null means the frame
     * has no attach point.
     */
    public final int[] computeOffsets ()
    {
        if (this.getAnimation().hasAttachPoint(this.sprite.getCurrentFrame(), -1))
        {
            attachOffset = this.getAnimation().getAttachPoint(this.getSpriteIndex(),
                this.getSpriteSubIndex(), null, 0, -1);

            if (this.isFlipX())
            {
                attachOffset[0] = -attachOffset[0];
            }
        }
        else
        {
            attachOffset = null;
        }

        return attachOffset;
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
    Actor ()
    {
        int[] delayTable=new int[]{GameConstants2.firstDelay,GameConstants2.secondDelay,GameConstants2.thirdDelay,GameConstants2.fourthDelay,GameConstants2.fifthDelay,GameConstants2.sixthDelay,GameConstants2.seventhDelay,
        	GameConstants2.firstDelay,GameConstants2.eighthDelay,GameConstants2.ninthDelay,GameConstants2.tenthDelay,GameConstants2.eleventhDelay,GameConstants2.twelfthDelay,GameConstants2.seventhDelay};
        
        
    }

    // Box kinds 0 to 3 select hurtBox, attackBox, linkedBox and bodyBox; coordinates are 8-bit fixed point.
    final void updateBox (int boxKind)
    {
        // These types skip the sprite path and build their boxes from params, even when a sprite
        // is present. The sprite path runs computeVelocity first, so moveX and moveY match the
        // current frame before clipToBox adds them.
        if (this.sprite != null && this.sprite.animation != null &&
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

            // Kinds 0 to 2 are allocated on demand, while bodyBox always exists and is cleared
            // here. Any other kind returns with nothing changed.
            switch (boxKind)
            {
                case 0:
                    this.hurtBox = Game.ensureBox(this.hurtBox);
                    break;

                case 1:
                    this.attackBox = Game.ensureBox(this.attackBox);
                    break;

                case 2:
                    this.linkedBox = Game.ensureBox(this.linkedBox);
                    break;

                case 3:
                    Game.clearBox(this.bodyBox);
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
                        // The companion is moved onto this actor before its box is built, so the
                        // copied box sits at this actor's position. The companion is tried before
                        // the partner.
                        if (this.type == 27 && this.usesCompanionBox() && this.companion != null)
                        {
                            this.companion.posX = this.posX;
                            this.companion.posY = this.posY;
                            this.companion.updateBox(0);
                            System.arraycopy(this.companion.hurtBox, 0, this.hurtBox, 0, 4);
                            return;
                        }

                        if (this.type == 27 && this.usesPartnerBox() && this.partner != null)
                        {
                            this.partner.posX = this.posX;
                            this.partner.posY = this.posY;
                            this.partner.updateBox(0);
                            System.arraycopy(this.partner.hurtBox, 0, this.hurtBox, 0, 4);
                            return;
                        }

                        // Here the partner is not repositioned, so the copied box is wherever the
                        // partner already stands.
                        if (this.type == 0 && (Game.player.isMounted() || Game.player.isCarrying()))
                        {
                            this.partner.updateBox(0);
                            System.arraycopy(this.partner.hurtBox, 0, this.hurtBox, 0, 4);
                            return;
                        }

                        this.clipToBox(this.sprite, animationIndex, frameIndex, 0, this.hurtBox,
                                       this.flags & 7);
                        return;

                    case 1:
                        if (this.type == 3)
                        {
                            // params 2 and 3 are the offset and params 4 and 5 the size, in whole
                            // pixels, shifted into 8-bit fixed point.
                            this.attackBox[0] = this.posX +
                                                (this.params[2] << 8);
                            this.attackBox[1] = this.posY +
                                                (this.params[3] << 8);
                            this.attackBox[2] = this.attackBox[0] +
                                                (this.params[4] << 8);
                            this.attackBox[3] = this.attackBox[1] +
                                                (this.params[5] << 8);
                            return;
                        }

                        if (this.type == 27 && this.usesCompanionBox() && this.companion != null)
                        {
                            this.companion.posX = this.posX;
                            this.companion.posY = this.posY;
                            this.companion.updateBox(1);
                            System.arraycopy(this.companion.attackBox, 0, this.attackBox, 0, 4);
                            return;
                        }

                        if (this.type == 27 && this.usesPartnerBox() && this.partner != null)
                        {
                            this.partner.posX = this.posX;
                            this.partner.posY = this.posY;
                            this.partner.updateBox(1);
                            System.arraycopy(this.partner.attackBox, 0, this.attackBox, 0, 4);
                            return;
                        }

                        if (this.type == 0 && (Game.player.isMounted() || Game.player.isCarrying()))
                        {
                            this.partner.updateBox(1);
                            System.arraycopy(this.partner.attackBox, 0, this.attackBox, 0, 4);
                            return;
                        }

                        this.clipToBox(this.sprite, animationIndex, frameIndex, 1, this.attackBox,
                                       this.flags & 7);
                        return;

                    case 2:
                        if (this.type == 22)
                        {
                            // Type 22 takes its linked box from the current frame of effectSprite.
                            this.clipToBox(this.effectSprite, this.effectSprite.animationIndex,
                                           this.effectSprite.frameIndex, 2, this.linkedBox,
                                           this.flags & 7);
                            return;
                        }

                        if (this.type == 0 && Game.player.isMounted())
                        {
                            this.clipToBox(Game.player.mountedActor.sprite,
                                           Game.player.mountedActor.sprite.animationIndex,
                                           Game.player.mountedActor.sprite.frameIndex, 2,
                                           this.linkedBox, this.flags & 7);
                            return;
                        }

                        this.clipToBox(this.sprite, animationIndex, frameIndex, 2, this.linkedBox,
                                       this.flags & 7);
                        return;

                    case 3:
                        if (this.type == 0 && Game.player.isMounted())
                        {
                            this.partner.updateBox(3);
                            System.arraycopy(this.partner.bodyBox, 0, this.bodyBox, 0, 4);
                            return;
                        }

                        // Type 6 with subType 1 measures its body from altSprite when one is set.
                        if (this.type == 6 && this.subType == 1 && this.altSprite != null)
                        {
                            computeBounds (this.altSprite.animation, this.bodyBox,
                                           this.altSprite.animationIndex, this.altSprite.frameIndex,
                                           this.posX, this.posY, this.flags & 1);
                            return;
                        }

                        computeBounds (this.sprite.animation, this.bodyBox, animationIndex, frameIndex,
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
            this.bodyBox = Game.ensureBox(this.bodyBox);
            this.bodyBox[0] = this.posX;
            this.bodyBox[1] = this.posY;
            this.bodyBox[2] = this.posX + (this.params[1] << 8);
            this.bodyBox[3] = this.posY + (this.params[2] << 8);
        }

        else if (this.type == 104)
        {
            // Only branches that call ensureBox allocate. The others write into bodyBox, which is
            // created with the actor.
            this.bodyBox[0] = this.posX;
            this.bodyBox[1] = this.posY;
            this.bodyBox[2] = this.posX +
                         (this.params[0] << 8);
            this.bodyBox[3] = this.posY +
                         (this.params[1] << 8);

            if (this.type == 104 && this.params[2] == 2)
            {
                this.hurtBox = Game.ensureBox(this.hurtBox);
                this.attackBox = Game.ensureBox(this.attackBox);

                // 10240 is 40 px in 8-bit fixed point. params[3] == 1 puts the hurt square at the
                // bottom-left and the attack square at the top-right. Otherwise hurt is top-left
                // and attack bottom-right.
                if (this.params[3] == 1)
                {
                    this.hurtBox[0] = this.bodyBox[0];
                    this.hurtBox[1] = this.bodyBox[3] - 10240;
                    this.hurtBox[2] = this.bodyBox[0] + 10240;
                    this.hurtBox[3] = this.bodyBox[3];
                    this.attackBox[0] = this.bodyBox[2] - 10240;
                    this.attackBox[1] = this.bodyBox[1];
                    this.attackBox[2] = this.bodyBox[2];
                    this.attackBox[3] = this.bodyBox[1] + 10240;
                }
                else
                {
                    this.hurtBox[0] = this.bodyBox[0];
                    this.hurtBox[1] = this.bodyBox[1];
                    this.hurtBox[2] = this.bodyBox[0] + 10240;
                    this.hurtBox[3] = this.bodyBox[1] + 10240;
                    this.attackBox[0] = this.bodyBox[2] - 10240;
                    this.attackBox[1] = this.bodyBox[3] - 10240;
                    this.attackBox[2] = this.bodyBox[2];
                    this.attackBox[3] = this.bodyBox[3];
                }
            }
        }

        else if (this.type == 108)
        {
            this.bodyBox[0] = this.posX +
                         (this.params[2] << 8);
            this.bodyBox[1] = this.posY +
                         (this.params[3] << 8);
            // Addition binds tighter than the shift, so this is (params[2] + params[4]) << 8: the
            // far edge is offset plus size.
            this.bodyBox[2] = this.posX +
                         (this.params[2] + this.params[4] << 8);
            this.bodyBox[3] = this.posY +
                         (this.params[3] + this.params[5] << 8);
            this.attackBox = Game.ensureBox(this.attackBox);
            this.attackBox[0] = this.posX;
            this.attackBox[1] = this.posY;
            this.attackBox[2] = this.posX +
                         (this.params[0] << 8);
            this.attackBox[3] = this.posY +
                         (this.params[1] << 8);
        }

        else if (this.type == 103)
        {
            this.bodyBox[0] = this.posX;
            this.bodyBox[1] = this.posY;
            this.bodyBox[2] = this.posX +
                         (this.params[2] << 8);
            this.bodyBox[3] = this.posY +
                         (this.params[3] << 8);
        }

        else if (this.type == 9)
        {
            this.bodyBox[0] = this.posX +
                         (this.params[8] << 8);
            this.bodyBox[1] = this.posY +
                         (this.params[9] << 8);
            this.bodyBox[2] = this.bodyBox[0] +
                         (this.params[1] << 8);
            this.bodyBox[3] = this.bodyBox[1] +
                         (this.params[2] << 8);
        }
        else if (this.type == 34)
        {
            this.bodyBox[0] = this.posX +
                    (this.params[1] << 8);
            this.bodyBox[1] = this.posY +
                    (this.params[2] << 8);
            this.bodyBox[2] = this.bodyBox[0] +
                    (this.params[3] << 8);
            this.bodyBox[3] = this.bodyBox[1] +
                    (this.params[4] << 8);
        }

        else if (this.type == 10)
        {
            this.bodyBox[0] = this.posX;
            this.bodyBox[1] = this.posY;
            this.bodyBox[2] = this.posX +
                         (this.params[1] << 8);
            this.bodyBox[3] = this.posY +
                         (this.params[2] << 8);
        }

        else if (this.type == 2)
        {
            // Only params[0] == 10 gets a box, 20 px square centred on the position (2560 = 10 <<
            // 8). Otherwise bodyBox is left as it was.
            if (this.params[0] == 10)
            {
                this.bodyBox[0] = this.posX -
                             2560;
                this.bodyBox[1] = this.posY -
                             2560;
                this.bodyBox[2] = this.posX +
                             2560;
                this.bodyBox[3] = this.posY +
                             2560;
            }
        }

        else if (this.type == 106)
        {
            // 20 px either side horizontally (5120) and 240 px either side vertically (61440).
            this.bodyBox[0] = this.posX -
                         5120;
            this.bodyBox[1] = this.posY -
                         61440;
            this.bodyBox[2] = this.posX +
                         5120;
            this.bodyBox[3] = this.posY +
                         61440;
        }

        else if (this.type == 107)
        {
            this.bodyBox[0] = this.posX;
            this.bodyBox[1] = this.posY;
            this.bodyBox[2] = this.posX +
                         (this.params[1] << 8);
            this.bodyBox[3] = this.posY +
                         (this.params[2] << 8);
        }

        else if (this.type == 109)
        {
            this.attackBox = Game.ensureBox(this.attackBox);
            this.attackBox[0] = this.posX +
                         (this.params[1] << 8);
            this.attackBox[1] = this.posY +
                         (this.params[2] << 8);
            this.attackBox[2] = this.attackBox[0] +
                         (this.params[3] << 8);
            this.attackBox[3] = this.attackBox[1] +
                         (this.params[4] << 8);
            // For this type the body box is a copy of the attack box.
            this.bodyBox[0] = this.attackBox[0];
            this.bodyBox[1] = this.attackBox[1];
            this.bodyBox[2] = this.attackBox[2];
            this.bodyBox[3] = this.attackBox[3];
        }

        else if (this.type == 110 ||
                 this.type == 112)
        {
            this.attackBox = Game.ensureBox(this.attackBox);
            this.attackBox[0] = this.posX;
            this.attackBox[1] = this.posY;
            this.attackBox[2] = this.posX +
                         (this.params[0] << 8);
            this.attackBox[3] = this.posY +
                         (this.params[1] << 8);
            this.bodyBox[0] = this.attackBox[0];
            this.bodyBox[1] = this.attackBox[1];
            this.bodyBox[2] = this.attackBox[2];
            this.bodyBox[3] = this.attackBox[3];
        }

        else if (this.type == 113)
        {
            this.bodyBox[0] = this.posX;
            this.bodyBox[1] = this.posY;
            this.bodyBox[2] = this.posX +
                         (this.params[0] << 8);
            this.bodyBox[3] = this.posY +
                         (this.params[1] << 8);
        }

        else if (this.type == 114)
        {
            this.bodyBox[0] = this.posX;
            this.bodyBox[1] = this.posY;
            this.bodyBox[2] = this.posX +
                         (this.params[0] << 8);
            this.bodyBox[3] = this.posY +
                         (this.params[1] << 8);
        }

        else if (this.type == 35)
        {
            this.bodyBox[0] = this.posX;
            this.bodyBox[1] = this.posY;
            this.bodyBox[2] = this.posX +
                         (this.params[0] << 8);
            this.bodyBox[3] = this.posY +
                         (this.params[1] << 8);
        }


        else if (this.type == 36)
        {
            // Type 36 is kept off the sprite path above, yet its body box still comes from the
            // sprite frame. Its attack box comes from params 3 to 6, and other kinds change
            // nothing.
            if (boxKind == 3)
            {
                this.computeVelocity();
                int animationIndex = this.getSpriteIndex();
                int frameIndex = this.getSpriteSubIndex();
                computeBounds (this.sprite.animation, this.bodyBox, animationIndex, frameIndex,
                               this.posX, this.posY, flags & 1);
            }

            if (boxKind == 1)
            {
                this.attackBox = Game.ensureBox(this.attackBox);
                this.attackBox[0] = this.posX +
                             (this.params[3] << 8);
                this.attackBox[1] = this.posY +
                             (this.params[4] << 8);
                this.attackBox[2] = this.attackBox[0] +
                             (this.params[5] << 8);
                this.attackBox[3] = this.attackBox[1] +
                             (this.params[6] << 8);
            }
        }
    }



    private void clipToBox (Sprite source, int animationIndex, int frameIndex, int boxKind, int[] box, int flipFlags)
    {
        // The frame gives x, y, width and height in whole pixels. This turns them into two corners
        // relative to posX and posY, then shifts all four into 8-bit fixed point.
        int frameId = source.animation.getFrameId(animationIndex, frameIndex);

        // A frame with fewer boxes than boxKind + 1 leaves the box untouched, so it keeps what
        // ensureBox or clearBox left in it.
        if (source.animation.getBoxCount(frameId) <= boxKind)
        {
            return;
        }

        source.animation.getBox (animationIndex, frameIndex, boxKind, box, flipFlags & 7);
        box[0] += this.moveX >> 8;
        box[1] += this.moveY >> 8;

        if (this.type == 0 &&
            this.params[19] > 0 &&
            this.params[19] != 100)
        {
            // Type 0 scales the frame box by params[19] percent, skipping 0 and 100. The move
            // offset was already added, so it is scaled too. With 150 and an x of -10 px the
            // corner lands 15 px left of posX; the division truncates toward zero.
            box[0] =  box[0] * this.params[19] / 100 + (this.posX >> 8);
            box[1] =  box[1] * this.params[19] / 100 + (this.posY >> 8);

            // For box kind 2 only the corner is scaled. Entries 2 and 3 keep the values read from
            // the frame and are not turned into a far corner.
            if (boxKind != 2)
            {
                box[2] = box[2] * this.params[19] / 100 + box[0];
                box[3] = box[3] * this.params[19] / 100 + box[1];
            }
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
                return centerX(this.hurtBox);

            case 1:
                return centerX(this.attackBox);

            case 2:
                return centerX(this.linkedBox);

            case 3:
                return centerX(this.bodyBox);

            default:
                return centerX(this.bodyBox);
        }
    }


    final int getCenterY (int boxKind)
    {
        switch (boxKind)
        {
            case 0:
                return centerY(this.hurtBox);

            case 1:
                return centerY(this.attackBox);

            case 2:
                return centerY(this.linkedBox);

            case 3:
                return centerY(this.bodyBox);

            default:
                return centerY(this.bodyBox);
        }
    }


    /**
     * Refreshes the chosen box before testing it against the screen box. Kind 2 is never refreshed
     * and always gives false. An empty hurt or attack box gives false, while the body box is
     * tested without that check.
     */
    final boolean collidesH (int boxKind)
    {
        boolean flag = false;

        switch (boxKind)
        {
            case 0:
                this.updateBox(0);

                if (!Game.isEmptyBox(this.hurtBox))
                {
                    flag = Game.overlapsHorizontally(this.hurtBox, Game.viewport);
                }

                break;

            case 1:
                this.updateBox(1);

                if (!Game.isEmptyBox(this.attackBox))
                {
                    flag = Game.overlapsHorizontally(this.attackBox, Game.viewport);
                }

                break;

            case 2:
                break;

            case 3:
                this.updateBox(3);
                flag = Game.overlapsHorizontally(this.bodyBox, Game.viewport);
                break;
        }

        return flag;
    }


    /**
     * Vertical counterpart of collidesH, with the same rules per kind.
     */
    final boolean collidesV (int boxKind)
    {
        boolean flag = false;

        switch (boxKind)
        {
            case 0:
                this.updateBox(0);

                if (!Game.isEmptyBox(this.hurtBox))
                {
                    flag = Game.overlapsVertically(this.hurtBox, Game.viewport);
                }

                break;

            case 1:
                this.updateBox(1);

                if (!Game.isEmptyBox(this.attackBox))
                {
                    flag = Game.overlapsVertically(this.attackBox, Game.viewport);
                }

                break;

            case 2:
                break;

            case 3:
                this.updateBox(3);
                flag = Game.overlapsVertically(this.bodyBox, Game.viewport);
                break;
        }

        return flag;
    }


   


}
