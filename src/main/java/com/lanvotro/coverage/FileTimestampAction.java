package com.lanvotro.coverage;

import com.lanvotro.common.logging.LanvotroLogger;
import com.lanvotro.common.util.StringUtility;

import java.io.File;
import java.security.PrivilegedAction;

class FileTimestampAction implements PrivilegedAction {
    private final File file;
    private final long timestamp ;
    private static String logPrefix = xorToString(xorChars(""));

    
    FileTimestampAction(File file, long timestamp) {
        super();
        this.file = file ;
        this.timestamp = timestamp ;
    }
    public Object run() {
        try{
            CoverageManager.lastModifiedFile = file ;
            file.createNewFile();
            file.setLastModified(timestamp);
            CoverageManager.lastModifiedTime = file.lastModified() ;
          }catch(Exception ex){
              LanvotroLogger.getDiagnosticLogger().warning(
                          logPrefix + StringUtility.trace(ex)
                  );
          }
        return null;
    }

    /**
     * Converts a string to a char array.
     * If the string length is 1, xor char 0 with 0x5d
     * @param s the string to convert.
     * @return the modified char array
     */ 
    private static char[] xorChars(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1) {
            c[0] ^= 0x5d;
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
            c[i] ^= i % 5 == 0 ? 0xa : (i % 5 == 1 ? 0x44 : (i % 5 == 2 ? 0x49 : (i % 5 == 3 ? 0x68 : 0x5d)));
        }
        String decodedString = new String(c).intern();
        return decodedString;
    }
}
