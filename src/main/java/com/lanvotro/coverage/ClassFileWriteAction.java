package com.lanvotro.coverage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.PrivilegedAction;

class ClassFileWriteAction implements PrivilegedAction {
    private final String className;

    private final byte[] classBytes;
    private static String[] decodedStrings = {
            xorToString(xorChars("")), xorToString(xorChars("")) };

    ClassFileWriteAction(String className, byte[] classBytes) {
        super();
        this.className = className;
        this.classBytes = classBytes;
    }

    public Object run() {
        File classDir = CoverageManager.getInstrumentedClassDir();
        String pathStr;
        if (classDir == null) {
            pathStr = new File(decodedStrings[0]).getAbsolutePath() + File.separator;
        } else {
            pathStr = classDir + File.separator;
        }
        File instrumentedFile = new File(pathStr + className.replace('.', '/') + CoverageConstants.classFileSuffix);
        try {
            instrumentedFile.getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(instrumentedFile);
            try {
                fos.write(classBytes);
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Converts a string to a char array.
     * If the string length is 1, xor char 0 with 0x5f
     * @param s the string to convert.
     * @return the modified char array
     */ 
    private static char[] xorChars(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1) {
            c[0] ^= 0x5f;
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
            c[i] ^= i % 5 == 0 ? 0x2 : (i % 5 == 1 ? 0x2c : (i % 5 == 2 ? 0x26 : (i % 5 == 3 ? 0x29 : 0x5f)));
        }
        String decodedString = new String(c).intern();
        return decodedString;
    }
}
