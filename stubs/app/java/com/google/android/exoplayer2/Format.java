// Stand-in for ExoPlayer 2.9's Format: only passed to AudioRendererEventListener.onAudioInputFormatChanged.
package com.google.android.exoplayer2;

public final class Format {
}
