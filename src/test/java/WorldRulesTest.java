import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the world rests on, with the loop paused: the camera within the level and its
 * limits, the actor lists, the tile map, and how a level ends.
 */
public class WorldRulesTest {
    @BeforeClass
    public static void startPhone() {
        Phone.start();
        // Paused once for the class; each test drives the world by hand through update.
        Game.paused = true;
        Phone.sleep(200);
    }

    @Before
    public void load() {
        Game.loadLevel(0);
    }

    private static void put(Actor actor, int x, int y) {
        actor.posX = x << 8;
        actor.posY = y << 8;
    }

    private static void update(int times) {
        for (int i = 0; i < times; i++) {
            // A fixed 62 ms each, so results do not rest on wall time.
            Game.frameDelta = 62;
            Game.frameCounter++;
            Game.updateWorld();
        }
    }

    /** Updates until level 0's start scene has ended. */
    private static void startSceneOver() {
        // Runs at least one update, even when no track plays.
        do {
            update(1);
        } while (Game.activeTrack != null);
    }

    private static Actor find(int id) {
        Actor actor = Game.findActor(id);
        // Fails here rather than with a null later.
        assertNotNull("actor " + id, actor);
        return actor;
    }

    /**
     * Each kind's record of level 0, made again through Actor.create, reads back under the one
     * field its loadFromData fills (type, stats slot, record slot), and updates and paints with
     * the level through the one class.
     */
    @Test
    public void everyKindLoadsUpdatesAndPaintsFromItsRecord() throws Exception {
        // Each row is {type, stats slot, record slot}: the record's value at that slot must land
        // in that stat.
        int[][] slots = {{0, 19, 8}, {1, 1, 7}, {2, 14, 8}, {3, 2, 8}, {4, 3, 10}, {5, 1, 8}, {6, 1, 7},
            {7, 1, 5}, {8, 17, 15}, {9, 4, 9}, {10, 4, 8}, {11, 3, 9}, {12, 2, 8}, {13, 3, 9},
            {14, 3, 8}, {15, 0, 4}, {19, 4, 8}, {22, 3, 8}, {24, 2, 8}, {27, 9, 8}, {29, 1, 7},
            {30, 1, 7}, {31, 1, 5}, {34, 1, 5}, {35, 1, 6}, {36, 3, 9}, {38, 1, 7}, {39, 2, 6},
            {100, 1, 4}, {103, 1, 6}, {104, 2, 7}, {106, 0, 4}, {107, 1, 6}, {108, 1, 6},
            {109, 5, 11}, {110, 2, 8}, {112, 1, 6}, {113, 1, 5}, {114, 1, 5}};
        String text = new String(Game.readResource("/level0.txt"), "UTF-8");
        Graphics g = Image.createImage(800, 480).getGraphics();
        StringBuffer kinds = new StringBuffer();
        for (int start = 0, end; start < text.length(); start = end + 1) {
            // The last line may have no newline.
            end = text.indexOf('\n', start) < 0 ? text.length() : text.indexOf('\n', start);
            String[] words = text.substring(start, end).trim().split(" +");
            // Spaces around each kind keep 1 from matching 10; only a kind's first record is
            // checked.
            if (!words[0].equals("actor") || kinds.indexOf(" " + words[1] + " ") >= 0) {
                continue;
            }
            int type = Integer.parseInt(words[1]);
            // The record is the words after "actor" and the type: data[1] the id, data[2] the x in
            // pixels.
            short[] data = new short[words.length - 2];
            for (int i = 0; i < data.length; i++) {
                data[i] = Short.parseShort(words[i + 2]);
            }
            kinds.append(' ').append(type).append(' ');
            Actor actor = Actor.create(type, data);
            assertEquals(type, actor.type);
            assertEquals(data[1], actor.id);
            assertEquals("kind " + type, data[2] << 8, actor.posX);
            for (int i = 0; i < slots.length; i++) {
                if (slots[i][0] == type) {
                    assertEquals("kind " + type, data[slots[i][2]], actor.stats[slots[i][1]]);
                }
            }
        }
        // Level 0 holds 53 distinct kinds.
        assertEquals("every kind loadFromData knows", 53, kinds.toString().trim().split(" +").length);
        put(Game.player, 2000, 700);
        // Updates and a paint must run over every kind the level loads.
        update(2);
        Game.paintWorld(g);
    }

