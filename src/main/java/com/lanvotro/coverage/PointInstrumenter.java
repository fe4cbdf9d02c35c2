package com.lanvotro.coverage;

import com.lanvotro.common.asm.AsmUtil;
import com.lanvotro.common.asm.CodeInstrumenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.Constants;
import org.objectweb.asm.Label;

class PointInstrumenter extends CodeInstrumenter {
    private int patternState = STATE_IDLE;

    private CoverageEntry afterJumpPoint;
    private CoverageEntry beforeJumpPoint;

    private final Map labelPoints = new HashMap();
    private int instructionIndex;
    private int pendingJumpOpcode = 0;
    private boolean endsBlock;
    private boolean pointRecorded;
    private Label pendingLabel;
    private final List visitedLabels = new ArrayList();
    private final List jumpTargets = new ArrayList();
    private final List blockStartLabels = new ArrayList();
    private final ClassCoverage coverage;
    private final int methodIndex;
    private final int tracerLocal;
    private final Label startLabel = new Label();
    private final Label endLabel = new Label();

    private static final int STATE_IDLE = 0;
    private static final int STATE_AFTER_IFNE = 1;
    private static final int STATE_AFTER_IFNE_ICONST_1 = 2;
    private static final int STATE_AFTER_IFNE_ICONST_1_GOTO = 3;

    private static final int STATE_AFTER_IFEQ = 4;
    private static final int STATE_AFTER_IFEQ_ICONST_0 = 5;
    private static final int STATE_AFTER_IFEQ_ICONST_0_GOTO = 6;

    /**
     * Constructor.
     *
     * @param coverage    the coverage inventory we register code points with
     * @param methodIndex the index of the method we are instrumenting; used to record with each code point which method it belongs to
     * @param tracerLocal index of the local variable that holds the tracer, or -1 if no such local is used
     * @param cv          the CodeVisitor that receives the instrumented output
     */
    protected PointInstrumenter(final ClassCoverage coverage, final int methodIndex,
                                final int tracerLocal, final CodeVisitor cv) {
        super(cv);
        this.coverage = coverage;
        this.methodIndex = methodIndex;
        this.tracerLocal = tracerLocal;
        super.visitLabel(startLabel);
        // If tracerLocal was allocated, initialize it at method entry (before instrumentation points)
        if (tracerLocal >= 0) {
            getNext().visitMethodInsn(Constants.INVOKESTATIC,
                    coverage.getClassName().replace('.', '/'),
                    CoverageConstants.incrementFieldPrefix, CoverageConstants.incrementFieldDescriptor);
            getNext().visitVarInsn(Constants.ASTORE, tracerLocal);
        }
    }

    public void visitTryCatchBlock(final Label start, final Label end, final Label handler, final String type) {
        jumpTargets.add(handler);
        super.visitTryCatchBlock(start, end, handler, type);
    }

    /**
     * {@inheritDoc}
     */
    public void visitInsn(final int opcode) {
        flushPendingLabel();
        advancePattern(opcode);
        if (opcode >= Constants.LCMP && opcode <= Constants.DCMPG) {
            pendingJumpOpcode = 0;
            beforeJumpPoint = getOrCreatePoint(new Label());
            beforeJumpPoint.record.setKind(1);
            emitPointHit(beforeJumpPoint);
            pointRecorded = true;
        }
        if (opcode >= Constants.IRETURN && opcode <= Constants.RETURN) {
            endsBlock = true;
        }
        super.visitInsn(opcode);
        instructionIndex++;
    }

    /**
     * {@inheritDoc}
     */
    public void visitIntInsn(final int opcode, final int operand) {
        flushPendingLabel();
        advancePattern(opcode);
        super.visitIntInsn(opcode, operand);
        instructionIndex++;
    }

    /**
     * {@inheritDoc}
     */
    public void visitVarInsn(final int opcode, final int var) {
        flushPendingLabel();
        advancePattern(opcode);
        super.visitVarInsn(opcode, adjustLocalIndex(var));
        instructionIndex++;
    }

    /**
     * {@inheritDoc}
     */
    public void visitTypeInsn(final int opcode, final String type) {
        flushPendingLabel();
        advancePattern(opcode);
        super.visitTypeInsn(opcode, type);
        instructionIndex++;
    }

    /**
     * {@inheritDoc}
     */
    public void visitFieldInsn(final int opcode, final String owner,
                               final String name, final String desc) {
        flushPendingLabel();
        advancePattern(opcode);
        super.visitFieldInsn(opcode, owner, name, desc);
        if (opcode == Constants.GETSTATIC && name.startsWith(lookupStrings[3])) {
            pendingJumpOpcode = Constants.IFNONNULL;
        } else if (opcode == Constants.GETSTATIC && name.equals(lookupStrings[2])) {
            pendingJumpOpcode = Constants.IFNE;
        }
        instructionIndex++;
    }

