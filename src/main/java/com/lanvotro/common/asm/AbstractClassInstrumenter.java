package com.lanvotro.common.asm;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Constants;

/**
 * A class instrumenter that passes each visit on to the next visitor and keeps the visited class's name.
 */
public abstract class AbstractClassInstrumenter extends ClassAdapter implements ClassInstrumenter {
    private String slashedClassName;
    private boolean isInterface;

    protected AbstractClassInstrumenter() {
        super(null);
    }

    public void setNext(ClassVisitor next) {
        cv = next;
    }

    public ClassVisitor getNextVisitor() {
        return cv;
    }

    public void visit(int version, int access, String name, String superName, String[] interfaces, String sourceFile) {
        slashedClassName = name;
        isInterface = (access & Constants.ACC_INTERFACE) != 0;
        super.visit(version, access, name, superName, interfaces, sourceFile);
    }

    /** @return the visited class's name, as in "a/b/C" */
    public String getSlashedClassName() {
        return slashedClassName;
    }

    /** @return the visited class's name, as in "a.b.C" */
    public String getDottedClassName() {
        return slashedClassName.replace('/', '.');
    }

    /**
     * @return whether the method has code, it is neither abstract nor native, and it is not
     *         an interface's, which gets no coverage field
     */
    protected boolean isInstrumentable(int access, String name) {
        return !isInterface && (access & (Constants.ACC_ABSTRACT | Constants.ACC_NATIVE)) == 0;
    }
}
