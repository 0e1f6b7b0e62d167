/*
 * Sets up the home screen in onCreate. This means a two-page pager handed to TabController, click
 * handlers for the paste dialog, the chat list and the how-to dialog, and then the banner and the
 * update check. A receiver is registered in onCreate and removed in onDestroy. It listens for the
 * IAP action and starts a Play Billing purchase. A paid result writes "Purchased" under "Value" in
 * the "check_Purchased" preferences. The static resumed flag follows onResume and onPause.
 */
package braranex.instasaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import billing.PlayBilling;
import braranex.fastsave.InstaSave.R;
import braranex.instasaver.Activities.ChatsListActivity;
import braranex.instasaver.ads.AdManager;
import braranex.instasaver.config.UpdateChecker;
import braranex.instasaver.dialog.DownloadDialog;
import braranex.instasaver.gallery.ImagesFragment;
import braranex.instasaver.gallery.TabController;
import braranex.instasaver.gallery.VideosFragment;
import braranex.instasaver.settings.HowToDialog;

/**
 * The main screen: Images and Videos tabs over a pager, the paste card, the chat list and how-to
 * controls, the update check and the banner. A purchase broadcast starts a purchase, and a paid
 * answer is stored where AdManager and the viewer read it.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * True while this screen is in front. NotificationService posts no notification then.
     */
    public static boolean resumed = false;

    /**
     * Any intent with the IAP action starts a purchase. The intent's extras are never read.
     */
    private final BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The activity, not the receiver's context, is passed to billing, so the purchase flow
            // runs from this screen.
            PlayBilling.launchPurchase(MainActivity.this, new PlayBilling.PurchaseListener() {
                @Override
                public void onPurchaseResult(boolean paid) {
                    // An unpaid result writes nothing, so an earlier "Purchased" value is never
                    // cleared here.
                    if (paid)
                        getSharedPreferences("check_Purchased", MODE_PRIVATE).edit().putString("Value", "Purchased").apply();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewPager pager = findViewById(R.id.vp_main);
        // FragmentPagerAdapter calls getItem only to build a page that the fragment manager does
        // not already hold, so each page is not rebuilt on every swipe.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 gives Images and every other position gives Videos. getCount limits
                // the positions to 0 and 1.
                return position == 0 ? new ImagesFragment() : new VideosFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        // Called after setAdapter, so the pager already has both pages when TabController takes
        // it.
        new TabController(this).setPager(pager);

        findViewById(R.id.cv_paste).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click makes a new dialog. DownloadTest finds it as the latest shown dialog.
                new DownloadDialog(MainActivity.this).show();
            }
        });
        findViewById(R.id.rl_chats).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ChatsListActivity.class));
            }
        });
        findViewById(R.id.rl_how_to).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new HowToDialog(MainActivity.this).show();
            }
        });

        // Registered here and unregistered in onDestroy, so the receiver lives for the whole life
        // of the activity, not only while it is in front.
        registerReceiver(purchaseReceiver, new IntentFilter("braranex.instasaver.IAP_ACTION"));
        new AdManager(this).loadBanner((RelativeLayout) findViewById(R.id.rl_ad_view));
        new UpdateChecker(this).checkForUpdate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate. Unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two calls must stay paired.
        unregisterReceiver(purchaseReceiver);
        super.onDestroy();
    }
}
