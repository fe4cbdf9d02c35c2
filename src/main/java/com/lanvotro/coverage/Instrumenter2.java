package com.lanvotro.coverage;

import com.lanvotro.common.asm.AsmUtil;
import com.lanvotro.common.asm.ClassInstrumenter;
import com.lanvotro.common.asm.SerialIDInstrumenter;
import com.lanvotro.common.logging.AgProcessTimer;
import com.lanvotro.common.logging.LanvotroLogger;
import com.lanvotro.common.util.LanvotroProperties;
import com.lanvotro.common.util.Checksum;
import com.lanvotro.common.util.IOUtility;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

public class Instrumenter2 {
  private final Set includedClasses;
  private final Set excludedClasses;
  private final ClassLoader classLoader;
  private boolean filtersDisabled;

  public static final int STATUS_OK = 0;
  public static final int STATUS_EMPTY = 1;
  public static final int STATUS_UNUSED = 2;
  public static final int STATUS_MISSING = 3;
  protected static final boolean logInstrumentation =
      LanvotroProperties.LOG_INSTRUMENTATION;
  private static AgProcessTimer timer = new AgProcessTimer(false);

  private static String[] strings = {
  decodeChars(encodeChars("")),
    decodeChars(encodeChars("")),
    decodeChars(encodeChars("")),
    decodeChars(encodeChars("")),
    decodeChars(encodeChars("")),
    decodeChars(encodeChars("")),
    decodeChars(encodeChars("")),
    decodeChars(encodeChars("")),
    decodeChars(encodeChars(""))};

  public Instrumenter2(Set includedClasses, Set excludedClasses,
                       ClassLoader classLoader, boolean filtersDisabled) {
    this.includedClasses = includedClasses;
    this.excludedClasses = excludedClasses;
    this.classLoader = classLoader;
    this.filtersDisabled = filtersDisabled;
}

  /**
   * Instrument a single class for code coverage.
   *
   * @param className the name of the class to instrument
   * @return the installation status code
   * @throws IOException if an I/O error occurs
   * @throws ClassNotFoundException never thrown
   */
  public int instrumentClass(String className) throws IOException, ClassNotFoundException {
    String targetResource = className.replace('.', '/') + CoverageConstants.classFileSuffix;
    URL url = this.classLoader.getResource(targetResource);
    if (url == null) {
      LanvotroLogger.getUserLogger(strings[3]).info(strings[7] + className +
          strings[8]);
      return Instrumenter2.STATUS_MISSING;
    }
    byte[] classDef = IOUtility.loadBytesFromURL(url.openConnection());
    ClassCoverage coverageData = new ClassCoverage(className, CoverageManager.getCoverageDir());
    Checksum checksum = new Checksum();
    coverageData.setOriginalChecksum(checksum.get(classDef));
    instrumentBytes(coverageData, classDef);
    if (coverageData.getMethodCount() > 0) {
      return Instrumenter2.STATUS_OK;
    }
    return Instrumenter2.STATUS_EMPTY;
  }


  /**
   * Instruments the classfile data for a class, writes out the .acov file for it and also
   * writes the instrumented class to the instrumented class file location (using
   * ClassCoverage.locateInstrClassFile()).
   *
   * @param coverageData the existing coverage data which will record this class's instrumentation
   * @param classDef the original bytes of the class
   */
  private void instrumentBytes(ClassCoverage coverageData, byte[] classDef) throws IOException {
    try {
      coverageData.setInstrClassName(getClass().getName());
      AgProcessTimer instrumentingTimer = timer.createSubProcess(strings[5]).start();

      List chainedInstrumentation = chainInstrumenters(coverageData);
      byte[] instrumentedClassDef;

      ClassReader reader;
      ClassWriter writer;

      reader = new ClassReader(classDef);
      writer = new ClassWriter(true, true);
      ((ClassInstrumenter) chainedInstrumentation.get(chainedInstrumentation.size() - 1)).setNext(writer);
      reader.accept((ClassInstrumenter) chainedInstrumentation.get(0), AsmUtil.getDefaultAttributes(), false);
      instrumentedClassDef = writer.toByteArray();
      File outputFile = coverageData.locateInstrClassFile(CoverageManager.getInstrumentedClassDir());
      File dir = outputFile.getParentFile();
      dir.mkdirs();
      FileOutputStream fos = new FileOutputStream(outputFile);
      try {
        fos.write(instrumentedClassDef);
      } finally {
        fos.close();
      }

      mergeExistingCoverage(coverageData);
      coverageData.write();
      instrumentingTimer.stop();
    } catch (CoverageException e) {
      // class not instrumented
      LanvotroLogger.getDiagnosticLogger().log(Level.WARNING,
          strings[4] + coverageData.getClassName(), e);
    }
  }

