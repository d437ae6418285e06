/*
 * Runs a timed exercise routine. The user picks 20 to 59 minutes on a ruler and presses start.
 * After a short countdown, a background timer handles one second per tick, walks through the
 * routine's sections and activities, and posts ring, clock, progress and icon updates to the UI
 * thread. The shared fields time, activityEndTime, activityCounter and sectionCounter decide which
 * activity is current; getNextActivity advances them and hands over to getNextSection when a
 * section runs out. onPause pauses the timer, media player and cadence animation, onRestart
 * resumes them after a second countdown, and the finish, back, stop and destroy paths stop them
 * all.
 */
package com.cydalin.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinErrorCodes;
import com.applovin.sdk.AppLovinSdk;
import com.omelet.sdk.AdListener;
import com.omelet.sdk.Ads;
import com.tistory.dwfox.dwrulerviewlibrary.view.DWRulerSeekbar;
import com.cydalin.R;
import com.cydalin.library.service.CacheProvider;
import com.cydalin.library.utils.DrawableUtils;
import com.cydalin.library.utils.MetadataUtils;
import com.cydalin.library.utils.ThreadUtils;
import com.cydalin.model.ExerciseActivity;
import com.cydalin.model.ExerciseCountDownTimer;
import com.cydalin.model.ExerciseRoutine;
import com.cydalin.model.ExerciseRoutineFactory;
import com.cydalin.model.ExerciseSection;
import com.cydalin.model.PlaylistDetails;
import com.cydalin.service.DrawableCache;
import com.cydalin.service.MediaPlayerService;

import flepsik.github.com.progress_ring.ProgressRingView;

import java.lang.reflect.Field;

public class ExerciseMainActivity extends AppCompatActivity {
    public static final String CALORIES = "calories";
    public static final String DURATION = "duration";
    public static final String DISTANCE = "distance";
    public static final String ORIENTATION = "orientation";
    public static final String ROUTINE_TYPE = "routineType";

    /**
     * Keys read by restoreState from this screen's private preferences: PROGRESS holds the
     * activity counter, PLAYLIST_LENGTH the number of URIs, and URI followed by an index each URI.
     */
    private static final String PROGRESS = "progress";
    private static final String ROUTINE = "routine";
    public static final String PLAY_LIST_DETAILS = "playListDetails";
    private static final String URI = "URI";
    private static final String PLAYLIST_LENGTH = "playListLength";
    private static final String ALLOW_VOICE_OVER = "allowVoiceOver";
    /**
     * Range of the ruler in minutes; MIN_VALUE is also the duration used when the user starts
     * without moving the ruler.
     */
    private static final int MIN_VALUE = 20,MAX_VALUE = 59;
    private static final String MESSAGE = "message";
    private static final String DESCRIPTION = "description";
    /**
     * One second in milliseconds: the step of both the start and resume countdowns and the
     * interval given to the workout timer.
     */
    private static final int POST_DELAY = 1000;
    /**
     * Built by initActivity on start, then rebuilt by initWorkout through resetUi(false); the
     * timer reads its total duration on every tick.
     */
    private ExerciseRoutine routine = null;
    private int routineType = -1;
    private ExerciseActivity activityInUse;
    private ExerciseSection sectionInUse;
    private ProgressBar activityProgress;
    private ImageView cadence, difficulty, sitStand, section;
    boolean firstActivityLoaded = false;
    /**
     * Index of the next activity to load within sectionInUse, not the current one: getNextActivity
     * reads it and then increments it.
     */
    private int activityCounter = -1;
    /**
     * Index into sections; starts at -1 and reaches 0 in resetUi before initWorkout reads
     * sections[sectionCounter].
     */
    private int sectionCounter = -1;
    private int overlayCounter = 0;
    private long workoutDuration;
    /**
     * A Boolean taken from the app metadata; canWePlayOverlays treats null the same as false.
     */
    private Boolean useOverlays;
    private ExerciseSection[] sections;
    private ExerciseCountDownTimer mCountDownTimer;
    private DWRulerSeekbar mDWRulerSeekbar;
    private ProgressRingView mProgressRingView;
    private TextView mTimeDisplayTextView;
    private TextView mRPMTextView;
    private boolean mIsExerciseActive;
    /**
     * Minutes chosen on the ruler, starting at the ruler's minimum.
     */
    private int mSelectedMinutes = MIN_VALUE;
    /**
     * Cache of drawables keyed by resource id, sized in onCreate and emptied in onDestroy.
     */
    private CacheProvider<Drawable> cacheProvider;
    private ImageView mExerciseLoadIcon;

