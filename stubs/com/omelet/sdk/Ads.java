/*
 * Stand-in for the Omelet Ads SDK (an ad service, not rebuilt here): every request answers that
 * there is no ad.
 */
package com.omelet.sdk;

import android.content.Context;

public final class Ads {
    private static AdListener listener;

    private Ads() {
    }

    public static void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    public static void requestAd(Context context) {
        if (listener != null) {
            listener.onNoAd();
        }
    }
}
