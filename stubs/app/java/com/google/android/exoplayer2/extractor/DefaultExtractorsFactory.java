// Stand-in for ExoPlayer 2.9's DefaultExtractorsFactory: passed along only; MediaPlayer does the extracting.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}
