/*
 * Shows a swipeable pager over media files handed in through the static startViewer, which stores
 * the files, start index and callback in static fields before starting the activity. onCreate
 * reads those fields, sets up banner and interstitial ads for non-purchasers, and wires buttons to
 * delete the current file, share it through a FileProvider, or go back. Deleting removes the file
 * from disk and from the shared list, tells the media scanner, rebuilds the pager and reports to
 * the callback. A counter in shared preferences, checked on back navigation, decides when an
 * interstitial is offered.
 */
package braranex.instasaver.Activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.util.List;

import braranex.fastsave.InstaSave.R;
import braranex.instasaver.ads.AdManager;
import braranex.instasaver.adapters.ImagePagerAdapter;
import braranex.instasaver.callback.ResultCallback;
import braranex.instasaver.settings.AppUtils;

public class ImageViewerActivity extends AppCompatActivity {

    /**
     * Static view references; each onCreate reassigns them to the current layout's views.
     */
    public static RelativeLayout backButton, deleteButton, forwardButton, textLayout, hiddenView;
    /**
     * The same list object passed to startViewer, not a copy, so deletions here remove entries
     * from the caller's list too.
     */
    public static List<File> mediaFiles;
    /**
     * Zero-based; updated on every page change and read by delete and share.
     */
    public static int currentIndex;
    /**
     * Notified after each successful delete.
     */
    private static ResultCallback resultCallback;
    ImagePagerAdapter pagerAdapter;
    TextView positionText;
    int deleted = 0;
    private ViewPager viewPager;
    /**
     * Created only when the purchase state is not "Purchased"; showInterstitial is reached only
     * through showAdIfNeeded, which checks the same condition.
     */
    private InterstitialAd interstitialAd;

