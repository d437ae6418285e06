package com.cydalin.model;

import com.cydalin.R;

import java.util.ArrayList;
import java.util.List;

import static com.cydalin.model.ExerciseActivity.Rpm.RPM_100;
import static com.cydalin.model.ExerciseActivity.Rpm.RPM_60;
import static com.cydalin.model.ExerciseActivity.Rpm.RPM_80;

public enum ExerciseRoutineFactory {
    INSTANCE;

    private static final ExerciseActivity[] WARM_UP = {
            new ExerciseActivity(RPM_80, R.drawable.difficulty_2, false, 0, 120),
            new ExerciseActivity(RPM_80, R.drawable.difficulty_3, false, 0, 120)};
    private static final ExerciseActivity[] INTERVAL = {
            new ExerciseActivity(RPM_100, R.drawable.difficulty_7, false, 0, 60),
            new ExerciseActivity(RPM_80, R.drawable.difficulty_5, false, 0, 90),
            new ExerciseActivity(RPM_60, R.drawable.difficulty_9, true, 0, 60),
            new ExerciseActivity(RPM_80, R.drawable.difficulty_4, false, 0, 90)};
    private static final ExerciseActivity[] COOL_DOWN = {
            new ExerciseActivity(RPM_60, R.drawable.difficulty_1, false, 0, 120)};

    /**
     * Build a routine whose activities last exactly the given time
     *
     * @param seconds     the length of the workout
     * @param routineType 1, the interval ride: a fifth of the time warming up, a tenth cooling down
     *                    and the rest in intervals
     */
    public ExerciseRoutine build(long seconds, int routineType) {
        if (routineType != 1) {
            throw new IllegalArgumentException("Unknown routine type " + routineType);
        }
        long warmUp = seconds / 5;
        long coolDown = seconds / 10;
        return new ExerciseRoutine(seconds, new ExerciseSection[]{
                section(warmUp, R.raw.warm_up, WARM_UP),
                section(seconds - warmUp - coolDown, R.raw.interval, INTERVAL),
                section(coolDown, R.raw.cool_down, COOL_DOWN)});
    }

    /**
     * Fill the section's time with the pattern's activities in turn, the last one cut to what is
     * left; the first activity announces the section with its voice-over cue.
     */
    private static ExerciseSection section(long seconds, int audioSource, ExerciseActivity[] pattern) {
        List<ExerciseActivity> activities = new ArrayList<>();
        for (long left = seconds; left > 0; ) {
            ExerciseActivity step = pattern[activities.size() % pattern.length];
            int duration = (int) Math.min(step.getDuration(), left);
            activities.add(new ExerciseActivity(step.getRpm(), step.getDifficulty(), step.isOutOfSaddle(),
                    activities.isEmpty() ? audioSource : 0, duration));
            left -= duration;
        }
        return new ExerciseSection(activities.toArray(new ExerciseActivity[0]));
    }
}
