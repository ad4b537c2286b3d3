// Stand-in for ExoPlayer 2.9's VideoListener: how PlayerView learns the video size for its resize mode.
package com.google.android.exoplayer2.video;

public interface VideoListener {

    default void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
            float pixelWidthHeightRatio) {
    }
}
