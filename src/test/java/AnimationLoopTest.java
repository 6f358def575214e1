/*
 * Checks Sprite.update on the logo sheet's four-frame animation 0: frames advance in order once
 * their ticks times tickMillis have passed, a count of two plays stops on the last frame, and -1
 * loops forever.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** An animation plays its frames in order for their durations and loops as its data says. */
public class AnimationLoopTest {
    @Test
    public void framesInOrderThenLoopOrHold() {
        Phone.start();
        FrameLoader logo = Game.spriteSheets[1];
        Sprite sprite = new Sprite(logo, 0, 0);
        sprite.setAnimation(0, 2);
        assertEquals(4, sprite.getFrameCount());
        int[] seen = new int[8];
        for (int i = 0; i < 8; i++) {
            seen[i] = sprite.currentFrame();
            int ms = logo.getFrameDuration(0, sprite.frameIndex) * GameConstants.tickMillis;
            sprite.update(0);
            assertEquals(seen[i], sprite.currentFrame());
            // One ms short stays on the frame, since update advances only when frameTime reaches
            // ticks times delay; the update(1) after it tips it over.
            sprite.update(ms - 1);
            assertEquals(seen[i], sprite.currentFrame());
            assertFalse(sprite.isFinished());
            sprite.update(1);
        }
        // On the eighth step the second wrap brings loopCount to 0, so frame 3 is held and not
        // reset to 0.
        assertArrayEquals(new int[] {0, 1, 2, 3, 0, 1, 2, 3, 3}, new int[] {seen[0], seen[1], seen[2], seen[3],
                seen[4], seen[5], seen[6], seen[7], sprite.currentFrame()});
        assertTrue("two plays, then it holds the last frame", sprite.isFinished());
        sprite.update(10000);
        assertEquals(3, sprite.currentFrame());

        sprite.setAnimation(0, -1);
        // One call covers a full loop of four three-tick frames plus one more frame: 12 ticks wrap
        // back to frame 0, and 3 more reach frame 1.
        sprite.update(4 * 3 * GameConstants.tickMillis + 3 * GameConstants.tickMillis);
        assertEquals(1, sprite.currentFrame());
        assertFalse(sprite.isFinished());
    }
}
