package com.cydalin.library.utils;

import android.view.View;
import android.view.ViewGroup;

public final class DrawableUtils {

    private DrawableUtils() {
    }

    /**
     * Release the drawables of a view tree, so that they no longer hold on to its views
     *
     * @param view the root of the tree
     */
    public static void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                unbindDrawables(group.getChildAt(i));
            }
            group.removeAllViews();
        }
    }
}
