/*
 * Tests CoverageCacheLoader.loadCachedCoverage on real compiled sample classes. A class's cached
 * coverage, together with that of its nested classes, is returned only while it still fits the
 * class files the locator points to. Coverage is first made by instrumenting, running and saving
 * through the static CoverageManager. The class is then recompiled from changed source, and file
 * dates are moved to see which entries survive.
 */
package com.lanvotro.coverage;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class CoverageCacheLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void cachedCoverageOfAClassAndItsNestedClassesMatchesTodaysClassFiles() throws Exception {
        CoverageManager.forgetEverything();
        final File classes = Samples.compile(tmp.newFolder("classes"), new String[] {"Foo", "FooBar"});
        // FooBar is instrumented too; its name only starts with Foo, and the asserts below expect
        // it never to be loaded for Foo.
        Samples.instrument(tmp.getRoot(), classes, new String[] {"com.example.Foo", "com.example.Foo$Bar", "com.example.FooBar"});
        // recompiled unchanged before the run
        Samples.compile(classes, new String[] {"Foo"});
        Samples.call(Samples.loader(new File(tmp.getRoot(), "instr")), "com.example.Foo", "run", int.class, new Integer(2));
        CoverageManager.saveAllCoverage(false, CoverageManager.getCoverageDir());
        final File cov = CoverageManager.getCoverageDir();
        // Maps class names to .acov files under the coverage dir and to .class files under the
        // plain compiled classes, not the instrumented ones. The cache is not ignored.
        ClassFileLocator locator = new ClassFileLocator() {
            public File getCoverageFile(String classname) {
                return new File(cov, classname.replace('.', '/') + ".acov");
            }

            public File getClassFile(String classname) {
                return new File(classes, classname.replace('.', '/') + ".class");
            }

            public boolean isIgnoreCache() {
                return false;
            }
        };
        String[] foo = {"com.example.Foo"};

        CoverageResults results = CoverageCacheLoader.loadCachedCoverage(foo, cov, locator);
        assertTrue(results.isComplete());
        // There are two entries, Foo and Foo$Bar, and Foo's counters equal the ones in memory from
        // the run.
        assertEquals(2, results.getCoverageMap().size());
        ClassCoverage fooCoverage = (ClassCoverage) results.getCoverageMap().get("com.example.Foo");
        assertArrayEquals(CoverageManager.getCounters("com.example.Foo"), fooCoverage.getCounters());
        assertNotNull(results.getCoverageMap().get("com.example.Foo$Bar"));

        // Foo's code changed and recompiled: its coverage is older and its layout differs
        File changed = new File(tmp.newFolder("src"), "Foo.java");
        String source = new String(Samples.read(new File(getClass().getResource("/samples/com/example/Foo.java").toURI())));
        FileWriter writer = new FileWriter(changed);
        writer.write(source.replace("if (n > 2) {", "if (n > 2 && n < 100) {"));
        writer.close();
        Samples.compile(classes, new String[] {changed.getPath()});
        results = CoverageCacheLoader.loadCachedCoverage(foo, cov, locator);
        // A rejected class stays in the map as a key with a null value and marks the results
        // incomplete.
        assertFalse(results.isComplete());
        assertTrue(results.getCoverageMap().containsKey("com.example.Foo"));
        assertNull(results.getCoverageMap().get("com.example.Foo"));

        // coverage newer than the class files: Foo$Bar's layout is the same, Foo's is not
        String[] names = {"com.example.Foo", "com.example.Foo$Bar"};
        // Making each coverage file 10 seconds newer than its class file does not bring Foo back,
        // because its layout no longer matches, so dates alone do not decide. Foo$Bar, whose
        // layout is unchanged, is kept.
        for (int i = 0; i < names.length; i++) {
            locator.getCoverageFile(names[i]).setLastModified(locator.getClassFile(names[i]).lastModified() + 10000);
        }
        results = CoverageCacheLoader.loadCachedCoverage(foo, cov, locator);
        assertFalse(results.isComplete());
        assertNull(results.getCoverageMap().get("com.example.Foo"));
        assertNotNull(results.getCoverageMap().get("com.example.Foo$Bar"));
        assertFalse(results.getCoverageMap().containsKey("com.example.FooBar"));
    }
}
