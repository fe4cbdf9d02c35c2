package com.lanvotro.coverage;

import java.io.File;
import java.io.FileFilter;

class CoverageFileFilter implements FileFilter {
    private static String suffix = xorToString(xorChars(""));

    public boolean accept(File file) {
        return file.isDirectory() || file.getName().endsWith(CoverageConstants.coverageFileSuffix);
    }

    /**
     * Converts a string to a char array.
     * If the string length is 1, xor char 0 with 0x52
     * @param s the string to convert.
     * @return the modified char array
     */ 
    private static char[] xorChars(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1) {
            c[0] ^= 0x52;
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
            c[i] ^= i % 5 == 0 ? 0x5e : (i % 5 == 1 ? 0x55 : (i % 5 == 2 ? 0x31 : (i % 5 == 3 ? 0x8 : 0x52)));
        }
        String decodedString = new String(c).intern();
        return decodedString;
    }
}
