/*
 * Tests a freshly built Player2 directly while the game loop is paused. Each test swaps it into
 * Game.player, steps it by calling update itself and sets the key bits by hand, so results do not
 * depend on frame timing. The tests cover percent damage, the stun after a hit, death and respawn,
 * the limits and repeat rate of aim steering, and mounting, carrying and dropping. After each test
 * the earlier player is put back, the keys are cleared and the loop runs again.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the player rests on: hits, death and respawn; the aim range; mounting and carrying.
 * The game loop is paused meanwhile, so the test owns the keys and the player.
 */
public class PlayerRulesTest {
    /**
     * The game's player before the test, restored in restore().
     */
    private Player2 previous;
    private Player2 player;

    @BeforeClass
    public static void startPhone() {
        Phone.start();
    }

    @Before
    public void makePlayer() {
        Game.paused = true;
        // The sleep gives the loop time to stop before the player and keys are taken over.
        Phone.sleep(200);
        previous = Game.player;
        player = new Player2();
        // The third and fourth values are the start point that respawn(true) returns to below, 400
        // and 300 pixels held as value << 8.
        player.loadFromData(0, new short[] {0, 1, 400, 300, 0, 0, 0, 100, 0});
        Game.player = player;
        tick();
    }

    @After
    public void restore() {
        Game.player = previous;
        Game.clearKeys();
        Game.paused = false;
    }

    private void tick() {
        player.update(false);
    }

    private void keys(int pressed, int held) {
        Game.keysPressed = pressed;
        Game.keysHeld = held;
    }

    @Test
    public void hitsStunThenKillAndRespawnRestores() {
        int max = player.stats[7];
        assertTrue(max > 0);
        assertEquals(max, player.stats[8]);
        assertEquals(2, player.state);

        // a hit takes its power in percent of the maximum
        player.takeDamage(null, 30, 0);
        // Integer percent of the maximum: with a maximum of 100, a 30 hit leaves 70.
        int left = max - max * 30 / 100;
        assertEquals(left, player.stats[8]);
        assertTrue("stunned after a hit", player.isInvulnerable());
        player.takeDamage(null, 30, 0);
        assertEquals("a hit during the stun is ignored", left, player.stats[8]);
        // Four ticks are enough here for the stun to end.
        for (int i = 0; i < 4; i++) {
            tick();
        }
        assertFalse(player.isInvulnerable());
        player.takeDamage(null, 30, 0);
        left -= max * 30 / 100;
        assertEquals(left, player.stats[8]);

        Actor crate = carriable();
        for (int i = 0; i < 4; i++) {
            tick();
        }
        // The crate, the owner links and the cloak are set up both ways so that death has to undo
        // each of them.
        player.heldObject = crate;
        crate.owner = player;
        player.owner = crate;
        player.cloaked = true;
        player.addFlags(16);
        player.takeDamage(null, 100, 0);
        assertEquals("health stops at 0", 0, player.stats[8]);
        assertTrue(player.isDying());
        assertFalse(player.isAlive());
        assertEquals(9, player.state);
        player.setActionState(67);
        assertEquals("a grab does not take the dying player", 9, player.state);
        assertNull("the carried crate is dropped", player.heldObject);
        assertNull(crate.owner);
        assertFalse("the cloak ends", player.cloaked || player.hasFlag(16));
        player.takeDamage(null, 30, 0);
        assertEquals(0, player.stats[8]);

        // frameDelta is set before every tick so the dying animation advances by a fixed step; the
        // 200 cap ends a failing run instead of hanging.
        for (int i = 0; i < 200 && !player.isInDeathCam(); i++) {
            Game.frameDelta = 62;
            tick();
        }
        assertTrue("the dying animation ends in the dead mode", player.isInDeathCam());
        assertTrue(player.isDying());

        // Moving 50 pixels away from the start shows that respawn(false) keeps the spot where the
        // player fell.
        player.posX += 50 << 8;
        int fellX = player.posX;
        player.respawn(false);
        assertTrue(player.isAlive());
        assertEquals(2, player.state);
        assertEquals(max, player.stats[8]);
        assertEquals(player.stats[2], player.stats[1]);
        assertEquals("respawns where it fell", fellX, player.posX);
        assertTrue("briefly safe after respawning", player.isInvulnerable());

        player.respawn(true);
        assertEquals("or at the start of the level", 400 << 8, player.posX);
        assertEquals(300 << 8, player.posY);
    }

