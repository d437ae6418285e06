package com.cydalin.library.service;

import android.content.Context;

/**
 * A cache of resources looked up by their resource id.
 */
public interface CacheProvider<T> {

    T get(Context context, int resId);

    /**
     * Load the resources that the app shows, so that they are ready before they are needed
     */
    void loadCache(Context context);

    /**
     * Drop every cached resource
     */
    void invalidate();
}
