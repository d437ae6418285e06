/*
 * Stand-in for the Omelet Ads SDK (an ad service, not rebuilt here): what the app listens for.
 */
package com.omelet.sdk;

public interface AdListener {
    void onAdReady();

    void onAdError();

    void onAdClose();

    void onBannerClick();

    void onNoAd();
}