    /**
     * Thread that runs the timer events that are posted
     */
    private HandlerThread timerThread;
    /**
     * Seconds of the workout elapsed, advanced by one per timer tick; activityEndTime is the sum
     * of the durations of the activities loaded so far.
     */
    private long time = 0;
    private long activityEndTime = 0;

    /**
     * Body of the workout timer: each run handles one second and then calls sendDelay for the next
     * tick, until time reaches the routine's total and the workout ends instead.
     */
    ThreadUtils.ControlledRunnable timerUpdater = new ThreadUtils.ControlledRunnable(POST_DELAY) {

        private void stopTimer() {
            ExerciseMainActivity.this.onFinish();
        }

        @Override
        public synchronized void run() {
            // With a total of 1200, ticks for time 0 to 1199 update the views, and the tick that
            // finds time at 1200 calls onFinish.
            if (time != routine.getTotalDuration()) {
                // activityEndTime holds the second at which the current activity ends, so
                // equality means it is time to advance; both start at 0, so the first tick loads
                // the first activity.
                if (time == activityEndTime) {
                    getNextActivity();
                }

                if (activityInUse != null) {
                    // Seconds done in the current activity, which ends at activityEndTime.
                    final int activityDone = (int) (activityInUse.getDuration() - (activityEndTime - time));
                    // Example: a 30 second activity loaded at time 0 sets activityEndTime to 30;
                    // at time 10 this gives 30 - (30 - 10) = 10 on a bar whose max is 30.
                    activityProgress.post(new Runnable() {
                        @Override
                        public void run() {
                            activityProgress.setProgress(activityDone);
                        }
                    });
                }

                // This runs on the background timer thread, so view updates are posted to the UI
                // thread instead of touching the views directly; they show this tick's second, read
                // here because time moves on before they run.
                final long elapsed = time;
                mProgressRingView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The float cast is needed; with long division the fraction would stay 0
                        // until the very end. Example: total 1200, elapsed 300 gives 1 - 900/1200 =
                        // 0.25.
                        mProgressRingView.setProgress(1.0f - (routine.getTotalDuration() - elapsed) / (float) routine.getTotalDuration());
                    }
                });