    /**
     * {@inheritDoc}
     */
    public void visitMethodInsn(final int opcode, final String owner,
                                final String name, final String desc) {
        flushPendingLabel();
        advancePattern(opcode);
        super.visitMethodInsn(opcode, owner, name, desc);
        instructionIndex++;
    }

    /**
     * {@inheritDoc}
     */
    public void visitLookupSwitchInsn(final Label dflt, final int keys[], final Label labels[]) {
        flushPendingLabel();
        jumpTargets.add(dflt);
        for (int i = 0; i < labels.length; i++) {
            jumpTargets.add(labels[i]);
        }
        advancePattern(Constants.LOOKUPSWITCH);
        super.visitLookupSwitchInsn(dflt, keys, labels);
        instructionIndex++;
    }

    /**
     * {@inheritDoc}
     */
    public void visitMultiANewArrayInsn(final String desc, final int dims) {
        flushPendingLabel();
        advancePattern(Constants.MULTIANEWARRAY);
        super.visitMultiANewArrayInsn(desc, dims);
        instructionIndex++;
    }

    /**
     * {@inheritDoc}
     */
    public void visitTableSwitchInsn(final int min, final int max, final Label dflt, final Label labels[]) {
        flushPendingLabel();
        jumpTargets.add(dflt);
        for (int i = 0; i < labels.length; i++) {
            jumpTargets.add(labels[i]);
        }
        advancePattern(Constants.TABLESWITCH);
        super.visitTableSwitchInsn(min, max, dflt, labels);
        instructionIndex++;
    }

    /**
     * {@inheritDoc}
     */
    public void visitJumpInsn(final int opcode, final Label label) {
        advancePattern(opcode);
        flushPendingLabel();
        jumpTargets.add(label);
        if (opcode == Constants.JSR) {
            super.visitJumpInsn(opcode, label);
        } else if (opcode == Constants.GOTO) {
            endsBlock = true;
            super.visitJumpInsn(opcode, label);
        } else if (opcode == pendingJumpOpcode) {
            pendingJumpOpcode = 0;
            super.visitJumpInsn(opcode, label);
        } else {
            final boolean loop = visitedLabels.contains(label);
            // For a conditional jump we record a point before the jump (unless one was already recorded)
            // and one after it. If the target label is already visited, the before point gets a "2" and the after point a "1".
            if (!pointRecorded) {
                pendingJumpOpcode = 0;
                beforeJumpPoint = getOrCreatePoint(new Label());
                beforeJumpPoint.record.setKind(loop ? 2 : 1);
                emitPointHit(beforeJumpPoint);
            }
            super.visitJumpInsn(opcode, label);
            afterJumpPoint = getOrCreatePoint(new Label());
            afterJumpPoint.record.setKind(loop ? 1 : 2);
            emitPointHit(afterJumpPoint);
        }
        instructionIndex++;
        pointRecorded = false;
    }

    /**
     * {@inheritDoc}
     */
    public void visitLabel(final Label label) {
        super.visitLabel(label);
        if (endsBlock) {
            blockStartLabels.add(label);
            endsBlock = false;
        }
        pendingLabel = label;
        visitedLabels.add(label);
    }

    /**
     * {@inheritDoc}
     */
    public void visitLocalVariable(String name, String desc, Label start, Label end, int index) {
        super.visitLocalVariable(name, desc, start, end, adjustLocalIndex(index));
    }

    private int adjustLocalIndex(int index) {
        return tracerLocal >= 0 && index >= tracerLocal ? index + 1 : index;
    }

    /**
     * {@inheritDoc}
     */
    public void visitLdcInsn(final Object cst) {
        advancePattern(Constants.LDC);
        flushPendingLabel();
        super.visitLdcInsn(cst);
        instructionIndex++;
    }

    /**
     * {@inheritDoc}
     */
    public void visitIincInsn(final int var, final int increment) {
        advancePattern(Constants.IINC);
        flushPendingLabel();
        super.visitIincInsn(adjustLocalIndex(var), increment);
        instructionIndex++;
    }

