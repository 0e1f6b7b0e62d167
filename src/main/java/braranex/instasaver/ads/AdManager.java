/*
 * Shows Google Mobile Ads banners and interstitials unless the "check_Purchased" preferences hold
 * "Purchased" under the key "Value". Each public entry point rereads that flag, so a purchase
 * takes effect without recreating the object. The constructor preloads one interstitial, and
 * showInterstitial displays it only once it has loaded. Closing an interstitial calls
 * loadInterstitial again, so a fresh ad is ready for the next call. Banners are built per layout,
 * with an adaptive size computed from the screen width.
 */
package braranex.instasaver.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import braranex.fastsave.InstaSave.R;

public class AdManager {

    private Context context;
    /**
     * Replaced on every load, so showInterstitial always reads whichever instance is current.
     */
    private InterstitialAd interstitialAd;

    public AdManager(Context context) {
        this.context = context;

        SharedPreferences prefs = context.getSharedPreferences("check_Purchased", 0);
        final String purchaseStatus = prefs.getString("Value", "");

        if (!purchaseStatus.equals("Purchased")) {
            loadInterstitial();
        }
    }

    private AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * The context must be an Activity. The pixel width is converted to dp: 1080 px at density 2.75
     * gives 392 dp after truncation.
     */
    private AdSize createBannerSize() {
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }

    public void loadInterstitial() {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(R.string.interstial_adds_keys));
        interstitialAd.loadAd(createAdRequest());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdClosed() {
                // Builds a new ad object after each close, so the next showInterstitial call has
                // an ad to show.
                loadInterstitial();
                super.onAdClosed();
            }
        });
    }

    public void loadBanner(RelativeLayout layout) {
        SharedPreferences prefs = context.getSharedPreferences("check_Purchased", 0);
        final String premiumstatus = prefs.getString("Value", "");
        if (!premiumstatus.equals("Purchased")) {
            AdView bannerAdView = new AdView(context);
            bannerAdView.setAdUnitId(context.getString(R.string.banner_adds_key));
            // The view is attached before its size and request are set, and the layout gets a new
            // banner on every call.
            layout.addView(bannerAdView);
            bannerAdView.setAdSize(createBannerSize());
            bannerAdView.loadAd(createAdRequest());
        }
    }

    public void showInterstitial() {
        SharedPreferences prefs = context.getSharedPreferences("check_Purchased", 0);
        final String purchaseStatus = prefs.getString("Value", "");
        if (!purchaseStatus.equals("Purchased")) {
            // An ad that is null or not yet loaded is skipped silently rather than queued.
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }

    }
}
