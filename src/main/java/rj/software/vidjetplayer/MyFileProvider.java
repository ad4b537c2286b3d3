/*
 * Empty FileProvider subclass; all of its behavior comes from the library.
 */
package rj.software.vidjetplayer;

import androidx.core.content.FileProvider;

public class MyFileProvider extends FileProvider {
}
