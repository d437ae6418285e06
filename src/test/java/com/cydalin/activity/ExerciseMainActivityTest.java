/*
 * Drives the workout screen under Robolectric through its start countdown, a second-by-second
 * ride, its dialogs and its lifecycle. Each test gets a fresh, resumed screen from open(). start()
 * and comeBack() step the five-second countdown dialog on the main looper. ride() then moves the
 * shadowed clock one second at a time with tick(), idling the timer thread's looper before the
 * main one so each tick's view update lands in the same step. The field second carries the ride's
 * position across calls, so ride(300) followed by ride(1200) continues rather than restarts.
 * Private state such as the timer thread and the drawable cache is read by reflection.
 */
package com.cydalin.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydalin.R;
import com.cydalin.model.ExerciseActivity;
import com.cydalin.model.ExerciseRoutine;
import com.cydalin.model.ExerciseRoutineFactory;
import com.cydalin.model.ExerciseSection;
import com.cydalin.service.MediaPlayerService;
import com.tistory.dwfox.dwrulerviewlibrary.view.DWRulerSeekbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import flepsik.github.com.progress_ring.ProgressRingView;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExerciseMainActivityTest {
    /**
     * Built as a 20-minute ride: 1200 / 5 = 240 s of warm-up in two 120 s steps and 1200 / 10 =
     * 120 s of cool-down. The remaining 840 s of intervals are two 300 s cycles of the four-step
     * pattern, then 60, 90 and a last step cut from 90 to 30.
     */
    private final ExerciseRoutine routine = ExerciseRoutineFactory.INSTANCE.build(1200, 1);
    /**
     * Kept so that tests can pause, stop, restart and destroy the screen after open() has resumed
     * it.
     */
    private ActivityController<ExerciseMainActivity> controller;
    private ExerciseMainActivity screen;
    /** The workout second the screen is to show next. */
    private int second;

    @Before
    public void open() {
        controller = Robolectric.buildActivity(ExerciseMainActivity.class).setup();
        screen = controller.get();
    }

    private <T extends View> T view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * The stop-tracking call stands in for the end of a drag, after which the countdown is
     * expected to show the picked minutes.
     */
    private void pick(int minutes) {
        DWRulerSeekbar ruler = view(R.id.rulerSeekbar);
        ruler.setProgress(minutes);
        ruler.onStopTrackingTouch(ruler);
    }

    /** Presses Start and sees the countdown through to the workout's first second. */
    private void start() {
        countdown(R.string.startIn, () -> view(R.id.button_start).performClick());
    }

    /** Comes back to the screen and sees the countdown through. */
    private void comeBack() {
        countdown(R.string.restartIn, controller::restart);
    }

    /**
     * The trigger and the first read of the dialog happen together, so the dialog checked is the
     * one this trigger opened. The message then counts 5, 4, 3 and 2, with one second of
     * main-looper time after each, and after the fourth second the dialog must be gone.
     */
    private void countdown(int label, Runnable trigger) {
        ProgressDialog dialog;
        // the first step reads the resources, so a step on a thread of its own would wait here
        synchronized (screen.getAssets()) {
            trigger.run();
            dialog = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(screen.getString(label) + " 5", String.valueOf(shadowOf(dialog).getMessage()));
        }
        // The test requires that the countdown dialog cannot be cancelled by the user.
        assertFalse(shadowOf(dialog).isCancelable());
        for (int n = 5; n >= 2; n--) {
            assertEquals(screen.getString(label) + " " + n, String.valueOf(shadowOf(dialog).getMessage()));
            // holding the timer keeps its first tick from racing the UI thread
            synchronized (ReflectionHelpers.getField(screen, "timerUpdater")) {
                ShadowLooper.idleMainLooper(1, SECONDS);
            }
        }
        assertFalse(dialog.isShowing());
        // With the dialog gone the workout is running; sync() lets second 0 reach the views, and
        // ride() checks that second without ticking.
        sync();
    }

    /** Lets the timer thread, then the UI thread, run what is due. */
    private void sync() {
        // The field stays null until a workout starts, so sync() also works on an idle screen. The
        // timer's looper runs first, so whatever it posts is queued before the main looper is
        // idled.
        HandlerThread timer = ReflectionHelpers.getField(screen, "timerThread");
        if (timer != null) {
            shadowOf(timer.getLooper()).idle();
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Moves the clock a second on; the UI thread waits until the timer's tick is done. */
    private void tick() {
        // The shadowed clock moves only when told to, so each call is exactly one workout second.
        ShadowSystemClock.advanceBy(1, SECONDS);
        sync();
    }

    /** Rides up to the given second, checking each second's display against the routine. */
    private void ride(int until) {
        // Starting from the field rather than from zero lets a later call continue the ride;
        // second 0 is not ticked because the countdown already ends on it.
        for (; second < until; second++) {
            if (second > 0) {
                tick();
            }
            // Adds each activity's length to start until the second falls inside one. At second
            // 250 it passes the two 120 s warm-up steps, so start is 240 and current is the first
            // interval step, RPM_100 at difficulty_7, 10 seconds in.
            int start = 0;
            ExerciseActivity current = null;
            find:
            for (ExerciseSection section : routine.getSections()) {
                for (ExerciseActivity activity : section.getActivities()) {
                    current = activity;
                    if (second < start + activity.getDuration()) {
                        break find;
                    }
                    start += activity.getDuration();
                }
            }
            assertEquals(current.getRpm().getValue() + " RPM", text(R.id.textView_rpm));
            assertLoadIcon(current.getDifficulty());
            ProgressBar bar = view(R.id.progressBar);
            // The progress bar spans only the current step and reads the seconds spent in it.
            assertEquals(current.getDuration(), bar.getMax());
            assertEquals(second - start, bar.getProgress());
            // The countdown shows what is left of the whole workout: at second 300 that is 900 000
            // ms, "00:15:00", and the ring reads 300 / 1200 = 0.25.
            assertEquals(ExerciseMainActivity.formatTime((1200 - second) * 1000L), text(R.id.textView_countdown));
            assertEquals(second / 1200f, ((ProgressRingView) view(R.id.progressRingView)).getProgress(), 1e-6);
        }
    }

    /** Gives the screen a one-track playlist; returns the players made from here on, the music first. */
    private List<ShadowMediaPlayer> withMusic() {
        // Every source reports a length of 60 000 ms so that the shadow players can be prepared,
        // and the listener records each player made afterwards, in creation order.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // A new service instance stops the music of any earlier one, so the screen has this single
        // track to play.
        MediaPlayerService.getInstance(screen, Collections.singletonList("file:///music/track.mp3"), 0);
        return players;
    }

    /** Light load for difficulty 1 to 3, medium for 4 to 6, high for 7 to 10. */
    private void assertLoadIcon(int difficulty) {
        // The band comes from the resource's entry name, so difficulty_7 gives level 7 and the
        // high-load icon.
        int level = Integer.parseInt(screen.getResources().getResourceEntryName(difficulty).substring("difficulty_".length()));
        int icon = level <= 3 ? R.drawable.ic_cycle_rider_light_load
                : level <= 6 ? R.drawable.ic_cycle_rider_medium_load : R.drawable.ic_cycle_rider_high_load;
        assertEquals(icon, shadowOf(((ImageView) view(R.id.imageView_exercise_load_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void opensWithEveryViewShown() {
        assertEquals("Indoor Cycling Workout", screen.getSupportActionBar().getTitle());
        for (int id : new int[]{R.id.toolbar, R.id.rulerSeekbar, R.id.textView_countdown, R.id.button_start,
                R.id.imageButton_info, R.id.imageView_exercise_load_icon, R.id.textView_rpm,
                R.id.progressRingView, R.id.progressBar}) {
            assertTrue(view(id).isShown());
        }
        DWRulerSeekbar ruler = view(R.id.rulerSeekbar);
        // The ruler bounds the workout length at 20 to 59 minutes.
        assertEquals(20, ruler.getMin());
        assertEquals(59, ruler.getMax());
        assertEquals("Start", text(R.id.button_start));
    }

    @Test
    public void formatTimePadsHoursMinutesAndSeconds() {
        // 3 723 000 ms is 3723 s, that is one hour, two minutes and three seconds, each padded to
        // two digits.
        assertEquals("01:02:03", ExerciseMainActivity.formatTime(3_723_000));
    }

    @Test
    public void theLoadIconFollowsTheDifficultyBand() {
        // Going from the top down crosses the bands at 6 and at 3, so an icon left over from the
        // previous step would fail the check.
        for (int level = 10; level >= 1; level--) {
            int difficulty = screen.getResources().getIdentifier("difficulty_" + level, "drawable", screen.getPackageName());
            // updateActivity is private, so it is called by reflection with a 60 s RPM_80 activity
            // that varies only in difficulty. The main looper is then idled, so a posted view
            // update runs before the check.
            ReflectionHelpers.callInstanceMethod(screen, "updateActivity", ReflectionHelpers.ClassParameter.from(
                    ExerciseActivity.class, new ExerciseActivity(ExerciseActivity.Rpm.RPM_80, difficulty, false, 0, 60)));
            shadowOf(getMainLooper()).idle();
            assertLoadIcon(difficulty);
        }
    }

    @Test
    public void stoppingOnTheRulerPicksTheMinutes() {
        pick(45);
        // 45 minutes, shown as hours, minutes and seconds.
        assertEquals("00:45:00", text(R.id.textView_countdown));
    }

    @Test
    public void runsAWorkoutThroughEverySectionToTheEnd() {
        // the ruler is left at its lowest value, 20 minutes
        start();
        // Once riding, the button reads Stop and the window keeps the display on.
        assertEquals("Stop", text(R.id.button_start));
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ride(1200);
        // ride(1200) shows seconds 0 to 1199; this extra tick passes the end and brings up the
        // completion dialog.
        tick();
        AlertDialog finished = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Routine complete", String.valueOf(shadowOf(finished).getTitle()));
        // The negative choice must close the screen without opening another.
        finished.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        sync();
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void playsVoiceOverCuesAndTheMusicWithTheWorkout() {
        // Set up before start(), so that both the music player and the voice-over overlay are
        // recorded.
        List<ShadowMediaPlayer> players = withMusic();
        pick(20);
        start();
        ShadowMediaPlayer music = players.get(0);
        assertEquals("file:///music/track.mp3", music.getSourceUri().toString());
        // The warm-up's first step carries R.raw.warm_up, so its overlay is the second player
        // created, and it plays together with the music.
        assertEquals(R.raw.warm_up, players.get(1).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, music.getState());
        // Leaving pauses the music player rather than releasing it, and coming back resumes that
        // same player.
        controller.pause().stop();
        assertEquals(ShadowMediaPlayer.State.PAUSED, music.getState());
        comeBack();
        assertEquals(ShadowMediaPlayer.State.STARTED, music.getState());
        // Stop during a ride releases the music player, which the shadow reports as END.
        view(R.id.button_start).performClick();
        assertEquals(ShadowMediaPlayer.State.END, music.getState());
    }

    @Test
    public void stopEndsTheWorkoutAndOpensAFreshScreen() {
        pick(20);
        start();
        ride(3);
        // Three seconds in, Stop finishes this screen and starts a new one of the same class.
        view(R.id.button_start).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(ExerciseMainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        tick();
        // 00:19:58 is second 2, with 1198 s left, still shown after a further tick, so the
        // finished screen counts no further.
        assertEquals("00:19:58", text(R.id.textView_countdown));
    }

    @Test
    public void backAsksDuringAWorkoutAndLeavesWhenIdle() {
        pick(20);
        start();
        // During a workout, back opens a dialog with Restart and Exit. Its negative button
        // dismisses it and the ride goes on, which ride(3) confirms from second 0.
        screen.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Restart", ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Exit", ask.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(ask.isShowing());
        assertFalse(screen.isFinishing());
        ride(3);

        // A screen with no workout running finishes on back without asking.
        ExerciseMainActivity idle = Robolectric.buildActivity(ExerciseMainActivity.class).setup().get();
        idle.onBackPressed();
        assertTrue(idle.isFinishing());
    }

    @Test
    public void leavingPausesTheWorkoutAndComingBackResumesIt() {
        pick(20);
        start();
        ride(300);
        // ride(300) ends showing second 299. Five ticks while the screen is stopped must leave
        // both the countdown ("00:15:01") and the ring at that second.
        controller.pause().stop();
        for (int i = 0; i < 5; i++) {
            tick();
        }
        assertEquals(ExerciseMainActivity.formatTime((1200 - 299) * 1000L), text(R.id.textView_countdown));
        assertEquals(299 / 1200f, ((ProgressRingView) view(R.id.progressRingView)).getProgress(), 1e-6);
        // The restart countdown runs first, then the ride goes on from second 300 to the end.
        comeBack();
        ride(1200);
        tick();
        AlertDialog finished = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Routine complete", String.valueOf(shadowOf(finished).getTitle()));
        assertEquals("Repeat", finished.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Repeat finishes this screen and opens a fresh one.
        finished.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        sync();
        assertTrue(screen.isFinishing());
        assertEquals(ExerciseMainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void infoOpensTheIntroduction() {
        // The info button must start IntroGUI, and the first child of that screen's content root
        // must show the intro text.
        view(R.id.imageButton_info).performClick();
        Intent intro = shadowOf(screen).getNextStartedActivity();
        assertEquals(IntroGUI.class.getName(), intro.getComponent().getClassName());
        IntroGUI introGUI = Robolectric.buildActivity(IntroGUI.class, intro).setup().get();
        TextView text = (TextView) ((ViewGroup) introGUI.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(introGUI.getString(R.string.intro), text.getText().toString());
    }

    @Test
    public void eachScreenAlternatesTheAdProvider() {
        // The screen from open() leaves 1 and one more screen leaves 0, so each screen created
        // flips the stored index.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(screen).getInt("mAdProviderIndex", -1));
        Robolectric.buildActivity(ExerciseMainActivity.class).setup();
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(screen).getInt("mAdProviderIndex", -1));
    }

    @Test
    public void drawablesVolumeKeysMusicAndTimerFollowTheScreen() throws InterruptedException {
        // The volume keys control music volume while the screen is resumed and go back to the
        // default once it pauses.
        assertEquals(AudioManager.STREAM_MUSIC, screen.getVolumeControlStream());
        List<ShadowMediaPlayer> players = withMusic();
        pick(20);
        start();
        LruCache<?, ?> cache = ReflectionHelpers.getField(screen, "cacheProvider");
        // Starting a workout fills the drawable cache.
        assertTrue(cache.size() > 0);
        controller.pause();
        assertEquals(AudioManager.USE_DEFAULT_STREAM_TYPE, screen.getVolumeControlStream());
        // Read before destroy, because the test later waits on this thread itself.
        HandlerThread timer = ReflectionHelpers.getField(screen, "timerThread");
        controller.stop().destroy();
        // Destroy must empty the cache, strip the main view of its children, release the music and
        // let the timer thread end within five seconds.
        assertEquals(0, cache.size());
        assertEquals(0, ((ViewGroup) view(R.id.mainView)).getChildCount());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        timer.join(5000);
        assertFalse(timer.isAlive());
    }

    @Test
    public void aScreenDestroyedDuringTheCountdownStartsNoWorkout() {
        // Destroyed during the countdown and then given the countdown's full five seconds, the
        // screen must never create its timer thread.
        view(R.id.button_start).performClick();
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper(5, SECONDS);
        assertNull(ReflectionHelpers.getField(screen, "timerThread"));
    }
}
