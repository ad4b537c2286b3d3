// Stand-in for ExoPlayer 2.9's DefaultBandwidthMeter: passed along only.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
