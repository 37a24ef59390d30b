/*
 * A Canvas base that can switch to full-screen mode when built and that vibrates the device
 * through the MIDlet's Display.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 端末の振動機能を使えるCanvas
 *
 */
public abstract class VibratingCanvas extends Canvas {
    private final Display display;

    public VibratingCanvas(MIDlet midlet, boolean fullScreen) {
        if (fullScreen) {
            this.setFullScreenMode(true);
        }
        display = Display.getDisplay(midlet);
    }

    /**
     * Passes the duration in milliseconds to Display.vibrate and returns its result, which is
     * false when the device cannot vibrate.
     */
    public final boolean vibrate(int duration) {
        return display.vibrate(duration);
    }
}
