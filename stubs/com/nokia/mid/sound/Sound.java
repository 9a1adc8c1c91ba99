package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's ringtone player: the phone's speaker is a device, so this keeps
 * whether it was asked to play and makes no sound.
 */
public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
    }

    /**
     * Ignores loop; stays playing until stop.
     */
    public void play(int loop) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
