/*
 * Rewrites calls and constructions whose owner is in the context's extra-class set into
 * INVOKESTATIC calls to synthetic methods on the class being instrumented, and queues a MethodSpec
 * for each on the context. Every visit method either forwards or drops the instruction and then
 * calls recordOpcode, which keeps lastOpcode and afterTrackedNew current for the next instruction.
 * A tracked NEW is dropped and counted in pendingNewCount, the DUP right after it is dropped too,
 * and the matching INVOKESPECIAL becomes a static call that returns the new object. visitMaxs
 * clears the NEW counter at the end of each method.
 */
package com.lanvotro.coverage;

import com.lanvotro.common.asm.CodeInstrumenter;

import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.Constants;
import org.objectweb.asm.Label;
import org.objectweb.asm.Type;

class CallRewritingInstrumenter extends CodeInstrumenter {
    private int pendingNewCount;
    private int lastOpcode;
    private boolean afterTrackedNew;
    private int pendingPopCount;
    private final StubMethodInstrumenter context;
    private static String[] lookupStrings = {xorDecode(toXorChars("")), xorDecode(toXorChars(""))};

    protected CallRewritingInstrumenter(final StubMethodInstrumenter context, final CodeVisitor codeVisitor) {
        super(codeVisitor);
        this.context = context;
    }

    public void visitIntInsn(final int opcode, final int operand) {
        super.visitIntInsn(opcode, operand);
        recordOpcode(opcode);
    }

    public void visitVarInsn(final int opcode, final int var) {
        super.visitVarInsn(opcode, var);
        recordOpcode(opcode);
    }

    public void visitFieldInsn(final int opcode, final String owner, final String name, final String desc) {
        super.visitFieldInsn(opcode, owner, name, desc);
        recordOpcode(opcode);
    }

    public void visitJumpInsn(final int opcode, final Label label) {
        super.visitJumpInsn(opcode, label);
        recordOpcode(opcode);
    }

    public void visitLdcInsn(final Object cst) {
        super.visitLdcInsn(cst);
        recordOpcode(Constants.LDC);
    }

    public void visitIincInsn(final int var, final int increment) {
        super.visitIincInsn(var, increment);
        recordOpcode(Constants.IINC);
    }

    public void visitTableSwitchInsn(final int min, final int max,
                                     final Label dflt, final Label labels[]) {
        super.visitTableSwitchInsn(min, max, dflt, labels);
        recordOpcode(Constants.TABLESWITCH);
    }

    public void visitLookupSwitchInsn(final Label dflt, final int keys[],
                                      final Label labels[]) {
        super.visitLookupSwitchInsn(dflt, keys, labels);
        recordOpcode(Constants.LOOKUPSWITCH);
    }

    public void visitMultiANewArrayInsn(final String name, final int dims) {
        super.visitMultiANewArrayInsn(name, dims);
        recordOpcode(Constants.MULTIANEWARRAY);
    }

    public void visitInsn(final int opcode) {
        // A DUP directly after a dropped tracked NEW is dropped as well, since no reference was
        // pushed; the wrapper call pushes the finished object instead.
        if (opcode != Constants.DUP || lastOpcode != Constants.NEW || !afterTrackedNew) {
            super.visitInsn(opcode);
        }
        recordOpcode(opcode);
    }

    public void visitTypeInsn(final int opcode, final String type) {
        // Internal names arrive slash-separated and are converted to dotted form before the
        // extra-class lookup.
        if (opcode == Constants.NEW && StubMethodInstrumenter.getExtraClasses(context).contains(type.replace('/', '.'))) {
            pendingNewCount++;
            // recordOpcode runs before the flag is set because recordOpcode clears
            // afterTrackedNew; swapping the two lines would lose the mark for the next
            // instruction.
            recordOpcode(opcode);
            afterTrackedNew = true;
        } else {
            super.visitTypeInsn(opcode, type);
            recordOpcode(opcode);
        }
    }

