package com.cydalin.model;

import com.cydalin.R;

/**
 * One stretch of a workout ridden at the same cadence, load and position
 */
public class ExerciseActivity {

    /**
     * A cadence, with the animation that shows it
     */
    public enum Rpm {
        RPM_60(60, R.drawable.cadence_60),
        RPM_80(80, R.drawable.cadence_80),
        RPM_100(100, R.drawable.cadence_100);

        private final int value;
        private final int resourceId;

        Rpm(int value, int resourceId) {
            this.value = value;
            this.resourceId = resourceId;
        }

        public int getValue() {
            return value;
        }

        public int getResourceId() {
            return resourceId;
        }
    }

    private final Rpm rpm;
    private final int difficulty;
    private final boolean outOfSaddle;
    private final int audioSource;
    private final int duration;

    /**
     * @param difficulty  the drawable of the load level, R.drawable.difficulty_1 to difficulty_10
     * @param audioSource the raw resource of the voice-over cue, or 0 for none
     * @param duration    in seconds
     */
    public ExerciseActivity(Rpm rpm, int difficulty, boolean outOfSaddle, int audioSource, int duration) {
        this.rpm = rpm;
        this.difficulty = difficulty;
        this.outOfSaddle = outOfSaddle;
        this.audioSource = audioSource;
        this.duration = duration;
    }

    public Rpm getRpm() {
        return rpm;
    }

    public int getDifficulty() {
        return difficulty;
    }

    public boolean isOutOfSaddle() {
        return outOfSaddle;
    }

    public int getAudioSource() {
        return audioSource;
    }

    public int getDuration() {
        return duration;
    }
}
