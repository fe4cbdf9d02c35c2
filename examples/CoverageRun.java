/*
 * Instruments each .class file below the class directory, then loads the main class through a new
 * loader over the directory given to CoverageManager as the instrumented class directory. It runs
 * that main with the arguments after the fourth and saves the coverage. Both directories are set
 * on CoverageManager before anything is instrumented.
 */
import com.lanvotro.coverage.CoverageManager;
import com.lanvotro.coverage.Instrumenter2;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;

/**
 * Does the test runner's part: instruments a class tree, runs a main class from
 * the instrumented classes and saves the coverage.
 * USAGE: java CoverageRun classDir mainClass coverageDir instrumentedDir [arg...]
 */
public class CoverageRun {

    public static void main(String[] args) throws Exception {
        File classDir = new File(args[0]);
        CoverageManager.setCoverageDir(new File(args[2]));
        CoverageManager.setInstrumentedClassDir(new File(args[3]));
        Instrumenter2 instrumenter = new Instrumenter2(Collections.EMPTY_SET, Collections.EMPTY_SET,
                new URLClassLoader(new URL[] {classDir.toURI().toURL()}), true);
        instrumentTree(instrumenter, classDir, "");

        ClassLoader loader = new URLClassLoader(new URL[] {new File(args[3]).toURI().toURL()});
        // With exactly four arguments the program gets an empty array; for "classes Main cov inst
        // a b" it gets {"a", "b"}.
        String[] programArgs = new String[args.length - 4];
        System.arraycopy(args, 4, programArgs, 0, programArgs.length);
        // The array is wrapped in an Object[] so that it reaches main as its single String[]
        // parameter.
        loader.loadClass(args[1]).getMethod("main", new Class[] {String[].class})
                .invoke(null, new Object[] {programArgs});

        CoverageManager.saveAllCoverage(false, CoverageManager.getCoverageDir());
    }

    private static void instrumentTree(Instrumenter2 instrumenter, File dir, String packagePrefix) throws Exception {
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            if (files[i].isDirectory()) {
                // For classes/a/b/C.class the prefix grows from "" to "a.b.", which gives the
                // class name "a.b.C".
                instrumentTree(instrumenter, files[i], packagePrefix + name + '.');
            } else if (name.endsWith(".class")) {
                String className = packagePrefix + name.substring(0, name.length() - ".class".length());
                System.out.println(className + ": " + instrumenter.instrumentClass(className));
            }
        }
    }
}
