/*
 * Compiles samples A, B and C and instruments all three, with A in the first set and B in the
 * second. It checks that the instrumented A still returns what the plain one does. It then scans
 * A's instrumented bytecode and expects three things: every call from run into B goes through a
 * method on A named after B, each such method calls the coverage hook, and no call references B
 * directly. The call to C must stay as it is.
 */
package com.lanvotro.coverage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.CodeAdapter;
import org.objectweb.asm.CodeVisitor;

import static org.junit.Assert.*;

public class StubMethodInstrumenterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void callsIntoExcludedClassesGoThroughStubsAndTheHook() throws Exception {
        File classes = Samples.compile(tmp.newFolder("classes"), new String[] {"A", "B", "C"});
        CoverageManager.setCoverageDir(new File(tmp.getRoot(), "cov"));
        File instr = new File(tmp.getRoot(), "instr");
        CoverageManager.setInstrumentedClassDir(instr);
        Instrumenter2 instrumenter = new Instrumenter2(new HashSet(Arrays.asList(new String[] {"com.example.A"})),
                new HashSet(Arrays.asList(new String[] {"com.example.B"})), Samples.loader(classes), false);
        String[] names = {"com.example.A", "com.example.B", "com.example.C"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(Instrumenter2.STATUS_OK, instrumenter.instrumentClass(names[i]));
        }

        // static, instance and constructor calls with each kind of result, and a thrown exception
        Object expected = Samples.call(Samples.loader(classes), "com.example.A", "run", null, null);
        // B gives 5 from sum(2, 3), 10 from scale, 3.0 / 2 + 5 = 6.5 from half, true, x5, and a
        // count of 1 after touch. Then come C's hello and the message that B.fail throws.
        assertEquals("5 10 6.5 true x5 1 hello boom", expected);
        ClassLoader loader = Samples.loader(instr);
        // The instrumented run executes with the instrumented loader as context loader, and the
        // finally puts the test's own loader back for later tests.
        Thread.currentThread().setContextClassLoader(loader);
        try {
            assertEquals(expected, Samples.call(loader, "com.example.A", "run", null, null));
        } finally {
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
        }

        final List calls = new ArrayList();
        // Records each method call instruction in A's instrumented class as the calling method's
        // name followed by owner and callee; the rewritten class is thrown away.
        new ClassReader(Samples.read(new File(instr, "com/example/A.class"))).accept(new ClassAdapter(new ClassWriter(false)) {
            public CodeVisitor visitMethod(int access, final String name, String desc, String[] exceptions, Attribute attrs) {
                return new CodeAdapter(super.visitMethod(access, name, desc, exceptions, attrs)) {
                    public void visitMethodInsn(int opcode, String owner, String method, String descriptor) {
                        calls.add(name + " " + owner + "." + method);
                    }
                };
            }
        }, false);
        String stub = CoverageConstants.catTwoSynthPrefix + "com_example_B";
        String hook = CoverageConstants.coverageManagerClass + "." + CoverageConstants.hookMethodName;
        String[] stubs = {stub, stub + "_sum", stub + "_scale", stub + "_half", stub + "_positive", stub + "_label",
            stub + "_touch", stub + "_fail"};
        for (int i = 0; i < stubs.length; i++) {
            assertTrue(calls.toString(), calls.contains("run com/example/A." + stubs[i]));
            assertTrue(calls.toString(), calls.contains(stubs[i] + " " + hook));
        }
        assertTrue(calls.contains("run com/example/C.hello"));
        for (int i = 0; i < calls.size(); i++) {
            // Only method call instructions are recorded, so the read of b.count is not covered by
            // this check.
            assertFalse(calls.get(i).toString(), calls.get(i).toString().indexOf(" com/example/B.") >= 0);
        }
    }
}
