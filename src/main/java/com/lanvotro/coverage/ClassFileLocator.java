package com.lanvotro.coverage;

import java.io.File;

public interface ClassFileLocator {
    /**
     * Get path to coverage data. May return null.
     * 
     * @param classname
     *            in form x.y.Z
     * @return File
     */
    File getCoverageFile(String classname);

    /**
     * Get the compiled class file to check for most recent compilation. May
     * return null.
     * 
     * @param classname
     *            in form x.y.Z
     * @return File
     */
    File getClassFile(String classname);

    /**
     * Returns true if clients of Loader want to ignore timestamp of coverage files.
     */
    boolean isIgnoreCache(); 
    
}
