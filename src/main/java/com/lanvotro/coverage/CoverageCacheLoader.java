package com.lanvotro.coverage;

import com.lanvotro.common.asm.AsmUtil;
import com.lanvotro.common.asm.ClassInstrumenter;
import com.lanvotro.common.logging.LanvotroLogger;
import com.lanvotro.common.types.ClassName;
import com.lanvotro.common.util.IOUtility;
import com.lanvotro.common.util.StringUtility;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

public abstract class CoverageCacheLoader {
    private static String[] decodedStrings = {
            xorToString(xorChars("")), xorToString(xorChars(""))
    };

    private CoverageCacheLoader() {
    }

    /**
     * Actually load the saved coverage data.
     * 
     * @param classNames
     *            List of classes to get coverage data for
     * @param coverageDir
     *            where coverage files reside
     * @param locator
     *            finds the class files and coverage files of a class
     * @return the coverage results, keyed by class name
     */
    public static CoverageResults loadCachedCoverage(String[] classNames, File coverageDir, ClassFileLocator locator) {
        long seed = System.currentTimeMillis();
        CoverageResults result = new CoverageResults(null);
        long timestamp = CoverageManager.getLastModified(coverageDir);
        // create a place to instrument the (future) actual class files as if
        // they were real runtime classes. This finds the coverage information
        File throwaway = new File(coverageDir, "" + seed);
        for (int i = 0; i < classNames.length; i++) {
            ClassName cn = ClassName.get(classNames[i]);
            String className = cn.getSimpleName();
            String coverageName = className + CoverageConstants.coverageFileSuffix;
            // it may be a top level class; who knows?
            String match = className + '$';
            String packageName = cn.getPackageName();
            File packageDir = new File(coverageDir, packageName.replace('.', File.separatorChar));
            File[] products = IOUtility.getAllFilesWithExtension(packageDir, CoverageConstants.coverageFileSuffix, false);
            for (int j = 0; j < products.length; j++) {
                File product = products[j];
                String productName = product.getName();
                // make sure it wasn't a file written in past or before last
                // build
                if (product.lastModified() >= timestamp) {
                    if (productName.startsWith(match) || productName.equals(coverageName)) {
                        // the class name taken from the file name
                        String productClassName = productName.substring(0, productName.length() - CoverageConstants.coverageFileSuffix.length());
                        ClassCoverage coverage = new ClassCoverage(productClassName, coverageDir);
                        // match something in the build dir
                        try {
                            String fqClassName;
                            if (StringUtility.nullOrEmpty(packageName)) {
                                fqClassName = productClassName;
                            } else {
                                fqClassName = packageName + '.' + productClassName;
                            }
                            File classFile = locator.getClassFile(fqClassName);
                            if (classFile != null && classFile.exists() && classFile.isFile()) {
                                File coverageFile = locator.getCoverageFile(fqClassName);
                                if (coverageFile != null && coverageFile.exists() && coverageFile.isFile()) {
                                    if (!locator.isIgnoreCache() && (coverageFile.lastModified() < classFile.lastModified())) {
                                        // record that we're not getting coverage information out of this run
                                        CoverageResults.putCoverage(result, fqClassName, null);
                                    } else {
                                        // read the earlier run
                                        DataInputStream dis 
                                            = new DataInputStream(new BufferedInputStream(new FileInputStream(product)));
                                        try {
                                            coverage.read(dis);
                                        } finally {
                                            dis.close();
                                        }
                                        // instrument the current class version and read coverage information into
                                        // the throwaway object
                                        try {
                                            ClassCoverage tempCoverage = new ClassCoverage(fqClassName, throwaway);
                                            instrumentFile(classFile, tempCoverage);
                                            coverage.checkCompatibility(tempCoverage);
                                            CoverageResults.putCoverage(result, fqClassName, coverage);
                                        } catch (Throwable t) {
                                            CoverageResults.putCoverage(result, fqClassName, null);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // no big thing, probably means no coverage data for a class
                        }
                    }
                }
            }
        }
        try {
            // disgard any temporary files we've made
            IOUtility.recursiveDelete(throwaway);
        } catch (Throwable t) {
        }
        return result;
    }

    public static ClassWriter instrumentBytes(byte[] classBytes, List instrumenters) {
        ClassReader r = new ClassReader(classBytes);
        ClassWriter w = new ClassWriter(true, true);

        ClassInstrumenter lastInstrumenter = (ClassInstrumenter) instrumenters.get(instrumenters.size() - 1);
        lastInstrumenter.setNext(w);
        ClassInstrumenter firstInstrumenter = (ClassInstrumenter) instrumenters.get(0);
        r.accept(firstInstrumenter, AsmUtil.getDefaultAttributes(), false);

        return w;
    }

    private static void instrumentFile(File classFile, ClassCoverage coverage) throws IOException {
        byte[] classBytes = IOUtility.readFileAsBytes(classFile);
        List instrumenters = CoverageManager.createInstrumenterChain(coverage, LanvotroLogger.getDiagnosticLogger(decodedStrings[1]));
        instrumentBytes(classBytes, instrumenters);
    }

    /**
     * Converts a string to a char array.
     * If the string length is 1, xor char 0 with 0x42
     * @param s the string to convert.
     * @return the modified char array
     */ 
    private static char[] xorChars(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1) {
            c[0] ^= 0x42;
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
            c[i] ^= i % 5 == 0 ? 0x4f : (i % 5 == 1 ? 0x66 : (i % 5 == 2 ? 0x51 : (i % 5 == 3 ? 0x5 : 0x42)));
        }
        String decodedString = new String(c).intern();
        return decodedString;
    }
}
