/*
 * Covers small upkeep helpers: cleaning the instrumented-class directory, writing class files only
 * under the debug flag, reading class bytes through ClassFileLoader, and keeping serialization
 * identity when Ser and Foo are instrumented. Each test points CoverageManager at directories
 * under its own temporary folder, because those settings are static.
 */
package com.lanvotro.coverage;

import com.lanvotro.common.util.LanvotroProperties;
import com.lanvotro.coverage.analysis.ClassFileLoader;

import java.io.File;
import java.io.ObjectStreamClass;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class UpkeepTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void cleanerDeletesOnlyClassFilesOrCreatesTheDir() throws Exception {
        File instr = new File(tmp.getRoot(), "instr");
        CoverageManager.setInstrumentedClassDir(instr);
        // The directory does not exist yet, so this first call must create it.
        InstrumentedDirCleaner.cleanInstrumentedDir();
        assertTrue(instr.isDirectory());
        new File(instr, "a/b").mkdirs();
        new File(instr, "a/b/C.class").createNewFile();
        new File(instr, "D.class").createNewFile();
        new File(instr, "a/notes.txt").createNewFile();
        InstrumentedDirCleaner.cleanInstrumentedDir();
        assertFalse(new File(instr, "a/b/C.class").exists());
        assertFalse(new File(instr, "D.class").exists());
        // Only .class files are removed, at any depth; other files stay.
        assertTrue(new File(instr, "a/notes.txt").exists());
    }

    @Test
    public void classFilesAreDumpedOnlyInDebugMode() throws Exception {
        File instr = tmp.newFolder("instr");
        CoverageManager.setInstrumentedClassDir(instr);
        byte[] bytes = {1, 2, 3};
        CoverageManager.writeClassFille("a.b.C", bytes);
        assertFalse(new File(instr, "a/b/C.class").exists());
        // The debug flag is a static field, so the finally resets it even if the write fails,
        // keeping it off for other tests.
        LanvotroProperties.TBS_DEBUG_MODE = true;
        try {
            CoverageManager.writeClassFille("a.b.C", bytes);
        } finally {
            LanvotroProperties.TBS_DEBUG_MODE = false;
        }
        assertArrayEquals(bytes, Samples.read(new File(instr, "a/b/C.class")));
    }

    @Test
    public void classBytesComeFromTheContextClassLoader() throws Exception {
        byte[] expected = Samples.read(new File(CoverageManager.class.getResource("CoverageManager.class").toURI()));
        assertArrayEquals(expected, ClassFileLoader.getClassBytes(CoverageManager.class.getName(), false));
        // A class that the loader cannot find yields null rather than an exception.
        assertNull(ClassFileLoader.getClassBytes("com.example.Missing", true));
    }

    @Test
    public void serializableClassesKeepTheirDefaultSerialVersionUID() throws Exception {
        File classes = Samples.compile(tmp.newFolder("classes"), new String[] {"Ser", "Foo"});
        Samples.instrument(tmp.getRoot(), classes, new String[] {"com.example.Ser", "com.example.Foo"});
        ClassLoader instrumented = Samples.loader(new File(tmp.getRoot(), "instr"));
        Class original = Samples.loader(classes).loadClass("com.example.Ser");
        Class ser = instrumented.loadClass("com.example.Ser");
        assertTrue(Modifier.isStatic(ser.getDeclaredField("serialVersionUID").getModifiers()));
        // Ser declares no serialVersionUID, so its default one is computed from its members and
        // must still match the uninstrumented class. The instrumented class must hold that value
        // in a static field of that name.
        assertEquals(ObjectStreamClass.lookup(original).getSerialVersionUID(),
                ObjectStreamClass.lookup(ser).getSerialVersionUID());

        Class foo = instrumented.loadClass("com.example.Foo");
        // Foo is not Serializable, so it gains exactly one field and no serialVersionUID.
        assertEquals(Samples.loader(classes).loadClass("com.example.Foo").getDeclaredFields().length + 1,
                foo.getDeclaredFields().length);
        assertFalse(Arrays.asList(foo.getDeclaredFields()).toString().indexOf("serialVersionUID") >= 0);
    }
}