    /**
     * {@inheritDoc}
     */
    public void visitLineNumber(int line, Label start) {
        super.visitLineNumber(line, start);
        CoverageEntry entry = getOrCreatePoint(start);
        if(entry != null) {
            CoverageRecord record = entry.record;
            record.setKind(0);
            // Store the source line number
            record.setLine(line);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void visitMaxs(final int maxStack, final int maxLocals) {
        super.visitLabel(endLabel);
        if (tracerLocal >= 0) {
            super.visitLocalVariable(CoverageConstants.coverageFieldPrefix, CoverageConstants.coverageFieldDescriptor, startLabel, endLabel, tracerLocal);
        }
        super.visitMaxs(maxStack, tracerLocal < 0 ? maxLocals : maxLocals + 1);
        // Mark all points that directly follow a terminating instruction and are no jump target as "unreachable"
        blockStartLabels.removeAll(jumpTargets);
        for (Iterator i = blockStartLabels.iterator(); i.hasNext();) {
            CoverageEntry entry = (CoverageEntry)labelPoints.get(i.next());
            if(entry != null) {
                entry.record.setKind(-1);
            }
        }
        endsBlock = false;
        instructionIndex = 0;
        labelPoints.clear();
    }

    private void flushPendingLabel() {
        endsBlock = false;
        if (pendingLabel != null) {
            emitPointHit(getOrCreatePoint(pendingLabel));
            pendingLabel = null;
        }
    }

    private void advancePattern(int opcode) {
        switch (patternState) {
        case STATE_IDLE:
            if (opcode == Constants.IFNE) {
                patternState = STATE_AFTER_IFNE;
            } else if (opcode == Constants.IFEQ) {
                patternState = STATE_AFTER_IFEQ;
            }
            break;
        case STATE_AFTER_IFNE:
            if (opcode == Constants.ICONST_1) {
                patternState = STATE_AFTER_IFNE_ICONST_1;
            } else {
                patternState = STATE_IDLE;
            }
            break;
        case STATE_AFTER_IFNE_ICONST_1:
            if (opcode == Constants.GOTO) {
                patternState = STATE_AFTER_IFNE_ICONST_1_GOTO;
            } else {
                patternState = STATE_IDLE;
            }
            break;
        case STATE_AFTER_IFNE_ICONST_1_GOTO:
            if (opcode == Constants.ICONST_0) {
                afterJumpPoint.record.setKind(-1);
                beforeJumpPoint.record.setKind(-1);
            }
            patternState = STATE_IDLE;
            break;
        case STATE_AFTER_IFEQ:
            if (opcode == Constants.ICONST_0) {
                patternState = STATE_AFTER_IFEQ_ICONST_0;
            } else {
                patternState = STATE_IDLE;
            }
            break;
        case STATE_AFTER_IFEQ_ICONST_0:
            if (opcode == Constants.GOTO) {
                patternState = STATE_AFTER_IFEQ_ICONST_0_GOTO;
            } else {
                patternState = STATE_IDLE;
            }
            break;
        case STATE_AFTER_IFEQ_ICONST_0_GOTO:
            if (opcode == Constants.ICONST_1) {
                afterJumpPoint.record.setKind(-1);
                beforeJumpPoint.record.setKind(-1);
            }
            patternState = STATE_IDLE;
            break;
        default:
            assert false;
        }
    }

    private void emitPointHit(final CoverageEntry point) {
        if (tracerLocal >= 0) {
            getNext().visitVarInsn(Constants.ALOAD, tracerLocal);
        } else {
            getNext().visitMethodInsn(Constants.INVOKESTATIC,
                    coverage.getClassName().replace('.', '/'),
                    CoverageConstants.incrementFieldPrefix, CoverageConstants.incrementFieldDescriptor);
        }
        AsmUtil.visitShortestInt(getNext(), point.index);
        getNext().visitMethodInsn(Constants.INVOKESTATIC, CoverageConstants.coverageManagerClass,
                CoverageConstants.incrementMethodName, CoverageConstants.incrementDescriptor);
    }

    private CoverageEntry getOrCreatePoint(final Label l) {
        CoverageEntry point = (CoverageEntry) labelPoints.get(l);
        if (point == null) {
            final CoverageRecord cp = new CoverageRecord();
            cp.setMethodIndex(methodIndex);
            cp.setInstructionIndex(instructionIndex);
            point = new CoverageEntry(coverage.getRawPoints().size(), cp);
            labelPoints.put(l, point);
            coverage.addPoint(cp);
        }
        return point;
    }

    private static char[] toXorChars(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 'V');
        }
        return chars;
    }

    private static String xorDecode(final char[] a) {
        for (int i = 0, len = a.length; i < len; i++) {
            a[i] = (char) (a[i] ^ "9\n}\u0007V".charAt(i % 5));
        }
        return new String(a).intern();
    }

    private static String[] lookupStrings = {xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                                             xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                                             xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                                             xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                                             xorDecode(toXorChars(""))};
}