    private void shareFile(Context context, File mediaFile) {

        Uri uri = FileProvider.getUriForFile(
                ImageViewerActivity.this,
                getApplicationContext()
                        .getPackageName() + ".my.package.name.provider",
                mediaFile);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, AppUtils.getShareText());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("*/*");
        context.startActivity(Intent.createChooser(intent, "Share files to.."));
    }

    /**
     * Sets the statics before starting the activity, because onCreate reads them; if mediaFiles
     * was never set, onCreate finishes at once. A null context or a failed start is ignored, but
     * the statics stay set.
     */
    public static void startViewer(Context context, List<File> files, int index, ResultCallback callback) {
        mediaFiles = files;
        currentIndex = index;
        resultCallback = callback;
        if (context != null)
            try {
                context.startActivity(new Intent(context, ImageViewerActivity.class));
            } catch (Exception ignored) {
            }
    }

    /**
     * Read-modify-write of the "Value" key in "first_ad"; apply() updates the in-memory
     * preferences at once, so the next getAdCounter sees the new value.
     */
    private void incrementAdCounter() {

        int value = getAdCounter();
        SharedPreferences.Editor ad = getSharedPreferences("first_ad",
                Context.MODE_PRIVATE).edit();
        ad.putInt("Value", value + 1);
        ad.apply();
    }

    private void resetAdCounter() {

        SharedPreferences.Editor ad = getSharedPreferences("first_ad",
                Context.MODE_PRIVATE).edit();
        ad.putInt("Value", 0);
        ad.apply();
    }

    /**
     * Returns 0 when nothing has been stored yet.
     */
    private int getAdCounter() {
        SharedPreferences advalue = getSharedPreferences("first_ad",
                Context.MODE_PRIVATE);

        return advalue.getInt("Value", 0);
    }

    private void showAdIfNeeded() {

        //Only users who have not purchased get the interstitial
        if (!getPurchaseState().equals("Purchased")) {
            showInterstitial();
        }
    }

    /**
     * Returns an empty string when no state was ever saved, which every check here treats as not
     * purchased.
     */
    private String getPurchaseState() {
        SharedPreferences prefs = getSharedPreferences("check_Purchased",
                Context.MODE_PRIVATE);
        return prefs.getString("Value", "");
    }

    /**
     * Called before setContentView; on Lollipop and later it clears full-screen mode and paints
     * the status bar black, while older versions keep the theme's bar.
     */
    public void setupStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow()
                    .clearFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(
                    R.color.color_black));
        }
    }

    public void showInterstitial() {

        //show the ad if it is ready, otherwise load it
        if (interstitialAd.isLoaded())
            interstitialAd.show();
        else
            interstitialAd.loadAd(new AdRequest.Builder().build());

        // After a fresh load request, InterstitialAdListener shows the ad from onAdLoaded as soon
        // as it arrives.
        interstitialAd.setAdListener(new InterstitialAdListener());
    }

    /**
     * With nothing stored, the fifth call finds 4, offers the ad and resets to 0; the increment
     * that follows leaves 1, so later ads come on every fourth call.
     */
    @Override
    public void onBackPressed() {

        if (getAdCounter() == 4) {
            showAdIfNeeded();
            resetAdCounter();
        }
        incrementAdCounter();
        super.onBackPressed();
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupStatusBar();
        setContentView(R.layout.activity_image_viewer);

        if (!getPurchaseState().equals("Purchased")) {
            // Ads are set up only for non-purchasers; for purchasers interstitialAd stays null.
            MobileAds.initialize(this, getString(R.string.appid));
            AdManager adsMgr = new AdManager(ImageViewerActivity.this);
            adsMgr.loadBanner((RelativeLayout) findViewById(R.id.rl_ad_view));
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.interstial_adds_keys));
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }

        viewPager = findViewById(R.id.pager);
        positionText = findViewById(R.id.textviewposition);
        deleteButton = findViewById(R.id.img_delete);
        forwardButton = findViewById(R.id.img_farword);
        backButton = findViewById(R.id.img_back);
        hiddenView = findViewById(R.id.hidethis);
        textLayout = findViewById(R.id.text_layout);

        // hiddenView is shown for the first 1500 ms and then made invisible; INVISIBLE, unlike
        // GONE, keeps its space in the layout.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hiddenView.setVisibility(View.INVISIBLE);
            }
        }, 1500);

        // An empty listener still makes the text bar clickable, so taps on it are consumed instead
        // of reaching views underneath.
        textLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getAdCounter() == 4) {
                    showAdIfNeeded();
                    resetAdCounter();
                }
                incrementAdCounter();
                onBackPressed();
            }
        });

        // After the process was killed the static list is gone, so there is nothing to show.
        if (mediaFiles == null) {
            finish();
            return;
        }

        // Shown one-based: index 0 of 5 files reads "1/5".
        positionText.setText(currentIndex + 1 + "/" + mediaFiles.size());

        pagerAdapter = new ImagePagerAdapter(this, mediaFiles);
        viewPager.setAdapter(pagerAdapter);

        // Must follow setAdapter, otherwise there are no pages to move to.
        viewPager.setCurrentItem(currentIndex);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int position) {
                try {
                    positionText.setText(position + 1 + "/" + mediaFiles.size());
                } catch (Exception ignored) {
                }

                try {
                    currentIndex = position;
                } catch (Exception ignored) {
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(ImageViewerActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(ImageViewerActivity.this);
                }
                builder.setMessage("Delete?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // continue with delete

                                try {
                                    deleted = 1;

                                } catch (Exception ignored) {
                                }
                                // Saved before removal; after remove, the next file slides into
                                // this index, so deleting index 2 of 5 leaves 4 files and reopens
                                // at index 2 showing "3/4".
                                int position = currentIndex;

                                File mediaFile = mediaFiles.get(currentIndex);
                                // When the file is already gone from disk, nothing happens, not
                                // even the callback.
                                if (mediaFile.exists()) {

                                    mediaFile.delete();

                                    mediaFiles.remove(currentIndex);
                                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        //Tell the media scanner the file is gone
                                        Intent intent = new Intent(
                                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                        Uri contentUri = Uri.fromFile(new File(
                                                String.valueOf(mediaFile)));
                                        intent.setData(contentUri);
                                        sendBroadcast(intent);
                                    } else {
                                        //Older devices rescan the whole external storage
                                        sendBroadcast(new Intent(
                                                Intent.ACTION_MEDIA_MOUNTED,
                                                Uri.parse("file://"
                                                        + Environment
                                                        .getExternalStorageDirectory())));
                                    }
                                    // This second scan broadcast for the same file is sent on
                                    // every API level.
                                    sendBroadcast(new Intent(
                                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                            Uri.fromFile(new File(String.valueOf(mediaFile)))));

                                    // When the deleted file was the last one, position now equals
                                    // the list size and no page is left there, so the viewer
                                    // closes; deleting index 4 of 5 leaves size 4, and deleting
                                    // the only file leaves 0 == 0.
                                    if (position == mediaFiles.size()) {
                                        onBackPressed();
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    } else {

                                        // A new adapter is set instead of notifying the old one,
                                        // so the pager rebuilds every page from the shortened
                                        // list.
                                        pagerAdapter = new ImagePagerAdapter(ImageViewerActivity.this, mediaFiles);
                                        viewPager.setAdapter(pagerAdapter);
                                        viewPager.setCurrentItem(position);
                                        positionText.setText(position + 1 + "/" + mediaFiles.size());
                                    }

                                    // Reported on both paths, including after the viewer has begun
                                    // closing.
                                    resultCallback.onResult(true, "File Deleted");
                                }
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        })
                        .show();
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onClick(View v) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        File forwardMediaFile = mediaFiles.get(currentIndex);
                        shareFile(ImageViewerActivity.this, forwardMediaFile);
                        return null;
                    }
                }.execute();
            }
        });
    }

    /**
     * Shows the ad as soon as any load on interstitialAd completes; load failures and closing are
     * ignored, so no new ad is requested after one is closed.
     */
    class InterstitialAdListener extends AdListener {
        @Override
        public void onAdLoaded() {
            interstitialAd.show();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
        }

        @Override
        public void onAdClosed() {
        }
    }
}
