// Stand-in for ExoPlayer 2.9's TrackGroupArray: only passed to Player.EventListener.onTracksChanged.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
