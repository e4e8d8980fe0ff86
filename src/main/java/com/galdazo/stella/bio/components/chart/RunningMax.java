/*
 * Tracks the largest of the values added and not yet removed. It keeps a count per distinct value
 * so that duplicates can be removed one at a time. Every method locks the instance, so one thread
 * may add while another reads the maximum.
 */
package com.galdazo.stella.bio.components.chart;

import java.util.Map;
import java.util.TreeMap;

/**
 * Maximum of a multiset of floats, kept in a sorted map of value to count. NaN entries are counted
 * but never the maximum.
 */
public class RunningMax {

    private final TreeMap<Float, Integer> counts = new TreeMap<>();

    public synchronized void add(float value) {
        Integer count = counts.get(value);
        counts.put(value, count == null ? 1 : count + 1);
    }

    public synchronized void remove(float value) {
        Integer count = counts.get(value);
        // Removing a value that was never added is ignored.
        if (count == null) return;
        if (count == 1) counts.remove(value);
        else counts.put(value, count - 1);
    }

    public synchronized void clear() {
        counts.clear();
    }

    /**
     * NaN when nothing but NaN is held.
     */
    public synchronized float getMax() {
        // Float orders NaN above every number, so the largest number is just below it.
        Map.Entry<Float, Integer> last = counts.lowerEntry(Float.NaN);
        // Example: holding 3, 7, 7 and NaN gives 7. An empty map also gives NaN.
        return last == null ? Float.NaN : last.getKey();
    }
}
