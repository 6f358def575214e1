import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A game event's sound reaches an MMAPI Player through SoundManager's queue: taking an item plays
 * effect 25, and nothing when effects are off.
 */
public class SoundTest {
    private static Actor nextItem() {
        for (int i = 0; i < Game.allActorCount; i++) {
            Actor a = Game.allActors[i];
            if (a.type == 15 && a.stats[0] == 0 && a.state == 0) {
                return a;
            }
        }
        return null;
    }

    private static void take(Actor item) {
        SoundManager.refreshSound();
        SoundManager.lastSound = 255;
        Game.player.posX = item.posX;
        Game.player.posY = item.posY;
        Phone.waitFrames(4);
    }

    @Test
    public void takingAnItemPlaysItsSoundUnlessEffectsAreOff() {
        Phone.start();
        Game.loadLevel(0);
        Game.screenId = 17;
        Phone.waitFrames(2);

        take(nextItem());
        assertEquals(25, SoundManager.lastSound & 0xFF);
        assertNotNull("an MMAPI player was made", SoundManager.currentPlayer);

        Game.sfxEnabled = false;
        take(nextItem());
        assertEquals(255, SoundManager.lastSound & 0xFF);
        Game.sfxEnabled = true;
    }
}
