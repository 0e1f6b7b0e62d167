// Stand-in for the Google Mobile Ads SDK, which no registry here serves: no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;

/** A banner size; no ad is ever drawn at it. */
public class AdSize {

    private AdSize() {
    }

    /** A banner size for the given width in dp. */
    public static AdSize a(Context context, int widthDp) {
        return new AdSize();
    }
}
