package com.cydalin.library.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public final class MetadataUtils {

    private MetadataUtils() {
    }

    /**
     * @return the value of the application's meta-data of that name in the manifest
     */
    public static Object getMetaData(String name, Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.get(name);
    }
}
