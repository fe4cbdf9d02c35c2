/*
 * Prints coverage data for each command-line argument. An argument naming an existing file is read
 * as a coverage stream, and any other argument is taken as a class name whose data
 * ClassCoverage.read() loads from the coverage directory. printClassCoverage prints the checksum
 * and the instrumented class name, then the raw points and the real points through printPoints,
 * then covered/total counts per method and for the whole class.
 */
package com.lanvotro.coverage;

import com.lanvotro.common.types.MethodSignature;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.List;

public class DumpAcov {

  private static String[] strings = {
  decodeChars(encodeChars("")),
    decodeChars(encodeChars("")),
    decodeChars(encodeChars("")),
    decodeChars(encodeChars("")),
    decodeChars(encodeChars("")),
    decodeChars(encodeChars("")),
    decodeChars(encodeChars("")),
    decodeChars(encodeChars("")),
    decodeChars(encodeChars("")),
    decodeChars(encodeChars("")),
    decodeChars(encodeChars("")),
    decodeChars(encodeChars("")),
    decodeChars(encodeChars("")),
    decodeChars(encodeChars(""))};

  /**
   * Dumps the specified .acov files and "nonexistent" .acov files whose stems are represented by
   * the filenames specified.
   *
   * @param args the list of .acov files to dump out; for the nonexistent ones, specify the name of
   *             the class
   */
  public static void main(String[] args) {
    try {
      // An empty path resolves to the current working directory, so class-name arguments are
      // looked up there.
      CoverageManager.setCoverageDir(new File("").getAbsoluteFile());
      for (int i = 0; i < args.length; i++) {
        boolean exists = new File(args[i]).exists();
        ClassCoverage coverageData;
        if (exists) {
          // The constructor gets a fixed constant, not the argument; the name that is printed is
          // whatever getClassName returns after the read.
          coverageData = new ClassCoverage(strings[3], CoverageManager.getCoverageDir());
          coverageData.read(new DataInputStream(new FileInputStream(args[i])));
          printClassCoverage(coverageData.getClassName(), coverageData);
        } else {
          String className = args[i];
          coverageData = new ClassCoverage(className, CoverageManager.getCoverageDir());
          coverageData.read();
          printClassCoverage(className, coverageData);
        }
      }
    } catch (Exception e) {
      // An exception from any argument ends the loop, so later arguments are not dumped, and the
      // exit status is still 0.
      e.printStackTrace();
    }
    System.exit(0);
  }

  private static void printClassCoverage(String className, ClassCoverage coverageData) {
    System.out.println(strings[13] + className);
    // The checksum is printed as uppercase hex; for example, 255 prints as FF.
    System.out.println(strings[9] + Long.toHexString(coverageData.getOriginalChecksum()).toUpperCase());
    System.out.println(strings[10] + coverageData.getInstrClassName());
    MethodSignature[] methods = coverageData.getMethodSignatures();
    List rawPoints = coverageData.getRawPoints();
    printPoints(strings[12], methods, rawPoints);
    List realPoints = coverageData.getPoints();
    printPoints(strings[11], methods, realPoints);
    System.out.println();
    for (int i = 0; i < coverageData.getMethodCount(); i++) {
      int[] total = coverageData.getTotalMethodCoverage(i);
      // total[1] is printed over total[0]; for example, {10, 7} prints as 7/10.
      System.out.println(methods[i].getShortestForm() + strings[7] + total[1] + "/" + total[0]);
    }
    int[] total = coverageData.getTotalCoverage();
    System.out.println(strings[8] + total[1] + "/" + total[0]);
  }

  private static void printPoints(String pointDesc, MethodSignature[] methods, List realPoints) {
    System.out.println();
    System.out.println(pointDesc);
    int ct = 0;
    Iterator it = realPoints.iterator();
    while (it.hasNext()) {
      CoverageRecord point = (CoverageRecord) it.next();
      int kind = point.getKind();
      // Kinds 0, 1 and 2 each have their own label, and every other kind value shares a fourth
      // label.
      String kindLabel = kind == 0 ?
          strings[6] : kind == 1 ? strings[5] :
          kind == 2 ? strings[2] : strings[3];
      // Rows are numbered from 0 in list order, because ct is incremented after it is printed; the
      // point's method index must be a valid index into methods.
      System.out.println(ct++ + strings[1] +
          methods[point.getMethodIndex()].getShortestForm() + strings[0] +
          point.getInstructionIndex() + " " + kindLabel + strings[4] + point.getLine() + " " + point.getCount() + "");
    }
  }

  // Helpers that decode the protected string constants.
  private static char[] encodeChars(String s) {
    char[] r = s.toCharArray();
    // Only a one-character input is changed, by XOR with a fixed value; any other input is
    // returned unchanged.
    if (r.length == 1) {
      r[0] = (char)(r[0] ^ 74);
    }
    return r;
  }

  private static String decodeChars(char [] s) {
    // Each character is XORed with one of five key values, chosen by its index modulo 5, and the
    // resulting string is interned.
    for (int i = 0, l = s.length; i < l; i++) {
      s[i] = (char)(s[i] ^ ((i % 5) == 0 ? 14 : (i % 5) == 1 ? 17 : (i % 5) == 2 ? 13 : (i % 5) == 3 ? 115 : 74));
    }
    return (new String(s)).intern();
  }
}
