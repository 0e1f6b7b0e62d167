// Stand-in for the Google Mobile Ads SDK, which no registry here serves: no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;

/** A full-screen ad that never loads, so it is never shown. */
public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /** No ad ever loads, so this does nothing. */
    public void loadAd(AdRequest request) {
    }

    /** No ad ever loads, so the listener is never called. */
    public void setAdListener(AdListener listener) {
    }

    /** Always false: no ad ever loads. */
    public boolean isLoaded() {
        return false;
    }

    /** Does nothing while no ad is loaded, which is always. */
    public void show() {
    }
}
