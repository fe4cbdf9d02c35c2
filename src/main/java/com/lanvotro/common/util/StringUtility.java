/*
 * Offers text helpers: a throwable's stack trace as a string, and a null-or-empty test.
 */
package com.lanvotro.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StringUtility {

    private StringUtility() {
    }

    /**
     * @return the stack trace of the throwable as text
     */
    public static String trace(Throwable t) {
        StringWriter writer = new StringWriter();
        // printStackTrace also prints the causes, so the text holds the whole chain.
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static boolean nullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
