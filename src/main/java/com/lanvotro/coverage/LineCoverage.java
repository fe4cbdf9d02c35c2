/*
 * Holds one source line's text and the coverage records attached to it, and turns them into a
 * short hit summary. load reads a file into one instance per line, so array index i is line i+1,
 * and addPoints then hands each record of a ClassCoverage to the instance at its line. adjustPairs
 * exchanges counts between kind-2 and kind-1 record pairs according to doubled '&' and '|'
 * operators, a leading prefix and the next line's start, and summarize reports covered branch
 * records and a peak count. The mutating methods and summarize lock on the instance.
 */
package com.lanvotro.coverage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class LineCoverage
{
   /**
    * The text must be non-null, but that is checked only when assertions are enabled.
    */
   public LineCoverage(String pText)
   {
      assert pText != null;
      text = pText;
   }

   public void addPoint(CoverageRecord pPoint)
   {
      // A null record is ignored when assertions are off and raises AssertionError when they are
      // on.
      if (pPoint != null)
      {
         synchronized (this)
         {
            // points starts as the shared immutable empty list, recognized here by identity, and
            // is replaced by a private ArrayList on the first add, so instances without records
            // allocate nothing.
            if (points == Collections.EMPTY_LIST)
            {
               points = new ArrayList();
            }
            points.add(pPoint);
         }
      } else if (!assertionsDisabled) {
         throw new AssertionError();
      }
   }

   public void addTestName(String pTestName)
   {
      if (pTestName != null)
      {
         synchronized (this)
         {
            // Same lazy replacement of the shared empty set as in addPoint.
            if (testNames == Collections.EMPTY_SET)
            {
               testNames = new HashSet();
            }
            testNames.add(pTestName);
         }
      } else if (!assertionsDisabled) {
         throw new AssertionError();
      }
   }

   public String getText()
   {
      return this.text;
   }

   /**
    * Returns the field itself, not a copy; before the first addPoint this is the shared empty
    * list, so a reference taken then does not see later records.
    */
   public List getPoints()
   {
      return this.points;
   }

   /**
    * Empties the list in place, so the same list keeps receiving later records.
    */
   public synchronized void clearPoints()
   {
      this.points.clear();
   }

   /**
    * Kind-2 records act as the true side and kind-1 records as the false side of a pair, and pairs
    * are numbered in order of appearance. By default each doubled '&' only advances the pair
    * index, while each doubled '|' first swaps that pair's counts. When the trimmed text starts
    * with strings[0] and has a non-identifier character at index 6, the two operators trade roles
    * and every pair is swapped up front.
    */
   public synchronized void adjustPairs(LineCoverage next)
   {
      char trueChar = '&';
      char falseChar = '|';

      String line = this.text.trim();
      // The length and index-6 checks make the prefix match only as a whole word, so a longer
      // identifier with the same first characters does not count.
      if ((line.startsWith(strings[0])) && (line.length() >= 7) && (!Character.isJavaIdentifierPart(line.charAt(6))))
      {
         trueChar = '|';
         falseChar = '&';
         // An index past the last pair leaves swapPoints without effect, so looping up to size()
         // reaches every pair.
         for (int i = 0; i < this.points.size(); i++) {
            swapPoints(i);
         }
      }

      int x = 0;

      // With fewer than two records there is no pair to adjust, and next is not read.
      if (this.points.size() < 2) {
         return;
      }

      char[] l = this.text.trim().toCharArray();
      // Scanning starts at index 2, so an operator in the first two characters is not counted, and
      // a run like '&&&' counts twice. Example: in "a || b && c", '||' at 2-3 swaps pair 0 and
      // sets x to 1, then '&&' at 7-8 sets x to 2.
      for (int i = 2; i < l.length; i++)
      {
         if ((l[i] == trueChar) && (l[(i - 1)] == trueChar))
         {
            x++;
         }
         else if ((l[i] == falseChar) && (l[(i - 1)] == falseChar))
         {
            swapPoints(x);
            x++;
         }
      }

      String checkString = "" + falseChar + falseChar;

      // A following line that opens with the doubled false operator acts like one more such
      // operator at the end of this line and swaps pair x. next must be non-null when this point
      // is reached.
      if (next.text.trim().startsWith(checkString))
         swapPoints(x);
   }

   /**
    * Finds the (pPair+1)-th kind-2 record and the (pPair+1)-th kind-1 record. Each kind is counted
    * separately, so their order in the list does not matter. Each record then gets the other's
    * previous count through updateCount. Example: kinds [2,1,2,1] with pPair 1 pair the third and
    * fourth records. If either kind has too few records, nothing changes.
    */
   private synchronized void swapPoints(int pPair)
   {
      CoverageRecord trueVar = null;
      CoverageRecord falseVar = null;

      int truePairNum = 0;
      int falsePairNum = 0;

      for (Iterator iter = this.points.iterator(); iter.hasNext(); )
      {
         CoverageRecord point = (CoverageRecord)iter.next();

         // The <= guard stops counting a kind once it reaches pPair+1, so trueVar and falseVar
         // stay on the matching records.
         if ((point.getKind() == 2) && (truePairNum <= pPair))
         {
            truePairNum++;
            trueVar = point;
         }
         else if ((point.getKind() == 1) && (falsePairNum <= pPair))
         {
            falsePairNum++;
            falseVar = point;
         }

         if ((truePairNum == pPair + 1) && (falsePairNum == pPair + 1))
         {
            int trueCount = trueVar.getCount();
            trueVar.updateCount(falseVar.getCount());
            falseVar.updateCount(trueCount);
            break;
         }
      }
   }

   /**
    * Returns "" when there are no records. Otherwise it gives an optional 'hit/total ' prefix over
    * kind-1 and kind-2 records, shown only for more than one record, then maxCount, or strings[1]
    * when that is Integer.MAX_VALUE, then 'x'. Example: a kind-2 record with count 3 and a kind-1
    * record with count 0 give "1/2 3x".
    */
   public synchronized String summarize()
   {
      if (!this.points.isEmpty())
      {
         int totalHits = maxCount(this.points);
         StringBuffer summary = new StringBuffer();

         if (this.points.size() > 1)
         {
            int totalLines = 0;
            int totalHitCount = 0;
            for (Iterator iter = this.points.iterator(); iter.hasNext(); )
            {
               CoverageRecord point = (CoverageRecord)iter.next();

               // Records of other kinds are left out of both totals.
               switch (point.getKind())
               {
               case 1:
               case 2:
                  totalLines++;

                  if (point.getCount() > 0) {
                     totalHitCount++;
                  }
                  break;
               }

            }

            if (totalLines > 0)
            {
               summary.append(totalHitCount);
               summary.append('/');
               summary.append(totalLines);
               summary.append(' ');
            }
         }

         summary.append(totalHits == Integer.MAX_VALUE ? strings[1] : String.valueOf(totalHits));
         summary.append('x');
         return summary.toString();
      }

      return "";
   }

   /**
    * Takes the largest single count, but also sums kind-1 and kind-2 counts until both kinds have
    * been seen, compares that sum and then starts a new sum. Example: kind-2 count 4 followed by
    * kind-1 count 5 gives 9, not 5. Records of other kinds enter only the single-count maximum.
    */
   private static int maxCount(List pPoints)
   {
      int reducedCount = 0;
      if (pPoints.size() == 0)
      {
         return 0;
      }if (pPoints.size() == 1)
      {
         return ((CoverageRecord)pPoints.get(0)).getCount();
      }

      int maxCount = 0;
      boolean trueFound = false;
      boolean falseFound = false;
      for (Iterator iter = pPoints.iterator(); iter.hasNext(); )
      {
         CoverageRecord point = (CoverageRecord)iter.next();

         switch (point.getKind())
         {
         case 1:
            reducedCount += point.getCount();
            falseFound = true;
            break;
         case 2:
            reducedCount += point.getCount();
            trueFound = true;
            break;
         }

         maxCount = Math.max(maxCount, point.getCount());

         if ((trueFound) && (falseFound))
         {
            maxCount = Math.max(maxCount, reducedCount);
            trueFound = false;
            falseFound = false;
            reducedCount = 0;
         }
      }
      return maxCount;
   }

   /**
    * Returns without action when the class data or its record list is null. Each record goes to
    * the entry for its 1-based line, and records whose line falls outside the array are dropped.
    * Entries within range must be non-null, as load produces them.
    */
   public static void addPoints(ClassCoverage pCoverageData, LineCoverage[] pLines)
   {
      if ((pCoverageData == null) || (pCoverageData.getPoints() == null)) {
         return;
      }

      for (Iterator iter = pCoverageData.getPoints().iterator(); iter.hasNext(); )
      {
         CoverageRecord point = (CoverageRecord)iter.next();
         int lineNumber = point.getLine() - 1;
         if ((lineNumber >= 0) && (lineNumber < pLines.length)) {
            pLines[lineNumber].addPoint(point);
         }
      }
   }

   /**
    * A null charset falls back to the platform default. Each line becomes one instance in file
    * order, which matches the index scheme addPoints uses, and an empty file gives an empty array.
    */
   public static LineCoverage[] load(File pFile, Charset pCharset)
      throws IOException
   {
      ArrayList list = new ArrayList();
      InputStreamReader fileReader = null;
      BufferedReader reader = null;
      try
      {
         if (pCharset == null)
         {
            fileReader = new InputStreamReader(new FileInputStream(pFile));
         }
         else
         {
            fileReader = new InputStreamReader(new FileInputStream(pFile), pCharset);
         }

         reader = new BufferedReader(fileReader);

         String line = reader.readLine();

         while (line != null)
         {
            list.add(new LineCoverage(line));

            line = reader.readLine();
         }

         return (LineCoverage[])list.toArray(new LineCoverage[list.size()]);
      }
      finally
      {
         // Closing the BufferedReader also closes the wrapped reader, so the second close has no
         // further effect. If opening the file failed, neither variable is set.
         if (reader != null)
            reader.close();
         if (fileReader != null)
            fileReader.close();
      }
   }

   private static char[] toScrambledChars(String from)
   {
      char[] arrayOfChar = from.toCharArray();
      if (arrayOfChar.length == 1)
         arrayOfChar[0] = ((char)(arrayOfChar[0] ^ 0x40));
      return arrayOfChar;
   }

   // Decodes an obfuscated string constant with a repeating five-character key
   private static String unscramble(char[] buf)
   {
      int n = buf.length;
      for (int i = 0; n > i; i++)
      {
         int index = i;
         char[] chars = buf;
         chars[index] = ((char)(chars[index] ^ ("M^IX@".charAt(i % 5))));
      }
      return new String(buf).intern();
   }

   private String text;
   private List points = Collections.EMPTY_LIST;
   private Set testNames = Collections.EMPTY_SET;

   /**
    * Captured once when the class loads; addPoint and addTestName throw AssertionError on null
    * only when this is false.
    */
   static final boolean assertionsDisabled = !LineCoverage.class.desiredAssertionStatus();

   /**
    * strings[0] is the line prefix tested in adjustPairs, and strings[1] is the text summarize
    * prints for Integer.MAX_VALUE.
    */
   private static String[] strings = { unscramble(toScrambledChars("")),
      unscramble(toScrambledChars("")) };
}
