/*
 * Checks ExerciseRoutineFactory.build for routine type 1. Its three sections must split the
 * requested seconds exactly among activities, and a twenty-minute routine must cover low, middle
 * and high load and more than one cadence. Type 2 must be refused. Load is read back from the
 * drawable that each activity's difficulty refers to.
 */
package com.cydalin.model;

import com.cydalin.R;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ExerciseRoutineFactoryTest {

    @Test
    public void activitiesFillTheTimeExactlyInThreeCuedSections() {
        // With 0 seconds any activity would fail the positive-duration check, so the sections must
        // hold no activities for the sum to stay 0.
        for (long seconds : new long[]{0, 7, 1200, 3599}) {
            ExerciseRoutine routine = ExerciseRoutineFactory.INSTANCE.build(seconds, 1);
            assertEquals(seconds, routine.getTotalDuration());
            assertEquals(3, routine.getSections().length);
            long sum = 0;
            for (ExerciseSection section : routine.getSections()) {
                ExerciseActivity[] activities = section.getActivities();
                for (int i = 0; i < activities.length; i++) {
                    assertTrue(activities[i].getDuration() > 0);
                    assertEquals(i == 0, activities[i].getAudioSource() != 0);
                    sum += activities[i].getDuration();
                }
            }
            assertEquals(seconds, sum);
        }
    }

    @Test
    public void theShortestWorkoutMeetsEveryLoadAndSeveralCadences() throws IllegalAccessException {
        Set<Integer> loads = new HashSet<>();
        Set<ExerciseActivity.Rpm> cadences = new HashSet<>();
        for (ExerciseSection section : ExerciseRoutineFactory.INSTANCE.build(20 * 60, 1).getSections()) {
            for (ExerciseActivity activity : section.getActivities()) {
                // Groups levels in threes: 1 to 3 give 1, 4 to 6 give 2, 7 to 9 give 3; level 5
                // gives (5 + 2) / 3 = 2.
                loads.add((level(activity.getDifficulty()) + 2) / 3);
                cadences.add(activity.getRpm());
            }
        }
        assertEquals(Set.of(1, 2, 3), loads);
        assertTrue(cadences.size() > 1);
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesAnUnknownRoutineType() {
        ExerciseRoutineFactory.INSTANCE.build(1200, 2);
    }

    /** The level of a difficulty drawable, from 1 to 10 (10 counts as high, with 7 to 9). */
    private static int level(int difficulty) throws IllegalAccessException {
        // Finds the drawable by reflection on R.drawable, matching both its resource value and the
        // difficulty_ name prefix.
        for (Field field : R.drawable.class.getFields()) {
            if (field.getInt(null) == difficulty && field.getName().startsWith("difficulty_")) {
                return Math.min(9, Integer.parseInt(field.getName().substring("difficulty_".length())));
            }
        }
        throw new AssertionError("not a difficulty: " + difficulty);
    }
}
