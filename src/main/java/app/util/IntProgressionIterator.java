/*
 * Walks an arithmetic int progression from first to last by step, yielding each value once. The
 * constructor decides emptiness from the step's sign and direction. nextInt advances until the
 * current value equals end, then clears hasRemaining so that the final value is returned exactly
 * once.
 */
package app.util;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntProgressionIterator extends IntIterator {
    public final int end;
    public boolean hasRemaining;
    public final int step;
    public int next;

    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.end = last;
        boolean notEmpty = false;
        if (step > 0 ? first <= last : first >= last) {
            notEmpty = true;
        }
        this.hasRemaining = notEmpty;
        // An empty progression sets next to last with hasRemaining false, so the first nextInt
        // throws NoSuchElementException.
        this.next = notEmpty ? first : last;
    }

    @Override // kotlin.collections.IntIterator
    public final int nextInt() {
        int value = this.next;
        // Termination needs end to be hit exactly: for example, first 1, last 7 and step 3 yield
        // 1, 4, 7.
        if (value != this.end) {
            this.next = this.step + value;
        } else {
            if (!this.hasRemaining) {
                throw new NoSuchElementException();
            }
            this.hasRemaining = false;
        }
        return value;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return this.hasRemaining;
    }
}