    @Test
    public void cameraStaysOnTheLevelAndWithinItsLimits() {
        startSceneOver(); // it holds the view until it ends
        // level 0 is 110 x 36 tiles: the view's corner goes from (0, 0) to (4400 - 800, 1440 - 480)
        Game.setCamera(-500, -300);
        assertEquals(0, Game.cameraX);
        assertEquals(0, Game.cameraY);
        Game.setCamera(9999, 9999);
        assertEquals(3600, Game.cameraX);
        assertEquals(960, Game.cameraY);
        // The viewport is in 8.8 fixed point, from the corner to the corner plus 800.
        assertEquals(3600 << 8, Game.viewport[0]);
        assertEquals(4400 << 8, Game.viewport[2]);
        assertEquals("the tile layers scroll with it", 3600, Sprite.scrollX(0));

        put(Game.player, 2000, 700);
        Game.updateCamera();
        // The view centres on the player: (2000, 700) gives (2000 - 400, 700 - 240).
        assertEquals(1600, Game.cameraX);
        assertEquals(460, Game.cameraY);
        assertEquals(400, Game.toScreenX(Game.player.posX));
        // screenToWorldX and toScreenX undo each other.
        assertEquals(123, Game.toScreenX(Game.screenToWorldX(123)));
        Game.setCamera(200, 100, 1);
        assertEquals("mode 1 keeps the player at (200, 100) of the screen", 200, Game.toScreenX(Game.player.posX));
        assertEquals(100, Game.toScreenY(Game.player.posY));
        // Reset goes back to centring.
        Game.resetCamera();
        assertEquals(400, Game.toScreenX(Game.player.posX));

        // inside the camera zone (x 3300..4300, left and right edges) the view stays within it
        put(Game.player, 3400, 240);
        update(2);
        assertEquals(3300, Game.cameraX);
        put(Game.player, 4250, 240);
        update(2);
        // 4250 would centre at 3850, so the zone's right edge holds the view at 3500.
        assertEquals(4300 - 800, Game.cameraX);
        // out of it the level's limits are back
        put(Game.player, 3000, 720);
        update(2);
        // Out of the zone, 3000 gives 3000 - 400, and the level's right limit is 3600 again.
        assertEquals(2600, Game.cameraX);
        assertEquals(3600, Game.cameraLimits[2]);
    }

    @Test
    public void actorsJoinAndLeaveTheLists() {
        int count = Game.allActorCount;
        assertSame("the player comes first", Game.player, Game.allActors[0]);
        Actor spark = Game.spawnActor(500 << 8, 300 << 8, 7, 65);
        assertEquals(count + 1, Game.allActorCount);
        // A spawned actor goes at the end of the list.
        assertSame(spark, Game.allActors[count]);
        assertEquals(500 << 8, spark.posX);
        assertNull("a spawned actor has no id", Game.findActor(-1));

        Actor item = find(10);
        item.destroy();
        assertTrue(Game.actorsChanged);
        // destroy only marks the lists changed; the actor leaves them when buildLists runs.
        assertSame("listed until the lists are built", item, Game.findActor(10));
        Game.buildLists();
        assertNull("then gone", Game.findActor(10));
        assertEquals(count, Game.allActorCount);
        for (int i = 0; i < Game.allActorCount; i++) {
            assertNotSame(item, Game.allActors[i]);
        }

        // the lists by kind
        boolean guard = false, soldier = false;
        for (int i = 0; i < Game.unitCount; i++) {
            guard |= Game.units[i] == find(56);
            soldier |= Game.units[i] == find(51);
        }
        assertTrue(guard && soldier);
        assertEquals(1, Game.enemyCount);
        assertSame(find(56), Game.enemies[0]);
        Actor shot = Game.spawnProjectile(4, 0, 300 << 8, 240 << 8, 20, 280 << 8, 240 << 8, false, 0, 0);
        Game.buildLists();
        // A new projectile is last in the projectile list after buildLists.
        assertSame(shot, Game.projectiles[Game.projectileCount - 1]);
        assertSame("a shot not from the player's side is aimed at the player", Game.player, shot.target);
        assertTrue("it flies right", shot.stats[3] > 0 && shot.stats[4] == 0);

        // near the view: the actors within half a view; with 60 of them no shot is made
        put(Game.player, 120, 240);
        Game.updateCamera();
        Game.findNearActors();
        boolean far = false;
        for (int i = 0; i < Game.actorCount; i++) {
            far |= Game.actors[i] == find(84);
        }
        assertFalse("the exit, lanes away, is not near", far);
        // With 60 near actors no shot is made.
        Game.actorCount = 60;
        assertNull(Game.spawnProjectile(4, 0, 300 << 8, 240 << 8, 20, 280 << 8, 240 << 8, false, 0, 0));
    }

