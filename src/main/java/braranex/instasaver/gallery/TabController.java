/*
 * Keeps the images and videos tab labels in step with a ViewPager and counts tab changes in shared
 * preferences to show an interstitial now and then. The constructor wires both labels and styles
 * page 0. setPager attaches a page listener, and setPager must run before any tap, since the click
 * handler reads pager. Each page change, and each tap on the tab already shown, goes through
 * updateTabs, which restyles the labels and advances the stored counter.
 */
package braranex.instasaver.gallery;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import braranex.fastsave.InstaSave.R;
import braranex.instasaver.MainActivity;
import braranex.instasaver.ads.AdManager;

public class TabController {
    private ViewPager pager;
    private MainActivity activity;
    private TextView imagesTab;
    private TextView videosTab;
    private CardView pasteCard;
    private AdManager adManager;

    /**
     * Reads the counter from the ADS_COUNT preferences file, or 0 on first run.
     */
    private int getAdsCount(Context context) {
        return getPrefs(context).getInt("ADSCOUNT", 0);
    }

    private Drawable loadIcon(Integer icon) {
        return ContextCompat.getDrawable(activity, icon.intValue());
    }

    public TabController(MainActivity mainActivity) {
        activity = mainActivity;
        imagesTab = activity.findViewById(R.id.tv_images_frag);
        videosTab = activity.findViewById(R.id.tv_videos_frag);
        pasteCard = activity.findViewById(R.id.cv_paste);
        imagesTab.setOnClickListener(tabClickListener(0));
        videosTab.setOnClickListener(tabClickListener(1));
        adManager = new AdManager(activity);
        // Styling page 0 here also advances the ad counter once for each TabController built.
        updateTabs(0);
    }

    /**
     * Positions 0 and 1 swap the selected and unselected styling. Any other position changes no
     * styling but still advances the counter.
     */
    private void updateTabs(int position) {
        if (position == 0) {
            imagesTab.setCompoundDrawablesWithIntrinsicBounds(loadIcon(R.drawable.ic_image_action_selected), null, null, null);
            imagesTab.setBackgroundColor(getColor(R.color.colorPurple));
            imagesTab.setTextColor(getColor(R.color.color_white));

            videosTab.setCompoundDrawablesWithIntrinsicBounds(loadIcon(R.drawable.ic_video_action), null, null, null);
            videosTab.setBackgroundColor(getColor(R.color.color_white));
            videosTab.setTextColor(getColor(R.color.colorTextUnSelected));
            pasteCard.setVisibility(View.VISIBLE);
        } else if (position == 1) {
            imagesTab.setCompoundDrawablesWithIntrinsicBounds(loadIcon(R.drawable.ic_image_action), null, null, null);
            imagesTab.setBackgroundColor(getColor(R.color.color_white));
            imagesTab.setTextColor(getColor(R.color.colorTextUnSelected));

            videosTab.setCompoundDrawablesWithIntrinsicBounds(loadIcon(R.drawable.ic_video_action_selected), null, null, null);
            videosTab.setBackgroundColor(getColor(R.color.colorPurple));
            videosTab.setTextColor(getColor(R.color.color_white));
            pasteCard.setVisibility(View.VISIBLE);
        }

        // The counter cycles through 0..5; an interstitial is shown once per cycle.
        int adsCount = getAdsCount(activity);

        // Trace from a stored 0: the first call saves 1, the second shows an ad and saves 2, the
        // next calls save 3, 4 and 5, and the sixth resets to 0 without incrementing.
        if (adsCount == 1)
            adManager.showInterstitial();
        else if (adsCount == 5) {
            // The early return keeps the increment below from overwriting the reset.
            saveAdsCount(activity, 0);
            return;
        }
        saveAdsCount(activity, adsCount + 1);
    }

    private void saveAdsCount(Context context, int count) {
        // apply writes asynchronously, while the value is visible to the next getInt right away.
        getPrefs(context).edit().putInt("ADSCOUNT", count).apply();
    }

    private SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("ADS_COUNT", Context.MODE_PRIVATE);
    }

    private View.OnClickListener tabClickListener(final int i) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A page change calls updateTabs through the listener added in setPager; only a
                // tap on the shown tab calls it here, so one tap advances the ad counter once.
                boolean changes = pager.getCurrentItem() != i;
                // If i differs from the current page, the pager fires onPageSelected, which calls
                // updateTabs.
                pager.setCurrentItem(i);
                if (!changes)
                    updateTabs(i);
            }
        };
    }

    private Integer getColor(Integer id) {
        return ContextCompat.getColor(activity, id);
    }

    /**
     * Adds a listener rather than replacing one, so each call adds another updateTabs per page
     * change.
     */
    public void setPager(ViewPager mainViewPager) {
        pager = mainViewPager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                updateTabs(position);
            }
        });
    }
}
