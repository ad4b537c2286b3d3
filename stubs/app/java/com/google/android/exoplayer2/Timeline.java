// Stand-in for ExoPlayer 2.9's Timeline: only passed to Player.EventListener.onTimelineChanged.
package com.google.android.exoplayer2;

public abstract class Timeline {
}
