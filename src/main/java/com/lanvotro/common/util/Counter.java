/*
 * Counts, one at a time or by a given amount, starting at zero.
 */
package com.lanvotro.common.util;

public class Counter {
    private long count;

    public void add() {
        count++;
    }

    public void add(long n) {
        count += n;
    }

    public long getCount() {
        return count;
    }
}
