// Stand-in for the Nokia UI API's Sound, written for this game (the API is not served).
// The sound chip is a device part: nothing is heard; the object keeps its data and whether it
// plays.
package com.nokia.mid.sound;

public class Sound {

    public final byte[] data;
    public final int type;
    public boolean playing;
    public int loops;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loops) {
        this.loops = loops;
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
