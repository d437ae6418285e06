/*
 * Stand-in for the AppLovin SDK (an ad service, not rebuilt here): an ad that was served.
 */
package com.applovin.sdk;

public interface AppLovinAd {
}
