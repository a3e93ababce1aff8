/*
 * Starts the real MIDlet headless under MicroEmulator once for the whole class and tests the live
 * canvas and audio threads through their public fields and key presses. All tests share that one
 * MIDlet, so the @Before step puts it back into a running race each time, whatever an earlier test
 * left. Since the game loop and audio thread run on their own, the tests poll with await instead
 * of calling the loop directly. Setting trafficY places the traffic car where the next tick
 * decides a score or a crash.
 */
package app.racer;

import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The game on one MIDlet, started as MicroEmulator starts it
public class GameTest {
    static AR2_2 midlet;
    static RaceCanvas canvas;
    static AudioPlayer audio;

    @BeforeClass
    public static void launch() {
        // The system class loader option lets the cast below and the field reads see the same
        // classes this test was compiled with.
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "app.racer.AR2_2"});
        midlet = (AR2_2) org.microemu.MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        audio = canvas.audio;
    }

    // Destroying the MIDlet ends the game loop, which ends the audio thread
    @AfterClass
    public static void destroy() throws Exception {
        midlet.destroyApp(true);
        // The game loop clears audio.running after it sees the MIDlet's state reach 0.
        await(() -> !audio.running);
    }

    // Each test starts in a race, track 0 loaded, the traffic car far above,
    // the audio thread done with the engine sound
    @Before
    public void racing() throws Exception {
        await(() -> canvas.isShown() && audio.currentTrack == 0 && !canvas.loading);
        // An earlier test may have ended in a crash.
        if (canvas.state == 2) {
            press(Canvas.FIRE);
        }
        // This keeps the traffic car away from the player for any test run, since it only moves
        // h/40 a tick.
        canvas.trafficY = -100000;
        // Waits until the engine sound newRace queued has been taken, so tests start with no
        // pending sound.
        await(() -> audio.pendingPlayer == -1);
    }

    static void await(BooleanSupplier done) throws Exception {
        // Five seconds, after which the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static void press(int action) {
        // keyPressed turns the key code back into the game action with getGameAction.
        canvas.keyPressed(canvas.getKeyCode(action));
    }

    @Test
    public void startShowsCanvasAndReadsBank() {
        assertEquals(2, midlet.state);
        assertSame(canvas, midlet.display.getCurrent());
        assertTrue(audio.running);
        assertEquals(1, audio.trackCount);
        assertEquals(2, audio.soundCount);
        assertEquals("audio/midi", audio.mimeTypes[audio.soundNameIndex[1]].toString());
    }

    @Test
    public void raceSteersScoresCrashesAndRestarts() throws Exception {
        // Three presses reach the edge from any starting lane.
        for (int i = 0; i < 3; i++) {
            press(Canvas.LEFT);
        }
        assertEquals(0, canvas.lane);
        for (int i = 0; i < 3; i++) {
            press(Canvas.RIGHT);
        }
        assertEquals(2, canvas.lane);

        int h = canvas.getHeight(), score = canvas.score;
        canvas.trafficLane = 0;
        // The traffic car is in lane 0 and the player is in lane 2, so there is no crash; with h =
        // 320 the next tick moves 319 to 327 > 320, scores and resets to -40.
        canvas.trafficY = h - 1;
        await(() -> canvas.score == score + 1);
        assertTrue(canvas.trafficY < 0);
        assertTrue(canvas.trafficLane >= 0 && canvas.trafficLane < 3);
        assertEquals(1, canvas.state);

        // Parked first so no tick sees a half-set car between the two assignments.
        canvas.trafficY = -100000;
        canvas.trafficLane = 2;
        // With h = 320 this is 236, touching the player's car top at 276; one tick to 244 makes
        // 284 > 276 and 244 < 316, a crash.
        canvas.trafficY = h - 2 * (h / 8) - 4;
        await(() -> canvas.state == 2);
        // Steering is ignored after the crash.
        press(Canvas.LEFT);
        assertEquals(2, canvas.lane);

        press(Canvas.FIRE);
        assertEquals(1, canvas.state);
        assertEquals(0, canvas.score);
        assertTrue(canvas.trafficY < 0);
    }

    @Test
    public void bankLoadsReleasesAndReloadsTrack() {
        assertNotNull(audio.players[0]);
        assertNotNull(audio.players[1]);
        // Both players are freed but track 0 stays selected.
        audio.stopTrack(true);
        assertNull(audio.players[0]);
        assertNull(audio.players[1]);
        assertEquals(0, audio.currentTrack);

        // Each call loads one more player and returns true only with the last, when trackStep
        // reaches the track length.
        assertFalse(audio.advanceTrack());
        assertNotNull(audio.players[0]);
        assertNull(audio.players[1]);
        assertTrue(audio.advanceTrack());
        assertNotNull(audio.players[1]);
        assertEquals(audio.currentTrackLength(), audio.trackStep);

        // The bank holds one track, so asking for track 1 leaves track 0.
        audio.playTrack(1);
        assertEquals(0, audio.currentTrack);
    }

    @Test
    public void queuedSoundWaitsForUnpausedCanvas() throws Exception {
        Player engine = audio.players[0];
        canvas.paused = true;
        // reset leaves the engine player realized but not started.
        audio.reset();
        assertEquals(Player.REALIZED, engine.getState());
        audio.queuePlay(0, 0, 2, -1);
        // While the canvas is paused the audio thread leaves sound 0 pending and unstarted.
        Thread.sleep(300);
        assertEquals(0, audio.pendingPlayer);
        assertEquals(Player.REALIZED, engine.getState());

        canvas.paused = false;
        await(() -> engine.getState() == Player.STARTED && audio.pendingPlayer == -1);
    }

    @Test
    public void otherScreenPausesAndReloadsSounds() throws Exception {
        // Showing another screen calls hideNotify, and showing the canvas again calls showNotify.
        midlet.display.setCurrent(new Form("Elsewhere"));
        await(() -> canvas.loading);
        assertTrue(canvas.paused);
        assertNull(audio.players[0]);
        assertNull(audio.players[1]);

        midlet.display.setCurrent(canvas);
        await(() -> !canvas.loading);
        assertNotNull(audio.players[1]);
        int y = canvas.trafficY;
        // A moving car shows the loop is running again, and the engine restarts because the race
        // was still on.
        await(() -> canvas.trafficY != y && audio.players[0].getState() == Player.STARTED);
    }

    @Test
    public void randomFollowsItsFormula() {
        RandomSource random = new RandomSource();
        random.setSeed(-1);
        // -1 * 0x41C64E71 + 0x303B = -1103502902; >> 16 = -16839
        assertEquals(-16839, random.next());
        // the 64-bit product wraps: seed 0xEF19BEF186946665, >> 16, low 32 bits
        assertEquals(-1091467628, random.next());
        // Reseeding gives the same sequence again.
        random.setSeed(-1);
        assertEquals(-16839, random.next());
    }
}
