/*
 * Builds progressions. step keeps a range's bounds with a new positive step whose sign follows the
 * range's direction, and until makes the half-open range from start to end.
 */
package app.util;

import app.checks.NullChecks;

import kotlin.ranges.IntProgression;

public class RangesKt {
    public static IntProgression step(IntRange range, int step) {
        NullChecks.checkParameterNotNull(range, "<this>");
        if (step <= 0) {
            throw new IllegalArgumentException("Step must be positive, was: " + step + '.');
        }
        return new IntProgression(range.getFirst(), range.getLast(), range.getStep() > 0 ? step : -step);
    }

    public static IntRange until(int start, int end) {
        // end - 1 would overflow
        if (end <= Integer.MIN_VALUE) {
            IntRange intRange = IntRange.EMPTY;
            return IntRange.EMPTY;
        }
        // For example, until(0, 3) gives 0..2, and start >= end yields an empty range.
        return new IntRange(start, end - 1, 1);
    }
}
