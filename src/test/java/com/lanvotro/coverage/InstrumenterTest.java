/*
 * Tests Instrumenter2 both as a command in its own JVM and as an object, InstrumenterChain and
 * CoverageCacheLoader on raw bytes, and DumpAcov on saved coverage. All of them run on sample
 * classes compiled into a temporary folder. Instrumented classes must behave like the originals
 * and count into CoverageManager, whose static state @Before clears. Class files that are already
 * instrumented are refused and left unchanged.
 */
package com.lanvotro.coverage;

import com.lanvotro.common.logging.LanvotroLogger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class InstrumenterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** what com.example.Words.run("three one fifteen four") gives uninstrumented */
    private static final String WORDS = "[one, four, three, fifteen]";

    @Before
    public void reset() {
        CoverageManager.forgetEverything();
    }

    @Test
    public void mainInstrumentsClassFilesInPlaceAndRefusesThemAgain() throws Exception {
        File classes = Samples.compile(tmp.newFolder("classes"), new String[] {"Foo", "Words"});
        File fooClass = new File(classes, "com/example/Foo.class");
        byte[] original = Samples.read(fooClass);

        // Runs Instrumenter2's main with class file paths relative to the classes folder, which is
        // its working dir. result[0] holds the exit status and result[1] the output, which serves
        // as the failure message.
        String[] result = Samples.runJava(classes, new String[] {Instrumenter2.class.getName(), "com/example/Foo.class",
                "com/example/Words.class", "com/example/Words$1.class"});
        assertEquals(result[1], "0", result[0]);
        assertFalse(Arrays.equals(original, Samples.read(fooClass)));
        ClassCoverage coverage = new ClassCoverage("", null);
        // The command writes the coverage next to the class file, appending .acov to Foo.class.
        DataInputStream in = new DataInputStream(new FileInputStream(new File(classes, "com/example/Foo.class.acov")));
        coverage.read(in);
        in.close();
        assertEquals("com.example.Foo", coverage.getClassName());

        // the rewritten class runs as before and counts
        assertEquals("zero0 one-1 two-3 12-1bar",
                Samples.call(Samples.loader(classes), "com.example.Foo", "run", int.class, new Integer(3)));
        // There is one counter per raw point, and the first counter has counted.
        assertEquals(coverage.getRawPoints().size(), CoverageManager.getCounters("com.example.Foo").length);
        assertTrue(CoverageManager.getCounters("com.example.Foo")[0] > 0);
        // a generic class with an anonymous class keeps its signatures and enclosing method
        assertEquals(WORDS, Samples.call(Samples.loader(classes), "com.example.Words", "run", String.class, "three one fifteen four"));

        byte[] instrumented = Samples.read(fooClass);
        // A second run on the rewritten file fails with output naming CoverageException, and the
        // file's bytes stay as they were.
        result = Samples.runJava(classes, new String[] {Instrumenter2.class.getName(), "com/example/Foo.class"});
        assertFalse("0".equals(result[0]));
        assertTrue(result[1], result[1].indexOf(CoverageException.class.getName()) >= 0);
        assertArrayEquals(instrumented, Samples.read(fooClass));
    }

    @Test
    public void instrumentClassWritesClassAndCoverageAndAnswersItsStatus() throws Exception {
        File root = tmp.getRoot();
        File classes = Samples.compile(tmp.newFolder("classes"), new String[] {"Foo", "Shape", "Words"});
        // Samples.instrument writes the class under instr and its coverage under cov.
        Samples.instrument(root, classes, new String[] {"com.example.Foo", "com.example.Foo$Bar"});
        File instrFoo = new File(root, "instr/com/example/Foo.class");
        assertTrue(instrFoo.isFile());
        assertTrue(new File(root, "cov/com/example/Foo.acov").isFile());

        // Built directly with empty sets, a loader over the plain classes, and true;
        // instrumentClass answers a status for each name.
        Instrumenter2 instrumenter = new Instrumenter2(Collections.EMPTY_SET, Collections.EMPTY_SET,
                Samples.loader(classes), true);
        // an interface gets no probes, not even in its static initializer
        assertEquals(Instrumenter2.STATUS_EMPTY, instrumenter.instrumentClass("com.example.Shape"));
        // The interface is still written to instr, since its BOUNDS array reads back from there.
        assertArrayEquals(new int[] {60, 90}, (int[]) Samples.loader(new File(root, "instr"))
                .loadClass("com.example.Shape").getField("BOUNDS").get(null));
        assertEquals(Instrumenter2.STATUS_MISSING, instrumenter.instrumentClass("com.example.Missing"));
        assertEquals(Instrumenter2.STATUS_OK, instrumenter.instrumentClass("com.example.Words"));
        assertEquals(Instrumenter2.STATUS_OK, instrumenter.instrumentClass("com.example.Words$1"));
        assertEquals(WORDS, Samples.call(Samples.loader(new File(root, "instr")), "com.example.Words", "run", String.class, "three one fifteen four"));

        // the same chain on bytes gives the same class
        byte[] original = Samples.read(new File(classes, "com/example/Foo.class"));
        ClassCoverage coverage = new ClassCoverage("com.example.Foo", tmp.newFolder());
        // Instrumenting the bytes with a chain over a fresh coverage gives exactly the file
        // Samples.instrument wrote. instrumentBytes with the manager's chain gives the same bytes.
        byte[] chained = InstrumenterChain.create(coverage, LanvotroLogger.getDiagnosticLogger()).instrument(original).toByteArray();
        assertArrayEquals(Samples.read(instrFoo), chained);
        byte[] cached = CoverageCacheLoader.instrumentBytes(original,
                CoverageManager.createInstrumenterChain(new ClassCoverage("com.example.Foo", tmp.newFolder()), LanvotroLogger.getDiagnosticLogger())).toByteArray();
        assertArrayEquals(chained, cached);

        // counts saved, then the class instrumented again: its coverage file keeps them
        Samples.call(Samples.loader(new File(root, "instr")), "com.example.Foo", "run", int.class, new Integer(2));
        CoverageManager.saveAllCoverage(false, CoverageManager.getCoverageDir());
        // Instrumenting again after the save must keep the counters already in Foo's coverage
        // file.
        int[] saved = CoverageManager.getCoverage("com.example.Foo", true).getCounters();
        CoverageManager.forgetEverything();
        Samples.instrument(root, classes, new String[] {"com.example.Foo", "com.example.Foo$Bar"});
        assertArrayEquals(saved, CoverageManager.getCoverage("com.example.Foo", true).getCounters());

        // an instrumented class is refused and not written
        File other = new File(root, "other");
        // The loader now serves already instrumented classes, so nothing may appear in the dir set
        // here.
        CoverageManager.setInstrumentedClassDir(other);
        new Instrumenter2(Collections.EMPTY_SET, Collections.EMPTY_SET, Samples.loader(new File(root, "instr")), true)
                .instrumentClass("com.example.Foo");
        assertFalse(new File(other, "com/example/Foo.class").exists());
    }

    @Test
    public void dumpAcovPrintsPointsAndTotalsOfAFileOrAClassName() throws Exception {
        File root = tmp.getRoot();
        File classes = Samples.compile(tmp.newFolder("classes"), new String[] {"Foo"});
        Samples.instrument(root, classes, new String[] {"com.example.Foo", "com.example.Foo$Bar"});
        Samples.call(Samples.loader(new File(root, "instr")), "com.example.Foo", "run", int.class, new Integer(2));
        CoverageManager.saveAllCoverage(false, CoverageManager.getCoverageDir());
        ClassCoverage coverage = CoverageManager.getCoverage("com.example.Foo", true);
        // Totals are {points, covered}; DumpAcov prints them the other way round, as
        // covered/points.
        int[] add = coverage.getTotalMethodCoverage("add.(I)I");
        int[] total = coverage.getTotalCoverage();

        // Runs once in cov with the class name and once in root with the file's path, and the two
        // outputs must match. The first line is the class name, followed by lines such as add(int)
        // with covered/points and one line for the class total.
        String[] byName = Samples.runJava(new File(root, "cov"), new String[] {DumpAcov.class.getName(), "com.example.Foo"});
        String[] byFile = Samples.runJava(root, new String[] {DumpAcov.class.getName(), "cov/com/example/Foo.acov"});
        assertEquals(byName[1], byFile[1]);
        String[] lines = byName[1].split("\\r?\\n");
        assertEquals("com.example.Foo", lines[0]);
        assertTrue(byName[1], Arrays.asList(lines).contains("add(int)" + add[1] + "/" + add[0]));
        assertTrue(byName[1], Arrays.asList(lines).contains(total[1] + "/" + total[0]));
    }
}
