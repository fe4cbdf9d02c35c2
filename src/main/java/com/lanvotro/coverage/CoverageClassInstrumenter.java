/*
 * Wraps the code visitor of each instrumentable method in a PointInstrumenter that registers code
 * points in the shared ClassCoverage, with methods numbered in visit order. After the whole class
 * has been visited, fillMissingLines gives each point that has no line number the line of the
 * point before it.
 */
package com.lanvotro.coverage;

import com.lanvotro.common.asm.AbstractClassInstrumenter;
import com.lanvotro.common.util.LanvotroProperties;

import java.lang.reflect.Modifier;
import java.util.List;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.Type;

public class CoverageClassInstrumenter extends AbstractClassInstrumenter {
    private final ClassCoverage coverage;

    private int methodCounter;

    public CoverageClassInstrumenter(final ClassCoverage coverage) {
        this.coverage = coverage;
    }

    public void visitEnd() {
        super.visitEnd();
        fillMissingLines();
        // The counter is reset so the next class visited by this instance numbers its methods from
        // 0.
        methodCounter = 0;
    }

    public CodeVisitor visitMethod(final int access,
                                   final String name, final String desc,
                                   final String[] exceptions, final Attribute attrs) {
        CodeVisitor cv = super.visitMethod(access, name, desc, exceptions, attrs);
        if (isInstrumentable(access, name)) {
            // -1 means no tracer local when the breakpoint-file property is set; otherwise the
            // first slot after this and the arguments is used.
            int firstFreeLocal = LanvotroProperties.BREAKPOINTFILE_IS_SET ? -1 : computeFirstFreeLocal(access, desc);
            cv = new PointInstrumenter(coverage, methodCounter, firstFreeLocal, cv);
            methodCounter++;
        }
        return cv;
    }

    /**
     * Long and double arguments take two slots: an instance method "(JD)V" gives 1 + 2 + 2 = 5.
     */
    private int computeFirstFreeLocal(final int access, final String desc) {
        int firstFreeLocal = 0;
        if (!Modifier.isStatic(access)) {
            firstFreeLocal++;
        }
        final Type[] argumentTypes = Type.getArgumentTypes(desc);
        for (int i = 0; i < argumentTypes.length; i++) {
            firstFreeLocal += argumentTypes[i].getSize();
        }
        return firstFreeLocal;
    }

    /**
     * Gives every code point that has no line number the line number of the closest
     * preceding code point that has one.
     */
    private void fillMissingLines() {
        List rawPoints = coverage.getRawPoints();
        CoverageRecord[] records = (CoverageRecord[]) rawPoints.toArray(new CoverageRecord[rawPoints.size()]);
        int lastLine = 0;
        for (int i = 0; i < records.length; i++) {
            final CoverageRecord record = records[i];
            final int lineNumber = record.getLine();
            if (lineNumber != 0) {
                lastLine = lineNumber;
            } else {
                record.setLine(lastLine);
            }
        }
    }

}
