package com.cydalin.model;

/**
 * A part of a routine, such as the warm-up, made of activities ridden one after another
 */
public class ExerciseSection {
    private final ExerciseActivity[] activities;

    public ExerciseSection(ExerciseActivity[] activities) {
        this.activities = activities;
    }

    public ExerciseActivity[] getActivities() {
        return activities;
    }
}
