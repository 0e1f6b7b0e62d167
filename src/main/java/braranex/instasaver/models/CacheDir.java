/*
 * Holds a hidden cache path on external storage as a File; nothing here creates the directory.
 */
package braranex.instasaver.models;

import android.os.Environment;

import java.io.File;

public class CacheDir {
    public static final File cacheDir = new File(Environment.getExternalStorageDirectory() +
                                                    "/Android/data/braranex.instasaver/.cache");
}
