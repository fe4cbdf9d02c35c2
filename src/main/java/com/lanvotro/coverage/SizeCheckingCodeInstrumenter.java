/*
 * Forwards each method's code unchanged while setting flags on the shared ClassCheckInstrumenter
 * when variable instructions, line numbers or local-variable entries appear. At visitMaxs, if the
 * next visitor is a CodeWriter, it passes the finished method to BytecodeSizeChecker. The flags
 * are only ever set to true here, so they build up across all methods of the class.
 */
package com.lanvotro.coverage;

import com.lanvotro.common.asm.BytecodeSizeChecker;
import com.lanvotro.common.asm.CodeInstrumenter;

import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.CodeWriter;
import org.objectweb.asm.Label;

class SizeCheckingCodeInstrumenter extends CodeInstrumenter {
    private final String methodName;

    private final ClassCheckInstrumenter classCheck;
    private final String methodDescriptor;

    SizeCheckingCodeInstrumenter(final ClassCheckInstrumenter classCheck, final CodeVisitor v,
                                 final String methodName, final String methodDescriptor) {
        super(v);
        this.classCheck = classCheck;
        this.methodName = methodName;
        this.methodDescriptor = methodDescriptor;
    }

    public void visitVarInsn(final int opcode, final int var) {
        super.visitVarInsn(opcode, var);
        ClassCheckInstrumenter.setLocalsUsed(classCheck, true);
    }

    public void visitLineNumber(final int line, final Label start) {
        super.visitLineNumber(line, start);
        ClassCheckInstrumenter.setLineNumbersSeen(classCheck, true);
    }

    public void visitLocalVariable(final String name, final String desc, final Label start, final Label end, final int index) {
        super.visitLocalVariable(name, desc, start, end, index);
        ClassCheckInstrumenter.setLocalVariablesSeen(classCheck, true);
    }

    public void visitMaxs(final int maxStack, final int maxLocals) {
        // Forwarding first lets the writer hold the complete method, max values included, before
        // the size check reads it.
        super.visitMaxs(maxStack, maxLocals);
        if (getNext() instanceof CodeWriter) {
            BytecodeSizeChecker.check((CodeWriter) getNext(),
                    ClassCheckInstrumenter.slashedClassNameOf(classCheck), methodName, methodDescriptor, false, false);
        }
    }
}
