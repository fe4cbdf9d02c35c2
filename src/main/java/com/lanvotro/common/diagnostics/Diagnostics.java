package com.lanvotro.common.diagnostics;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Records the names of the classes that a diagnostic was found for, under the diagnostic's key.
 */
public class Diagnostics {
    private static final Map keyToClassNames = new HashMap();

    private Diagnostics() {
    }

    /**
     * @return the set of class names recorded under the key
     */
    public static synchronized Set getKey(String key) {
        Set classNames = (Set) keyToClassNames.get(key);
        if (classNames == null) {
            classNames = Collections.synchronizedSet(new HashSet());
            keyToClassNames.put(key, classNames);
        }
        return classNames;
    }
}
