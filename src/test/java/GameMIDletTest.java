/*
 * Starts the whole MIDlet in MicroEmulator's headless runner and reads the emulated display back
 * as 176x220 RGB. painted requires enough grass, figure, title and counter pixels, each in its own
 * region. The test polls up to 100 times at 50 ms for the first full paint, then checks the screen
 * has changed a second later.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.app.Headless;
import org.microemu.device.impl.DeviceImpl;

public class GameMIDletTest {
    static int[] screen() {
        Image screen = DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
        int[] rgb = new int[176 * 220];
        // Before the first paint there may be no image; the array stays zero, painted is false and
        // polling goes on.
        if (screen != null) {
            screen.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        }
        for (int i = 0; i < rgb.length; ++i) {
            // Masking alpha lets colours be compared as plain 24-bit values.
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    /**
     * The bounds are half-open: right and bottom are excluded.
     */
    static int count(int[] rgb, int colour, int left, int top, int right, int bottom) {
        int count = 0;
        for (int y = top; y < bottom; ++y) {
            for (int x = left; x < right; ++x) {
                count += rgb[y * 176 + x] == colour ? 1 : 0;
            }
        }
        return count;
    }

    /** Grass tiles, the red figure, the styled title at the top left, the white step count at the top right. */
    static boolean painted(int[] rgb) {
        return count(rgb, 0x46963C, 0, 0, 176, 220) > 1000 && count(rgb, 0xD03030, 0, 0, 176, 220) > 50
                && count(rgb, 0xFFD000, 0, 0, 40, 16) > 20 && count(rgb, 0xFFFFFF, 120, 0, 176, 16) > 5;
    }

    @Test
    public void startsAndPaintsLayerSpritesAndTexts() throws Exception {
        Headless.main(new String[] { "GameMIDlet" });
        int[] first = screen();
        for (int i = 0; i < 100 && !painted(first); ++i) {
            Thread.sleep(50);
            first = screen();
        }
        assertTrue(painted(first));
        Thread.sleep(1000);
        // After 1000 ms about ten 100 ms steps have run, so the counter and scroll must differ.
        assertFalse(Arrays.equals(first, screen()));
    }
}
