/*
 * Starts the emulated phone once for the class, then checks the running loop: frames advance and
 * the captured screen is 480 by 800. It also checks that a key press and release reach the game's
 * key bits while the loop is held, and that pausing and resuming through the MIDlet stops and
 * restarts the frame count.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.junit.Test;

public class GameStartTest {
    @BeforeClass
    public static void startPhone() {
        Phone.start();
    }

    @Test
    public void loopPaintsRotatedFrames() {
        int before = Game.frameCounter;
        Phone.waitFrames(5);
        assertTrue(Game.frameCounter >= before + 5);
        assertTrue(Game.frameDelta > 0);
        BufferedImage frame = Phone.frame();
        assertEquals(480, frame.getWidth());
        assertEquals(800, frame.getHeight());
    }

    @Test
    public void keyReachesGame() {
        // the loop is held so that no screen takes the key before it is read
        Game.paused = true;
        Phone.sleep(100);
        Phone.display().keyPressed(53);
        Phone.sleep(300);
        // 53 is the MIDP code of the 5 key, so bit 5 must be the only one set within this mask.
        assertEquals("5 is the fire digit", 1 << 5, Game.keysDown & 16416);
        Phone.display().keyReleased(53);
        Phone.sleep(300);
        assertEquals(0, Game.keysDown & 16416);
        // The loop is released so the tests that follow see frames again.
        Game.paused = false;
    }

    @Test
    public void pauseAndResumeRunThroughTheMidlet() throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        access.pauseApp();
        assertTrue(Game.paused);
        int frames = Game.frameCounter;
        Phone.sleep(300);
        // Over 300 ms not one frame may be counted.
        assertEquals("no frame while paused", frames, Game.frameCounter);
        access.startApp();
        Phone.waitFrames(3);
        assertFalse(Game.paused);
        assertTrue(Game.frameCounter > frames);
    }
}
