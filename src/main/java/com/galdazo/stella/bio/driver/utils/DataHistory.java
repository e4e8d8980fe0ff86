/*
 * Keeps float samples in arrival order, either unbounded or as a sliding window of the newest
 * limit values, and reads them back by index, from the end, as a copy, or as their mean.
 */
package com.galdazo.stella.bio.driver.utils;

import java.util.Arrays;

public class DataHistory {
    private float[] values;
    private int count = 0;
    private int limit = 0;

    public DataHistory() {
        values = new float[100];
    }

    public DataHistory(int limit) {
        values = new float[limit];
        this.limit = limit;
    }

    public void add(float value) {
        // With a limit, once count reaches it the else branch shifts every value left, dropping
        // the oldest.
        if (limit == 0 || count < limit) {
            values[count++] = value;
            if (count == values.length) {
                float[] old = values;
                // Without a limit the array grows by half each time it fills, so 100 becomes 150,
                // then 225.
                values = new float[values.length * 3 / 2];
                System.arraycopy(old, 0, values, 0, old.length);
            }
        } else {
            for (int i = 0; i < limit - 1; i++) {
                values[i] = values[i + 1];
            }
            values[limit - 1] = value;
        }
    }

    public float get(int pos) {
        pos = Math.min(pos, count);
        return values[pos];
    }

    public float getLast(int pos) {
        // getLast(0) is the newest sample, and an offset past the start clamps to the oldest.
        pos = Math.max(count - pos - 1, 0);
        return values[pos];
    }

    public float[] getAll() {
        return Arrays.copyOf(values, count);
    }

    public float average() {
        float res = 0;
        for (int i = 0; i < count; i++) {
            res += values[i];
        }

        // An empty history gives 0/0, which is NaN.
        return res / (float) count;
    }

    public void clear() {
        count = 0;
    }
}