    @Test
    public void aimStaysBetweenLeftAndRight() {
        player.aimAngle = Angles.aimCenter;
        // Twelve presses are more than the steps from centre to either end, so the aim must stop
        // at the limit.
        for (int i = 0; i < 12; i++) {
            keys(4112, 4112);
            player.steerAim();
            assertTrue(player.aimAngle >= AimRange.min);
        }
        assertEquals(AimRange.min, player.aimAngle);
        for (int i = 0; i < 12; i++) {
            keys(512, 512);
            player.steerAim();
            assertTrue(player.aimAngle <= AimRange.max);
        }
        assertEquals(AimRange.max, player.aimAngle);

        // up turns toward the centre one step a press and then stays there
        for (int i = 0; i < 6; i++) {
            keys(1028, 1028);
            player.steerAim();
        }
        assertEquals(Angles.aimCenter, player.aimAngle);
        // the upper diagonals turn toward their own preset angles
        for (int i = 0; i < 6; i++) {
            keys(2, 2);
            player.steerAim();
        }
        assertEquals(Angles.aimHigh, player.aimAngle);
        for (int i = 0; i < 6; i++) {
            keys(8, 8);
            player.steerAim();
        }
        assertEquals(Angles.aimLow, player.aimAngle);

        // a held key repeats every fifth tick only
        player.aimAngle = Angles.aimCenter;
        // Only the held bits are set: with hold ticks 1 to 10, ticks 5 and 10 each turn one step,
        // so the aim ends two steps past centre.
        for (int t = 1; t <= 10; t++) {
            keys(0, 8256);
            Game.keyHoldTicks = t;
            player.steerAim();
        }
        assertEquals(Angles.aimCenter + 2 * AimRange.step, player.aimAngle);
    }

    @Test
    public void mountLendsItsBoxesAndCarryFollowsThePlayer() {
        Actor horse = new Actor();
        horse.type = 38;
        horse.posX = 600 << 8;
        horse.posY = 300 << 8;
        horse.sprite = new Sprite(Game.spriteSheets[0], 0, 0);
        horse.sprite.setAnimation(0, -1);

        player.mount = horse;
        player.setActionState(75);
        assertTrue(player.isMounted());
        assertTrue(player.usesAltBox());
        // Both boxes are refreshed before the arrays are compared.
        horse.updateBox(0);
        player.updateBox(0);
        assertArrayEquals("the mounted player takes the mount's body box", horse.bodyBox, player.bodyBox);
        // Ticks until the mount action leaves state 75, capped at 200.
        for (int i = 0; i < 200 && player.state == 75; i++) {
            Game.frameDelta = 62;
            tick();
        }
        assertEquals(2, player.state);
        assertTrue("still mounted after the mount animation", player.isMounted());
        player.setActionState(76);
        player.mount = null;
        assertFalse(player.isMounted());
        assertNull(player.owner);
        for (int i = 0; i < 200 && player.state == 76; i++) {
            tick();
        }
        assertEquals(2, player.state);

        Actor crate = carriable();
        keys(262144, 262144);
        tick();
        assertSame("'#' picks up the crate at the player's feet", crate, player.heldObject);
        assertTrue(player.isCarrying());
        assertSame(player, crate.owner);
        player.posX += 30 << 8;
        keys(0, 0);
        tick();
        assertEquals("the crate goes where the player goes", player.posX, crate.posX);

        // A second press of '#' drops the crate, leaving it ownerless and in state 0.
        keys(262144, 262144);
        tick();
        assertFalse(player.isCarrying());
        assertNull(crate.owner);
        assertEquals(0, crate.state);
        // Right after the drop, a press picks nothing up.
        keys(262144, 262144);
        tick();
        assertNull("a dropped crate cannot be taken again at once", player.heldObject);
        keys(0, 0);
        // Twenty ticks with no keys pass before the crate can be taken again.
        for (int i = 0; i < 20; i++) {
            tick();
        }
        keys(262144, 262144);
        tick();
        assertSame(crate, player.heldObject);

        player.mount = horse;
        player.setActionState(75);
        // resetState has to clear the mount and the carried crate together, including the crate's
        // owner.
        player.resetState();
        assertFalse(player.isMounted() || player.isCarrying());
        assertNull(player.mount);
        assertNull(crate.owner);
    }

    /** A free carriable actor (type 6) at the player's feet, listed in Game.actors. */
    private Actor carriable() {
        Actor crate = new Actor();
        crate.type = 6;
        crate.stats = new int[12];
        crate.posX = player.posX;
        crate.posY = player.posY;
        crate.sprite = new Sprite(Game.spriteSheets[0], 0, 0);
        // The crate becomes the only listed actor, so no actor left over from the game is found
        // near the player.
        Game.actors = new Actor[] {crate};
        Game.actorCount = 1;
        return crate;
    }
}
