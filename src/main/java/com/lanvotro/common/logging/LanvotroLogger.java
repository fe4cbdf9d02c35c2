/*
 * Hands out java.util.logging loggers under two fixed base names, one for diagnostics and one for
 * the user. Any sub-name given is appended as a child name, and a missing sub-name falls back to
 * the base logger.
 */
package com.lanvotro.common.logging;

import java.util.logging.Logger;

/**
 * Gives the loggers for diagnostics and for the user, each optionally with a sub-name.
 */
public class LanvotroLogger {
    private static final String DIAGNOSTIC_LOGGER = "com.lanvotro.diagnostic";
    private static final String USER_LOGGER = "com.lanvotro.user";

    private LanvotroLogger() {
    }

    public static Logger getDiagnosticLogger() {
        return getDiagnosticLogger(null);
    }

    public static Logger getDiagnosticLogger(String subName) {
        return getLogger(DIAGNOSTIC_LOGGER, subName);
    }

    public static Logger getUserLogger() {
        return getUserLogger(null);
    }

    public static Logger getUserLogger(String subName) {
        return getLogger(USER_LOGGER, subName);
    }

    private static Logger getLogger(String base, String subName) {
        // A null or empty sub-name gives the base logger. "parser" gives
        // "com.lanvotro.diagnostic.parser", a child that inherits the base logger's handlers and
        // level.
        if (subName == null || subName.length() == 0) {
            return Logger.getLogger(base);
        }
        return Logger.getLogger(base + '.' + subName);
    }
}
