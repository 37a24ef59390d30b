/*
 * Plays one indexed sound at a time through a single shared player. setSoundNames supplies the
 * file names. play starts a worker thread that takes the player's lock, stops and drops the
 * current clip, opens an AudioClip for the chosen name and starts it. stop halts or releases the
 * clip, and resume replays the last index when looping is on and nothing is playing. The clip,
 * currentIndex, playing and finished fields are shared between callers and these threads, and
 * play, resume, stop and the thread body touch them only while holding this player's monitor.
 */
import com.samsung.util.AudioClip;

/**
 * マルチスレッドで音声再生を処理する簡易的なプレイヤー。
 *
 */
public final class SoundPlayer {
    /** 唯一のインスタンス。 */
    private static SoundPlayer instance = null;

    /**
     * Index of the last sound the worker thread handled, or -1 before the first play; resume
     * replays this index.
     */
    private int currentIndex = -1;

    /** ループ再生を行う場合はtrue、行わない場合はfalse。 */
    private boolean loop;

    /** 再生に使用する再生器。 */
    private AudioClip clip = null;

    /** 格納されている音声ファイルの名前。 */
    String[] soundNames;

    /**
     * Set by the worker thread once it has started a clip or left a loop running; each play clears
     * it before starting its thread.
     */
    private boolean finished;

    /**
     * Returns the one shared player, creating it on the first call; the method is not
     * synchronized, so the first call should come from a single thread.
     */
    public static SoundPlayer getInstance(int numberOfSounds) {
        if (instance == null) {
            instance = new SoundPlayer();
        }

        return instance;
    }

    /**
     * インスタンスを生成する。
     *
     */
    private SoundPlayer() {
        playing = false;
    }

    /**
     * 音声ファイル名を設定する。
     *
     * @param soundNames 音声ファイル名
     */
    public final void setSoundNames(String[] soundNames) {
        this.soundNames = soundNames;
    }

    /**
     * 音声の再生を行う。
     *
     * @param soundIndex 再生する音声の配列インデックス
     * @param loopPlay ループ再生を行う場合はtrue、行わない場合はfalse
     * @return 呼び出し時点で再生スレッドの処理が完了していればtrue
     */
    public final synchronized boolean play(final int soundIndex, final boolean loopPlay) {
        // The loop flag is stored only when the request changes the sound or no clip exists, and
        // only for a non-negative index; otherwise the old flag stays, and resume reads it.
        if (clip == null || soundIndex != currentIndex) {
            if (soundIndex >= 0) {
                this.loop = loopPlay;
            }
        }
        // finished is cleared before the thread starts. The thread needs this player's lock, which
        // play holds until it returns, so no thread can set finished first and play returns false.
        finished = false;

        // The thread copies the index and loop flag into its own final fields, so later play calls
        // cannot change what this run plays.
        Thread thread = new Thread() {
            /** インデックス。 */
            private final int index;

            /** ループ再生を行う場合はtrue、行わない場合はfalse。 */
            private final boolean loop;

            private final SoundPlayer owner;

            {
                owner = SoundPlayer.this;
                index = soundIndex;
                loop = loopPlay;
            }

            /*
             * (非 Javadoc)
             * 
             * @see java.lang.Thread#run()
             */
            @Override
            public void run() {
                synchronized (owner) {
                    // Stopping and releasing first means at most one clip is held; if opening the
                    // new one throws, clip stays null and the run returns below without playing.
                    owner.stop(true);
                    if (index >= 0) {
                        try {
                            owner.clip = new AudioClip(0, owner.soundNames[index]);
                        } catch (Exception e) {
                            owner.stop(true);
                            System.gc();
                        }
                    }
                    // currentIndex is updated even when the index is negative or loading failed,
                    // so resume works from whatever was last requested.
                    owner.currentIndex = index;

                    if (owner.clip == null) {
                        return;
                    }

                    try {
                        // Loop requests pass 255 as the first argument and single plays pass 1,
                        // both with 5 as the second; a loop request is skipped while playing is
                        // still true.
                        if (!loop || !owner.playing) {
                            owner.clip.play(loop ? 255 : 1, 5);
                            owner.playing = true;
                        }
                        owner.finished = true;
                    } catch (Exception e) {
                        owner.stop(true);
                    }
                }
            }
        };
        thread.start();

        return finished;
    }

    /**
     * 再生を再開する。
     *
     * @return 再生に成功した場合はtrue、失敗した場合はfalse
     */
    public final synchronized boolean resume() {
        // Returns false only when looping is on and playing is true. With looping on, nothing
        // playing and a known index, it calls play again, which works because this thread already
        // holds the lock. Otherwise it returns true without doing anything.
        if (!loop || !playing) {
            if (loop && currentIndex >= 0) {
                try {
                    play(currentIndex, true);
                    return true;
                } catch (Exception e) {
                    stop(true);
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * 再生されている音声を停止する。
     *
     * @param release 再生器のリソースも解放する場合はtrue、解放しない場合はfalse
     */
    public final synchronized void stop(boolean release) {
        // Does nothing without a clip. playing is cleared only if clip.stop returns normally, and
        // release drops the reference and then requests garbage collection.
        if (clip != null) {
            try {
                clip.stop();
                playing = false;
            } catch (Exception e) {
                // 例外が発生した場合は無視して終了
            }

            if (release) {
                // 再生器のメモリを解放する
                clip = null;
                System.gc();
            }
        }
    }

    /** 再生の最中である場合はtrue、そうでない場合はfalse。 */
    public boolean playing = false;
}
