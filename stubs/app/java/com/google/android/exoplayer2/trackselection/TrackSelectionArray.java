// Stand-in for ExoPlayer 2.9's TrackSelectionArray: only passed to Player.EventListener.onTracksChanged.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
