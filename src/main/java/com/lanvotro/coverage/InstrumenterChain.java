/*
 * Builds a pipeline of four class visitors over one ClassCoverage and runs class bytes through it
 * with ASM. The constructor links each instrumenter to the next in list order. instrument then
 * attaches a fresh ClassWriter after the last one and feeds a ClassReader into the head, so each
 * visitor sees the class before the writer produces the output.
 */
package com.lanvotro.coverage;

import com.lanvotro.common.asm.AsmUtil;
import com.lanvotro.common.asm.ClassInstrumenter;
import com.lanvotro.common.asm.SerialIDInstrumenter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

public class InstrumenterChain {
    private final ClassCheckInstrumenter head;

    public static InstrumenterChain create(ClassCoverage coverage, Logger diagnosticLogger) {
        return new InstrumenterChain(coverage, diagnosticLogger);
    }

    private final List instrumenters = new ArrayList();

    private InstrumenterChain(ClassCoverage coverage, Logger diagnosticLogger) {
        head = new ClassCheckInstrumenter(coverage, diagnosticLogger);
        instrumenters.add(head);
        instrumenters.add(new SerialIDInstrumenter());
        instrumenters.add(new CoverageClassInstrumenter(coverage));
        instrumenters.add(new CoverageRegistrationInstrumenter(coverage));
        ClassInstrumenter last = null;
        // The last element stays unlinked here; only instrument gives it a target.
        for (Iterator i = instrumenters.iterator(); i.hasNext();) {
            ClassInstrumenter ci = (ClassInstrumenter) i.next();
            if (last != null) {
                last.setNext(ci);
            }
            last = ci;
        }
    }

    public ClassCheckInstrumenter getHead() {
        return head;
    }
    
    public List getInstrumenters() {
        return instrumenters;
    }

    public ClassWriter instrument(byte[] classfileBuffer) {
        ClassReader r = new ClassReader(classfileBuffer);
        ClassWriter w = new ClassWriter(true, true);

        // Each call rebinds the last instrumenter to a new writer, replacing whatever writer an
        // earlier call attached.
        ClassInstrumenter lastInstrumenter = (ClassInstrumenter) instrumenters.get(instrumenters.size() - 1);
        lastInstrumenter.setNext(w);
        ClassInstrumenter firstInstrumenter = (ClassInstrumenter) instrumenters.get(0);
        r.accept(firstInstrumenter, AsmUtil.getDefaultAttributes(), false);

        return w;
    }
}
