/*
 * Checks SoundPlayer against the lines the emulated audio clip prints to standard output, which is
 * redirected into a buffer before each test and restored after. Three names are registered, the
 * third missing. The playing flag changes on another thread, so the helpers poll every 20 ms for
 * up to about two seconds.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SoundTest {
    /**
     * The count of 2 matches the game's two sounds.
     */
    final SoundPlayer sound = SoundPlayer.getInstance(2);

    final ByteArrayOutputStream out = new ByteArrayOutputStream();

    PrintStream original;

    @Before
    public void capture() {
        original = System.out;
        // Autoflush pushes each printed line into the buffer at once.
        System.setOut(new PrintStream(out, true));
        sound.setSoundNames(new String[] { "/loop.wav", "/fire.wav", "/missing.wav" });
    }

    @After
    public void release() {
        // Stopping before restoring output captures the stop lines and starts the next test quiet.
        sound.stop(true);
        System.setOut(original);
    }

    /**
     * Returns the flag after at most 100 waits; the caller decides whether it is the expected
     * value.
     */
    boolean playingAfterWait(boolean expected) throws InterruptedException {
        for (int i = 0; i < 100 && sound.playing != expected; ++i) {
            Thread.sleep(20);
        }
        return sound.playing;
    }

    @Test
    public void playReachesTheClipAndStopEndsIt() throws Exception {
        sound.play(0, true);
        assertTrue(playingAfterWait(true));
        // Looping play prints x255, while the one-shot below prints x1.
        assertTrue(out.toString().contains("AudioClip play /loop.wav x255 volume 5"));
        sound.stop(true);
        assertFalse(sound.playing);
        assertTrue(out.toString().contains("AudioClip stop /loop.wav"));
    }

    @Test
    public void missingSoundLeavesItNotPlaying() throws Exception {
        sound.play(0, true);
        assertTrue(playingAfterWait(true));
        sound.play(2, false);
        // Playing the missing name ends the loop and leaves nothing playing, and no line names it.
        assertFalse(playingAfterWait(false));
        Thread.sleep(100);
        assertFalse(sound.playing);
        assertFalse(out.toString().contains("/missing.wav"));
    }

    @Test
    public void resumeReplaysOnlyALoopingSound() throws Exception {
        sound.play(0, true);
        assertTrue(playingAfterWait(true));
        sound.stop(true);
        // After a stop, resume replays the loop, making a second play line. After a one-shot it
        // returns true but plays nothing, so fire is printed once.
        assertTrue(sound.resume());
        assertTrue(awaitLine("AudioClip play /loop.wav x255", 2));
        assertTrue(playingAfterWait(true));

        sound.play(1, false);
        assertTrue(awaitLine("AudioClip play /fire.wav x1 volume 5", 1));
        assertTrue(playingAfterWait(true));
        sound.stop(true);
        assertTrue(sound.resume());
        Thread.sleep(200);
        assertFalse(sound.playing);
        assertEquals(1, count("AudioClip play /fire.wav"));
    }

    @Test
    public void quickPlaysLeaveNoClipPlaying() throws Exception {
        for (int i = 0; i < 20; ++i) {
            sound.play(0, true);
            sound.play(1, false);
            Thread.sleep(50);
            sound.stop(true);
        }
        // Each play line must be matched by a stop line, not counting stops that print "(not
        // playing)", and the fire clip is never looped.
        assertEquals(count("AudioClip play"), count("AudioClip stop") - count("(not playing)"));
        assertEquals(0, count("/fire.wav x255"));
    }

    boolean awaitLine(String line, int times) throws InterruptedException {
        for (int i = 0; i < 100 && count(line) < times; ++i) {
            Thread.sleep(20);
        }
        // Requires exactly times matches, so an extra play also fails.
        return count(line) == times;
    }

    int count(String line) {
        String text = out.toString();
        int n = 0;
        // Searching again from i+1 counts overlapping matches too.
        for (int i = text.indexOf(line); i >= 0; i = text.indexOf(line, i + 1)) {
            ++n;
        }
        return n;
    }
}
