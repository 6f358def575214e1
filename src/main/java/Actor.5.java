/**
 * Game entity set up from a row of level data.
 */
class Actor {

    int type;

    int[] stats;
    int[] bounds2;

    int posY;

    /**
     * Shared by all actors; entryCount is the next free slot, and the capacity is fixed at 1000.
     */
    public static MapTile[] pool = new MapTile[1000];
    public static int entryCount = 0;

    int screenX;
    int screenY;

    int health;
    int posX;

    int state;
    int previousState;
    int animFrame;
    int miscParam;
    int flags;

    /**
     * Static, so one value is shared by every Actor.
     */
    static int frameCounter;

    Sprite sprite;
    Sprite actorB;
    Sprite actorC;
    Sprite effect;

    int range;
    int pendingState;
    static int[][] cachedTable = null;

    int frameCounter2;

    public static int boostMax;
    public static int cursorIndex = 0;
    public static int cameraScale = 256;
    static int sharedCounter = 0;

    public final void loadFromData(int type, short[] data) {
        this.type = type;
        frameCounter2 = data[1];
        // Positions are stored in 8.8 fixed point: data[2] = 10 gives 2560. A short is
        // sign-extended, so negative coordinates stay negative.
        posX = data[2] << 8;
        // these build variants store the coordinate unsigned
        if (Game.buildVariant == 2 || Game.buildVariant == 5) {
            // Masking keeps a negative short from sign-extending. A stored -1 (0xFFFF) becomes
            // 65535 << 8 = 16776960 rather than -256.
            posY = (int)((data[3] & 0xffff) << 8);
        } else {
            posY = data[3] << 8;
        }
        // This runs only after both posX and posY are set, so it sees the loaded position rather
        // than the previous one.
        syncTileFromPos();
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
                miscParam = data[6];
                scaleParam(2, data[7]);
                // stats[2] is read only after scaleParam(2, ...) has run. Without that call it
                // would still be 0 from the freshly allocated array.
                stats[1] = stats[2];
                stats[7] = (stats[8] = 17000);
                stats[0x13] = data[8];
                range = 12800;
                state = 0;
                effect = new Sprite(Game.spriteSheets[0x3b], 0, 0);
                effect.setAnimation(25, -1);
                break;
            }
            case 27: {
                stats = new int[0x25];
                animId = stats[0] = data[4];
                flags = data[5];
                miscParam = data[6];
                stats[0x3] = posX;
                stats[0x4] = posY;
                scaleParam(1, data[7]);
                stats[2] = stats[1];
                stats[0x9] = (stats[0xa] = data[8]);
                stats[0xc] = (stats[0xb] = data[9]);
                stats[0xd] = (stats[0xe] = data[10]);
                stats[5] = data[11];
                animFrame = data[12];
                stats[6] = data[17];
                stats[7] = data[18];
                stats[8] = data[19];
                stats[0xf] = data[20];
                stats[0x10] = data[21];
                stats[0x19] = data[22];
                stats[0x1c] = data[23];
                stats[0x11] = data[24];
                stats[0x12] = data[25];
                stats[0x14] = data[26];
                stats[0x1d] = data[27];
                // The boss sheet comes from this table rather than typeSheetIndex. An out-of-range
                // data[28] throws before the try is reached.
                sheetId = (stats[0x1e] = Game.bossSheetIndex[data[28]]);
                stats[0x1f] = data[29];
                stats[0x20] = animFrame;
                stats[0x15] = data[30];
                // The initial action is set only after every stats slot is filled.
                setAction2(0);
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
                stats[0x2] = data[3];
                stats[0x3] = data[4] << 8;
                stats[0x4] = data[5] << 8;
                stats[0x7] = 178;
                stats[0xe] = data[8];
                stats[0x14] = data[9];
                stats[0x13] = -1;
                range = data[6];
                miscParam = data[7];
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
                // frameCounter is static, so loading one type-100 row resets it for every Actor.
                frameCounter = 2000;
                break;
            }
            case 19: {
                stats = new int[12];
                animId = (stats[1] = data[5]);
                stats[0x4] = data[8];
                // Values inside trapSheetIndex are translated through it. Larger values are used
                // directly as the sheet index.
                if (data[4] < Game.trapSheetIndex.length) {
                    sheetId = (stats[0] = Game.trapSheetIndex[data[4]]);
                } else {
                    sheetId = (stats[0] = data[4]);
                }
                stats[0x6] = posX;
                stats[0x7] = posY;
                flags = data[6];
                miscParam = data[7];
                break;
            }
            case 1: {
                stats = new int[12];
                animId = (stats[0] = data[4]);
                flags = data[5];
                miscParam = data[6];
                stats[1] = data[7];
                stats[0x3] = data[8];
                animFrame = data[9];
                stats[0x2] = data[10];
                stats[0x4] = data[11];
                stats[0xb] = data[12];
                stats[0x7] = data[13];
                stats[0x9] = data[14];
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
                stats[0xb] = 0;
                stats[7] = 85;
                state = 0;
                animId = stats[0];
                miscParam = data[6];
                flags = data[5];
                break;
            }
            case 22: {
                stats = new int[12];
                animId = (stats[0] = data[4]);
                stats[0x1] = (stats[0x2] = data[7]);
                stats[0x3] = data[8];
                stats[0x5] = data[9];
                stats[0xb] = data[10];
                flags = data[5];
                miscParam = data[6];
                state = 0;
                break;
            }
            case 102: {
                // This type keeps no stats of its own. It appends a MapTile whose height comes
                // from data[1], the value also stored in frameCounter2.
                MapTile mapTile = new MapTile(posX, posY);
                mapTile.height = frameCounter2;
                mapTile.width = data[4];
                mapTile.targetX = data[5];
                mapTile.speed = data[6];
                mapTile.delay = data[7];
                mapTile.priority = data[8];
                // Multiplication and division bind tighter than the shift, so this is (data[9] *
                // 40 / 20) << 8, which is data[9] * 2 in 8.8 fixed point. With data[9] = 3 that
                // gives 6 << 8 = 1536. The division is always exact because data[9] * 40 is a
                // multiple of 20.
                mapTile.repeatCount = (int)(data[9] * 40 / 20 << 8);

                // pool and entryCount are static and only grow, so every type-102 row loaded adds
                // one entry. The 1001st row throws ArrayIndexOutOfBoundsException, and this is
                // outside the try.
                pool[entryCount++] = mapTile;
                break;
            }
            case 8: {
                // The chained assignment stores data[15] in both slot 8 and slot 0x11.
                stats = new int[22];
                animId = data[14];
                stats[0] = data[4];
                stats[1] = data[5];
                stats[2] = data[6];
                stats[3] = data[7];
                stats[4] = data[8];
                stats[5] = data[9];
                stats[6] = data[10];
                stats[0x9] = data[13];
                stats[0xa] = 24;
                stats[0xb] = 32;
                stats[0xc] = 0;
                stats[0xd] = 0;
                stats[0xe] = 0;
                stats[0x10] = 1;
                stats[7] = 0;
                stats[8] = (stats[0x11] = data[15]);
                // This type starts in state 6 with no previous or pending state (-1). It uses
                // sheet 39 and takes its animId from data[14] rather than data[4].
                state = 6;
                previousState = -1;
                pendingState = -1;
                flags = data[12];
                miscParam = 20;
                sheetId = 39;
                break;
            }
            case 5: {
                stats = new int[4];
                animId = data[4];
                flags = data[5];
                miscParam = data[6];
                stats[0] = data[7];
                stats[1] = data[8];
                setWaitState(0);
                break;
            }
            case 13: {
                stats = new int[13];
                flags = data[4];
                miscParam = data[5];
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
                setRoamState(0);
                break;
            }
            case 14: {
                stats = new int[6];
                animId = data[4];
                flags = data[5];
                miscParam = data[6];
                stats[0] = data[7];

                stats[3] = data[8];
                setMoveState(0);
                break;
            }
            case 30: {
                animId = data[4];
                flags = data[5];
                miscParam = data[6];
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
                miscParam = data[6];
                scaleParam(0, data[7]);
                stats[1] = data[8];
                stats[3] = data[9];

                setAttackState(0);
                break;
            }
            case 12: {
                stats = new int[9];
                animId = data[4];
                flags = data[5];
                miscParam = data[6];
                scaleParam(0, data[7]);
                // Copies slot 0 after scaleParam(0, ...) has run; swapping the two lines would
                // copy 0.
                stats[1] = stats[0];
                stats[2] = data[8];

                setState5(0);
                break;
            }
            case 3: {
                stats = new int[8];
                animId = (stats[1] = data[5]);
                stats[0] = data[4];
                stats[0x2] = data[8];
                // Same unsigned reading as posY for these build variants: a stored -2 becomes
                // 65534.
                if (Game.buildVariant == 2 || Game.buildVariant == 5) {
                    stats[0x3] = (int)(data[9] & 0xffff);
                } else {
                    stats[0x3] = data[9];
                }
                stats[0x4] = data[10];
                stats[0x5] = data[11];
                stats[0x6] = data[12];
                stats[0x7] = data[13];
                miscParam = data[7];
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
                miscParam = data[7];
                stats[0x3] = data[10];
                animFrame = data[11];
                stats[0x2] = data[12];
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
                miscParam = data[6];
                state = 0;
                // The global count rises each time such a row is loaded. Loading the same row
                // twice counts it twice.
                if (animId == 0) {
                    Game.effectCount++;
                }
                break;
            }
            case 24: {
                stats = new int[5];
                animId = (stats[0] = data[4]);
                flags = data[5];
                miscParam = data[6];
                stats[1] = Game.translateId(data[7]);
                stats[0x2] = data[8];
                stats[0x4] = data[9];

                changeState(0);
                break;
            }
            case 25: {
                break;
            }
            case 9: {
                stats = new int[10];
                animId = (stats[0] = data[4]);
                stats[0x1] = data[7];
                stats[0x2] = data[8];
                stats[0x3] = 0;
                stats[0x4] = data[9];
                stats[0x5] = data[10];
                stats[0x6] = data[11];

                stats[0x7] = data[12];
                stats[0x8] = data[13];
                if (Game.buildVariant == 2 || Game.buildVariant == 5) {
                    stats[0x9] = (int)(data[14] & 0xffff);
                } else {
                    stats[0x9] = data[14];
                }
                flags = data[5];
                miscParam = data[6];
                // Bit 0x10 is added on top of the row's flags unless stats[7] is 1 or 5.
                if (stats[0x7] != 1 && stats[0x7] != 5) {
                    flags |= 0x10;
                }
                break;
            }
            case 10: {
                stats = new int[14];
                stats[0] = data[5];
                stats[1] = data[6];
                stats[2] = data[7];
                stats[0x4] = data[8];
                stats[0x5] = data[9];
                stats[0x7] = data[10];
                stats[0xa] = data[11];
                // Scaled by 1000, so data[12] = 3 gives 3000.
                stats[0xb] = data[12] * 1000;
                stats[0xc] = 0;
                stats[0xd] = data[13];
                flags = data[4];
                // State is set only for stats[5] of 0 or 1. Any other value leaves state as it was
                // before loading.
                if (stats[0x5] == 0) {
                    state = 0;
                } else if (stats[0x5] == 1) {
                    state = 3;
                }
                sheetId = 12;
                miscParam = 100;
                break;
            }
            case 7: {
                stats = new int[26];
                animId = (stats[1] = data[5]);
                sheetId = (stats[0] = data[4]);
                stats[0x3] = -1;
                // Clears slots 10 through 24. A newly allocated array is already zero there.
                for (int i = 0; i < 15; ++i) {
                    stats[10 + i] = 0;
                }
                miscParam = 100;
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
                stats[0x0] = data[4];
                miscParam = data[7];
                flags = data[6];
                sheetId = Game.unitSheetIndex[stats[0]];
                break;
            }
            case 29: {
                stats = new int[6];
                animId = (stats[0] = data[4]);
                flags = data[5];
                miscParam = data[6];
                stats[1] = data[7];
                stats[0x4] = 0;
                // A zero animId starts in state 0 and any other value in state 3. The early break
                // skips the second assignment.
                stats[0x5] = 0;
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
                miscParam = data[6];
                Game.applyBounds(bounds2);
                break;
            }
            case 39: {
                stats = new int[12];
                sheetId = (stats[0] = Game.unitSheetIndex[data[4]]);
                flags = data[8];
                miscParam = data[9];
                animId = (stats[1] = data[5]);
                stats[0x2] = data[6];
                stats[0x3] = data[7];
                stats[0x5] = (stats[0x6] = data[10]);
                stats[0x4] = data[11];
                animFrame = (stats[0x7] = data[12]);
                stats[0x8] = data[13];
                break;
            }
            case 35: {
                flags = data[7];
                miscParam = data[8];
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
                flags = (int) data[4];
                miscParam = (int) data[5];
                flags |= 0x80c;
                break;
            }
            case 36: {
                stats = new int[11];
                sheetId = (stats[0] = Game.unitSheetIndex[data[4]]);
                animId = (stats[1] = (int) data[5]);
                stats[0x2] = (int) data[6];
                flags = (int) data[7];
                miscParam = (int) data[8];
                stats[0x3] = (int) data[9];
                stats[0x4] = (int) data[10];
                stats[0x5] = (int) data[11];
                stats[0x6] = (int) data[12];
                stats[0x7] = (int) data[13];
                stats[0x8] = (int) data[14];
                stats[0x9] = (int) data[15];
                // The global marked count rises once per loaded row with stats[9] equal to 1.
                if (stats[0x9] == 1) {
                    ++Game.markedCount;
                    break;
                }
                break;
            }
            case 34: {
                stats = new int[6];
                animId = (stats[0] = data[4]);
                stats[0x1] = (int) data[5];
                stats[0x2] = (int) data[6];
                stats[0x3] = (int) data[7];
                stats[0x4] = (int) data[8];
                flags = (int) data[9];
                stats[0x5] = (int) data[10];
                miscParam = (int) data[11];
                break;
            }
            case 38: {
                stats = new int[3];
                animId = (int) data[4];
                flags = (int) data[5];
                miscParam = (int) data[6];
                stats[1] = (int) data[7];
                stats[0x2] = (int) data[9];
                sheetId = (stats[0] = Game.propSheetIndex[data[8]]);
                animFrame = (int) data[10];
                break;
            }
            case 103: {
                stats = new int[4];
                stats[0x0] = (int) data[5];
                stats[0x1] = (int) data[6];
                stats[0x3] = (int) data[8];
                stats[0x2] = (int) data[7];
                flags = (int) data[4];
                break;
            }
            case 104: {
                stats = new int[17];
                stats[0x0] = data[4];
                stats[0x1] = data[5];
                stats[0x2] = data[7];
                stats[0x3] = (stats[0x4] = (int) data[8]);
                stats[0x6] = (int) data[9];
                if (Game.buildVariant == 2 || Game.buildVariant == 5) {
                    stats[0x7] = (int)(data[10] & 0xffff);
                } else {
                    stats[0x7] = data[10];
                }
                stats[0x8] = (stats[0x9] = (int) data[11]);
                stats[0xa] = data[12];
                stats[0xb] = data[13];
                stats[0xe] = data[14];
                stats[0xf] = data[15];
                stats[0x10] = data[16];
                flags = data[6];
                // miscParam is set only when stats[2] is 27; otherwise it keeps its previous
                // value.
                if (stats[0x2] == 27) {
                    miscParam = stats[0xe];
                    break;
                }
                break;
            }
            case 108: {

                stats = new int[6];
                stats[0x0] = data[5];
                stats[0x1] = data[6];
                stats[0x2] = data[7];
                stats[0x3] = data[8];
                stats[0x4] = data[9];
                stats[0x5] = data[10];
                flags = data[4];
                break;
            }
            case 107: {
                stats = new int[6];
                stats[0x0] = (int) data[4];
                stats[0x1] = (int) data[6];
                stats[0x2] = (int) data[7];
                stats[0x3] = (int) data[8];
                stats[0x4] = (int) data[9] << 8;
                flags = (int) data[5];
                break;
            }
            case 106: {
                stats = new int[1];
                stats[0x0] = data[4];
                flags = (int) data[5];
                break;
            }
            case 110: {
                stats = new int[12];
                stats[0x0] = data[5];
                stats[0x1] = data[6];
                stats[0x2] = data[8];
                stats[0x3] = data[9];
                stats[0x4] = data[10];
                stats[0x5] = data[11];
                stats[0x6] = data[12];
                stats[0x7] = data[13];
                stats[0x8] = (int) data[15];
                stats[0xa] = data[16];
                stats[0xb] = data[17];
                flags = data[7];
                // stats[9] keeps the raw value while miscParam is one less. With data[14] = 5,
                // stats[9] is 5 and miscParam is 4.
                stats[0x9] = (miscParam = (int) data[14]);
                --miscParam;
                // A stats[6] of 1 uses sheet 12, and 0 uses sheet 0x3b. Any other value creates no
                // sprite and leaves state unchanged.
                if (stats[0x6] == 1) {
                    sprite = new Sprite(Game.spriteSheets[12], 0, 0);
                    sprite.setAnimation(15, -1);
                    state = 2;
                }
                if (stats[0x6] == 0) {
                    if (stats[0x7] == 1) {
                        state = 0;
                    } else {
                        state = 2;
                    }
                    sprite = new Sprite(Game.spriteSheets[0x3b], 0, 0);
                    sprite.setAnimation(0, 1);
                    // A -1 in slot 2, 3 or 4 means that extra sprite is not created and its field
                    // keeps its previous value.
                    if (stats[0x2] != -1) {
                        actorB = new Sprite(Game.spriteSheets[0x3b], 0, 0);
                        actorB.setAnimation(0, 1);
                    }
                    if (stats[0x3] != -1) {
                        actorC = new Sprite(Game.spriteSheets[0x3b], 0, 0);
                        actorC.setAnimation(0, 1);
                    }
                    if (stats[0x4] != -1) {
                        effect = new Sprite(Game.spriteSheets[0x3b], 0, 0);
                        effect.setAnimation(0, 1);
                    }
                    break;
                }
                break;
            }
            case 109: {
                stats = new int[9];
                animId = (stats[0x0] = data[4]);
                flags = data[5];
                miscParam = (int) data[6];
                stats[0x5] = data[11];
                stats[0x6] = data[12];
                stats[0x7] = data[13];
                stats[0x1] = data[7];
                if (Game.buildVariant == 2 || Game.buildVariant == 5) {
                    stats[0x2] = (int)(data[8] & 0xffff);
                } else {
                    stats[0x2] = data[8];
                }
                stats[0x3] = (int) data[9];
                stats[0x4] = data[10];
                stats[0x8] = data[14];
                // screenX and screenY are not assigned anywhere in this method, so the sprite
                // starts at whatever values they already hold.
                sprite = new Sprite(Game.spriteSheets[12], screenX, screenY);
                sprite.setAnimation(animId, -1);
                break;
            }
            case 113: {
                stats = new int[4];
                flags = (int) data[7];
                miscParam = (int) data[6];
                stats[0x0] = data[4];
                stats[0x1] = (int) data[5];
                stats[0x2] = (int) data[8];
                stats[0x3] = (int) data[9];
                break;
            }
            case 114: {
                stats = new int[10];
                flags = data[7];
                miscParam = (int) data[6];
                stats[0x0] = data[4];
                stats[0x1] = (int) data[5];
                stats[0x2] = (int) data[8];
                stats[0x3] = (int) data[9];
                stats[0x4] = (int) data[10];
                stats[0x5] = (int) data[11];
                stats[0x6] = (int) data[12];
                stats[0x7] = (int) data[13];
                stats[0x8] = (int) data[14];
                stats[0x9] = (int) data[15];
                sprite = new Sprite(Game.spriteSheets[12], screenX, screenY);
                sprite.setAnimation(145, -1);
                break;
            }
            case 112: {
                state = 0;
                flags = data[7];
                miscParam = (int) data[8];
                stats = new int[7];
                stats[0x0] = data[5];
                stats[0x1] = data[6];
                stats[0x2] = data[9];
                stats[0x3] = data[10];
                stats[0x4] = data[11];
                stats[0x5] = data[12];
                stats[0x6] = data[13];
                sprite = new Sprite(Game.spriteSheets[12], 0, 0);
                sprite.setAnimation(data[4], -1);
                actorB = new Sprite(Game.spriteSheets[12], 0, 0);
                actorC = new Sprite(Game.spriteSheets[12], 0, 0);
                effect = new Sprite(Game.spriteSheets[12], 0, 0);
                actorB.setAnimation(124, -1);
                actorC.setAnimation(125, -1);
                effect.setAnimation(126, -1);
                break;
            }
            case 200:
                miscParam = (int) data[4];
                // These types OR bits into flags rather than replacing them, so any bits already
                // set remain.
                flags |= 0x28;
                flags |= 0x600;
                break;
            case 201:
                miscParam = (int) data[4];
                flags |= 0x28;
                break;
            case 203:
                miscParam = (int) data[4];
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
            // The sprite's horizontal flip follows isFlipped() in both directions.
            if (!isFlipped()) {
                setFlipX(false);
            } else {
                setFlipX(true);
            }
        } catch (Exception ex) {
        }
    }

}
