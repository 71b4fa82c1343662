/*
 * One user input: string values plus a key, with index starting at -1. markDone swaps the key for
 * a sentinel that isActive checks, so a consumer can apply an input once.
 */
package com.draronex.appcore.diagnosis;

import java.util.ArrayList;

public final class UserInput {
    public final String[] values;
    public int index;
    public int key;

    public UserInput(String[] values, int key) {
        this.key = key;
        this.values = values;
        this.index = -1;
    }

    public final void markDone() {
        this.key = -1987;
    }

    /**
     * Skips entries that fail to parse, e.g. {"3","x","5"} gives {3,5}; null or empty values give
     * null.
     */
    public final int[] parseIntValues() {
        if (this.values == null)
            return null;
        if (this.values.length == 0)
            return null;
        ArrayList<Integer> ary = new ArrayList<>();
        for (String value : this.values) {
            try {
                ary.add(Integer.parseInt(value));
            } catch (Exception ignored) {
            }
        }
        int count = ary.size();
        int[] values = new int[count];
        for (int i = 0; i < count; i++)
            values[i] = ary.get(i);
        return values;
    }

    /**
     * Keeps positions one to one but throws NumberFormatException on the first non-numeric entry.
     */
    public final int[] toIntArray() {
        if (this.values == null)
            return null;
        if (this.values.length == 0)
            return null;
        int[] values = new int[this.values.length];
        for (int i = 0; i < this.values.length; i++)
            values[i] = Integer.valueOf(this.values[i]);
        return values;
    }

    public final int getKey() {
        return this.key;
    }

    public final boolean isActive() {
        return this.key != -1987;
    }
}
