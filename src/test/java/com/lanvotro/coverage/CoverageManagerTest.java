/*
 * Tests the static CoverageManager with sample classes that are instrumented anew before each test
 * and loaded from the instr folder. It covers counting, enabling, snapshots, dumps and resets, and
 * saving and reading coverage files against the master file and a start file. It also covers
 * per-method logging and washer mode, which stops marked threads. All this state is static and
 * shared, so @Before forgets everything and @After resets the flags a test may leave changed.
 */
package com.lanvotro.coverage;

import com.lanvotro.common.logging.LanvotroLogger;
import com.lanvotro.common.util.IOUtility;
import com.lanvotro.common.util.LanvotroProperties;
import com.lanvotro.common.util.TimingStats;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class CoverageManagerTest {
    private static final String FOO = "com.example.Foo";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ClassLoader instrumented;

    @Before
    public void instrumentFoo() throws Exception {
        // Compiles Words as well but does not instrument it; the logging test instruments Words
        // and Words$1 itself.
        CoverageManager.forgetEverything();
        File classes = Samples.compile(new File(tmp.getRoot(), "classes"), new String[] {"Foo", "Spin", "Words"});
        Samples.instrument(tmp.getRoot(), classes, new String[] {FOO, "com.example.Foo$Bar", "com.example.Spin"});
        instrumented = Samples.loader(new File(tmp.getRoot(), "instr"));
    }

    @After
    public void restore() {
        CoverageManager.setEnabled(true);
        CoverageManager.setWasherMode(false);
        CoverageManager.lastModifiedFile = null;
        CoverageManager.LOG_COVERAGE = false;
        LanvotroProperties.BREAKPOINTFILE_IS_SET = false;
    }

    /**
     * Returns a clone, so each result is a fixed copy to compare against later runs.
     */
    private int[] runFoo(int times) throws Exception {
        Samples.call(instrumented, FOO, "run", int.class, new Integer(times));
        return (int[]) CoverageManager.getCounters(FOO).clone();
    }

    @Test
    public void countersCountWhileEnabledAndAreSnapshotResetDumpedAndForgotten() throws Exception {
        int[] once = runFoo(2);
        assertTrue(CoverageManager.getRegisteredClasses().contains(FOO));
        int[] twice = runFoo(2);
        // Counts add up across runs, so a second run(2) doubles every counter.
        for (int i = 0; i < once.length; i++) {
            assertEquals(2 * once[i], twice[i]);
        }
        CoverageManager.setEnabled(false);
        // While coverage is disabled the probes count nothing, so another run leaves the counters
        // as they were.
        assertArrayEquals(twice, runFoo(2));
        CoverageManager.setEnabled(true);

        Map snapshot = CoverageManager.getCoverageSnapshot();
        runFoo(1);
        CoverageManager.restoreCoverageSnapshot(snapshot);
        assertArrayEquals(twice, CoverageManager.getCounters(FOO));

        ByteArrayOutputStream dump = new ByteArrayOutputStream();
        CoverageManager.dumpCoverage(dump);
        List lines = Arrays.asList(dump.toString().split("\\r?\\n"));
        // The dump puts a class name on one line and that class's first counter on the next.
        assertEquals(String.valueOf(twice[0]), lines.get(lines.indexOf(FOO) + 1));

        CoverageManager.resetAllCoverage();
        assertArrayEquals(new int[twice.length], CoverageManager.getCounters(FOO));
        // unregister takes the slash form of the class name.
        CoverageManager.unregister("com/example/Foo");
        assertFalse(CoverageManager.getRegisteredClasses().contains(FOO));
        CoverageManager.forgetEverything();
        assertTrue(CoverageManager.getRegisteredClasses().isEmpty());
    }

    @Test
    public void probesThroughTheAccessorCountTheSame() throws Exception {
        // Re-instrumenting with BREAKPOINTFILE_IS_SET on must give the same counts for the same
        // run; restore() turns the flag off again.
        int[] withLocal = runFoo(3);
        CoverageManager.forgetEverything();
        LanvotroProperties.BREAKPOINTFILE_IS_SET = true;
        instrumentFoo();
        assertArrayEquals(withLocal, runFoo(3));
    }

    @Test
    public void savingReplacesOrAddsCountersAndTouchesTheMasterFile() throws Exception {
        int[] counters = runFoo(2);
        // Saving all adds one timing entry per registered class under this title, and each entry
        // holds that class's coverage percentage as a Long.
        int saves = TimingStats.getTimingStats(CoverageManager.COVERAGE_PERCENTAGE_TITLE).size();
        CoverageManager.saveAllCoverage(false, CoverageManager.getCoverageDir());
        assertTrue(CoverageManager.getLastModified() > 0);
        ClassCoverage saved = new ClassCoverage(FOO, CoverageManager.getCoverageDir());
        saved.read();
        assertArrayEquals(counters, saved.getCounters());
        List percents = TimingStats.getTimingStats(CoverageManager.COVERAGE_PERCENTAGE_TITLE);
        assertEquals(saves + CoverageManager.getRegisteredClasses().size(), percents.size());
        assertTrue(percents.contains(new Long(saved.getCoveragePercent())));

        // With true, the counters in memory are added to the file's, giving twice the counts; with
        // false, they replace them and the single counts return. A class that isn't registered
        // gives false.
        assertTrue(CoverageManager.saveCoverage(FOO, true));
        saved.read();
        for (int i = 0; i < counters.length; i++) {
            assertEquals(2 * counters[i], saved.getCounters()[i]);
        }
        assertTrue(CoverageManager.saveCoverage(FOO, false));
        saved.read();
        assertArrayEquals(counters, saved.getCounters());
        assertFalse(CoverageManager.saveCoverage("com.example.NotRegistered", false));

        // once the start file changes, nothing is written
        File start = tmp.newFile();
        // After recordStartTime, saving still works. Once the start file's date moves on,
        // saveCoverage returns false and the file keeps the doubled counts.
        CoverageManager.recordStartTime(start, 1000000000000L);
        assertTrue(CoverageManager.saveCoverage(FOO, true));
        start.setLastModified(2000000000000L);
        assertFalse(CoverageManager.saveCoverage(FOO, true));
        saved.read();
        for (int i = 0; i < counters.length; i++) {
            assertEquals(2 * counters[i], saved.getCounters()[i]);
        }

        // saving all to another dir writes there
        CoverageManager.lastModifiedFile = null;
        File dir = CoverageManager.getCoverageDir();
        File other = tmp.newFolder("other");
        File[] files = IOUtility.getAllFilesWithExtension(dir, CoverageConstants.coverageFileSuffix, true);
        // Copies each coverage file to the same relative path under other. The copies hold doubled
        // counts, and saving all with false replaces them there with the single ones, while dir
        // keeps its doubled first counter.
        for (int i = 0; i < files.length; i++) {
            File copy = new File(other, files[i].getPath().substring(dir.getPath().length()));
            copy.getParentFile().mkdirs();
            Files.copy(files[i].toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        CoverageManager.saveAllCoverage(false, other);
        CoverageManager.setCoverageDir(dir);
        saved.read();
        assertEquals(2 * counters[0], saved.getCounters()[0]);
        ClassCoverage there = new ClassCoverage(FOO, other);
        there.read();
        assertArrayEquals(counters, there.getCounters());
    }

    @Test
    public void loggedCoverageHasALineForEachMethod() throws Exception {
        final List records = new ArrayList();
        // Collects each diagnostic record's message. The handler is removed in finally so later
        // tests don't feed it.
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                records.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger logger = LanvotroLogger.getDiagnosticLogger();
        logger.addHandler(handler);
        // Words$1's bridge method shares its constructor's line, so it has no point of its own
        Samples.instrument(tmp.getRoot(), new File(tmp.getRoot(), "classes"), new String[] {"com.example.Words", "com.example.Words$1"});
        try {
            runFoo(1);
            Samples.call(instrumented, "com.example.Words", "run", String.class, "b a");
            CoverageManager.LOG_COVERAGE = true;
            assertTrue(CoverageManager.saveCoverage(FOO, false));
            assertTrue(CoverageManager.saveCoverage("com.example.Words$1", false));
        } finally {
            logger.removeHandler(handler);
        }
        ClassCoverage coverage = CoverageManager.getCoverage(FOO, false);
        // Foo logs one record per method, named by its Java signature and followed directly by its
        // percentage, and three more records come besides.
        assertEquals(coverage.getMethodCount() + 3, records.size());
        assertTrue(records.contains("int com.example.Foo.add(int)" + coverage.getMethodCoveragePercent("add.(I)I")));
    }

    @Test
    public void coverageIsReadFromCountersOrFromAnUpToDateFileAndCleared() throws Exception {
        int[] counters = runFoo(2);
        // With false, coverage comes from the counters in memory, so it is null after
        // forgetEverything. With true, it is read from the saved file.
        assertArrayEquals(counters, CoverageManager.getCoverage(FOO, false).getCounters());
        CoverageManager.saveAllCoverage(false, CoverageManager.getCoverageDir());
        CoverageManager.forgetEverything();
        assertNull(CoverageManager.getCoverage(FOO, false));
        assertArrayEquals(counters, CoverageManager.getCoverage(FOO, true).getCounters());
        // a given dir's files are judged by its own master file, not by the coverage dir's
        File dir = CoverageManager.getCoverageDir();
        File newerMaster = new File(tmp.newFolder("newer"), CoverageConstants.masterFileName);
        newerMaster.createNewFile();
        newerMaster.setLastModified(CoverageManager.getLastModified() + 100000);
        CoverageManager.setCoverageDir(newerMaster.getParentFile());
        assertArrayEquals(counters, CoverageManager.getCoverage(FOO, dir, true).getCounters());
        CoverageManager.setCoverageDir(dir);

        // clearCoverage zeroes the saved counters. A list that names a class with no coverage
        // fails with IOException.
        CoverageManager.clearCoverage(FOO);
        assertArrayEquals(new int[counters.length], CoverageManager.getCoverage(FOO, true).getCounters());
        try {
            CoverageManager.clearCoverage(Arrays.asList(new String[] {FOO, "com.example.Missing"}));
            fail();
        } catch (IOException expected) {
        }

        // a coverage file older than the master file is out of date
        File fooFile = new ClassCoverage(FOO, CoverageManager.getCoverageDir()).locateCoverageFile();
        fooFile.setLastModified(CoverageManager.getLastModified() - 10000);
        assertNull(CoverageManager.getCoverage(FOO, true));

        File other = new File(CoverageManager.getCoverageDir(), "notes.txt");
        other.createNewFile();
        // removeCoverage deletes one class's file, and removeAllCoverage deletes the rest, such as
        // Foo$Bar's. notes.txt is expected first in the listing, and only that entry is checked.
        CoverageManager.removeCoverage(FOO);
        assertFalse(fooFile.exists());
        CoverageManager.removeAllCoverage();
        assertEquals(Arrays.asList(new String[] {"notes.txt"}),
                Arrays.asList(CoverageManager.getCoverageDir().list()).subList(0, 1));
        assertFalse(new File(CoverageManager.getCoverageDir(), "com/example/Foo$Bar.acov").exists());
    }

    @Test
    public void washerModeStopsAThreadAtItsNextProbeButNotInAnInitializer() throws Exception {
        // In washer mode, a thread marked by stopThread dies with CoverageThreadDeath at its next
        // probe.
        CoverageManager.setWasherMode(true);
        final Runnable forever = (Runnable) instrumented.loadClass("com.example.Spin")
                .getConstructor(new Class[] {int.class}).newInstance(new Object[] {new Integer(Integer.MAX_VALUE)});
        final List deaths = new ArrayList();
        // a thread that catches its first death is killed again
        Thread stopped = new Thread(new Runnable() {
            public void run() {
                try {
                    forever.run();
                } catch (CoverageThreadDeath first) {
                    deaths.add(first);
                    forever.run();
                }
            }
        });
        // The second death is not caught, so it reaches this handler and deaths ends with two
        // entries.
        stopped.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                deaths.add(e);
            }
        });
        // The thread is marked as inside a static initializer before it is marked to stop, so it
        // keeps spinning until exitClinit.
        CoverageManager.enterClinit(stopped);
        CoverageManager.stopThread(stopped);
        stopped.start();
        Thread allowed = new Thread((Runnable) instrumented.loadClass("com.example.Spin")
                .getConstructor(new Class[] {int.class}).newInstance(new Object[] {new Integer(100000)}));
        // allowThread cancels the earlier stop, so this Spin runs to its end within the 10 second
        // join.
        CoverageManager.stopThread(allowed);
        CoverageManager.allowThread(allowed);
        allowed.start();
        allowed.join(10000);
        assertFalse(allowed.isAlive());

        // After 100 ms the initializer mark still shields the stopped thread. Once the mark is
        // cleared, its next probe kills it.
        Thread.sleep(100);
        assertTrue(stopped.isAlive());
        CoverageManager.exitClinit(stopped);
        stopped.join(10000);
        assertFalse(stopped.isAlive());
        assertEquals(2, deaths.size());
        assertTrue(deaths.get(1) instanceof CoverageThreadDeath);
    }
}