                mTimeDisplayTextView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Remaining seconds are scaled to milliseconds for formatTime; with a
                        // total of 1200 and elapsed 300 the text is 00:15:00.
                        mTimeDisplayTextView.setText(formatTime((routine.getTotalDuration() - elapsed) * 1000));
                    }
                });

                // Incremented only after elapsed was captured for the posted updates, so the next
                // tick handles the following second.
                time++;
                sendDelay();
            } else {
                stopTimer();
            }

        }
    };
    private boolean facebookAuthCallBack = false;
    private PlaylistDetails playList;

    /**
     * Ends the workout: stops the timer, media and cadence animation, then offers either to
     * repeat, which closes this screen and opens a fresh one, or to exit.
     */
    private void onFinish() {

        stopAllThreads();

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setIcon(R.drawable.popup_finished);
        alertDialog.setTitle(getResources().getString(R.string.routineComplete));
        alertDialog.setMessage(getResources().getString(R.string.routineCompleteMessage));

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.repeat), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // A fresh instance begins with mIsExerciseActive false, so nothing runs until
                // start is pressed again.
                Intent mainActivityIntent = new Intent(getApplicationContext(), ExerciseMainActivity.class);
                finish();

                startActivity(mainActivityIntent);
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                stopAllThreads();
                finish();
            }
        });
        alertDialog.show();
    }

    /**
     * Swap out the new RPM state in the UI and discard old drawables
     *
     * @param activity the current activity with the RPM info
     */
    private void updateActivity(final ExerciseActivity activity) {

        // Each view change is posted to that view, so this can be called from the timer thread; an
        // rpm value of 90 shows as 90 RPM.
        if (activity != null) {

            if(mRPMTextView != null) {
                mRPMTextView.post(new Runnable() {
                    @Override
                    public void run() {
                        mRPMTextView.setText(activity.getRpm().getValue() + " RPM");
                    }
                });
            }

            mExerciseLoadIcon.post(new Runnable() {
                @Override
                public void run() {
                    // Difficulty is a drawable resource id, matched against the ten difficulty
                    // drawables: 1 to 3 show the light load rider, 4 to 6 medium, 7 to 10 high,
                    // and any other id leaves the icon unchanged.
                    switch (activity.getDifficulty()) {
                        case R.drawable.difficulty_1:
                        case R.drawable.difficulty_2:
                        case R.drawable.difficulty_3:
                            mExerciseLoadIcon.setImageResource(R.drawable.ic_cycle_rider_light_load);
                            break;
                        case R.drawable.difficulty_4:
                        case R.drawable.difficulty_5:
                        case R.drawable.difficulty_6:
                            mExerciseLoadIcon.setImageResource(R.drawable.ic_cycle_rider_medium_load);
                            break;
                        case R.drawable.difficulty_7:
                        case R.drawable.difficulty_8:
                        case R.drawable.difficulty_9:
                        case R.drawable.difficulty_10:
                            mExerciseLoadIcon.setImageResource(R.drawable.ic_cycle_rider_high_load);
                            break;
                    }
                }
            });


            if (difficulty != null) {
                difficulty.post(new Runnable() {
                    @Override
                    public void run() {
                        difficulty.setBackgroundDrawable(cacheProvider.get(getApplicationContext(), activity.getDifficulty()));
                    }
                });
            }
            if (sitStand != null) {
                sitStand.post(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.isOutOfSaddle()) {
                            sitStand.setBackgroundResource(R.drawable.bike_stand);
                        } else {
                            sitStand.setBackgroundResource(R.drawable.bike_sit);
                        }
                    }
                });
            }
            if (cadence != null) {
                // The old cadence animation is stopped before it is replaced. The new drawable is
                // taken from activityInUse, not the parameter, and is then started. Both casts
                // need the cached cadence drawables to be AnimationDrawable instances.
                cadence.post(new Runnable() {
                    @Override
                    public void run() {
                        ((AnimationDrawable) cadence.getBackground()).stop();
                        cadence.setBackgroundDrawable(null);
                        cadence.setBackgroundDrawable(cacheProvider.get(getApplicationContext(), activityInUse.getRpm().getResourceId()));
                        ((AnimationDrawable) cadence.getBackground()).start();
                    }
                });
            }
        }
    }

    /**
     * Runs only when the screen comes back after being stopped; a workout paused by onPause
     * resumes once the countdown ends.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (mIsExerciseActive) {
            callRestart(showCountdownDialog());
        }
    }

    /**
     * Reload the UI fields and the workout state
     *
     * @param updateButtons if false, the workout is rebuilt
     */
    private void resetUi(boolean updateButtons) {

        // Views are looked up again on each call, and recreateDrawables resets the cadence and
        // difficulty backgrounds on the calling thread.
        mRPMTextView = findViewById(R.id.textView_rpm);
        activityProgress = findViewById(R.id.progressBar);

        recreateDrawables();

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // No saved state means routine type 1 and the duration converted from minutes to seconds
        // (30 min gives 1800); a rebuilt workout moves sectionCounter from -1 to 0 so initWorkout
        // can index sections[0], while a resumed one keeps the section in use.
        if (preferences.getAll().isEmpty()) {
            routineType = 1;
            workoutDuration = mSelectedMinutes * 60;
            if (!updateButtons) {
                sectionCounter++;
            }
        } else {
            // Saved state restores only the activity counter and the routine type; sectionCounter
            // and workoutDuration keep what they held.
            restoreState(preferences);
        }

        if (!updateButtons) {
            // Only the start path rebuilds the routine. The resume path keeps routine, counters
            // and activityEndTime, so the timer picks up where it paused.
            initWorkout(workoutDuration, routineType);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hardware volume keys adjust music while this screen is in front; onPause and onDestroy
        // hand them back to the default stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Counts down on the dialog and then starts the workout. With progress starting at 6, the
     * steps show 5, 4, 3, 2 and 1, one second apart. On the step that shows 1 the dialog is
     * dismissed, the workout is rebuilt through resetUi(false), the first activity's views are
     * set, and the timer, media and animation start.
     */
    private void callStart(final ProgressDialog progressDialog) {
        Runnable progressCountDown = new Runnable() {

            // The Handler is created when this object is constructed, on the UI thread, and
            // the first run is called there too, so every step of the countdown runs on the UI
            // thread, which alone may touch the dialog.
            private Handler progressHandler = new Handler();
            private int progress = 6;

            public void run() {
                // A screen destroyed during the countdown, as on rotation, starts no workout.
                if (ExerciseMainActivity.this.isDestroyed()) return;
                progress--;

                progressDialog.setMessage(getResources().getString(R.string.startIn) + " " + progress);
                // Each step posts the next one before the check, so the final step must remove
                // that pending post to end the countdown.
                progressHandler.postDelayed(this, POST_DELAY);
                if (progress == 1) {
                    progressDialog.dismiss();
                    progressHandler.removeCallbacks(this);
                    resetUi(false);
                    updateActivity(activityInUse);
                    startAllThreads();
                }
            }
        };
        // The first step runs at once, so 5 appears as soon as the dialog does.
        progressCountDown.run();
    }

    /**
     * Overlays play only for an activity whose audio source is positive and only when the metadata
     * flag is exactly true.
     */
    private boolean canWePlayOverlays(Boolean useOverlays) {
        return activityInUse.getAudioSource() > 0 && Boolean.TRUE.equals(useOverlays);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Build the first routine flow
     *
     * @param workoutDuration the duration of the workout
     */
    public void initWorkout(long workoutDuration, int routineType) {

        // Rebuilds the routine for the given seconds and type and rewinds activity tracking.
        // activityEndTime at 0 matches a timer time of 0, so the next tick loads an activity.
        // sectionCounter is not reset here and must already be a valid index into the new
        // sections, or the array access throws.
        routine = ExerciseRoutineFactory.INSTANCE.build(workoutDuration, routineType);
        activityCounter = 0;
        sections = routine.getSections();
        activityEndTime = 0;
        sectionInUse = sections[sectionCounter];
    }

    @Override
    public void onBackPressed() {

        // While a workout runs, back opens a choice instead of leaving. Restart stops everything
        // and opens a fresh screen, exit stops and closes, and resume only closes the dialog while
        // the timer keeps running.
        if (mIsExerciseActive) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setIcon(R.drawable.popup_finished);
            alertDialog.setTitle(getResources().getString(R.string.exit));
            alertDialog.setMessage(getResources().getString(R.string.reallyExit));

            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.restart), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    stopAllThreads();
                    Intent mainActivityIntent = new Intent(getApplicationContext(), ExerciseMainActivity.class);
                    finish();
                    startActivity(mainActivityIntent);
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    stopAllThreads();
                    finish();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.resume), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Just dismiss the dialog
                }
            });
            alertDialog.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.activity_exercise);

        // Prepare the bitmap cache
        if (cacheProvider == null) {
            // The memory class is the per-app heap limit in megabytes; an eighth of it, in bytes,
            // sizes the cache, so 128 gives 16777216.
            final ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // work out 1/8th of the available memory for this bitmap cache
            final int cacheSize = 1024 * 1024 * am.getMemoryClass() / 8;
            cacheProvider = new DrawableCache<>(cacheSize);
        }

        // True is the value kept when the metadata lookup throws NameNotFoundException; a found
        // value replaces it.
        useOverlays = true;
        try {
            useOverlays = (Boolean) MetadataUtils.getMetaData(ALLOW_VOICE_OVER, getApplicationContext());
        } catch (PackageManager.NameNotFoundException e) {
        }

        // With a playlist, its URI content is handed to the media player service; without one, the
        // service is set up with null content.
        if (playList != null) {
            // Init the MediaPlayer
            MediaPlayerService.getInstance(this, playList.getUriContent(), 0);
        } else {
            MediaPlayerService.getInstance(this, null, 0);
        }

        activityEndTime = 0;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mTimeDisplayTextView = findViewById(R.id.textView_countdown);
        mExerciseLoadIcon = findViewById(R.id.imageView_exercise_load_icon);

        mDWRulerSeekbar = findViewById(R.id.rulerSeekbar);
        // The ruler limits the choice to 20 to 59 minutes. A released value updates
        // mSelectedMinutes and the clock, so 45 shows 00:45:00; the fixed zero hour fits this
        // range.
        mDWRulerSeekbar.setMinMaxValue(MIN_VALUE, MAX_VALUE)
            .setDWRulerSeekbarListener(new DWRulerSeekbar.OnDWSeekBarListener() {
                @Override
                public void onStopSeekbarValue(int value) {

                    mSelectedMinutes = value;

                    String hms = String.format("00:%02d:00", value);

                    mTimeDisplayTextView.setText(hms);

                }
            });

        final Button startButton = findViewById(R.id.button_start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // First press: the ruler listener is removed so the ruler no longer changes the
                // clock, a routine is built from the chosen minutes, the cache is loaded, and the
                // countdown begins. mIsExerciseActive turns true right after the first countdown
                // step has run.
                if (!mIsExerciseActive) {

                    mDWRulerSeekbar.setDWRulerSeekbarListener(null);
                    initActivity();

                    final ProgressDialog progressDialog = showCountdownDialog();

                    cacheProvider.loadCache(getApplicationContext());

                    callStart(progressDialog);
                    mIsExerciseActive = true;
                    startButton.setText(ExerciseMainActivity.this.getResources().getString(R.string.stop));

                    // Keep the screen on during the workout
                    ExerciseMainActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                } else {
                    // Second press acts as stop: everything stops and this screen is replaced by a
                    // fresh instance.
                    stopAllThreads();

                    ExerciseMainActivity.this.finish();
                    startActivity(new Intent(ExerciseMainActivity.this, ExerciseMainActivity.class));
                }
            }
        });

        mProgressRingView = findViewById(R.id.progressRingView);

        ImageButton infoButton = findViewById(R.id.imageButton_info);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens IntroGUI on top; a running workout is paused by onPause and resumed after
                // a countdown when this screen restarts.
                Intent moveToIntroGUIIntent = new Intent(getApplicationContext(), IntroGUI.class);
                startActivity(moveToIntroGUIIntent);
            }
        });

        initAd();
    }

    /**
     * Shown at once and returned, so callStart or callRestart can write the countdown into its
     * message and dismiss it.
     */
    private ProgressDialog showCountdownDialog() {
        final ProgressDialog progressDialog = new ProgressDialog(ExerciseMainActivity.this);
        progressDialog.setIcon(R.drawable.popup_finished);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The countdown dialog cannot be dismissed, so the user cannot skip the delay before
        // the workout starts or resumes.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        return progressDialog;
    }

    private int mAdProviderIndex;
    private void initAd(){

        // The provider index lives in the app's default preferences and so persists across
        // launches. Index 0 requests an ad from the Ads SDK, 1 shows an AppLovin interstitial, and
        // any other value shows none.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mAdProviderIndex = sharedPreferences.getInt("mAdProviderIndex", 0);

        switch (mAdProviderIndex){
            case 0:
                // The listener callbacks are empty, so ad events have no effect on the workout.
                Ads.setAdListener(new AdListener() {
                    @Override
                    public void onAdReady() {

                    }

                    @Override
                    public void onAdError() {

                    }

                    @Override
                    public void onAdClose() {

                    }

                    @Override
                    public void onBannerClick() {

                    }

                    @Override
                    public void onNoAd() {

                    }
                });
                Ads.requestAd(ExerciseMainActivity.this);

                break;
            case 1:
                AppLovinInterstitialAdDialog interstitialAd = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(getApplicationContext()), getApplicationContext());
                interstitialAd.setAdLoadListener(new AppLovinAdLoadListener() {
                    @Override
                    public void adReceived(AppLovinAd appLovinAd) {

                    }

                    @Override
                    public void failedToReceiveAd(int i) {
                    }
                });
                interstitialAd.setAdDisplayListener(new AppLovinAdDisplayListener() {
                    @Override
                    public void adDisplayed(AppLovinAd appLovinAd) {

                    }

                    @Override
                    public void adHidden(AppLovinAd appLovinAd) {

                    }
                });
                interstitialAd.setAdClickListener(new AppLovinAdClickListener() {
                    @Override
                    public void adClicked(AppLovinAd appLovinAd) {

                    }
                });
                interstitialAd.show();
                break;
            default:break;
        }

        // The next launch uses the other provider: 0 saves 1 and 1 saves 0, while a stored 5 shows
        // nothing and saves 0. commit writes synchronously, blocking the caller until the write is
        // done.
        mAdProviderIndex++;
        mAdProviderIndex %= 2;
        sharedPreferences.edit().putInt("mAdProviderIndex", mAdProviderIndex).commit();

    }

    private SparseArray<String> appLovinErrors = new SparseArray<>();
    /**
     * On the first call, builds a code-to-text table by reflection from the fields of
     * AppLovinErrorCodes, turning a field named SOME_ERROR into "some error"; later calls reuse
     * the table.
     */
    private String getErrorDescription(int nErrorCode){

        if(appLovinErrors.size() == 0){
            try {
                for (Field field : AppLovinErrorCodes.class.getDeclaredFields()) {
                    String strErrorText = field.getName().toLowerCase().replace("_", " ");
                    // Field.get(null) reads a static field's value. A field whose value is not an
                    // Integer throws, and the catches below keep the entries added before it. If
                    // the table is still empty, the next call tries again.
                    appLovinErrors.put((Integer) field.get(null), strErrorText);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        // A code with no entry gives null.
        return appLovinErrors.get(nErrorCode);
    }

    /**
     * Reset DWRulerSeekbar listener
     */
    private void setDWRulerSeekbarListener() {
        // Puts back the same listener that onCreate installs, so the ruler again sets
        // mSelectedMinutes and the clock.
        mDWRulerSeekbar.setDWRulerSeekbarListener(new DWRulerSeekbar.OnDWSeekBarListener() {
            @Override
            public void onStopSeekbarValue(int value) {

                mSelectedMinutes = value;
                String hms = String.format("00:%02d:00", value);
                mTimeDisplayTextView.setText(hms);

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A workout still running, as on rotation, ends with the screen, and its timer thread too.
        stopAllThreads();
        if (timerThread != null) timerThread.quitSafely();
        // Background drawables are detached from the layout's views and the cache is emptied; then
        // the volume keys go back to the default stream.
        DrawableUtils.unbindDrawables(findViewById(R.id.mainView));
        cacheProvider.invalidate();

        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    /**
     * Countdown to allow the users to get themselves ready before resuming
     *
     * @param progressDialog the displayed dialog element to warn the user
     */
    public void callRestart(final ProgressDialog progressDialog) {
        // Same countdown as callStart, with the restart message, but it keeps the workout:
        // resetUi(true) only reloads views and drawables, and the paused timer, media and
        // animation resume.
        Runnable progressCountDown = new Runnable() {

            private Handler progressHandler = new Handler();
            private int progress = 6;

            public void run() {
                // A screen destroyed during this countdown resumes nothing.
                if (ExerciseMainActivity.this.isDestroyed()) return;
                progress--;

                progressDialog.setMessage(getResources().getString(R.string.restartIn) + " " + progress);
                progressHandler.postDelayed(this, POST_DELAY);
                if (progress == 1) {
                    progressDialog.dismiss();
                    progressHandler.removeCallbacks(this);
                    resetUi(true);
                    updateActivity(activityInUse);
                    unpauseAllThreads();
                }
            }
        };
        progressCountDown.run();
    }

    private void restoreState(SharedPreferences preferences) {
        // When a key is missing, the counter defaults to 0 and the routine type to -1.
        activityCounter = preferences.getInt(PROGRESS, 0);
        routineType = preferences.getInt(ROUTINE_TYPE, -1);

        int playListSize = preferences.getInt(PLAYLIST_LENGTH, 0);
        for (int index = 0; index > playListSize; index++) {
            playList.addContent(preferences.getString(URI + index, ""));
        }
    }

    private void initActivity() {

        // 45 minutes gives 2700 seconds. If no value was picked, mSelectedMinutes keeps the ruler's
        // lowest value. Routine type is always 1 here.
        routine = ExerciseRoutineFactory.INSTANCE.build(mSelectedMinutes * 60L, 1);
    }

    @Override
    protected void onPause() {
        // Leaving the screen pauses a running workout; onRestart resumes it after a countdown.
        super.onPause();
        if (mIsExerciseActive) {
            pauseAllThreads();
        }

        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    /**
     * Move to the next section based on the workout progress
     */
    private void getNextSection() {

        // On the last section nothing changes, so the final activity stays current until the timer
        // reaches the total. Otherwise the next section starts at its first activity through
        // getNextActivity, and a null section loads nothing on this tick.
        if (sections.length - 1 != sectionCounter) {
            sectionCounter++;
            sectionInUse = sections[sectionCounter];
            if (sectionInUse != null) {
                activityCounter = 0;
                getNextActivity();
            }
        }
    }

    private void getNextActivity() {

        // Loads the current section's next activity while one is left; otherwise control passes to
        // getNextSection, which may call back here with activityCounter at 0. Example: durations
        // of 30 then 45 give activityEndTime 30 at time 0 and 75 at time 30.
        if (sectionInUse != null && activityCounter < sectionInUse.getActivities().length) {

            activityInUse = sectionInUse.getActivities()[activityCounter];

            if (canWePlayOverlays(useOverlays)) {
                MediaPlayerService.playOverlay(activityInUse.getAudioSource());
            }
            // activityEndTime grows by each duration, so it stays the running total that the timer
            // compares against time.
            activityEndTime = activityEndTime + activityInUse.getDuration();
            activityCounter++;
            overlayCounter++;

            updateActivity(activityInUse);

            // The bar is reset on the UI thread and its max set to the new duration, matching the
            // seconds-done value the timer posts.
            if (activityProgress != null) {
                activityProgress.post(new Runnable() {
                    @Override
                    public void run() {
                        activityProgress.setProgress(0);
                        activityProgress.setMax(activityInUse.getDuration());

                    }
                });
            }

        } else {
            getNextSection();
        }
    }

    /**
     * Splits milliseconds into hours, minutes and seconds, each padded to two digits and with
     * fractions of a second dropped: 3723000 gives 01:02:03 and 1500000 gives 00:25:00.
     */
    public static String formatTime(long millis) {
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        seconds = seconds % 60;
        minutes = minutes % 60;
        hours = hours % 60;
        String secondsD = String.valueOf(seconds);
        String minutesD = String.valueOf(minutes);
        String hoursD = String.valueOf(hours);
        if (seconds < 10) secondsD = "0" + seconds;
        if (minutes < 10) minutesD = "0" + minutes;
        if (hours < 10) hoursD = "0" + hours;
        return hoursD + ":" + minutesD + ":" + secondsD;
    }

    private void startAllThreads() {
        // The HandlerThread running timerUpdater is kept so its looper can be quit when the screen
        // is destroyed.
        timerThread = ThreadUtils.runTaskInBackground(timerUpdater);
        // Media starts together with the timer; the cadence animation is started on the UI thread
        // through a post.
        MediaPlayerService.start();
        if (cadence != null) {
            cadence.post(new Runnable() {
                @Override
                public void run() {
                    ((AnimationDrawable) cadence.getBackground()).start();
                }
            });
        }
    }

    /**
     * Pauses rather than stops the timer, so time and activityEndTime are kept for
     * unpauseAllThreads.
     */
    private void pauseAllThreads() {
        timerUpdater.pause();
        MediaPlayerService.pause();
        if (cadence != null) {
            cadence.post(new Runnable() {
                @Override
                public void run() {
                    ((AnimationDrawable) cadence.getBackground()).stop();
                }
            });
        }
    }

    private void unpauseAllThreads() {
        timerUpdater.unpause();
        MediaPlayerService.resume();
        if (cadence != null) {
            cadence.post(new Runnable() {
                @Override
                public void run() {
                    ((AnimationDrawable) cadence.getBackground()).start();
                }
            });
        }
    }

    /**
     * Used on every ending path: the finish dialog, both leaving choices of the back dialog, the
     * stop press and onDestroy.
     */
    private void stopAllThreads() {
        timerUpdater.stop();
        MediaPlayerService.stop();
        if (cadence != null) {
            cadence.post(new Runnable() {
                @Override
                public void run() {
                    ((AnimationDrawable) cadence.getBackground()).stop();
                }
            });
        }
    }

    /**
     * Runs on the calling thread, unlike updateActivity, and sets backgrounds straight from the
     * cache. It uses the current activity's cadence and difficulty drawables, or key 0 and
     * difficulty_4 before any activity is loaded. Each background is cleared before it is set.
     */
    public void recreateDrawables() {

        if (cadence != null) {
            cadence.setBackgroundDrawable(null);
            if (activityInUse != null) {
                cadence.setBackgroundDrawable(cacheProvider.get(getApplicationContext(), activityInUse.getRpm().getResourceId()));
            } else {
                cadence.setBackgroundDrawable(cacheProvider.get(getApplicationContext(), 0));
            }
        }
        if (difficulty != null) {
            difficulty.setBackgroundDrawable(null);
            if (activityInUse != null) {
                difficulty.setBackgroundDrawable(cacheProvider.get(getApplicationContext(), activityInUse.getDifficulty()));
            } else {
                difficulty.setBackgroundDrawable(cacheProvider.get(getApplicationContext(), R.drawable.difficulty_4));
            }
        }
    }
}
