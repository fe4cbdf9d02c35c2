/*
 * Packs a coverage directory into an archive and later restores or merges it back. zipCoverage
 * adds the master stamp file and a nested zip, built in a temp file and stored under
 * COVERAGE_FILE_NAME, that holds the coverage files changed since the stamp. unzipCoverage reads
 * that nested zip back. In replace mode it rewrites the stamp, extracts each file and deletes
 * local coverage files the archive lacks. Otherwise it merges each entry into the existing
 * ClassCoverage obtained from CoverageManager. processedCount is shared static state that each
 * extraction resets and main reports.
 */
package com.lanvotro.result;

import com.lanvotro.common.logging.LanvotroLogger;
import com.lanvotro.common.util.IOUtility;
import com.lanvotro.common.util.StringUtility;
import com.lanvotro.common.util.ZipOutput;
import com.lanvotro.coverage.ClassCoverage;
import com.lanvotro.coverage.CoverageConstants;
import com.lanvotro.coverage.CoverageManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipUnzipCoverage
{
   /**
    * The stamp file's mtime marks the last transfer, and File.lastModified is 0 when the file is
    * missing, so then every coverage file is sent. Files with an mtime at or after the stamp are
    * added with paths relative to the directory. The nested entry is added when the stamp or any
    * newer file exists, so a stamp on its own still yields an empty nested zip.
    */
   public static void zipCoverage(File pCoverageDir, ZipOutput pZipStream)
      throws IOException
   {
      boolean doZip = false;
      File stampFile = new File(pCoverageDir, CoverageConstants.masterFileName);
      if (stampFile.exists()) {
         doZip = true;
         pZipStream.add(CoverageConstants.masterFileName, stampFile);
      }
      File tempFile = File.createTempFile(CoverageConstants.tempFilePrefix, strings[0]);
      tempFile.deleteOnExit();
      ZipOutput coverageStream = new ZipOutput(new FileOutputStream(tempFile), 0);
      try
      {
         File[] files = IOUtility.getAllFilesWithExtension(pCoverageDir, CoverageConstants.coverageFileSuffix, true);

         String basePath = pCoverageDir.getAbsolutePath();

         long lastRetrieved = stampFile.lastModified();

         for (int i = 0; i < files.length; i++)
         {
            File covFile = files[i];

            if ((covFile.lastModified() >= lastRetrieved) && (!covFile.getName().equals(CoverageConstants.masterFileName)))
            {
               doZip = true;
               coverageStream.add(covFile, basePath);
            }
         }

         // The nested stream must be closed before the temp file is added so that its zip
         // directory gets written. The finally block then closes it again and deletes the temp
         // file.
         if (doZip)
         {
            coverageStream.close();
            pZipStream.add(COVERAGE_FILE_NAME, tempFile);
         }
      }
      finally
      {
         IOUtility.close(coverageStream, false);
         tempFile.delete();
      }
   }

   /**
    * pReplace makes this a mirror restore: stamp becomes the current time, and the archive's stamp
    * file replaces the local one with that time as its mtime. The local stamp is deleted instead
    * when the archive has none or pTestRun is set. Without pReplace, stamp stays -1 and the
    * entries are merged.
    */
   public static void unzipCoverage(File pCoverageDir, ZipFile pZipFile, boolean pReplace, boolean pTestRun)
      throws IOException
   {
      long stamp = -1L;

      if (pReplace)
      {
         stamp = System.currentTimeMillis();
         File stampFile = new File(pCoverageDir, CoverageConstants.masterFileName);
         ZipEntry stampZipEntry = pZipFile.getEntry(CoverageConstants.masterFileName);
         if ((stampZipEntry != null) && (!pTestRun))
         {
            IOUtility.writeFile(pZipFile.getInputStream(stampZipEntry), stampFile);
            stampFile.setLastModified(stamp);
         }
         else {
            stampFile.delete();
         }
      }
      ZipEntry zipEntry = pZipFile.getEntry(COVERAGE_FILE_NAME);

      if (zipEntry != null)
      {
         InputStream zipInStream = pZipFile.getInputStream(zipEntry);
         if (zipInStream != null) {
            extractEntries(zipInStream, pCoverageDir, stamp);
         }
         zipInStream.close();
      }
   }

   /**
    * Each entry name, minus its first character and the coverage suffix and with either separator
    * turned into dots, gives the class name. For example, "/com/acme/Foo" plus the suffix becomes
    * "com.acme.Foo". A positive pStamp extracts files; any other value merges the entries.
    */
   private static void extractEntries(InputStream pInputStream, File pCoverageDir, long pStamp)
   {
      Map filesToDelete = new HashMap();

      // In replace mode every existing coverage file starts out in a map keyed by absolute path.
      // Each extracted file is removed from the map, and whatever remains after the loop is
      // deleted, so the directory ends up matching the archive.
      if (pStamp > 0L) {
         collectExtractedFiles(pCoverageDir, filesToDelete);
      }
      ZipInputStream zipInStream = new ZipInputStream(pInputStream);
      processedCount = 0;

      ZipEntry entry = null;
      try
      {
         for (entry = zipInStream.getNextEntry(); entry != null; entry = zipInStream.getNextEntry())
         {
            String entryName = entry.getName().substring(1);
            entryName = entryName.substring(0, entryName.length() - CoverageConstants.coverageFileSuffix.length());
            entryName = entryName.replace('/', '.');
            entryName = entryName.replace('\\', '.');

            File file = new File(pCoverageDir, entry.getName().substring(1));

            try
            {
               if (pStamp > 0L)
               {
                  // Comparing canonical paths keeps an entry such as "/../x" from being written
                  // outside the coverage directory. The IOException is logged below and the entry
                  // skipped.
                  if (!isInsideDirectory(pCoverageDir, file)) {
                     throw new IOException(entry.getName());
                  }
                  extractFile(filesToDelete, zipInStream, file);
                  if (file.exists()) {
                     // Extracted files get an mtime 100 ms after the stamp file's.
                     file.setLastModified(pStamp + 100L);
                  }
                  processedCount++;
               } else {
                  readClassCoverage(pCoverageDir, zipInStream, entryName);
               }
            }
            catch (IOException e)
            {
               // A failed entry is dropped from the delete map, so its local copy, if there is
               // one, is kept.
               filesToDelete.remove(file.getAbsolutePath());
               getLogger().warning(StringUtility.trace(e));
            }

            zipInStream.closeEntry();
         }
      }
      catch (Exception e)
      {
         // An error that ends the loop early empties the map, so a partial read deletes no local
         // file.
         filesToDelete.clear();
         getLogger().warning(StringUtility.trace(e));
      }
      finally {
         try {
            zipInStream.close();
         }
         catch (IOException ignored)
         {
         }

         IOUtility.close(pInputStream, true);
      }

      if ((pStamp > 0L) && (filesToDelete.size() > 0))
      {
         for (Iterator iter = filesToDelete.entrySet().iterator(); iter.hasNext(); )
         {
            ((File)((Map.Entry)iter.next()).getValue()).delete();
         }
      }
   }

   /**
    * A null exact set accepts every name. Otherwise a name matches when it is in that set or, for
    * a nested class, when its outer name including '$' is in pClassTreesToInclude; for example,
    * "a.B$C" looks up "a.B$". A '$' at index 0 does not count.
    */
   public static boolean matchesFilter(String pClassName, Set pExactMatches, Set pClassTreesToInclude)
   {
      if ((pExactMatches == null) || (pExactMatches.contains(pClassName)))
      {
         return true;
      }

      if (pClassTreesToInclude != null)
      {
         int innerClassPos = pClassName.indexOf('$');

         if ((innerClassPos > 0) && (pClassTreesToInclude.contains(pClassName.substring(0, innerClassPos + 1)))) {
            return true;
         }
      }

      return false;
   }

   /**
    * Errors while loading the existing record are logged and treated as no record, so the archive
    * copy is then written on its own. The DataInputStream is not closed, which leaves the zip
    * stream open for the next entry. ZipInputStream reports end of stream at the end of the entry,
    * so buffering stays within this entry. processedCount grows only on success.
    */
   private static void readClassCoverage(File pCoverageDir, ZipInputStream pZipInStream, String pClassName)
   {
      ClassCoverage existingCoverageData = null;
      try
      {
         existingCoverageData = CoverageManager.getCoverage(pClassName, pCoverageDir, true);
      }
      catch (Throwable t)
      {
         getLogger().warning(StringUtility.trace(t));
      }
      try
      {
         ClassCoverage zipCoverageData = new ClassCoverage(pClassName, pCoverageDir);
         DataInputStream dataIn = new DataInputStream(new BufferedInputStream(pZipInStream));
         zipCoverageData.read(dataIn);

         if (existingCoverageData == null)
         {
            zipCoverageData.write();
         }
         else
         {
            existingCoverageData.merge(zipCoverageData);
            existingCoverageData.write();
         }

         processedCount += 1;
      }
      catch (Throwable t)
      {
         getLogger().warning(StringUtility.trace(t));
      }
   }

   /**
    * Reads the whole entry into memory before opening the target, so a failed read leaves an
    * existing file untouched. The file is removed from the delete map only after the write has
    * succeeded.
    */
   private static void extractFile(Map pFilesToRemove, ZipInputStream pZipInStream, File pTargetFile)
      throws FileNotFoundException, IOException
   {
      pTargetFile.getParentFile().mkdirs();

      byte[] entryBytes = readAllBytes(pZipInStream);
      BufferedOutputStream fileStream = new BufferedOutputStream(new FileOutputStream(pTargetFile));
      try
      {
         fileStream.write(entryBytes);
      }
      finally
      {
         IOUtility.close(fileStream, true);
      }
      pFilesToRemove.remove(pTargetFile.getAbsolutePath());
   }

   /**
    * Appending the separator keeps a sibling such as "/cov2/x" from passing as inside "/cov".
    */
   private static boolean isInsideDirectory(File pDirectory, File pFile)
      throws IOException
   {
      String dirPath = pDirectory.getCanonicalPath();
      String filePath = pFile.getCanonicalPath();
      String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
      return filePath.startsWith(prefix);
   }

   /**
    * The master stamp file is kept out of the map, so replace mode never deletes it here.
    */
   private static void collectExtractedFiles(File pCoverageDir, Map pFilesMap)
   {
      File[] existingFiles = IOUtility.getAllFilesWithExtension(pCoverageDir, CoverageConstants.coverageFileSuffix, true);
      for (int i = 0; i < existingFiles.length; i++)
      {
         File file = existingFiles[i];
         if (!file.getName().equals(CoverageConstants.masterFileName)) {
            pFilesMap.put(file.getAbsolutePath(), file);
         }
      }
   }

   /**
    * Starts with a 10 KB buffer that grows as needed.
    */
   private static byte[] readAllBytes(ZipInputStream pInputStream)
      throws IOException
   {
      ByteArrayOutputStream allBytes = new ByteArrayOutputStream(10240);
      IOUtility.copy(pInputStream, allBytes);
      allBytes.close();
      return allBytes.toByteArray();
   }

   private static Logger getLogger() {
      return LanvotroLogger.getDiagnosticLogger(strings[4]);
   }

   /**
    * Expects the coverage directory as args[0] and the archive as args[1]. It runs a replace-mode
    * restore that is not a test run, then prints processedCount and the elapsed seconds.
    */
   public static void main(String[] args)
      throws ZipException, IOException
   {
      File coverageDir = new File(args[0]);
      CoverageManager.setCoverageDir(coverageDir);

      long start = System.currentTimeMillis();
      unzipCoverage(coverageDir, new ZipFile(new File(args[1])), true, false);

      System.out.println(strings[5] + processedCount + strings[7] + (System.currentTimeMillis() - start) / 1000.0F + strings[6]);
   }

   /**
    * Name of the nested coverage archive entry, shared by zipCoverage and unzipCoverage.
    */
   private static final String COVERAGE_FILE_NAME = unscramble(toScrambledChars(""));

   private static String[] strings = { unscramble(toScrambledChars("")),
      unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
      unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
      unscramble(toScrambledChars("")),
      unscramble(toScrambledChars("")),
      unscramble(toScrambledChars("")) };
   /**
    * Static, so concurrent extractions share and reset one counter.
    */
   private static int processedCount;

   private static char[] toScrambledChars(String from) { char[] arrayOfChar = from.toCharArray();
      if (arrayOfChar.length == 1)
         arrayOfChar[0] = ((char)(arrayOfChar[0] ^ 0x47));
      return arrayOfChar; } 
   // Decodes an obfuscated string constant with a repeating five-character key
   private static String unscramble(char[] buf) { int n = buf.length; for (int i = 0; n > i; i++) { int index = i; char[] chars = buf; chars[index] = ((char)(chars[index] ^ ("7\u0013r5G".charAt(i % 5)))); }
    return new String(buf).intern(); 
  }
}
