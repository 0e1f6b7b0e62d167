/*
 * Starts an UpdateServer on a free port and points the static ServerConfig.url at it, so the main
 * screen's update check gets an answer. The launcher activity is resolved through the package
 * manager rather than named, so the run follows the manifest. All three onboarding conditions are
 * granted before any click, so each next press advances a page; the main screen is then built from
 * the intent the last page started. Snapshots render each decor view into a bitmap under native
 * graphics.
 */
package braranex.instasaver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import braranex.fastsave.InstaSave.R;
import braranex.instasaver.config.ServerConfig;
import servers.UpdateServer;

/**
 * The start, not a test: `mvn test -Dtest=StartApp` opens the launcher activity, saves
 * target/screen-start.png, goes through the onboarding with each permission granted and saves the
 * main screen, whose update check asks the update stand-in, as target/screen-main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which port() then reports.
        UpdateServer server = new UpdateServer(new File("stubs/servers/update-data.txt"), 0).start();
        ServerConfig.url = "http://127.0.0.1:" + server.port() + "/getfromserver.php";
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        Class<? extends Activity> start = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(start, launch).setup().get();
        save(activity, "target/screen-start.png");

        shadowOf((PowerManager) app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers the listener in the short "package/.Class" form.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", app.getPackageName() + "/.NotificationService");
        // One click per onboarding page; clickNext takes the fragment at the pager's current
        // index, so the fragment manager's list order must match page order.
        for (int page = 0; page < 3; page++)
            clickNext((FragmentActivity) activity);
        Intent main = shadowOf(activity).getNextStartedActivity();
        Activity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // About 5 s of real time with the looper idled each step, so the update answer and images
        // can arrive before the snapshot.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        save(mainActivity, "target/screen-main.png");
        server.stop();
    }

    private static void clickNext(FragmentActivity activity) {
        ViewPager pager = activity.findViewById(R.id.vp_pages);
        activity.getSupportFragmentManager().getFragments().get(pager.getCurrentItem()).getView()
                .findViewById(R.id.btn_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Draws the decor view into a bitmap of its laid-out size; a zero width or height makes
     * createBitmap throw. The path is relative to the working directory.
     */
    private static void save(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
