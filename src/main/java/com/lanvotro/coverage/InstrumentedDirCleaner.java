package com.lanvotro.coverage;

import com.lanvotro.common.util.IOUtility;

import java.io.File;

public class InstrumentedDirCleaner {

    public static final String instrumentedDirPrefix ;
    public static final String instrumentedDirSuffix = xorToString(xorChars(""));

    
    static {        
        instrumentedDirPrefix = xorToString(xorChars(""));
    }
    
    public static void cleanInstrumentedDir() {
        File dir = CoverageManager.getInstrumentedClassDir() ;
        if ( dir != null ) {
            if(dir.exists()){
                File[] files = IOUtility.getAllFiles(dir, new ClassFileFilter(), true);
                for (int j = 0; j < files.length; j++) {
                    files[j].delete();
                }
            } else{
                dir.mkdirs() ;
            }
        }
    }

    /**
     * Converts a string to a char array.
     * If the string length is 1, xor char 0 with 0x78
     * @param s the string to convert.
     * @return the modified char array
     */ 
    private static char[] xorChars(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1) {
            c[0] ^= 0x78;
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
            c[i] ^= i % 5 == 0 ? 0x4d : (i % 5 == 1 ? 0x5 : (i % 5 == 2 ? 0x4a : (i % 5 == 3 ? 0x76 : 0x78)));
        }
        String decodedString = new String(c).intern();
        return decodedString;
    }

}
