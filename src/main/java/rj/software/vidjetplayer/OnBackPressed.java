/*
 * Callback interface for types that handle the back key themselves.
 */
package rj.software.vidjetplayer;

public interface OnBackPressed {
    void onBackPressed();
}
