/*
 * Tests the update check MainActivity makes when it opens. Each test writes one row into a
 * temporary file served by UpdateServer at ServerConfig.url; rows here are package, version, mode
 * and new package, separated by spaces. open waits for the activity's log line tagged RESPONSE and
 * returns the latest alert dialog, or null when none appeared. Before and After start the server
 * on a free port and put the static url back.
 */
package braranex.instasaver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import braranex.instasaver.config.ServerConfig;
import servers.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private static final String PKG = "braranex.instasaver";
    private static final String STORE = "https://play.google.com/store/apps/details?id=";
    /**
     * Captured when the test instance is constructed, before startServer replaces it, so
     * stopServer can restore it.
     */
    private final String defaultUrl = ServerConfig.url;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File data;
    private UpdateServer server;
    private MainActivity main;

    @Before
    public void startServer() throws Exception {
        data = tmp.newFile("update.txt");
        server = new UpdateServer(data, 0).start();
        ServerConfig.url = "http://127.0.0.1:" + server.port() + "/getfromserver.php";
    }

    @After
    public void stopServer() {
        server.stop();
        ServerConfig.url = defaultUrl;
    }

    /** Opens the main screen with this data row and waits for the answer; the dialog or null. */
    private AlertDialog open(String row) throws Exception {
        // The single data row is rewritten before each opening.
        Files.write(data.toPath(), row.getBytes());
        // Clearing logs and dialogs keeps a previous RESPONSE entry from ending the wait and a
        // previous dialog from being returned.
        ShadowLog.clear();
        ShadowDialog.reset();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Up to 100 polls at 50 ms, about 5 s.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("RESPONSE").isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A RESPONSE line must be logged even when the server is down; if none arrived in time,
        // get(0) throws.
        assertNotNull(ShadowLog.getLogsForTag("RESPONSE").get(0).msg);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertOpened(String storeUrl) {
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(storeUrl, i.getDataString());
    }

    @Test
    public void outdatedVersionOffersStorePageAndCancelClosesApp() throws Exception {
        // Mode 1: the update dialog's positive button opens the app's own store page, and cancel
        // finishes the activity.
        String row = PKG + " 2 1 -";
        AlertDialog d = open(row);
        assertEquals("Outdated version please update to latest version!...",
                shadowOf(d).getMessage().toString());
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertOpened(STORE + PKG);
        press(open(row), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void removedAndOptionalModes() throws Exception {
        // Each entry: mode, expected message, package whose store page opens, and whether cancel
        // finishes the activity; mode 2 points to new.pkg and closes the app, mode 0 only
        // dismisses.
        String[][] modes = {
                {"2", "App has been removed from play store, download from new Link", "new.pkg", "true"},
                {"0", "New Update is available!", PKG, "false"}};
        for (String[] m : modes) {
            String row = PKG + " 5 " + m[0] + " new.pkg";
            AlertDialog d = open(row);
            assertEquals(m[1], shadowOf(d).getMessage().toString());
            press(d, DialogInterface.BUTTON_POSITIVE);
            assertOpened(STORE + m[2]);
            d = open(row);
            press(d, DialogInterface.BUTTON_NEGATIVE);
            assertFalse(d.isShowing());
            assertEquals(Boolean.parseBoolean(m[3]), main.isFinishing());
        }
    }

    @Test
    public void noDialogForEqualVersionUnknownPackageOrServerDown() throws Exception {
        // The same version, a row for another package and a stopped server all give no dialog, and
        // the app keeps running.
        assertNull(open(PKG + " 1 1 -"));
        assertNull(open("other.app 9 1 -"));
        server.stop();
        assertNull(open(PKG + " 9 1 -"));
        assertFalse(main.isFinishing());
    }
}
