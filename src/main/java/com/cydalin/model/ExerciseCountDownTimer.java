package com.cydalin.model;

/**
 * The workout's count-down; the workout screen keeps a field of this type and counts with its own
 * timer thread.
 */
public class ExerciseCountDownTimer {
}
