/*
 * Stand-in for the AppLovin SDK (an ad service, not rebuilt here): a full-screen ad whose every show answers
 * that there is no ad.
 */
package com.applovin.adview;

import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinErrorCodes;

public class AppLovinInterstitialAdDialog {
    private AppLovinAdLoadListener loadListener;

    public void setAdLoadListener(AppLovinAdLoadListener listener) {
        loadListener = listener;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
    }

    public void show() {
        if (loadListener != null) {
            loadListener.failedToReceiveAd(AppLovinErrorCodes.NO_FILL);
        }
    }
}