  /**
   * If there is an existing coverage file for the class of <code>coverageData</code>, merge its
   * data into <code>coverageData</code>.
   *
   * @param coverageData the newly collected coverage data
   */
  private void mergeExistingCoverage(ClassCoverage coverageData) {
    if (coverageData.locateCoverageFile().exists()) {
      ClassCoverage existingCoverageData =
          new ClassCoverage(coverageData.getClassName(), CoverageManager.getCoverageDir());
      try {
        existingCoverageData.read();
        coverageData.merge(existingCoverageData);
      } catch (IllegalArgumentException e) {
        // ignore
      } catch (IOException e) {
        // ignore
      }
    }
  }

  /**
   * Chain together instances of the instrumenter and return a list whose head has
   * the first instrumenter in the chain. The order of the chain is top-down execution order.
   *
   * @param coverageData The ClassCoverage under construction
   * @return A list containing the elements of the instrumenter chain, with the first element
   *         being the head of the chain.
   */
  protected List chainInstrumenters(ClassCoverage coverageData) {
    List instrumenters = createInstrumenters(coverageData);
    ClassInstrumenter previous = null;
    for (Iterator it = instrumenters.iterator(); it.hasNext();) {
      ClassInstrumenter next = (ClassInstrumenter) it.next();
      if (previous != null) {
        previous.setNext(next);
      }
      previous = next;
    }
    return instrumenters;
  }

  /**
   * Construct instances of all ClassInstrumenter objects that will participate in the
   * instrumentation.  These will be assembled in the same order they are returned in the list.
   *
   * @param coverageData the newly collected coverage data
   * @return A list containing the constructed ClassInstrumenters
   */
  protected List createInstrumenters(ClassCoverage coverageData) {
    List rval = new ArrayList();
    rval.add(new ClassCheckInstrumenter(coverageData, LanvotroLogger.getUserLogger(strings[3])));
    rval.add(new SerialIDInstrumenter());
    rval.add(new CoverageClassInstrumenter(coverageData));
    if (!filtersDisabled) {
      rval.add(new StubMethodInstrumenter(includedClasses, excludedClasses));
    }
    rval.add(new CoverageRegistrationInstrumenter(coverageData));
    return rval;
  }

  protected static void logInfo(String message) {
    LanvotroLogger.getUserLogger().info(message);
  }

  /**
   * A program to instrument a list of class files. Each argument is the path of a class file
   * to instrument.
   * USAGE: java com.lanvotro.coverage.Instrumenter2 classfile...
   * @param args the command line arguments
   * @throws IOException read-write errors
   */
  public static void main(String [] args) throws IOException {
    Instrumenter2 instrumenter = new Instrumenter2(
        Collections.EMPTY_SET, Collections.EMPTY_SET,
        ClassLoader.getSystemClassLoader(), false);
    instrumenter.instrumentFiles(args);
  }

  private void instrumentFiles(String[] args) throws IOException {
    for (int i = 0; i < args.length; i++) {
      String filename = args[i];
      byte [] bytes = IOUtility.whole(new File(filename));
      String className = ClassCoverage.replaceExtension(new File(filename).getCanonicalPath()
          .substring(new File("").getCanonicalPath().length() + 1), "").replace(File.separatorChar, '.');
      ClassCoverage coverageData = new ClassCoverage(className, CoverageManager.getCoverageDir());
      Checksum checksum = new Checksum();
      coverageData.setOriginalChecksum(checksum.get(bytes));
      coverageData.setInstrClassName(strings[1]);
      List chain = chainInstrumenters(coverageData);
      ClassReader reader = new ClassReader(bytes);
      ClassWriter writer = new ClassWriter(true, true);
      ((ClassInstrumenter) chain.get(chain.size() - 1)).setNext(writer);
      reader.accept((ClassInstrumenter) chain.get(0), AsmUtil.getDefaultAttributes(), false);
      byte [] newBytes = writer.toByteArray();
      FileOutputStream out = new FileOutputStream(filename + strings[0]);
      try {
        out.write(newBytes);
      } finally {
        out.close();
      }
      out = new FileOutputStream(filename + CoverageConstants.coverageFileSuffix);
      try {
        coverageData.write(new DataOutputStream(out));
      } finally {
        out.close();
      }
    }
  }

  public static void setTimer(AgProcessTimer timer) { Instrumenter2.timer = timer; }


  // Helpers that decode the protected string constants.
  private static char[] encodeChars(String s) {
    char[] r = s.toCharArray();
    if (r.length == 1) {
      r[0] = (char)(r[0] ^ 111);
    }
    return r;
  }

  private static String decodeChars(char [] s) {
    for (int i = 0, l = s.length; i < l; i++) {
      s[i] = (char)(s[i] ^ ((i % 5) == 0 ? 1 : (i % 5) == 1 ? 56 : (i % 5) == 2 ? 32 : (i % 5) == 3 ? 94 : 111));
    }
    return (new String(s)).intern();
  }
}
