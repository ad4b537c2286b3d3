/*
 * Holds one video entry: path, length, size, name and a selection flag. Two constructors take the
 * same four fields in different orders.
 */
package rj.software.vidjetplayer;

class ListInfo {
    final String path;
    final int length;
    long size;
    String name;
    boolean isSelected = false;

    ListInfo(String path, int length, long size, String name) {
        this.path = path;
        this.length = length;
        this.size = size;
        this.name = name;
    }

    ListInfo(String path, String name, int length, long size) {
        this.path = path;
        this.name = name;
        this.length = length;
        this.size = size;
    }

    ListInfo(String path, String length) {
        this.path = path;
        // Text that is not a number throws NumberFormatException; size stays 0 and name stays
        // null.
        this.length = Integer.parseInt(length);
    }

    void toggleChecked() {
        isSelected = !isSelected;
    }
}