    /** A shot low in the view flies on; a worker thrown up rises, slowing, and goes at the top. */
    @Test
    public void flyingActorsEndWhereTheyShould() {
        Actor shot = Game.spawnProjectile(4, 0, 900 << 8, 860 << 8, 20, 880 << 8, 860 << 8, true, 0, 0);
        Game.buildLists();
        for (int i = 0; i < 2; i++) {
            // Set before each update, since updating moves the camera; 400 + 480 puts the bottom
            // edge at 880.
            Game.setCamera(600, 400); // the view's bottom edge at 880
            update(1);
        }
        assertEquals("20 px above the bottom edge the shot flies on", 1, shot.state);

        Actor worker = find(61);
        put(worker, 900, 600);
        worker.enterState(3);
        worker.update(false);
        // The first update raises it 15 px, from 600 to 585.
        assertEquals(585 << 8, worker.posY);
        // 0x8000 is the flag these tests read as gone.
        for (int i = 0; i < 6; i++) {
            assertEquals(0, worker.flags & 0x8000);
            worker.update(false);
        }
        assertTrue("gone once it stops rising", (worker.flags & 0x8000) != 0);
    }

    /** A grabber whose way point is no node, and a carrier that ends its path on terrain 15. */
    @Test
    public void aMissingNodeOrOwnerStopsNoUpdate() {
        Actor grabber = find(27);
        // 99 is no node; the update must end with no way point and no exception.
        grabber.stats[7] = 99;
        grabber.state = 1;
        grabber.updateGrabber();
        assertNull(grabber.wayPoint);

        Actor soldier = find(51);
        put(soldier, 3820, 700);
        soldier.owner = find(61);
        soldier.currentTarget = Game.player;
        soldier.stats[20] = -1;
        soldier.startPath();
        soldier.stats[26] = 1;
        // The soldier at (3820, 700) stands on tile (95, 17), with 40 px tiles (4400 / 110).
        Game.setTile(95, 17, 15);
        soldier.updateRide();
        // Ending on terrain 15 drops the owner and marks the soldier gone.
        assertNull(soldier.owner);
        assertTrue((soldier.flags & 0x8000) != 0);
    }

    /** The player's timed bar paints only its share; a scaled player's attack box is scaled whole. */
    @Test
    public void thePlayersTimedBarAndScaledBox() {
        Image image = Image.createImage(800, 480);
        int[] before = new int[1], after = new int[1];
        Game.paintWorld(image.getGraphics());
        // A point away from the bar, read before and after it shows.
        image.getRGB(before, 0, 1, 600, 300, 1, 1);
        Game.player.stats[26] = 600;
        Game.paintWorld(image.getGraphics());
        image.getRGB(after, 0, 1, 600, 300, 1, 1);
        assertEquals("the tiles away from the bar stay", before[0], after[0]);

        Game.player.sprite.setAnimation(2, -1); // aiming: its frame has the muzzle box
        Game.player.updateBox(2);
        int width = Game.player.muzzleBox[2] - Game.player.muzzleBox[0];
        assertTrue(width > 0);
        Game.player.stats[19] = 200;
        Game.player.updateBox(2);
        // A stats[19] of 200 doubles the box width.
        assertEquals(2 * width, Game.player.muzzleBox[2] - Game.player.muzzleBox[0]);
    }

    /** A key of the prompts' mask that no prompt of a chain node takes is a miss. */
    @Test
    public void aWrongKeyMissesTheChainNode() {
        put(Game.player, 800, 720);
        update(1); // the head starts the chain
        Actor second = find(72);
        second.state = 1;
        // Time is left, so the miss comes from the key, not a timeout.
        Actor.countdown = 3000;
        // In the prompts' mask but taken by no prompt of this node.
        Game.keysHeld = 1 << 8;
        second.updateChainNode();
        Game.keysHeld = 0;
        assertEquals(2, second.state);
    }

