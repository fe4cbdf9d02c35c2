/*
 * Tests ClassCoverage on a hand-built sample of two methods and seven points. It covers filtering
 * and totals, adding in private nested classes, reading every file version, merging, and dating
 * and deleting data files. Each test starts from sample(), whose files go to a per-test temporary
 * folder, and two tests also change static CoverageManager settings.
 */
package com.lanvotro.coverage;

import com.lanvotro.common.types.MethodSignature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class ClassCoverageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** kind, method, line and count of each point */
    private static final int[][] POINTS = {
        {0, 0, 10, 5}, {0, 0, 10, 7}, {2, 0, 11, 5}, {0, 0, 12, 0}, {-1, 0, 13, 0}, {0, 1, 20, 0}, {1, 1, 21, 4}};

    private ClassCoverage sample(String className) throws Exception {
        ClassCoverage coverage = new ClassCoverage(className, tmp.getRoot());
        coverage.addMethod("m.()V", false);
        coverage.addMethod("p.(I)I", true);
        for (int i = 0; i < POINTS.length; i++) {
            CoverageRecord point = new CoverageRecord(POINTS[i][0], i, POINTS[i][1], POINTS[i][2]);
            point.updateCount(POINTS[i][3]);
            coverage.addPoint(point);
        }
        return coverage;
    }

    @Test
    public void pointsAreFilteredAndCounted() throws Exception {
        ClassCoverage coverage = sample("a.B");
        List points = coverage.getPoints();
        // Seven raw points become five: the two line-10 points merge into one and the kind -1
        // point is dropped. The method totals below bear this out, since method 0 keeps 3 points
        // and method 1 keeps 2.
        assertEquals(5, points.size());
        // a copy of the first point of a line takes the highest counter; a branch point the difference to the next
        assertEquals(7, ((CoverageRecord) points.get(0)).getCount());
        assertEquals(5, ((CoverageRecord) points.get(1)).getCount());
        assertSame(coverage.getRawPoints().get(3), points.get(2));
        assertSame(coverage.getRawPoints().get(6), points.get(4));

        // Totals are {points, covered}. The counts 7, 5, 0, 0 and 4 give 5 points with 3 above
        // zero, so 3 * 100 / 5 = 60 percent. Method p has 2 points with 1 covered, hence 50.
        assertArrayEquals(new int[] {5, 3}, coverage.getTotalCoverage());
        assertEquals(60, coverage.getCoveragePercent());
        assertArrayEquals(new int[] {3, 2}, coverage.getTotalMethodCoverage("m.()V"));
        assertArrayEquals(new int[] {2, 1}, coverage.getTotalMethodCoverage(1));
        assertEquals(50, coverage.getMethodCoveragePercent("p.(I)I"));
        assertEquals(3, coverage.getComplexity());
        assertEquals(2, coverage.getComplexity(0));
        assertEquals(1, coverage.getComplexity(1));

        MethodSignature m = MethodSignature.fromRawForm("a.B", "m", "()V");
        // Without the flag, m gives raw points 0 to 3, with counts 5, 7, 5 and 0, and leaves out
        // the kind -1 point. With the flag, points 5 and 6 of p, which is flagged private, are
        // added, six in all.
        assertEquals(4, coverage.getCoveragePointsForMethod(m, false).length);
        assertEquals(6, coverage.getCoveragePointsForMethod(m, true).length);
        assertArrayEquals(new int[] {5, 7, 5, 0}, coverage.getCountersForMethod(m, false));
        // Counters are picked from the given array at those raw indices, so an identity array
        // yields the indices themselves.
        assertArrayEquals(new int[] {0, 1, 2, 3, 5, 6},
                coverage.getCountersForMethod(m, new int[] {0, 1, 2, 3, 4, 5, 6}, true));
        assertEquals(2, coverage.getPointForLine(11));
        assertEquals(-1, coverage.getPointForLine(99));
    }

    @Test
    public void privateInnerClassesCountWithTheirOuterClass() throws Exception {
        // Uses this class's own name so that real nested classes exist, where Hidden is private
        // and Shown is not. Each written sample has 5 points with 3 covered. Only Hidden's are
        // added, giving 10 and 6, while Shown and a.B$Other are left out.
        String outer = getClass().getName();
        CoverageManager.setCoverageDir(tmp.getRoot());
        CoverageManager.forgetEverything();
        sample(outer + "$Hidden").write();
        sample(outer + "$Shown").write();
        assertArrayEquals(new int[] {10, 6}, sample(outer).getTotalCoverage(
                new String[] {outer + "$Hidden", outer + "$Shown", "a.B$Other"}));
    }

    private static class Hidden {
    }

    static class Shown {
    }

    @Test
    public void filesOfEachVersionAreRead() throws Exception {
        ClassCoverage written = sample("a.B");
        written.setSourceFile("B.java");
        written.setOriginalChecksum(42L);
        written.write();
        ClassCoverage current = new ClassCoverage("a.B", tmp.getRoot());
        current.read();
        assertFalse(current.wasSavedByWasher());
        assertSame(current, checkSameAsSample(current));

        // Writes the streams of versions 0 to 3 by hand. Version 1 adds a long after the header
        // and version 2 adds each method's private flag. Up to version 2, each point carries a
        // source line string and three ints that the reader must step over.
        for (int version = 0; version < 4; version++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(version);
            out.writeUTF("a.B");
            out.writeUTF("B.java");
            out.writeLong(42L);
            out.writeUTF("x");
            if (version >= 1) {
                out.writeLong(7L);
            }
            out.writeInt(2);
            out.writeUTF("m.()V");
            if (version >= 2) {
                out.writeBoolean(false);
            }
            out.writeUTF("p.(I)I");
            if (version >= 2) {
                out.writeBoolean(true);
            }
            out.writeInt(POINTS.length);
            for (int i = 0; i < POINTS.length; i++) {
                out.writeInt(POINTS[i][0]);
                if (version <= 2) {
                    out.writeUTF("source line");
                }
                out.writeInt(i);
                out.writeInt(POINTS[i][1]);
                out.writeInt(POINTS[i][2]);
                if (version <= 2) {
                    out.writeInt(0);
                    out.writeInt(0);
                    out.writeInt(0);
                }
                out.writeInt(POINTS[i][3]);
            }
            ClassCoverage old = new ClassCoverage("", null);
            old.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
            assertFalse(old.wasSavedByWasher());
            checkSameAsSample(old);
            // private flags come with version 2
            MethodSignature m = MethodSignature.fromRawForm("a.B", "m", "()V");
            assertEquals(version >= 2 ? 6 : 4, old.getCoveragePointsForMethod(m, true).length);
        }
    }

    private ClassCoverage checkSameAsSample(ClassCoverage read) throws Exception {
        assertEquals("a.B", read.getClassName());
        assertEquals("B.java", read.getSourceFile());
        assertEquals(42L, read.getOriginalChecksum());
        assertArrayEquals(new String[] {"m.()V", "p.(I)I"}, read.getMethodNames());
        read.checkCompatibility(sample("a.B"));
        assertArrayEquals(sample("a.B").getCounters(), read.getCounters());
        return read;
    }

    @Test
    public void onlyCoverageOfTheSameLayoutIsMerged() throws Exception {
        // Merging adds counters per raw point: 5 + 5 = 10 at point 0, and 4 + 4 = 8 at point 6.
        ClassCoverage coverage = sample("a.B");
        coverage.merge(sample("a.B"));
        assertEquals(10, coverage.getCounters()[0]);
        assertEquals(8, coverage.getCounters()[6]);

        // A coverage with one point fewer, or with point 3 on another line, must be refused with
        // IllegalArgumentException. So must reached data sized 3 for seven points.
        ClassCoverage shorter = sample("a.B");
        shorter.getRawPoints().remove(6);
        ClassCoverage moved = sample("a.B");
        ((CoverageRecord) moved.getRawPoints().get(3)).setLine(99);
        ClassCoverage[] others = {shorter, moved};
        for (int i = 0; i < others.length; i++) {
            try {
                coverage.merge(others[i]);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            coverage.updateReached(new int[3]);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void dataFilesAreCheckedForDateAndDeleted() throws Exception {
        File instrDir = tmp.newFolder("instr");
        File index = new File(tmp.getRoot(), "index");
        ClassCoverage coverage = sample("a.B");
        // There is no coverage file before write(), so the coverage is not up to date; after
        // write() it is.
        assertFalse(coverage.isUpToDate(instrDir, index));
        coverage.write();
        assertTrue(coverage.isUpToDate(instrDir, index));

        File classFile = coverage.locateInstrClassFile(instrDir);
        assertEquals(new File(instrDir, "a/B.class"), classFile);
        classFile.getParentFile().mkdirs();
        classFile.createNewFile();
        // A class file 5 seconds newer than the coverage file makes it stale. Once an index file
        // older than the coverage file exists, the test expects it to be up to date again.
        classFile.setLastModified(coverage.locateCoverageFile().lastModified() + 5000);
        assertFalse(coverage.isUpToDate(instrDir, index));
        index.createNewFile();
        index.setLastModified(coverage.locateCoverageFile().lastModified() - 5000);
        assertTrue(coverage.isUpToDate(instrDir, index));

        CoverageManager.setInstrumentedClassDir(instrDir);
        coverage.deleteAllDataFiles();
        assertFalse(coverage.locateCoverageFile().exists());
        assertFalse(classFile.exists());

        // A dot in a directory name is not taken for an extension, so the suffix is appended. For
        // a File, the existing .acov is replaced.
        assertEquals("a/b.c/d.acov", ClassCoverage.replaceExtension("a/b.c/d", ".acov"));
        assertEquals(new File("a/b.class"), ClassCoverage.replaceExtension(new File("a/b.acov"), ".class"));
    }
}
