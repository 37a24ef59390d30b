/*
 * Builds a font, a wrapping tile layer, a sprite animation and a sound player from resources, then
 * drives them from its own thread. Every 100 ms the loop advances the animation and the step
 * counter and requests a repaint. step, paint and keyPressed are synchronized on the screen, so
 * the loop thread and the event thread never run them at once. start must be called once after
 * construction; stop ends the loop by clearing the thread field.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * 背景、スプライトアニメーション、文字を描画し、音を鳴らす画面
 *
 */
final class GameScreen extends VibratingCanvas implements Runnable {
    /** 音声ファイル名。0番はループ再生、1番はFIREで1回再生する */
    static final String[] SOUND_NAMES = { "/loop.wav", "/fire.wav" };

    /** マップの列数（map.binと同じ） */
    private static final int MAP_COLUMNS = 32;

    /** マップの行数（map.binと同じ） */
    private static final int MAP_ROWS = 32;

    /** 1ステップの長さ：ミリ秒 */
    private static final int STEP_MILLIS = 100;

    /** 見出しの文字列 */
    private final TextRenderer title;

    /** ステップ数を表示する文字列 */
    private final TextRenderer counter;

    /** スプライトアニメーション */
    private final SpriteAnimation animation;

    /** 音声プレイヤー */
    private final SoundPlayer sound;

    /** これまでのステップ数 */
    private int steps = 0;

    /** ループスレッド。停止する場合はnull */
    private volatile Thread thread = null;

    GameScreen(MIDlet midlet) throws IOException {
        super(midlet, true);
        final int width = getWidth();
        final int height = getHeight();
        final DataInputStream fontData = open("/font.bin");
        final BitmapFont font = new BitmapFont(fontData);
        fontData.close();
        // The title's glyphs are fixed to the four letters of "STEP".
        title = TextRenderer.createFrom(font, "STEP".toCharArray());
        title.setStyle(new TextStyle(Image.createImage("/font_style.png")));
        title.place(2, 2, Graphics.LEFT | Graphics.TOP);
        counter = TextRenderer.create(font, width / 2);
        // The counter is right-anchored at width-2, so its text grows leftward. It has to be
        // placed again after each setNumber because its width changes, which step does.
        counter.setNumber(steps).place(width - 2, 2, Graphics.RIGHT | Graphics.TOP);

        // The wrap area is 32 by 32 cells, matching map.bin, so readMap fills every cell.
        final TileLayer layer = new ImageTileLayer(Image.createImage("/tiles.png"),
                MAP_COLUMNS * TileLayer.cellWidth, MAP_ROWS * TileLayer.cellHeight,
                width, height);
        final DataInputStream map = open("/map.bin");
        layer.readMap(map);
        map.close();
        layer.place(0, 0, Graphics.LEFT | Graphics.TOP);

        final DataInputStream sprites = open("/sprites.bin");
        // update scrolls this layer's origin; AnimationTest sees (40, 20) after ten steps.
        animation = new SpriteAnimation(width, height, layer, sprites);
        sprites.close();
        animation.load("/anim.bin");

        sound = SoundPlayer.getInstance(SOUND_NAMES.length);
        sound.setSoundNames(SOUND_NAMES);
    }

    private DataInputStream open(String name) {
        return new DataInputStream(getClass().getResourceAsStream(name));
    }

    /**
     * ループ再生とループスレッドを開始する
     */
    void start() {
        // Sound 0 starts looping before the thread so it plays from the first frame.
        sound.play(0, true);
        thread = new Thread(this);
        thread.start();
    }

    /**
     * ループスレッドを停止する
     */
    void stop() {
        // Because the field is volatile, the loop thread sees the null and exits at its next
        // identity check, within one STEP_MILLIS.
        thread = null;
    }

    public void run() {
        // Comparing with the captured thread means a second start replaces the field, and the
        // older loop then ends.
        final Thread current = Thread.currentThread();
        while (thread == current) {
            step();
            // repaint only queues a paint, so paint runs later on the event thread, after step has
            // released the lock.
            repaint();
            try {
                Thread.sleep(STEP_MILLIS);
            } catch (InterruptedException e) {
                // An interrupt ends the loop for good.
                return;
            }
        }
    }

    /**
     * アニメーションを1ステップ進める
     */
    synchronized void step() {
        animation.update(true);
        // The pre-increment makes the first step show 1, not 0.
        counter.setNumber(++steps).place(getWidth() - 2, 2,
                Graphics.RIGHT | Graphics.TOP);
    }

    protected synchronized void paint(Graphics g) {
        // The animation draws first so the texts lie on top of it.
        animation.draw(g, 0, 0);
        title.draw(g, 0, 0);
        counter.draw(g, 0, 0);
    }

    protected synchronized void keyPressed(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // KEY_NUM0 to KEY_NUM9 are the consecutive codes 48 to 57, so the difference is the
            // digit 0 to 9.
            animation.setVariant(keyCode - KEY_NUM0);
        } else if (getGameAction(keyCode) == FIRE) {
            sound.play(1, false);
            // Vibrates for 200 ms alongside the one-shot sound 1.
            vibrate(200);
        }
    }
}
