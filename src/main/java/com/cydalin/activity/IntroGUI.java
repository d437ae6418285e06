/*
 * Shows the activity_intro layout as a screen of its own, which the workout screen's info button
 * opens.
 */
package com.cydalin.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.cydalin.R;

/**
 * How to use the workout screen
 */
public class IntroGUI extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
    }
}
