// Stand-in for ExoPlayer 2.9's PlaybackParameters: only the speed that SimpleExoPlayer applies.
package com.google.android.exoplayer2;

public final class PlaybackParameters {

    /** Playback speed factor; 1 is normal speed. */
    public final float speed;

    public PlaybackParameters(float speed) {
        this.speed = speed;
    }
}
