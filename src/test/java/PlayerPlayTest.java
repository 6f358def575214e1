import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The player in level 0 of the running MIDlet, driven by the phone's keys (the touch buttons send
 * the same digit, star and pound keys): it walks and faces,
 * aims and fires, burns to death in the level's fire and comes back at the start with the fire
 * key.
 */
public class PlayerPlayTest {
    @BeforeClass
    public static void startLevel() {
        Phone.start();
        Game.loadLevel(0);
        // Enters play (17) directly, skipping the menu flow.
        Game.screenId = 17;
        Phone.waitFrames(3);
        Flow.sceneOver();
    }

    private static void hold(int keyCode, int frames) {
        Phone.display().keyPressed(keyCode);
        Phone.waitFrames(frames);
        Phone.display().keyReleased(keyCode);
        Phone.waitFrames(2);
    }

    private static int shots() {
        int count = 0;
        for (int i = 0; i < Game.allActorCount; i++) {
            Actor a = Game.allActors[i];
            // Shots are type 2 actors with stats[0] equal to 4; those carrying flag 0x8000 are
            // left out of the count.
            if (a != null && a.type == 2 && a.stats[0] == 4 && (a.flags & 0x8000) == 0) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void walksFacesFiresDiesAndRespawnsByKeys() {
        Player2 player = Game.player;
        assertNotNull(player);
        assertEquals(2, player.state);
        assertTrue(player.isAlive());

        int x = player.posX;
        hold(-4, 8);
        // Positions are fixed point with 8 fraction bits: 20 << 8 is 20 pixels, stored as 5120.
        assertTrue("right walks right", player.posX > x + (20 << 8));
        assertEquals(2, player.getFacing());
        assertFalse(player.isFlipX());
        assertEquals("standing again once the key is up", 2, player.state);

        // the touch pad's buttons send the digit keys: 3 walks up and right
        int y = player.posY;
        x = player.posX;
        hold(51, 4);
        assertTrue(player.posX > x && player.posY < y);
        assertEquals(1, player.getFacing());

        hold(-3, 2);
        assertEquals(6, player.getFacing());
        assertTrue("facing left mirrors the sprite", player.isFlipX());
        // Turning left puts the aim at AimRange.min.
        assertEquals(AimRange.min, player.aimAngle);

        int before = shots();
        Phone.display().keyPressed(53);
        Phone.waitFrames(2);
        assertTrue("holding fire aims", player.isAiming());
        hold(-1, 1);
        assertEquals("up turns the aim one step toward the centre", AimRange.min + AimRange.step, player.aimAngle);
        Phone.display().keyReleased(53);
        Phone.waitFrames(2);
        assertTrue("letting go fires", shots() > before);
        Phone.waitFrames(10);
        assertEquals(2, player.state);

        // into the fire of the level
        player.posX = 1250 << 8;
        player.posY = 360 << 8;
        // Up to 200 frames for the fire to take all of the player's health.
        for (int i = 0; i < 200 && !player.isDying(); i++) {
            Phone.waitFrames(1);
        }
        assertTrue("the fire kills", player.isDying());
        assertEquals(0, player.stats[8]);
        for (int i = 0; i < 100 && !player.isInDeathCam(); i++) {
            Phone.waitFrames(1);
        }
        assertTrue(player.isInDeathCam());

        hold(-5, 1);
        assertTrue("the fire key brings the player back", player.isAlive());
        // Respawning refills stats[8], the current health, to the maximum in stats[7].
        assertEquals(player.stats[7], player.stats[8]);
        // 120 << 8 is 30720, the level's start x.
        assertEquals("at the start of the level", 120 << 8, player.posX);
        Phone.waitFrames(20);
        assertTrue("away from the fire", player.isAlive());
    }

    /**
     * In mode 6 (the warp rule's) a held touch puts the cursor on its point of the view, and the
     * camera zone (x 3300..4300, y 40..440) goes by the cursor, not by where the player stands.
     */
    @Test
    public void inModeSixAHeldTouchMovesTheCursorAndTheZoneFollowsIt() {
        Actor zone = Game.findActor(35);
        int mode = Game.currentMode();
        Game.setMode(6);
        try {
            Game.player.posX = 3400 << 8;
            Game.player.posY = 240 << 8;
            Phone.waitFrames(3);
            assertNull("the player stands in the zone, the cursor is out of it", Game.hoverZone);
            // Portrait (380, 400) is the landscape view point (400, 100).
            Phone.display().pointerPressed(480 - 100, 400);
            Phone.waitFrames(3);
            // The cursor is the view point plus the camera: view (400, 100) becomes world (cameraX
            // + 400, cameraY + 100).
            assertEquals(Game.cameraX + 400, Game.player.cursorX);
            assertEquals(Game.cameraY + 100, Game.player.cursorY);
            assertSame(zone, Game.hoverZone);
            Phone.display().pointerReleased(480 - 100, 400);
        } finally {
            Game.setMode(mode);
        }
    }
}
