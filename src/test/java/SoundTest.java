import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A game event's sound reaches an MMAPI Player through SoundManager's queue: taking an item plays
 * effect 25, and nothing when effects are off. The menu plays its music, none when music is off.
 */
public class SoundTest {
    /**
     * The first item of type 15 not yet taken; null once none is left, and take then throws.
     */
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
        SoundManager.stopAllSounds();
        // 255 stands for no sound, so the asserts see only what this take plays.
        SoundManager.lastSound = 255;
        Game.player.posX = item.posX;
        Game.player.posY = item.posY;
        // Four frames for the pickup and its queued sound to be handled.
        Phone.waitFrames(4);
    }

    @Test
    public void takingAnItemPlaysItsSoundUnlessEffectsAreOff() {
        Phone.start();
        Game.loadLevel(0);
        Game.screenId = 17;
        Phone.waitFrames(2);

        take(nextItem());
        // Compared masked to 0..255.
        assertEquals(25, SoundManager.lastSound & 0xFF);
        assertNotNull("an MMAPI player was made", SoundManager.currentPlayer);

        Game.sfxEnabled = false;
        take(nextItem());
        assertEquals(255, SoundManager.lastSound & 0xFF);
        Game.sfxEnabled = true;
    }

    /** A scene's sound op names a slot of KeyMap.keyCodeMap: slot 16 is sound 22. */
    @Test
    public void aSceneSoundOpPlaysItsSlotsSound() {
        Phone.start();
        // Paused so the running game does not play the test's own tracks; the shipped ones are put
        // back at the end for later tests.
        Game.paused = true;
        Phone.sleep(200);
        byte[][][] table = Game.trackTable;
        int[] ids = Game.trackIds;
        // Step 0 runs op 114 on slot 16; the trailing 4s is where the steps begin.
        TrackPlayerTest.tracks(new byte[][] {TrackPlayerTest.layer("0 0 0s  0s 1  114 16s  4s")});
        SoundManager.queuedSound = 255;
        TrackPlayerTest.step(TrackPlayerTest.play(1, new Actor()), 0);
        assertEquals(22, SoundManager.queuedSound & 0xFF);
        Game.trackTable = table;
        Game.trackIds = ids;
        Game.paused = false;
    }

    @Test
    public void theMenuPlaysItsMusicUnlessMusicIsOff() {
        Phone.start();
        SoundManager.stopAllSounds();
        Game.switchScreen(6, -2, false);
        Phone.waitFrames(2);
        // Screen 6 plays music 0.
        assertEquals(0, SoundManager.getCurrentSoundId());

        Game.switchScreen(16, -2, false);
        Flow.key(54); // settings: music off
        assertFalse(Game.musicEnabled);
        // Turning music off stops the player at once, and the screen change after it starts none.
        assertNull(SoundManager.currentPlayer);
        Flow.key(-7);
        assertEquals(6, Game.screenId);
        assertNull(SoundManager.currentPlayer);
        // Settings are static; restored for the tests that follow.
        Game.musicEnabled = true;
    }
}
