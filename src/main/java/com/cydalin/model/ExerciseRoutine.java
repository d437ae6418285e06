package com.cydalin.model;

public class ExerciseRoutine {
    private final long totalDuration;
    private final ExerciseSection[] sections;

    /**
     * @param totalDuration in seconds, the sum of the sections' activities
     */
    public ExerciseRoutine(long totalDuration, ExerciseSection[] sections) {
        this.totalDuration = totalDuration;
        this.sections = sections;
    }

    public long getTotalDuration() {
        return totalDuration;
    }

    public ExerciseSection[] getSections() {
        return sections;
    }
}