    @Test
    public void tilesAnswerFromTheMap() {
        assertEquals("wall", 2, Game.tileAt(0, 0));
        assertEquals("floor", 1, Game.tileAt(1, 1));
        assertEquals("soft ground", 3, Game.tileAt(20, 3));
        assertEquals("outside the map", 0, Game.tileAt(-1, 0));
        // The map is 110 by 36 tiles; every index outside gives 0.
        assertEquals(0, Game.tileAt(110, 1));
        assertEquals(0, Game.tileAt(1, 36));
        // Pixels over 40: (819, 159) is tile (20, 3).
        assertEquals(Game.tileAt(20, 3), Game.terrainAt(819, 159));
        assertEquals(0, Game.terrainAt(-5, 100));
        // One index counts row by row: 4 * 110 + 21 is (21, 4).
        assertEquals(Game.tileAt(21, 4), Game.tileAt(4 * 110 + 21));

        Game.setTile(5, 5, 12);
        assertEquals(12, Game.tileAt(5, 5));
        assertEquals("layer 0 draws the terrain", 12, Sprite.layerMaps[0][5 * 110 + 5]);
        Game.setTile(-1, 5, 12);
        // Writes outside the map are ignored.
        Game.setTile(110, 5, 12);
        assertEquals(2, Game.tileAt(109, 5));

        int[] onFloor = {300 << 8, 200 << 8, 330 << 8, 230 << 8};
        int[] onWall = {300 << 8, 10 << 8, 330 << 8, 50 << 8};
        assertFalse(Game.isObstructed(onFloor));
        assertTrue(Game.isObstructed(onWall));
        Game.submitBox(new int[] {310 << 8, 210 << 8, 320 << 8, 220 << 8});
        assertTrue("a unit's box blocks too", Game.isObstructed(onFloor));
        // A submitted box blocks only until the next update.
        Game.updateWorld();
        assertFalse("for one update", Game.isObstructed(onFloor));
    }

    /**
     * An actor that did not move idles, a glide to the left slows before it ends, a row of floor
     * is a clear way, and a mode 1 label box sits at its item.
     */
    @Test
    public void actorsIdleGlideSeeTheirWayAndLabelTheirItem() {
        Actor walker = find(57), soldier = find(53), other = find(54), label = find(38);
        put(Game.player, 100, 100); // 320 or more away, the walker does not move
        walker.act();
        // With the player 320 px or more away the walker takes animation 15.
        assertEquals("it idles", 15, walker.sprite.animationIndex);

        soldier.state = 40;
        soldier.accelX = soldier.accelY = soldier.velocityY = 0;
        soldier.deltaX = -2048;
        soldier.updateGlide();
        assertEquals("still gliding", 40, soldier.state);
        soldier.updateGlide();
        soldier.updateGlide();
        assertEquals("ends at 512 a tick", 47, soldier.state);

        put(soldier, 60, 60);
        put(other, 300, 60);
        assertFalse(soldier.hasPathBetween(soldier, other, 1));

        label.stats[2] = 1;
        label.state = 2;
        label.pathNode = new MapTile();
        label.pathNode.positionX = 100 << 8;
        label.pathNode.positionY = 300 << 8;
        Game.currentGraphics = Image.createImage(800, 480).getGraphics();
        Game.frameCounter |= 1;
        label.paint(Game.currentGraphics);
        // The label box's top is the item's y, 300.
        assertEquals(300, Game.tempRect[1]);
    }

    /**
     * A HUD check waits while a track plays; an order that makes no actor and a flow box entered
     * with nothing under the player go on without it; a chain node whose time runs out starts over.
     */
    @Test
    public void triggersWaitAndGoOnWithoutWhatIsMissing() {
        Game.hudTrack = null;
        Actor.create(113, new short[] {113, -1, 100, 100, 0, 104, 0, 0, 0, 0}).update(false);
        TrackPlayer hud = Game.hudTrack;
        assertTrue(hud.isPlaying());
        Actor.create(113, new short[] {113, -1, 100, 100, 0, 105, 0, 0, 0, 0}).update(false);
        // A second trigger keeps the track that still plays.
        assertSame("the playing track is kept", hud, Game.hudTrack);

        // With no actor made, the order must return without failing.
        Actor.queueOrderWithTarget(2, 300 << 8, 200 << 8, 0, true, true, true, false, null);

        short[] data = new short[19];
        data[7] = 37;
        Actor flow = Actor.create(104, data);
        flow.bounds = new int[] {0, 0, 800 << 8, 500 << 8};
        put(Game.player, 100, 490);
        System.arraycopy(new int[] {90 << 8, 470 << 8, 110 << 8, 490 << 8}, 0, Game.player.bounds, 0, 4);
        Game.player.owner = null;
        Game.viewTop = 0;
        flow.update(false);
        assertEquals("moved on, 480 below its offset from the box's bottom", 470 << 8, Game.player.posY);

        Actor head = find(71);
        put(Game.player, 800, 720);
        update(1);
        head.state = 1;
        Actor.countdown = 0;
        head.updateChainNode();
        // On a timeout the head goes back to state 0.
        assertEquals("no pass on a timeout", 0, head.state);
    }

