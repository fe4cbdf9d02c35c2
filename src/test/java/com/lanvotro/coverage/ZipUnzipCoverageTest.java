/*
 * Runs the instrumented Foo sample, saves its coverage files, zips the coverage directory, and
 * checks three ways back. The command-line entry restores the directory to the zip's contents.
 * unzipCoverage with false merges the zip into what is saved. An inner entry whose path climbs out
 * of the directory is not written. A second test traces the class-name filter.
 */
package com.lanvotro.coverage;

import com.lanvotro.common.util.ZipOutput;
import com.lanvotro.result.ZipUnzipCoverage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class ZipUnzipCoverageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void coverageIsZippedThenRestoredOrMerged() throws Exception {
        CoverageManager.forgetEverything();
        File classes = Samples.compile(tmp.newFolder("classes"), new String[] {"Foo"});
        Samples.instrument(tmp.getRoot(), classes, new String[] {"com.example.Foo", "com.example.Foo$Bar"});
        Samples.call(Samples.loader(new File(tmp.getRoot(), "instr")), "com.example.Foo", "run", int.class, new Integer(2));
        CoverageManager.saveAllCoverage(false, CoverageManager.getCoverageDir());
        CoverageManager.forgetEverything();
        File cov = CoverageManager.getCoverageDir();
        File foo = new File(cov, "com/example/Foo.acov");
        File bar = new File(cov, "com/example/Foo$Bar.acov");
        // The saved bytes for Foo and its nested Bar serve as the reference for each later step.
        byte[] fooBytes = Samples.read(foo);
        byte[] barBytes = Samples.read(bar);

        File zip = new File(tmp.getRoot(), "coverage.zip");
        ZipOutput out = new ZipOutput(new FileOutputStream(zip), 9);
        ZipUnzipCoverage.zipCoverage(cov, out);
        out.close();

        // restored by the program: the zip's files come back, others go
        foo.delete();
        File old = new File(cov, "com/example/Old.acov");
        old.createNewFile();
        ZipUnzipCoverage.main(new String[] {cov.getPath(), zip.getPath()});
        assertArrayEquals(fooBytes, Samples.read(foo));
        assertArrayEquals(barBytes, Samples.read(bar));
        assertFalse(old.exists());
        // The restored file must be newer than the time CoverageManager reports as last modified.
        assertTrue(foo.lastModified() > CoverageManager.getLastModified());

        // merged into what is on disk
        ZipUnzipCoverage.unzipCoverage(cov, new ZipFile(zip), false, false);
        ClassCoverage merged = CoverageManager.getCoverage("com.example.Foo", true);
        ClassCoverage zipped = new ClassCoverage("com.example.Foo", cov);
        zipped.read(new DataInputStream(new ByteArrayInputStream(fooBytes)));
        // Disk and zip hold the same Foo data, so the expected counters are that data merged with
        // itself.
        zipped.merge(zipped);
        assertArrayEquals(zipped.getCounters(), merged.getCounters());

        // an entry that would land outside the coverage dir is refused
        ZipFile written = new ZipFile(zip);
        String innerName = null;
        for (Enumeration e = written.entries(); e.hasMoreElements();) {
            ZipEntry entry = (ZipEntry) e.nextElement();
            if (!entry.getName().equals(CoverageConstants.masterFileName)) {
                // The last entry other than the master file supplies the name under which the
                // forged inner zip is stored, so the outer zip keeps the layout that zipCoverage
                // wrote.
                innerName = entry.getName();
            }
        }
        File inner = new File(tmp.getRoot(), "inner.zip");
        ZipOutput innerOut = new ZipOutput(new FileOutputStream(inner), 0);
        innerOut.add("/../evil.acov", foo);
        innerOut.close();
        File evilZip = new File(tmp.getRoot(), "evil.zip");
        ZipOutput evilOut = new ZipOutput(new FileOutputStream(evilZip), 9);
        evilOut.add(innerName, inner);
        evilOut.close();
        ZipUnzipCoverage.unzipCoverage(cov, new ZipFile(evilZip), true, false);
        // With cov at tmp/cov, the entry /../evil.acov would resolve to tmp/evil.acov.
        assertFalse(new File(tmp.getRoot(), "evil.acov").exists());
    }

    @Test
    public void filterMatchesExactNamesAndOuterClassTrees() {
        HashSet exact = new HashSet(Arrays.asList(new String[] {"a.Foo"}));
        HashSet trees = new HashSet(Arrays.asList(new String[] {"a.Foo$"}));
        // With both sets null, a.Bar passes.
        assertTrue(ZipUnzipCoverage.matchesFilter("a.Bar", null, null));
        assertTrue(ZipUnzipCoverage.matchesFilter("a.Foo", exact, trees));
        assertTrue(ZipUnzipCoverage.matchesFilter("a.Foo$Inner", Collections.EMPTY_SET, trees));
        // a.FooBar is neither the exact name nor under the a.Foo$ prefix. With trees null, the
        // nested a.Foo$Inner no longer passes even though a.Foo is listed exactly.
        assertFalse(ZipUnzipCoverage.matchesFilter("a.FooBar", exact, trees));
        assertFalse(ZipUnzipCoverage.matchesFilter("a.Foo$Inner", exact, null));
    }
}
