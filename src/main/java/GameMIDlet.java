/*
 * Runs the game screen under the MIDlet lifecycle. The first startApp builds and shows the screen
 * and starts its loop; later calls after a pause reshow it and resume sound. Pause and destroy
 * stop the shared sound player, which is fetched with the screen's sound count.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * 画面を表示して動かすMIDlet
 *
 */
public final class GameMIDlet extends MIDlet {
    /** 画面。最初のstartAppで作られる */
    private GameScreen screen = null;

    protected void startApp() throws MIDletStateChangeException {
        if (screen == null) {
            try {
                screen = new GameScreen(this);
            } catch (IOException e) {
                // Reporting the failure this way tells the platform the MIDlet could not start.
                // screen stays null, so the next startApp retries the load.
                throw new MIDletStateChangeException(e.toString());
            }
            Display.getDisplay(this).setCurrent(screen);
            screen.start();
        } else {
            // 一時停止から戻った場合
            Display.getDisplay(this).setCurrent(screen);
            // SoundTest shows resume replays a sound only if it was looping.
            SoundPlayer.getInstance(GameScreen.SOUND_NAMES.length).resume();
        }
    }

    protected void pauseApp() {
        SoundPlayer.getInstance(GameScreen.SOUND_NAMES.length).stop(true);
    }

    protected void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.stop();
        }
        SoundPlayer.getInstance(GameScreen.SOUND_NAMES.length).stop(true);
    }
}
