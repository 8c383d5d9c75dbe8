// Stand-in for the phone's Nokia UI API (com.nokia.mid.sound): the PC plays no tone. It keeps
// only the state the game reads: playing after play, stopped after stop or once the tune is
// over. A tune is taken to last 10 ms for each byte of its data, once for each loop; loop 0
// repeats it until stop.
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    private final long length;
    private long endTime;

    /**
     * The type is not checked here, unlike the Nokia class.
     */
    public Sound(byte[] data, int type) {
        length = data.length * 10L;
    }

    public void play(int loop) {
        endTime = loop == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + length * loop;
    }

    public void stop() {
        endTime = 0;
    }

    /** 0 while playing, 1 when stopped. */
    public int getState() {
        return System.currentTimeMillis() < endTime ? 0 : 1;
    }
}
