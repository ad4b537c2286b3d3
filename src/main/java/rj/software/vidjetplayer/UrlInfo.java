package rj.software.vidjetplayer;

import android.graphics.Bitmap;

/**
 * Holds what UrlExtractor read from a page: the video URL, a file name, the size text, a
 * thumbnail and the duration in ms.
 */
class UrlInfo {
    private String url;
    private String filename;
    private String size;
    private Bitmap image;
    private Integer duration;

    String getUrl() {
        return url;
    }

    void setUrl(String url) {
        this.url = url;
    }

    String getFilename() {
        return filename;
    }

    void setFilename(String filename) {
        this.filename = filename;
    }

    String getSize() {
        return size;
    }

    void setSize(String size) {
        this.size = size;
    }

    Bitmap getImage() {
        return image;
    }

    void setImage(Bitmap image) {
        this.image = image;
    }

    Integer getDuration() {
        return duration;
    }

    void setDuration(int duration) {
        this.duration = duration;
    }
}
