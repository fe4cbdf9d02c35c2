/*
 * Integer codes for probe kinds; no code 2 is defined, so they run 0, 1, 3, 4, 5.
 */
package com.lanvotro.coverage;

public interface ProbeKind {

    public static final int PROBE_NONE = 0;

    public static final int PROBE_ENTRY = 1;

    public static final int PROBE_BRANCH = 3;

    public static final int PROBE_EXIT = 4;

    public static final int PROBE_LINE = 5;
    
    
}
