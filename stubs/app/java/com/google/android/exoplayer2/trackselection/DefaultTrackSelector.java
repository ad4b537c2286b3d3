// Stand-in for ExoPlayer 2.9's DefaultTrackSelector: passed along only; MediaPlayer picks the tracks.
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector {

    public DefaultTrackSelector(AdaptiveTrackSelection.Factory trackSelectionFactory) {
    }
}
