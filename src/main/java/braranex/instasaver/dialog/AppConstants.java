/*
 * Holds a preferences file name and the external storage root path, resolved at class load.
 */
package braranex.instasaver.dialog;

import android.os.Environment;

public class AppConstants {

    public static String prefsName = "PREFS";
    public static final String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
}