    @Test
    public void theExitWinsThePitLosesAndTheClockRunsOut() {
        Actor wanderer = find(18);
        put(Game.player, 4260, 1200);
        update(1);
        // 1 wins and 2 loses, as the messages say.
        assertEquals(1, Game.levelResult);
        assertEquals(1, Game.nextLevel);
        assertEquals(100, Game.stageReward);
        int x = wanderer.posX, y = wanderer.posY;
        update(10);
        assertTrue("nothing moves once the level is over", wanderer.posX == x && wanderer.posY == y);

        // Loading resets levelResult.
        Game.loadLevel(0);
        assertEquals("a new level is under way", 0, Game.levelResult);
        put(Game.player, 2040, 1350);
        update(1);
        assertEquals(2, Game.levelResult);

        Game.loadLevel(0);
        put(Game.player, 100, 1200);
        update(2);
        assertEquals("the trigger starts the clock", 60000, Actor.timeLimit);
        assertTrue(Actor.timeLeft > 0);
        put(Game.player, 600, 1200);
        Actor.timeLeft = 100;
        // Three updates of 62 ms are 186 ms, past the 100 left.
        update(3);
        assertTrue(Game.timeUp);
        assertEquals(2, Game.levelResult);
    }

    /**
     * An actor's own track drives it; shots aimed at the player hurt it and shots end at walls; a
     * rest spot lets the player rest; a locked line refuses the skip; a unit that speaks is the
     * talking unit until its text ends.
     */
    @Test
    public void shotsRestTracksAndTalk() {
        Actor boss = find(28);
        update(1);
        assertNotNull("the boss takes its track", boss.trackPlayer);
        update(30);
        assertNull(boss.trackPlayer);
        assertEquals("and has walked it", 300 << 8, boss.posY);

        put(Game.player, 2000, 700);
        update(1);
        int health = Game.player.stats[8];
        Actor shot = Game.spawnProjectile(5, Angles.aimCenter, 2000 << 8, 690 << 8, 20, 2000 << 8, 600 << 8, false, 0, 0);
        Game.buildLists();
        update(2);
        assertTrue("a turret's shot hurts the player", Game.player.stats[8] < health);
        assertEquals("and ends there", 2, shot.state);
        put(Game.player, 4250, 700);
        Actor own = Game.spawnProjectile(4, 0, 4330 << 8, 700 << 8, 20, 4300 << 8, 700 << 8, true, 0, 0);
        Game.buildLists();
        update(8);
        // A shot from the player's side at 4330 ends at the wall to its left within eight updates.
        assertTrue("a shot ends at the wall", (own.flags & 0x8000) != 0);

        put(Game.player, 1340, 620);
        update(2);
        assertTrue(Game.canRest);
        assertEquals("the rest spot rests the player", 26, Game.player.state);
        put(Game.player, 1340, 760);
        update(2);
        assertFalse(Game.canRest);

        // a line of code 0 locks the armed skip while its track plays
        byte[][][] shipped = Game.trackTable;
        int[] ids = Game.trackIds;
        // The step at 40 keeps the track playing when the skip key comes.
        TrackPlayerTest.tracks(new byte[][] {TrackPlayerTest.layer("0 0 0s  0s 2  37 12s  102 56s 0 400s 400s 0s  40s 0  4s")});
        // The shipped tracks are put back even when the assert fails.
        try {
            TrackPlayer scene = TrackPlayerTest.play(1, null);
            TrackPlayerTest.step(scene, 0);
            TrackPlayerTest.step(scene, TrackPlayerTest.SKIP);
            assertFalse("the skip is refused", scene.skipping);
        } finally {
            Game.trackTable = shipped;
            Game.trackIds = ids;
        }

        UnitController guard = (UnitController) find(56);
        Game.showMessage(guard, 30);
        assertSame(guard, Game.talkingUnit);
        update(1);
        // talkingUnit stays through an update while text is left, and clears on the first update
        // after clearText.
        assertSame(guard, Game.talkingUnit);
        guard.clearText();
        update(1);
        assertNull(Game.talkingUnit);
    }

