/*
 * Each test writes track bytes from a short text spec with layer, installs them through tracks as
 * Game.trackTable with ids 1, 2, 3 and so on, and runs a TrackPlayer by hand. step holds a key
 * mask in Game.keysPressed for one update of a whole tick, then clears it. The tests share Game's
 * statics: activeTrack, scriptFlags and keysPressed are reset before each one, and a test that
 * borrows actor slots restores the count itself. The last test walks every shipped layer with its
 * own table of argument lengths, then checks that each track id named by those layers or by level
 * 0 exists.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;

/**
 * The track rules: how ops are read, steps and waits, the skip key, the two-option menu, the
 * hand-over to the global track, and the shipped tracks. No phone: the tracks run by hand.
 */
public class TrackPlayerTest {
    static final int RIGHT = 1 << 13;
    static final int FIRE = 1 << 14;
    static final int SKIP = 1 << 20;

    /** A layer's bytes in the syntax of tracks.txt: N a byte, Ns a little-endian short. */
    static byte[] layer(String spec) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String word : spec.trim().split("\\s+")) {
            // A word ending in "s" becomes two bytes, low one first: "260s" writes 4 and then 1,
            // and "-1s" writes 255 and 255.
            if (word.endsWith("s")) {
                int v = Integer.parseInt(word.substring(0, word.length() - 1));
                out.write(v & 0xFF);
                out.write(v >> 8 & 0xFF);
            } else {
                // A plain word keeps only its low byte, so each value fits in one byte.
                out.write(Integer.parseInt(word) & 0xFF);
            }
        }
        return out.toByteArray();
    }

    /** Installs tracks with ids 1, 2, 3... each holding the given layers. */
    static void tracks(byte[][]... layers) {
        // The varargs array itself becomes the table, so track i is the i-th argument, and each
        // argument holds that track's layers.
        Game.trackTable = layers;
        Game.trackIds = new int[layers.length];
        for (int i = 0; i < layers.length; i++) {
            Game.trackIds[i] = i + 1;
        }
    }

    /** A player of track id on an actor at (0, 0), started. */
    static TrackPlayer play(int id, Actor actor) {
        TrackPlayer player = new TrackPlayer();
        player.load(TrackPlayer.findIndex(id));
        player.reset();
        player.target = actor;
        return player;
    }

    static void step(TrackPlayer player, int keys) {
        // The mask holds for one update only. Clearing it afterwards makes a key count as a single
        // press, not a held one.
        Game.keysPressed = keys;
        player.update(Timing.tickMillis);
        Game.keysPressed = 0;
    }

    @Before
    public void clear() {
        Game.activeTrack = null;
        // Tests set these flags through commands such as 6, so each test starts from 32 cleared
        // slots.
        Game.scriptFlags = new int[32];
        Game.keysPressed = 0;
    }

    @Test
    public void opsAreReadByTheirLengthsSoLaterKeyframesMoveTheActor() {
        // step 4: an effect, then a keyframe at x 40
        byte[] effectThenMove = layer("2 0 7s  4s 2  25 5s 1s  21 40s 0s  4s");
        // step 4: each extended op that is safe with no world, then a keyframe at x 40
        byte[] extendedThenMove = layer("2 0 7s  4s 8  100 7s 9s 9s  101 7s 7s  103 7s  104 7s 1s"
                + "  108 7s 0s  111 7s 5s 5s  114 0s  21 40s 0s  4s");
        // the commands start past byte 255: 4 + 256 bytes of padding
        byte[] farStart = layer("2 0 7s " + new String(new char[128]).replace("\0", " 0s")
                + "  4s 1  21 40s 0s  260s");
        // In every track the keyframe at x 40 comes after other ops in the same step. If any op's
        // length were misread, the bytes of op 21 would not be found where they lie, and the actor
        // would not reach x 40.
        tracks(new byte[][] {effectThenMove}, new byte[][] {extendedThenMove}, new byte[][] {farStart});
        for (int id = 1; id <= 3; id++) {
            Actor actor = new Actor();
            TrackPlayer player = play(id, actor);
            step(player, 0);
            // the remaining 40 px are spread over steps 0 to 4
            assertEquals("track " + id, 8 << 8, actor.posX);
            for (int i = 0; i < 4; i++) {
                step(player, 0);
            }
            assertEquals("track " + id, 40 << 8, actor.posX);
            step(player, 0);
            assertTrue(player.isFinished());
        }
        // These lengths match the argument bytes written above: 100 takes three shorts (6), 102
        // takes 2 + 1 + 2 + 2 + 2 (9), and 110 and 112 take two shorts each.
        assertEquals(6, Game.opLength(100));
        assertEquals(9, Game.opLength(102));
        assertEquals(4, Game.opLength(110));
        assertEquals(4, Game.opLength(112));
        assertEquals(0, Game.opLength(107));
    }

    @Test
    public void stepsWaitForTheirTimeAndPauseHoldsThem() {
        tracks(new byte[][] {layer("2 0 7s  1s 1  23 16s 0s  2s 1  23 32s 0s  4s")});
        Actor actor = new Actor();
        TrackPlayer player = play(1, actor);
        player.update(0); // step 0 runs at once
        // Together these two calls add up to exactly one tick, but step 1 runs only on the next
        // update after that time is reached.
        player.update(Timing.tickMillis - 1);
        player.update(1);
        assertEquals(0, actor.flags & 16);
        player.update(0); // a whole step's time has passed
        assertEquals(16, actor.flags & 16);

        player.pause();
        for (int i = 0; i < 10; i++) {
            step(player, 0);
        }
        // Ten full ticks have passed while paused, and step 2 still has not run.
        assertEquals(0, actor.flags & 32);
        player.unpause();
        player.update(Timing.tickMillis); // the time a paused track waited does not count
        player.update(0);
        assertEquals(32, actor.flags & 32);
    }

    @Test
    public void theSkipKeyRunsAnArmedTrackToItsEnd() {
        // command 12 at step 0 arms the skip; the mark at step 40
        byte[] armed = layer("2 0 7s  0s 1  37 12s  40s 1  23 16s 0s  4s");
        byte[] unarmed = layer("2 0 7s  40s 1  23 16s 0s  4s");
        tracks(new byte[][] {armed}, new byte[][] {unarmed});

        Actor actor = new Actor();
        TrackPlayer player = play(2, actor);
        Game.keysPressed = SKIP;
        for (int i = 0; i < 5; i++) {
            player.update(0);
        }
        // With no command 12 in the track, the skip key leaves it running at normal pace, and the
        // mark at step 40 is not reached within five updates.
        assertFalse(player.skipping);
        assertEquals(0, actor.flags & 16);

        actor = new Actor();
        player = play(1, actor);
        step(player, 0);
        // Command 12 at step 0 arms the skip, and Game.skipPending shows that before the key
        // arrives.
        assertTrue(Game.skipPending);
        Game.keysPressed = SKIP;
        player.update(0);
        Game.keysPressed = 0;
        assertTrue(player.skipping);
        // a running track takes one step per update, whatever the time and the pause
        player.pause();
        for (int i = 0; i < 45 && !player.isFinished(); i++) {
            player.update(0);
        }
        assertEquals(16, actor.flags & 16);
        assertTrue(player.isFinished());
        // When the skipped track ends, the armed skip is cleared with it.
        assertFalse(Game.skipPending);
    }

    @Test
    public void aChoiceThatLoadsNoTrackOrAMissingActorLeavesTheStepToRun() {
        Game.player = new Player2();
        // step 0: the key choice with no track on either side, ops on actor 99 (none), a mark
        tracks(new byte[][] {layer("2 0 7s  0s 4  110 0s 0s  105 99s 1s  38 12s 99s  23 16s 0s  4s")});
        Actor actor = new Actor();
        TrackPlayer player = play(1, actor);
        step(player, 0);
        assertEquals(16, actor.flags & 16);
        step(player, 0);
        assertTrue(player.isFinished());
    }

    @Test
    public void theMenuStartsTheChosenOfTwoTracks() {
        byte[] menu = layer("0 0 0s  0s 1  112 2s 3s  4s");
        // Tracks 2 and 3 wait until step 20 with no ops, so the track the menu starts is still
        // playing when it is checked.
        byte[] wait = layer("0 0 0s  20s 0  4s");
        tracks(new byte[][] {menu}, new byte[][] {wait}, new byte[][] {wait});

        // the right option (3) is chosen unless left or right swaps it
        TrackPlayer player = play(1, null);
        Game.activeTrack = player;
        step(player, 0);
        assertTrue(player.menuOpen);
        step(player, 0);
        step(player, 0);
        // While the menu waits for FIRE, the menu's own player stays the active track.
        assertSame(player, Game.activeTrack);
        step(player, FIRE);
        assertFalse(player.menuOpen);
        // FIRE with no side key picks the second id of op 112, which is 3. After RIGHT, the first
        // id, 2, is picked.
        assertEquals(TrackPlayer.findIndex(3), Game.activeTrack.trackIndex);
        assertTrue(Game.activeTrack.isPlaying());
        assertTrue(player.isFinished());

        player = play(1, null);
        Game.activeTrack = player;
        step(player, 0);
        step(player, RIGHT);
        step(player, FIRE);
        assertEquals(TrackPlayer.findIndex(2), Game.activeTrack.trackIndex);
    }

    @Test
    public void commandTwoHandsTheSceneToTheGlobalTrackAndTheListenerHoldsIt() {
        // Op 39 with first argument 2 and second 0 starts the track named by its third argument,
        // 2, as Game.activeTrack. The shipped-track check below relies on the same reading.
        byte[] trigger = layer("0 0 0s  0s 1  39 2s 0s 2s  4s");
        byte[] scene = layer("2 0 7s  0s 0  3s 1  23 16s 0s  4s");
        tracks(new byte[][] {trigger}, new byte[][] {scene});
        TrackPlayer hud = play(1, null);
        step(hud, 0);
        assertNotNull(Game.activeTrack);
        assertEquals(TrackPlayer.findIndex(2), Game.activeTrack.trackIndex);
        step(hud, 0);
        assertTrue(hud.isFinished());

        Actor actor = new Actor();
        Game.activeTrack.target = actor;
        Game.DialogueListener listener = new Game.DialogueListener();
        listener.onDialogueStart();
        for (int i = 0; i < 6; i++) {
            step(Game.activeTrack, 0);
        }
        // The mark at step 3 would be reached within six steps, so it is missing only because the
        // listener holds the scene while the dialogue is open.
        assertEquals(0, actor.flags & 16);
        listener.onDialogueEnd();
        for (int i = 0; i < 4; i++) {
            step(Game.activeTrack, 0);
        }
        assertEquals(16, actor.flags & 16);
    }

    @Test
    public void commandSixClearsTheFlagOfTheActorThatOp108Names() {
        tracks(new byte[][] {layer("2 0 7s  0s 2  108 1s 0s  38 6s 3s  4s")});
        Actor named = new Actor();
        named.id = 1;
        named.stats = new int[31];
        // Slot 1 starts as 9, which is bit 3 plus bit 0. Command 6 with argument 3 leaves 1, so
        // only bit 3 is cleared, and flag slot 3 is zeroed.
        named.stats[1] = 1 << 3 | 1;
        Game.allActors[0] = named;
        Game.allActorCount = 1;
        Game.scriptFlags[3] = 1;
        step(play(1, null), 0);
        // The count drops back to 0 right after the step, so the stub actor in slot 0 is not seen
        // by later tests.
        Game.allActorCount = 0;
        assertEquals(1, named.stats[1]);
        assertEquals(0, Game.scriptFlags[3]);
    }

    @Test
    public void theShippedTracksDecodeToTheirEndsAndTheTracksTheyNameExist() throws Exception {
        Game.loadTracks();
        java.util.List<Integer> named = new java.util.ArrayList<Integer>();
        named.add(1673); // Actor.runHudCheck
        // the scene starters of level 0 (type 113, kind 0: the track id follows)
        String level = new String(Game.readResource("/level0.txt"), "UTF-8");
        for (String line : level.split("\n")) {
            String[] w = line.trim().split("\\s+");
            // A level line reads "actor 113 ..." with kind "0" at word 6 and the track id at word
            // 7.
            if (w[0].equals("actor") && w[1].equals("113") && w.length > 7 && w[6].equals("0")) {
                named.add(Integer.parseInt(w[7]));
            }
        }
        assertTrue(named.size() > 1);
        for (int t = 0; t < Game.trackTable.length; t++) {
            for (int l = 0; l < Game.trackTable[t].length; l++) {
                byte[] data = Game.trackTable[t][l];
                String where = "track " + Game.trackIds[t] + " layer " + l;
                // The last two bytes of a layer hold, little-endian, the offset where its steps
                // begin. That offset is at least 4 because the header comes first.
                int pos = (data[data.length - 2] & 0xFF) + ((data[data.length - 1] & 0xFF) << 8);
                assertTrue(where, data[0] >= 0 && data[0] <= 3 && pos >= 4);
                int lastStep = -1;
                while (pos < data.length - 2) {
                    int step = Game.readShort(data, pos);
                    // Step numbers must rise strictly inside a layer.
                    assertTrue(where + " steps in order", step > lastStep);
                    lastStep = step;
                    // Each step is a short step number and a one-byte op count, followed by that
                    // many ops.
                    int count = data[pos + 2];
                    pos += 3;
                    for (int i = 0; i < count; i++) {
                        int code = data[pos++];
                        pos += argumentBytes(code);
                        if (code == 102) {
                            // After op 102's nine argument bytes, pos - 6 and pos - 4 are its two
                            // shorts, and the first may not exceed the second.
                            assertTrue(where + " lines", Game.readShort(data, pos - 6) <= Game.readShort(data, pos - 4));
                        } else if (code == 112) {
                            // Op 112's four argument bytes are the two track ids the menu can
                            // start.
                            named.add((int) Game.readShort(data, pos - 4));
                            named.add((int) Game.readShort(data, pos - 2));
                        } else if (code == 39 && Game.readShort(data, pos - 6) == 2 && Game.readShort(data, pos - 4) <= 0) {
                            named.add((int) Game.readShort(data, pos - 2));
                        }
                    }
                    assertTrue(where + " ends inside", pos <= data.length - 2);
                }
                // Ops must end exactly at the trailing offset short. A wrong length either
                // overruns it or stops short of it.
                assertEquals(where, data.length - 2, pos);
            }
        }
        for (int id : named) {
            assertTrue("track " + id, TrackPlayer.findIndex(id) >= 0);
        }
    }

    static int argumentBytes(int code) {
        // Ops from 100 upward take their lengths from Game.opLength. The lengths of the lower ops
        // are set here on their own.
        if (code >= 100) {
            return Game.opLength(code);
        }
        switch (code) {
            case 11: case 12: case 21: case 31: case 41:
            case 23: case 24: case 43: case 44: case 25:
            case 38:
                return 4;
            case 22: case 32: case 42: case 37:
                return 2;
            case 34:
                return 4;
            case 35: case 39:
                return 6;
            case 36:
                return 8;
        }
        fail("unknown op " + code);
        // fail throws, so this return is only there to satisfy the compiler.
        return 0;
    }
}
