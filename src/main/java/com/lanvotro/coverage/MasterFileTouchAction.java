package com.lanvotro.coverage;

import java.io.File;
import java.io.IOException;
import java.security.PrivilegedAction;

class MasterFileTouchAction implements PrivilegedAction {
    private static String fileName = xorToString(xorChars(""));

    public Object run() {
        File masterFile = new File(CoverageManager.getCoverageDir(), CoverageConstants.masterFileName);
        if (!masterFile.exists()) {
            try {
                masterFile.createNewFile();
            } catch (IOException e) {
                CoverageManager.logException(e);
            }
        } else {
            masterFile.setLastModified(System.currentTimeMillis());
        }
        return null;
    }

    /**
     * Converts a string to a char array.
     * If the string length is 1, xor char 0 with 0x41
     * @param s the string to convert.
     * @return the modified char array
     */ 
    private static char[] xorChars(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1) {
            c[0] ^= 0x41;
        }
        return c;
    }

    /**
     * xors each char of the input array with a key that repeats every five chars.
     * @param xorChar the char array to convert.
     * @return an interned String from the modified input array.
     */
    private static String xorToString(char[] xorChar) {
        final int len = xorChar.length;
        char[] c = xorChar;
        int i = 0;
        for (; i < len; i++) {
            c[i] ^= i % 5 == 0 ? 0x25 : (i % 5 == 1 ? 0x40 : (i % 5 == 2 ? 0x5e : (i % 5 == 3 ? 0x3a : 0x41)));
        }
        String decodedString = new String(c).intern();
        return decodedString;
    }
}
