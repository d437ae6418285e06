/*
 * Stand-in for the DWRulerView library's ruler seek bar, which no registry here serves: a plain
 * SeekBar between the given bounds that reports the value picked when the user lets go.
 */
package com.tistory.dwfox.dwrulerviewlibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class DWRulerSeekbar extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    public interface OnDWSeekBarListener {
        void onStopSeekbarValue(int value);
    }

    private OnDWSeekBarListener listener;

    public DWRulerSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSeekBarChangeListener(this);
    }

    public DWRulerSeekbar setMinMaxValue(int min, int max) {
        setMax(max);
        setMin(min);
        return this;
    }

    public void setDWRulerSeekbarListener(OnDWSeekBarListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            listener.onStopSeekbarValue(getProgress());
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }
}
