package com.lanvotro.common.logging;

/**
 * Measures the elapsed time of a process and of its sub-processes.
 */
public class AgProcessTimer {
    private long startTime = -1;
    private long elapsed;

    /**
     * @param started whether the timer starts at once
     */
    public AgProcessTimer(boolean started) {
        if (started) {
            start();
        }
    }

    /**
     * @param name the name of the sub-process
     * @return a new timer, not yet started, for a part of this process
     */
    public AgProcessTimer createSubProcess(String name) {
        return new AgProcessTimer(false);
    }

    public AgProcessTimer start() {
        startTime = System.currentTimeMillis();
        return this;
    }

    /**
     * Stops the timer.
     * @return the milliseconds elapsed while the timer ran
     */
    public long stop() {
        if (startTime >= 0) {
            elapsed += System.currentTimeMillis() - startTime;
            startTime = -1;
        }
        return elapsed;
    }
}
