package com.lanvotro.common.util;

/**
 * Switches that the callers set, and facts about the running Java.
 */
public class LanvotroProperties {
    /** whether debug output, such as the instrumented class files, is written */
    public static boolean TBS_DEBUG_MODE = false;

    /** whether the probes call the class's accessor method instead of keeping the counters in a local */
    public static boolean BREAKPOINTFILE_IS_SET = false;

    /** whether the instrumentation is logged */
    public static boolean LOG_INSTRUMENTATION = false;

    private LanvotroProperties() {
    }

    /**
     * Whether the running Java is at least the given version. Java 9 and later
     * count as 1.feature.interim, so Java 17.0.2 is at least 1.17.0.
     */
    public static boolean javaVersion(int major, int minor, int micro) {
        String[] parts = System.getProperty("java.version").split("[^0-9]+");
        int[] running = new int[3];
        int offset = "1".equals(parts[0]) ? 0 : -1;
        for (int i = 0; i < running.length; i++) {
            running[i] = i + offset < 0 ? 1 : (i + offset < parts.length ? Integer.parseInt(parts[i + offset]) : 0);
        }
        int[] wanted = {major, minor, micro};
        for (int i = 0; i < wanted.length; i++) {
            if (running[i] != wanted[i]) {
                return running[i] > wanted[i];
            }
        }
        return true;
    }
}