    /**
     * A unit's inset view draws the tiles under its view origin at their sub-tile offset (the
     * wall column ends 20 px in), and its meter bar clipped to the meter's share over them.
     */
    @Test
    public void aUnitsInsetKeepsItsTilesInPlace() {
        UnitController guard = (UnitController) find(56);
        guard.screenW = 200;
        guard.screenH = 100;
        // With cx 20 the wall column ends 20 px in: x 10 is wall and x 30 floor.
        guard.cx = 20;
        guard.cy = 80;
        guard.stats[0] = 0;
        guard.stats[17] = 10;
        guard.render();
        int[] wall = new int[1], floor = new int[1];
        guard.buf.getRGB(wall, 0, 1, 10, 10, 1, 1);
        guard.buf.getRGB(floor, 0, 1, 30, 10, 1, 1);
        assertTrue(wall[0] != floor[0]);
    }

    /** A unit far from an unseen player is put back near it on its own side, above it here. */
    @Test
    public void aFarUnitComesBackOnItsOwnSide() {
        startSceneOver();
        UnitController guard = (UnitController) find(56);
        guard.state = 0;
        guard.stats[11] = 0;
        guard.stats[16] = 1;
        // No sight flags: the player is unseen, which the move back needs.
        Game.sightFlags = 0;
        put(Game.player, 600, 1300);
        guard.update();
        assertTrue(guard.posY < Game.player.posY);
    }

    /**
     * A chain of stats[6] 1 (nodes 93, 94, both following the player) is walked as the world is
     * painted: FIRE starts the battle on each node once every node is in play.
     */
    @Test
    public void aChainInPlayStartsItsBattleByFire() {
        Graphics g = Image.createImage(800, 480).getGraphics();
        Actor first = find(93), second = find(94);
        startSceneOver(); // it walks the player in
        put(Game.player, 220, 100); // in the first box only
        update(1);
        Game.paintWorld(g);
        assertEquals(1, first.state);
        assertEquals(2, second.state);
        // 1 << 14 is the fire bit, TrackPlayerTest.FIRE.
        Game.keysHeld = 1 << 14;
        // The chain is walked by painting, not by updating.
        Game.paintWorld(g);
        assertEquals("not every node is in play", 1, first.state);
        // Both boxes take the player here, so every node is in play.
        put(Game.player, 260, 100); // where the boxes meet
        Game.keysHeld = 0;
        update(1);
        Game.keysHeld = 1 << 14;
        Game.paintWorld(g);
        Game.keysHeld = 0;
        assertEquals(3, first.state);
        assertEquals(3, second.state);
    }

    /** A soldier at rest with four facings (as a charge's end gives it) turns to the next one. */
    @Test
    public void aSoldierAtRestLooksAround() {
        Actor soldier = find(51);
        soldier.wake();
        soldier.stats[11] = 85;
        soldier.stats[10] = 4;
        soldier.startRest();
        update(1);
        assertEquals(13, soldier.state);
        assertEquals(6, soldier.stats[10]);
    }

    @Test
    public void aChainOfNodesHoldsTheLevelUntilItsEnd() {
        Actor head = find(71);
        assertFalse(Game.chainRunning);
        put(Game.player, 800, 720);
        update(1);
        assertTrue("woken, the head starts the chain", Game.chainRunning);
        assertSame(head, Game.chainHead);
        put(Game.player, 1200, 720);
        // Bounded at 100 updates, so a chain that never ends fails the assert below.
        for (int i = 0; i < 100 && Game.chainRunning; i++) {
            update(1);
        }
        assertFalse("the chain ends", Game.chainRunning);
        assertNull(Game.chainHead);
        Game.buildLists();
        assertNull("its nodes are gone", Game.findActor(71));
        assertTrue("and the node after them is woken", find(77).isAwake());
    }
}