    public void visitMethodInsn(final int opcode, final String owner, final String name, final String desc) {
        if (StubMethodInstrumenter.getExtraClasses(context).contains(owner.replace('/', '.'))) {
            // An INVOKESPECIAL is treated as the constructor of a dropped NEW only while at least
            // one such NEW is still unmatched.
            if (opcode == Constants.INVOKESPECIAL && pendingNewCount > 0) {
                pendingNewCount--;
                emitWrappedCall(owner, name, desc, false);
                // When the constructor call comes right after the NEW with no DUP, the original
                // code kept no reference, so the object returned by the wrapper is popped.
                if (lastOpcode == Constants.NEW) {
                    super.visitInsn(Constants.POP);
                }
            } else if (opcode != Constants.INVOKESPECIAL) {
                // Calls other than INVOKESTATIC pass the receiver, so it becomes the wrapper's
                // first argument.
                emitWrappedCall(owner, name, desc, opcode != Constants.INVOKESTATIC);
            } else {
                // INVOKESPECIAL with no pending tracked NEW, such as a super or private call, is
                // forwarded unchanged.
                super.visitMethodInsn(opcode, owner, name, desc);
            }
        } else {
            super.visitMethodInsn(opcode, owner, name, desc);
        }
        recordOpcode(opcode);
    }

    /**
     * The synthetic name is the prefix plus the owner with '/' turned into '_', plus '_' and the
     * method name for non-constructors; owner "a/b/C" and method "run" give prefix + "a_b_C_run".
     * A constructor gives prefix + "a_b_C" and returns La/b/C;.
     */
    private void emitWrappedCall(final String owner, final String name, final String desc, boolean isVirtual) {
        String newMethodName;
        Type returnType;
        boolean isConstructor = CoverageConstants.constructorName.equals(name);
        if (isConstructor) {
            newMethodName = CoverageConstants.catTwoSynthPrefix + owner.replace('/', '_');
            returnType = Type.getType('L' + owner + ';');
        } else {
            newMethodName = CoverageConstants.catTwoSynthPrefix + owner.replace('/', '_') + '_' + name;
            returnType = Type.getReturnType(desc);
        }
        String newDescriptor = Type.getMethodDescriptor(returnType, buildWrappedArgTypes(owner, desc, isVirtual));
        super.visitMethodInsn(Constants.INVOKESTATIC, StubMethodInstrumenter.slashedClassNameOf(context),
                newMethodName, newDescriptor);
        
        // Pops counted by recordOpcode are used up one per constructor wrapper.
        if(pendingPopCount > 0 && isConstructor) {
            super.visitInsn(Constants.POP);
            pendingPopCount--;
        }
        
        // The spec pairs the synthetic name and descriptor with the original owner, name and
        // descriptor and is added to the context's pending-method list.
        MethodSpec ms = new MethodSpec();
        ms.setName(newMethodName);
        ms.setDescriptor(newDescriptor);
        ms.setOwnerName(owner);
        ms.setTargetName(name);
        ms.setTargetDescriptor(desc);

        StubMethodInstrumenter.getPendingMethods(context).add(ms);
    }

    /**
     * For a virtual call, the owner type is put in front of the call's arguments: owner "a/B" with
     * "(I)V" gives (La/B;, I), so the wrapper descriptor is "(La/B;I)V".
     */
    private Type[] buildWrappedArgTypes(final String owner, final String desc, final boolean virtualCall) {
        Type[] args;
        if (!virtualCall) {
            args = Type.getArgumentTypes(desc);
        } else {
            Type[] callArgs = Type.getArgumentTypes(desc);
            args = new Type[callArgs.length + 1];
            args[0] = Type.getType('L' + owner + ';');
            System.arraycopy(callArgs, 0, args, 1, callArgs.length);
        }
        return args;
    }

    public void visitMaxs(final int maxStack, final int maxLocals) {
        super.visitMaxs(maxStack, maxLocals);
        // Clears unmatched tracked NEWs so they do not carry over into the next method's
        // constructor calls.
        pendingNewCount = 0;
    }

    private void recordOpcode(final int opcode) {
        // afterTrackedNew is true only for the one instruction right after a tracked NEW; if that
        // instruction is not a DUP, one pending pop is added.
        if (afterTrackedNew) {
            if (opcode != Constants.DUP) {
                pendingPopCount++;
            }
        }
        lastOpcode = opcode; 
        afterTrackedNew = false;
    }

    private static char[] toXorChars(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ '6');
        }
        return chars;
    }

    private static String xorDecode(final char[] a) {
        for (int i = 0, len = a.length; i < len; i++) {
            a[i] = (char) (a[i] ^ "}l\u0010y6".charAt(i % 5));
        }
        return new String(a).intern();
    }
}
