package com.lanvotro.coverage;

public interface CoverageConstants {
    /** prefix for coverage fields */
    public static final String coverageFieldPrefix = "$lanvotro_cvg";

    public static final String emptyString1 = "";

    /** prefix for increment methods */
    public static final String incrementFieldPrefix = "$lanvotro_inc";

    public static final String emptyString2 = "";

    /** the synthetic catch-two method prefix */
    public static final String catTwoSynthPrefix = "catTwoSynth$";

    /** name of class that statically manages the shared coverage information */
    public static final String coverageManagerClass = "com/lanvotro/coverage/CoverageManager";

    /** name of method registering class coverage information at loading time */
    public static final String registerMethodName = "registerClass";

    /** descriptor of the register method */
    public static final String registerDescriptor = "(Ljava/lang/String;I)[I";

    /** name of method incrementing counters at execution time */
    public static final String incrementMethodName = "increment";
    
    public static final String emptyString3 = "";

    /** name of the master coverage file */
    public static final String masterFileName = "-master-.acov";
    
}
