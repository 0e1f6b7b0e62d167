/*
 * Tests the main screen's tab bar, the paste card's download dialog, the chats entry and the ad
 * banner under the two billing answers. PlayBilling.answerPaidForTests sets a static answer, so
 * the @After method puts it back to unpaid and a paid test cannot leak into the next one. Helpers
 * read state straight from views and SharedPreferences rather than from activity fields.
 */
package braranex.instasaver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import billing.PlayBilling;
import braranex.fastsave.InstaSave.R;
import braranex.instasaver.Activities.ChatsListActivity;
import braranex.instasaver.dialog.DownloadDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @After
    public void unpaid() {
        PlayBilling.answerPaidForTests(false);
    }

    private static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * A tab counts as selected when its background is a ColorDrawable of colorPurple; any other
     * background type throws ClassCastException.
     */
    private static boolean selected(MainActivity m, int tab) {
        int purple = ContextCompat.getColor(m, R.color.colorPurple);
        return ((ColorDrawable) m.findViewById(tab).getBackground()).getColor() == purple;
    }

    /**
     * First child of the ad container, or null when the container is empty.
     */
    private static View banner(MainActivity m) {
        ViewGroup ad = m.findViewById(R.id.rl_ad_view);
        return ad.getChildCount() == 0 ? null : ad.getChildAt(0);
    }

    /**
     * Opens the download dialog from the paste card, presses buy and idles; the dialog must close
     * whichever way the purchase answers.
     */
    private static void buy(MainActivity m) {
        m.findViewById(R.id.cv_paste).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.iv_buy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
    }

    /**
     * Null when no purchase has ever been stored.
     */
    private static String purchase(MainActivity m) {
        return m.getSharedPreferences("check_Purchased", 0).getString("Value", null);
    }

    @Test
    public void mainScreenTabsPasteCardChatsAndBanner() {
        MainActivity m = open();
        ViewPager pager = m.findViewById(R.id.vp_main);
        assertEquals("Images", ((TextView) m.findViewById(R.id.tv_images_frag)).getText().toString());
        assertEquals("Videos", ((TextView) m.findViewById(R.id.tv_videos_frag)).getText().toString());
        assertTrue(selected(m, R.id.tv_images_frag) && !selected(m, R.id.tv_videos_frag));

        // Both a tab click and a direct pager change must move the purple highlight.
        m.findViewById(R.id.tv_videos_frag).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(selected(m, R.id.tv_videos_frag) && !selected(m, R.id.tv_images_frag));
        pager.setCurrentItem(0);
        assertTrue(selected(m, R.id.tv_images_frag) && !selected(m, R.id.tv_videos_frag));

        m.findViewById(R.id.cv_paste).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        m.findViewById(R.id.rl_chats).performClick();
        assertEquals(ChatsListActivity.class.getName(),
                shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        assertTrue(banner(m) instanceof AdView);
    }

    @Test
    public void buyUnpaidKeepsAdsPaidStoresPurchaseAndDropsBanner() {
        MainActivity m = open();
        // Unpaid: buying sends the IAP_ACTION broadcast but stores nothing, and the banner stays.
        buy(m);
        assertTrue(shadowOf(m.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "braranex.instasaver.IAP_ACTION".equals(i.getAction())));
        assertNull(purchase(m));
        assertTrue(banner(m) instanceof AdView);

        // Paid: "Purchased" is stored, and a freshly opened MainActivity shows no banner; the
        // already open one is not checked.
        PlayBilling.answerPaidForTests(true);
        buy(m);
        assertEquals("Purchased", purchase(m));
        assertNull(banner(open()));
    }
}
