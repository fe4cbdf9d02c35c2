package com.lanvotro.common.asm;

import org.objectweb.asm.ClassVisitor;

/**
 * A class visitor in a chain: it hands what it visits, changed or not, to the next visitor.
 */
public interface ClassInstrumenter extends ClassVisitor {

    void setNext(ClassVisitor next);
}
