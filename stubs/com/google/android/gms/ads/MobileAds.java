// Stand-in for the Google Mobile Ads SDK, which no registry here serves: no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;

/** SDK entry point. */
public class MobileAds {

    private MobileAds() {
    }

    /** Initialises the SDK: nothing to do here. */
    public static void a(Context context, String appId) {
    }
}
