// Stand-in for ExoPlayer 2.9's DataSource and DataSource.Factory: passed along only; MediaPlayer reads the media.
package com.google.android.exoplayer2.upstream;

public interface DataSource {

    interface Factory {
    }
}
