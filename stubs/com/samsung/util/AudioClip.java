/*
 * Stand-in for the handset maker's sound API, which no registry serves; these machines have no
 * sound device. It opens the named resource and prints what would be played.
 */
package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

public class AudioClip {
    private final String name;

    private boolean playing = false;

    /**
     * Opens the named sound in the application's JAR.
     *
     * @throws IOException when there is no such resource
     */
    public AudioClip(int type, String name) throws IOException {
        final InputStream in = getClass().getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }
        in.close();
        this.name = name;
    }

    public void play(int loop, int volume) {
        playing = true;
        // This only prints; the real clip plays sound.
        System.out.println("AudioClip play " + name + " x" + loop + " volume " + volume);
    }

    public void stop() {
        System.out.println("AudioClip stop " + name + (playing ? "" : " (not playing)"));
        playing = false;
    }
}
