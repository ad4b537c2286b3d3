// Stand-in for ExoPlayer 2.9's DecoderCounters: only passed to AudioRendererEventListener callbacks.
package com.google.android.exoplayer2.decoder;

public final class DecoderCounters {
}
