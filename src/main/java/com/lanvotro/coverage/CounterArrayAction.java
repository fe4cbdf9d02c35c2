package com.lanvotro.coverage;

import java.security.PrivilegedAction;

class CounterArrayAction implements PrivilegedAction {
    private final String className;

    private final int counterCount;

    private static String[] decodedStrings = {
      xorToString(xorChars("")),
      xorToString(xorChars("")), 
      xorToString(xorChars(""))};

    CounterArrayAction(String className, int counterCount) {
        super();
        this.className = className;
        this.counterCount = counterCount;
    }

    public Object run() {
        String realName = className.replace('/', '.');
        CoverageManager.logMessage(decodedStrings[2] + realName + decodedStrings[1] + counterCount);
        int[] counters = (int[]) CoverageManager.getCounters().get(realName);
        if (counters == null) {
            counters = new int[counterCount];
            CoverageManager.getCounters().put(realName, counters);
        } else {
            if (counters.length != counterCount) {
                CoverageManager.logMessage(decodedStrings[0] + realName);
                counters = new int[counterCount];
                CoverageManager.getCounters().put(realName, counters);
            }
        }
        return counters;
    }

    /**
     * Converts a string to a char array.
     * If the string length is 1, xor char 0 with 0x54
     * @param s the string to convert.
     * @return the modified char array
     */ 
    private static char[] xorChars(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1) {
            c[0] ^= 0x54;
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
            c[i] ^= i % 5 == 0 ? 0x73 : (i % 5 == 1 ? 0x77 : (i % 5 == 2 ? 0x5 : (i % 5 == 3 ? 0x29 : 0x54)));
        }
        String decodedString = new String(c).intern();
        return decodedString;
    }
}
