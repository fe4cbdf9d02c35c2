/*
 * A privileged action that writes one ClassCoverage to its coverage file as a buffered binary
 * stream. run logs a warning and writes nothing when CoverageManager.canWrite() is false or the
 * class name matches lookupStrings[2]. Otherwise it creates any missing parent directories and
 * calls coverage.write, closing the stream in every case.
 */
package com.lanvotro.coverage;

import com.lanvotro.common.logging.LanvotroLevel;
import com.lanvotro.common.logging.LanvotroLogger;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.PrivilegedExceptionAction;

class CoverageFileWriter implements PrivilegedExceptionAction {
    private final ClassCoverage coverage;

    CoverageFileWriter(final ClassCoverage coverage) throws IOException {
        this.coverage = coverage;
    }

    public Object run() throws Exception {
        if (!CoverageManager.canWrite()) {
            LanvotroLogger.getDiagnosticLogger(lookupStrings[0]).warning(lookupStrings[1] + coverage.className + lookupStrings[4]);
            return null;
        }
        if (coverage.className.equals(lookupStrings[2])) {
            // A new Exception is passed so the log entry carries the stack trace of this call.
            LanvotroLogger.getDiagnosticLogger(lookupStrings[0]).log(LanvotroLevel.WARNING, lookupStrings[3], new Exception());
            return null;
        }
        final File ccf = coverage.locateCoverageFile();
        final File parentDir = ccf.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            // The result of mkdirs is not checked; if the directory is still missing, the
            // FileOutputStream constructor throws.
            parentDir.mkdirs();
        }
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(ccf)));
            coverage.write(out);
        } finally {
            if (out != null) {
                out.close();
            }
        }
        return null;
    }

    private static char[] toXorChars(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 'P');
        }
        return chars;
    }

    private static String xorDecode(final char[] a) {
        for (int i = 0, len = a.length; i < len; i++) {
            a[i] = (char) (a[i] ^ " ;!6P".charAt(i % 5));
        }
        return new String(a).intern();
    }

    private static String[] lookupStrings = {xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                                             xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                                             xorDecode(toXorChars(""))};


}
