package com.lanvotro.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the values added under each kind of statistic.
 */
public class TimingStats {
    private static final Map kindToValues = new HashMap();

    private TimingStats() {
    }

    /** A kind of statistic. */
    public static class Kind {
        private final String title;

        public Kind(String title) {
            this.title = title;
        }

        public String toString() {
            return title;
        }
    }

    public static synchronized void addTimingStats(Kind kind, long value) {
        List values = (List) kindToValues.get(kind);
        if (values == null) {
            values = new ArrayList();
            kindToValues.put(kind, values);
        }
        values.add(new Long(value));
    }

    /**
     * @return a copy of the values added under the kind, in the order they were added
     */
    public static synchronized List getTimingStats(Kind kind) {
        List values = (List) kindToValues.get(kind);
        return values == null ? new ArrayList() : new ArrayList(values);
    }
}
