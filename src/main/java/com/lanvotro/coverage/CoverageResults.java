package com.lanvotro.coverage;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents the collected coverage for one or more classes.
 */
public class CoverageResults {
    
    private final Map coverageMap = new HashMap();

    private boolean complete = true;

    private CoverageResults() {
        // blank constructor
    }
    
    public Map getCoverageMap() {
        return coverageMap;
    }

    public boolean isComplete() {
        return complete;
    }

    /**
     * Adds the coverage of a class. A null coverage marks the results as
     * incomplete.
     * @param classname class to add 
     * @param cc the class coverage results (which may be null)
     */
    private void putCoverage(String classname, ClassCoverage cc) {
        if (cc == null) {
            this.complete = false;
        }        
        this.coverageMap.put(classname, cc);
    }

    CoverageResults(AccessMarker marker) {
        this();
    }
    
    static void putCoverage(CoverageResults results, String classname, ClassCoverage cc) {
        results.putCoverage(classname, cc);
    }
    
}
