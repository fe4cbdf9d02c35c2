/*
 * Raises a volatile counter one step at a time until it reaches the limit given at construction.
 */
package com.example;

public class Spin implements Runnable {
    public volatile int rounds;
    private final int limit;

    public Spin(int limit) {
        this.limit = limit;
    }

    public void run() {
        while (rounds < limit) {
            rounds++;
        }
    }
}
