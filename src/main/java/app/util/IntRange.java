/*
 * Closed int range first..last layered on Kotlin's IntProgression, where EMPTY is 1..0. A range is
 * empty when first > last. Every empty range equals every other and hashes to -1, while non-empty
 * ranges compare and hash by first and last only.
 */
package app.util;

import kotlin.ranges.IntProgression;

public final class IntRange extends IntProgression {

    public static final IntRange EMPTY = new IntRange(1, 0, 1);

    @Override
    public final boolean equals(Object other) {
        if (other instanceof IntRange) {
            if (!isEmpty() || !((IntRange) other).isEmpty()) {
                IntProgression progression = (IntRange) other;
                int first = progression.getFirst();
                if (this.getFirst() != first) {
                    return false;
                }
                int last = progression.getLast();
                if (this.getLast() != last) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // For example, 2..5 hashes to 2*31+5 = 67.
        return isEmpty() ? -1 : (this.getFirst() * 31) + this.getLast();
    }

    @Override
    public final boolean isEmpty() {
        return this.getFirst() > this.getLast();
    }

    @Override
    public final String toString() {
        return this.getFirst() + ".." + this.getLast();
    }

    public IntRange(int first, int last, int step) {
        super(first, last, step);
    }
}
