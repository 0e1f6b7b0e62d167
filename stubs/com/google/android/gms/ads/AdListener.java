// Stand-in for the Google Mobile Ads SDK, which no registry here serves: no ad ever loads.
package com.google.android.gms.ads;

/** Callbacks for ad events; every method is a no-op meant to be overridden. */
public class AdListener {

    public AdListener() {
    }

    /** Called when an ad has loaded. */
    public void a() {
    }

    /** Called when an ad has been closed. */
    public void c() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
