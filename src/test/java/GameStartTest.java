import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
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
        Phone.display().keyPressed(53);
        Phone.waitFrames(2);
        assertTrue(Game.isKeyHeld(16416));
        Phone.display().keyReleased(53);
        Phone.waitFrames(2);
        assertFalse(Game.isKeyHeld(16416));
    }
}
