package com.lanvotro.coverage;

import java.io.File;
import java.io.FileFilter;

class ClassFileFilter implements FileFilter {
    private static String suffix = xorToString(xorChars(""));

    public ClassFileFilter() {
    }

    public boolean accept(File pathname) {
        return pathname.isDirectory() || pathname.toString().endsWith(CoverageConstants.classFileSuffix);
    }

    /**
     * Converts a string to a char array.
     * If the string length is 1, xor char 0 with 0x20
     * @param s the string to convert.
     * @return the modified char array
     */ 
    private static char[] xorChars(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1) {
            c[0] ^= 0x20;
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
            c[i] ^= i % 5 == 0 ? 0x21 : (i % 5 == 1 ? 0x3e : (i % 5 == 2 ? 0x79 : (i % 5 == 3 ? 0x40 : 0x20)));
        }
        String decodedString = new String(c).intern();
        return decodedString;
    }
}
