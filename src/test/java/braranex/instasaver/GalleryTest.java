/*
 * Robolectric tests for the saved-media gallery pages, the image viewer and the video player. Each
 * test writes small PNG files into the ISImages or ISVideos folder under the app's external
 * storage path, staggering their modification times. It then opens MainActivity or
 * ImageViewerActivity and drives it with synthetic taps, long presses, pinches and menu actions,
 * checking list order, selection, share intents and deletion. All helpers share the paused main
 * Looper, so after every input they idle it or advance its clock before anything is asserted.
 * clean runs before each test so files left by an earlier test cannot change the counts.
 */
package braranex.instasaver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import braranex.fastsave.InstaSave.R;
import braranex.instasaver.Activities.ImageViewerActivity;
import braranex.instasaver.Activities.VideoPlayerActivity;
import braranex.instasaver.dialog.AppConstants;
import braranex.instasaver.gallery.ImagesFragment;
import braranex.instasaver.gallery.VideosFragment;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Built on the same root that FileProvider maps; the trailing slash lets a folder name be
     * appended directly.
     */
    static final String DIR = AppConstants.externalStoragePath + "/InstaSaver/";

    @Before
    public void clean() throws Exception {
        // As on a device, the storage that FileProvider maps is the one the app resolved at start.
        ShadowEnvironment.setExternalStorageDirectory(java.nio.file.Paths.get(AppConstants.externalStoragePath));
        // Only files are deleted, not the folders. listFiles returns null while a folder does not
        // exist yet, which the null check covers.
        for (String d : new String[]{"ISImages", "ISVideos"}) {
            File[] old = new File(DIR + d).listFiles();
            if (old != null) for (File f : old) f.delete();
        }
    }

    /**
     * Always writes a valid 40x40 PNG whatever the extension, so image decoding succeeds even for
     * ".mp4" names. age is in minutes before a fixed instant: age 3 gives 1_600_000_000_000 -
     * 180_000, so a larger age means an older file.
     */
    static File put(String dir, String name, int age) throws Exception {
        File f = new File(DIR + dir, name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The long literal makes the multiplication long, so large ages cannot overflow int
        // arithmetic.
        f.setLastModified(1_600_000_000_000L - age * 60_000L);
        return f;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 100 times with 100 ms real sleeps (about 10 s) for work on background threads,
     * idling the main looper each round so results posted back get delivered. The final assert
     * makes a timeout fail the test.
     */
    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(100);
        }
        idle();
        assertTrue(done.getAsBoolean());
    }

    static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Looks the fragment up by exact class rather than pager position; throws AssertionError when
     * that page has not been created.
     */
    static Fragment page(MainActivity m, int page) {
        for (Fragment f : m.getSupportFragmentManager().getFragments())
            if (f.getClass() == (page == 0 ? ImagesFragment.class : VideosFragment.class)) return f;
        throw new AssertionError();
    }

    /**
     * Advancing 100 ms of looper time lets the newly selected page lay out its grid before the
     * lookup.
     */
    static GridView grid(MainActivity m, int page) {
        ((ViewPager) m.findViewById(R.id.vp_main)).setCurrentItem(page);
        later(100);
        return page(m, page).getView().findViewById(R.id.grid_view);
    }

    /**
     * A single-pointer event whose down time and event time are both the current uptime.
     */
    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /**
     * Unlike idle, this moves the looper clock forward, so delayed tasks due within ms also run.
     */
    static void later(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Child index equals adapter position only while the grid is scrolled to the top.
     */
    static void longPress(GridView g, int pos) {
        later(100); // the relayout after a relist
        View c = g.getChildAt(pos);
        float x = c.getLeft() + c.getWidth() / 2f, y = c.getTop() + c.getHeight() / 2f;
        touch(g, MotionEvent.ACTION_DOWN, x, y);
        // Holding for 1000 ms of looper time lets the long-press timeout fire between the down and
        // the up.
        later(1000);
        touch(g, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    static void tap(GridView g, int pos) {
        // Goes through the item click listener directly, skipping touch handling; the id passed is
        // 0.
        g.performItemClick(g.getChildAt(pos), pos, 0);
        idle();
    }

    /** The selection's action mode, whose menu holds the Delete, Select all and Share items. */
    static ActionMode mode(MainActivity m, int page) throws Exception {
        // Reads the fragment's private actionMode field by reflection; it is null while no
        // selection mode is active, and renaming the field breaks this lookup.
        Fragment f = page(m, page);
        java.lang.reflect.Field fl = f.getClass().getDeclaredField("actionMode");
        fl.setAccessible(true);
        return (ActionMode) fl.get(f);
    }

    /**
     * Collects the adapter's items in order; callers compare them with File objects, so the
     * adapter must hold Files equal by path.
     */
    static List<Object> items(GridView g) {
        List<Object> l = new ArrayList<>();
        for (int i = 0; i < g.getAdapter().getCount(); i++) l.add(g.getAdapter().getItem(i));
        return l;
    }

    /**
     * Clicks the positive button of the most recent AlertDialog; fails if none has been shown.
     */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Runs one gallery page over three files a (oldest), b, c (newest) of the given kind. */
    static void gallery(int page, String dir, String ext) throws Exception {
        // Ages 3, 2, 1 make c the newest, so the grid is expected to list c, b, a.
        File a = put(dir, "a" + ext, 3), b = put(dir, "b" + ext, 2), c = put(dir, "c" + ext, 1);
        MainActivity m = main();
        GridView g = grid(m, page);
        assertEquals(Arrays.asList(c, b, a), items(g));
        // The play overlay shows only on the videos page (page 1).
        assertEquals(page == 1 ? View.VISIBLE : View.GONE, g.getChildAt(0).findViewById(R.id.iv_grid_play).getVisibility());
        // Outside selection mode, tapping position 1 (b) opens ImageViewerActivity for both kinds,
        // with its static list and index pointing at b.
        tap(g, 1);
        assertEquals(ImageViewerActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        assertEquals(b, ImageViewerActivity.mediaFiles.get(ImageViewerActivity.currentIndex));

        // Select all turns the title into the selected count, "3"; Share sends
        // ACTION_SEND_MULTIPLE wrapped in a chooser, with URIs in grid order.
        longPress(g, 0);
        ActionMode mode = mode(m, page);
        mode.getMenu().performIdentifierAction(R.id.select_all, 0);
        assertEquals("3", mode.getTitle());
        mode.getMenu().performIdentifierAction(R.id.share, 0);
        Intent send = shadowOf(m).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(Arrays.asList(uri(c), uri(b), uri(a)), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // Long press selects 0, then taps toggle 2 on, 1 on, 2 off.
        longPress(g, 0);
        // Starting from {0}, the taps give {0, 2}, {0, 1, 2}, {0, 1}: two selected, cell 2
        // unmarked.
        tap(g, 2);
        tap(g, 1);
        tap(g, 2);
        mode = mode(m, page);
        assertEquals("2", mode.getTitle());
        assertEquals(View.VISIBLE, g.getChildAt(1).findViewById(R.id.iv_selection).getVisibility());
        assertEquals(View.GONE, g.getChildAt(2).findViewById(R.id.iv_selection).getVisibility());
        // Deletion runs off the main thread, so the test waits until both files are gone and the
        // grid has relisted to one item.
        mode.getMenu().performIdentifierAction(R.id.delete, 0);
        confirm();
        waitFor(() -> !c.exists() && !b.exists() && g.getAdapter().getCount() == 1);
        assertTrue(a.exists());
    }

    @Test
    public void imagesGallery() throws Exception {
        gallery(0, "ISImages", ".jpg");
    }

    @Test
    public void videosGallery() throws Exception {
        gallery(1, "ISVideos", ".mp4");
    }

    /**
     * Expected content URI: folder and file name under InstaSaver, matching the provider authority
     * and the path the app shares.
     */
    static Uri uri(File f) {
        return Uri.parse("content://braranex.instasaver.my.package.name.provider/external/InstaSaver/"
                + f.getParentFile().getName() + "/" + f.getName());
    }

    /**
     * Receives the message handed to the viewer callback; a one-element array so the lambda can
     * write it, reset by each viewer call.
     */
    static String[] result = new String[1];

    /**
     * Starts the viewer from the application context, takes the intent that was started and builds
     * the activity from it; setup runs create, start and resume.
     */
    static ImageViewerActivity viewer(List<File> files, int index) {
        result[0] = null;
        ImageViewerActivity.startViewer(RuntimeEnvironment.getApplication(), files, index, (ok, msg) -> result[0] = msg);
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ImageViewerActivity v = Robolectric.buildActivity(ImageViewerActivity.class, i).setup().get();
        idle();
        return v;
    }

    static String shown(Activity v) {
        return ((TextView) v.findViewById(R.id.textviewposition)).getText().toString();
    }

    /**
     * ViewPager keeps neighbouring pages as children too; the shown one is the child whose left
     * edge equals the pager's scrollX.
     */
    static View shownPage(Activity v) {
        ViewPager p = v.findViewById(R.id.pager);
        for (int i = 0; i < p.getChildCount(); i++)
            if (p.getChildAt(i).getLeft() == p.getScrollX()) return p.getChildAt(i);
        throw new AssertionError();
    }

    /**
     * Two pointers on y = 150, symmetric around x = 150 at distance half on each side: half 20
     * gives x 130 and 170 (gap 40), half 40 gives gap 80, so the span doubles.
     */
    static MotionEvent pinch(int action, float half) {
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            pp[i].id = i;
            pc[i].x = 150 + (i == 0 ? -half : half);
            pc[i].y = 150;
        }
        // Arguments after the coordinates: metaState 0, buttonState 0, x and y precision 1,
        // deviceId 0, edgeFlags 0, source 0, flags 0.
        return MotionEvent.obtain(0, 0, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void viewer() throws Exception {
        File a = put("ISImages", "a.jpg", 3), b = put("ISImages", "b.jpg", 2), c = put("ISImages", "c.jpg", 1);
        ImageViewerActivity v = viewer(new ArrayList<>(Arrays.asList(c, b, a)), 1);
        // The label is one-based: index 1 of three reads "2/3".
        assertEquals("2/3", shown(v));
        ((ViewPager) v.findViewById(R.id.pager)).setCurrentItem(2);
        idle();
        assertEquals("3/3", shown(v));

        // The controls hide by themselves after 1.5 s; each tap then shows or hides them.
        ImageView img = shownPage(v).findViewById(R.id.imageView);
        // 1600 ms passes the 1.5 s auto-hide, so the first check sees INVISIBLE and each down/up
        // pair then flips the state.
        later(1600);
        for (int visibility : new int[]{View.INVISIBLE, View.VISIBLE, View.INVISIBLE}) {
            assertEquals(visibility, ImageViewerActivity.hiddenView.getVisibility());
            touch(img, MotionEvent.ACTION_DOWN, 50, 50);
            touch(img, MotionEvent.ACTION_UP, 50, 50);
        }

        // The image loads asynchronously; the matrix only means something once a drawable is set.
        waitFor(() -> img.getDrawable() != null);
        float[] before = new float[9], after = new float[9];
        img.getImageMatrix().getValues(before);
        // The pointer index 1 is encoded into the action bits; spreading the gap from 40 to 80
        // should double the X scale.
        img.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20));
        img.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 40));
        img.getImageMatrix().getValues(after);
        assertEquals(2 * before[Matrix.MSCALE_X], after[Matrix.MSCALE_X], 0.01);

        // The current page is index 2, file a, so share sends a single ACTION_SEND with a's URI.
        v.findViewById(R.id.img_farword).performClick();
        waitFor(() -> shadowOf(v).peekNextStartedActivity() != null);
        Intent send = shadowOf(v).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri(a), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Deleting a, the last item, finishes the viewer and passes "File Deleted" to the
        // callback.
        v.findViewById(R.id.img_delete).performClick();
        confirm();
        assertFalse(a.exists());
        assertTrue(v.isFinishing());
        assertEquals("File Deleted", result[0]);

        // Recreated after the process died: the static list is gone and the viewer closes.
        ImageViewerActivity.mediaFiles = null;
        assertTrue(Robolectric.buildActivity(ImageViewerActivity.class).setup().get().isFinishing());
    }

    @Test
    public void videoPlayer() throws Exception {
        File v1 = put("ISVideos", "v1.mp4", 2), v2 = put("ISVideos", "v2.mp4", 1);
        // v2 is newer; index 1 selects v1.
        ImageViewerActivity v = viewer(new ArrayList<>(Arrays.asList(v2, v1)), 1);
        // The player is started from the application context, so its intent is read from the
        // application's shadow.
        shownPage(v).findViewById(R.id.btn_play).performClick();
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<VideoPlayerActivity> c =
                Robolectric.buildActivity(VideoPlayerActivity.class, i).setup();
        // The VideoView is the first child of the R.id.player container.
        VideoView video = (VideoView) ((android.view.ViewGroup) c.get().findViewById(R.id.player)).getChildAt(0);
        assertEquals(Uri.fromFile(v1).toString(), shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // Pausing the activity must pause playback too.
        c.pause();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void viewerDeletesShownFileShowsNextAndCountsBackPresses() throws Exception {
        File a = put("ISImages", "a.jpg", 3), b = put("ISImages", "b.jpg", 2), c = put("ISImages", "c.jpg", 1);
        List<File> files = new ArrayList<>(Arrays.asList(c, b, a));
        // Deleting the middle item: the same list object is edited in place, leaving c, a; a is
        // shown at index 1, labelled "2/2", and the viewer stays open.
        ImageViewerActivity v = viewer(files, 1);
        v.findViewById(R.id.img_delete).performClick();
        confirm();
        assertEquals(Arrays.asList(c, a), files);
        assertFalse(b.exists());
        assertEquals("2/2", shown(v));
        assertEquals(1, ((ViewPager) v.findViewById(R.id.pager)).getCurrentItem());
        assertFalse(v.isFinishing());

        // Unpaid: the fifth back press (counter 4) goes through the interstitial and restarts the count.
        v.getSharedPreferences("first_ad", 0).edit().putInt("Value", 4).commit();
        v.onBackPressed();
        assertEquals(1, v.getSharedPreferences("first_ad", 0).getInt("Value", -1));
        assertTrue(v.isFinishing());
    }
}
