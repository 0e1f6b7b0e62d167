/*
 * These Robolectric tests cover the save paths. A local PostPageServer serves post pages over a
 * temporary media folder, and the tests drive MainActivity's paste card and ClipBoardService's
 * clipboard overlay against it. Each test starts with empty ISImages and ISVideos folders and
 * cleared InstaSaverPrefs. It then checks the toast or the file that a download leaves behind.
 * Downloads run on a real background thread, so waitFor sleeps and idles the main looper until the
 * result shows. Overlays are found among the views held by the shadow WindowManager.
 */
package braranex.instasaver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import braranex.fastsave.InstaSave.R;
import braranex.instasaver.NotificationService.NotificationService;
import braranex.instasaver.Services.ClipBoardService;
import braranex.instasaver.dialog.AppConstants;
import braranex.instasaver.dialog.DownloadDialog;
import braranex.instasaver.settings.AppUtils;
import servers.PostPageServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same folders Downloader writes to, so the tests can count and read saved files.
     */
    private final File images = new File(AppConstants.externalStoragePath + "/InstaSaver/ISImages");
    private final File videos = new File(AppConstants.externalStoragePath + "/InstaSaver/ISVideos");
    private PostPageServer server;
    private String base;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        File media = tmp.newFolder("media");
        // The served bytes are short known strings, so saved files can be compared exactly.
        Files.write(new File(media, "photo1.jpg").toPath(), "JPEG-BYTES".getBytes());
        Files.write(new File(media, "clip1.mp4").toPath(), "MP4-BYTES".getBytes());
        // A page with no og tags, used for the "nothing found" failure.
        Files.write(new File(media, "note.txt").toPath(), "<html>no tags</html>".getBytes());
        // Port 0 lets the server pick a free port, which port() reports back.
        server = new PostPageServer(media, 0).start();
        base = "http://127.0.0.1:" + server.port() + "/";
        // Files left by earlier tests are removed, so that assertSaved's count of one holds.
        for (File dir : new File[]{images, videos})
            for (File f : list(dir)) f.delete();
        // commit, not apply, so the cleared preferences are written before the activity reads
        // them.
        app.getSharedPreferences("InstaSaverPrefs", Context.MODE_PRIVATE).edit().clear().commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pasteCardSavesPhotoAndVideoFromPrefilledLink() throws Exception {
        // The copied link is put into the field when the card opens.
        copy(base + "instagram.com/p/photo1/");
        Dialog dialog = openPasteCard();
        assertEquals(base + "instagram.com/p/photo1/", text(dialog.findViewById(R.id.et_paste_url)));
        String path = download(dialog, null);
        assertSaved(images, path, "JPEG-BYTES");
        // The dialog closes after a delay, so the looper is advanced 600 ms before the check.
        idle(600);
        assertFalse(dialog.isShowing());

        // A clip link saves into ISVideos as an .mp4 holding the served bytes.
        assertSaved(videos, download(openPasteCard(), base + "instagram.com/p/clip1/"), "MP4-BYTES");
    }

    @Test
    public void badLinksShowErrorOrToastFailureAndSaveNothing() throws Exception {
        Dialog dialog = openPasteCard();
        EditText field = dialog.findViewById(R.id.et_paste_url);
        assertEquals("", text(field));
        // With an empty field, the click sets an error and keeps the dialog open instead of
        // downloading.
        dialog.findViewById(R.id.tv_download).performClick();
        assertEquals("Enter URL!", String.valueOf(field.getError()));
        assertTrue(dialog.isShowing());

        // A server that is started and stopped at once leaves a port with nothing listening, so
        // the connection is refused.
        PostPageServer gone = new PostPageServer(tmp.getRoot(), 0).start();
        String unreachable = "http://127.0.0.1:" + gone.port() + "/instagram.com/p/photo1/";
        gone.stop();
        // Three kinds of failure are covered: a missing post (error status), a page with no media
        // tags, and a refused connection. Each toast starts with "Download failed".
        String[] links = {base + "instagram.com/p/missing/", base + "media/note.txt", unreachable};
        for (String link : links) {
            String message = download(openPasteCard(), link);
            assertTrue(link + " -> " + message, message.startsWith("Download failed"));
        }
        assertEquals(0, list(images).length + list(videos).length);
    }

    @Test
    public void clipboardPopUpDownloadsAndObeysOnOffSwitch() throws Exception {
        // Overlay permission is granted so that the clipboard service may show its pop-up.
        ShadowSettings.setCanDrawOverlays(true);
        // startClipService must start ClipBoardService. Its intent is then used to build the real
        // service.
        Robolectric.buildService(NotificationService.class).create().get().startClipService();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ClipBoardService.class.getName(), started.getComponent().getClassName());
        ServiceController<ClipBoardService> svc = Robolectric.buildService(ClipBoardService.class, started).create().startCommand(0, 1);

        String link = base + "instagram.com/p/photo1/";
        // A link without instagram.com shows no pop-up, while the full link below does.
        copy(base + "p/photo1/");
        assertNull(overlay());
        copy(link);
        View overlay = overlay();
        assertTrue(overlay.isAttachedToWindow());
        assertEquals(link, text(overlay.findViewById(R.id.et_paste_url)));
        overlay.findViewById(R.id.tv_download).performClick();
        // Waits for a file with content, because the file exists before its bytes are written.
        waitFor(() -> list(images).length > 0 && list(images)[0].length() > 0);
        assertSaved(images, list(images)[0].getAbsolutePath(), "JPEG-BYTES");
        idle(600);
        assertNull(overlay());

        // Turned off from the overlay; Cancel hides it and later copies show nothing.
        copy(link);
        TextView toggle = overlay().findViewById(R.id.tv_turn_off);
        // Turning the pop-up off is saved at once and read back through AppUtils.isPopUpOn.
        toggle.performClick();
        assertEquals("Turn on pop-up", text(toggle));
        assertFalse(AppUtils.isPopUpOn(app));
        overlay().findViewById(R.id.iv_cancel).performClick();
        idle(600);
        assertNull(overlay());
        copy(link);
        assertNull(overlay());

        // Turned on again from the paste card's dialog.
        Dialog dialog = openPasteCard();
        // The paste card shows the same switch, reflecting the stored state.
        toggle = dialog.findViewById(R.id.tv_turn_off);
        assertEquals("Turn on pop-up", text(toggle));
        toggle.performClick();
        assertEquals("Turn off pop-up", text(toggle));
        assertTrue(AppUtils.isPopUpOn(app));
        dialog.dismiss();
        copy(link);
        toggle = overlay().findViewById(R.id.tv_turn_off);
        assertEquals("Turn off pop-up", text(toggle));
        toggle.performClick();
        assertFalse(AppUtils.isPopUpOn(app));

        // Stopping the service takes the shown overlay away and stops watching the clipboard.
        toggle.performClick();
        svc.destroy();
        assertNull(overlay());
        copy(link);
        assertNull(overlay());
    }

    private Dialog openPasteCard() {
        // Clicks the card as a user would, then takes the newest dialog.
        main.findViewById(R.id.cv_paste).performClick();
        idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DownloadDialog && dialog.isShowing());
        return dialog;
    }

    /** Clicks Download (after typing link when given) and returns the toast that follows. */
    private String download(Dialog dialog, String link) throws InterruptedException {
        if (link != null) ((EditText) dialog.findViewById(R.id.et_paste_url)).setText(link);
        // The count taken before the click tells this download's toast apart from earlier ones.
        int toasts = ShadowToast.shownToastCount();
        dialog.findViewById(R.id.tv_download).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        return ShadowToast.getTextOfLatestToast();
    }

    private void copy(String text) {
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("link", text));
        // idle runs the listener callbacks that the clipboard change queued.
        idle(0);
    }

    private View overlay() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        // The overlay is recognised by its turn-off switch.
        for (View v : views)
            if (v.findViewById(R.id.tv_turn_off) != null) return v;
        return null;
    }

    private static void assertSaved(File dir, String path, String bytes) throws Exception {
        File[] files = list(dir);
        assertEquals(1, files.length);
        // The returned path must be the one file in the folder.
        assertEquals(files[0].getAbsolutePath(), path);
        assertEquals(bytes, new String(Files.readAllBytes(files[0].toPath())));
    }

    private static File[] list(File dir) {
        File[] files = dir.listFiles();
        // listFiles gives null for a missing folder, so an empty array is returned instead.
        return files == null ? new File[0] : files;
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static void idle(long ms) {
        // idleFor also advances the clock, which runs delayed posts such as a dismiss.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the download thread work (up to 10 s) until done holds, running main-thread posts. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of 100 ms, about 10 s, before the assertion fails.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle(0);
        }
        assertTrue(done.getAsBoolean());
    }
}
