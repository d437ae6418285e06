package com.cydalin.service;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import com.cydalin.R;
import com.cydalin.library.service.CacheProvider;
import com.cydalin.model.ExerciseActivity;

/**
 * Drawables by resource id, kept while they fit in the given number of bytes
 */
public class DrawableCache<T extends Drawable> extends LruCache<Integer, T> implements CacheProvider<T> {

    private static final int[] DIFFICULTIES = {R.drawable.difficulty_1, R.drawable.difficulty_2,
            R.drawable.difficulty_3, R.drawable.difficulty_4, R.drawable.difficulty_5, R.drawable.difficulty_6,
            R.drawable.difficulty_7, R.drawable.difficulty_8, R.drawable.difficulty_9, R.drawable.difficulty_10};

    /**
     * @param maxSize the bytes the cached drawables may take
     */
    public DrawableCache(int maxSize) {
        super(maxSize);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get(Context context, int resId) {
        T drawable = get(resId);
        if (drawable == null) {
            drawable = (T) context.getDrawable(resId);
            put(resId, drawable);
        }
        return drawable;
    }

    /**
     * Load the difficulty levels and the cadence animations that a workout shows
     */
    @Override
    public void loadCache(Context context) {
        for (int resId : DIFFICULTIES) {
            get(context, resId);
        }
        for (ExerciseActivity.Rpm rpm : ExerciseActivity.Rpm.values()) {
            get(context, rpm.getResourceId());
        }
    }

    @Override
    public void invalidate() {
        evictAll();
    }

    @Override
    protected int sizeOf(Integer resId, T drawable) {
        // ARGB bytes of one frame at its intrinsic size; shapes without one count as a byte
        return Math.max(1, drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight() * 4);
    }
}
