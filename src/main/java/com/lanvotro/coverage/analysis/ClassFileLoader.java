package com.lanvotro.coverage.analysis;

import com.lanvotro.common.logging.LanvotroLogger;
import com.lanvotro.common.util.IOUtility;
import com.lanvotro.common.util.ReflectionCacheRegistry;
import com.lanvotro.common.util.StringUtility;
import com.lanvotro.coverage.CoverageConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ClassFileLoader
{
   public static final String CLASS_SUFFIX = unscramble(toScrambledChars(""));

   public static byte[] getClassBytes(String pClassName, boolean pCacheOnly)
   {
      try
      {
         URLConnection connection = openClassConnection(pClassName, pCacheOnly);

         if (connection == null)
         {
            return null;
         }

         return readBytes(connection);
      }
      catch (Throwable t)
      {
         LanvotroLogger.getDiagnosticLogger().severe(strings[0] + StringUtility.trace(t));
      }

      return null;
   }

   public static byte[] readBytes(URLConnection pConnection)
      throws IOException
   {
      InputStream urlStream = null;

      try
      {
         urlStream = pConnection.getInputStream();
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         int length = 0;
         byte[] buffer = new byte[1024];
         while ((length = urlStream.read(buffer)) > 0)
         {
            byteStream.write(buffer, 0, length);
         }
         return byteStream.toByteArray();
      }
      finally
      {
         IOUtility.close(urlStream, false);
      }
   }

   public static URLConnection openClassConnection(String pClassName, boolean pCacheOnly)
      throws IOException, ClassNotFoundException
   {
      String classResourceName = pClassName.replace('.', '/') + CoverageConstants.classFileSuffix;

      URL classURL = null;

      if (pCacheOnly)
         classURL = ReflectionCacheRegistry.getContextClassLoader().getResource(classResourceName);
      else {
         classURL = ReflectionCacheRegistry.getContextClassLoader().getResource(classResourceName);
      }

      if (classURL == null)
      {
         LanvotroLogger.getUserLogger(strings[0]).info(
            strings[1] + pClassName + strings[2] + strings[3] + "");

         return null;
      }

      return classURL.openConnection();
   }

   private static String[] strings = { unscramble(toScrambledChars("")),
      unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
      unscramble(toScrambledChars("")) };

   private static char[] toScrambledChars(String from)
   {
      char[] arrayOfChar = from.toCharArray();
      if (arrayOfChar.length == 1)
         arrayOfChar[0] = ((char)(arrayOfChar[0] ^ 0x6));
      return arrayOfChar; } 
   // Decodes an obfuscated string constant with a repeating five-character key
   private static String unscramble(char[] buf) { int n = buf.length; for (int i = 0; n > i; i++) { int index = i; char[] chars = buf; chars[index] = ((char)(chars[index] ^ ("\u0019J\bA\u0006".charAt(i % 5)))); }
    return new String(buf).intern(); 
  }

}
