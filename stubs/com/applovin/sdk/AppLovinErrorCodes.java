/*
 * Stand-in for the AppLovin SDK (an ad service, not rebuilt here): why no ad came.
 */
package com.applovin.sdk;

public final class AppLovinErrorCodes {
    public static final int NO_FILL = -1;

    private AppLovinErrorCodes() {
    }
}
