package com.lanvotro.coverage;

public interface CoverageConstants {
    /** prefix for coverage fields */
    public static final String coverageFieldPrefix = "$lanvotro_cvg";

    /** descriptor of coverage fields */
    public static final String coverageFieldDescriptor = "[I";

    public static final String emptyString1 = "";

    /** prefix for increment methods */
    public static final String incrementFieldPrefix = "$lanvotro_inc";

    /** descriptor of increment methods */
    public static final String incrementFieldDescriptor = "()[I";

    public static final String emptyString2 = "";

    /** the synthetic catch-two method prefix */
    public static final String catTwoSynthPrefix = "catTwoSynth$";

    /** name of constructors */
    public static final String constructorName = "<init>";

    /** name of class that statically manages the shared coverage information */
    public static final String coverageManagerClass = "com/lanvotro/coverage/CoverageManager";

    /** name of method registering class coverage information at loading time */
    public static final String registerMethodName = "registerClass";

    /** descriptor of the register method */
    public static final String registerDescriptor = "(Ljava/lang/String;I)[I";

    /** name of method incrementing counters at execution time */
    public static final String incrementMethodName = "increment";

    /** descriptor of the increment method */
    public static final String incrementDescriptor = "([II)V";

    /** name of the method, in the coverage manager class, that synthetic methods call */
    public static final String hookMethodName = "invokeHook";

    /** descriptor of the method that synthetic methods call */
    public static final String hookDescriptor = "(Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;";
    
    public static final String emptyString3 = "";

    /** name of the master coverage file */
    public static final String masterFileName = "-master-.acov";

    /** suffix of coverage files */
    public static final String coverageFileSuffix = ".acov";

    /** prefix of temporary coverage files */
    public static final String tempFilePrefix = "acov";

    /** suffix of class files */
    public static final String classFileSuffix = ".class";
    
}
