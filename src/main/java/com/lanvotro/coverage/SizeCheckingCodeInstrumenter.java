package com.lanvotro.coverage;

import com.lanvotro.common.asm.BytecodeSizeChecker;
import com.lanvotro.common.asm.CodeInstrumenter;

import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.CodeWriter;
import org.objectweb.asm.Label;

class SizeCheckingCodeInstrumenter extends CodeInstrumenter {
    private final String className;

    private final ClassCheckInstrumenter methodState;
    private final String methodName;

    SizeCheckingCodeInstrumenter(final ClassCheckInstrumenter state, final CodeVisitor v,
                                 final String className, final String methodName) {
        super(v);
        this.methodState = state;
        this.className = className;
        this.methodName = methodName;
    }

    public void visitVarInsn(final int opcode, final int var) {
        super.visitVarInsn(opcode, var);
        ClassCheckInstrumenter.setCoverageFlag(methodState, true);
    }

    public void visitLineNumber(final int line, final Label start) {
        super.visitLineNumber(line, start);
        ClassCheckInstrumenter.setClinitSeen(methodState, true);
    }

    public void visitLocalVariable(final String s, final String s1, final Label what, final Label from, final int i) {
        super.visitLocalVariable(s, s1, what, from, i);
        ClassCheckInstrumenter.setCoverageDone(methodState, true);
    }

    public void visitMaxs(final int maxStack, final int maxLocals) {
        super.visitMaxs(maxStack, maxLocals);
        if (getNext() instanceof CodeWriter) {
            BytecodeSizeChecker.check((CodeWriter) getNext(),
                    ClassCheckInstrumenter.slashedClassNameOf(methodState), className, methodName, false, false);
        }
    }
}
