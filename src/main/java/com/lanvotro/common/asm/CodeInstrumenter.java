package com.lanvotro.common.asm;

import org.objectweb.asm.CodeAdapter;
import org.objectweb.asm.CodeVisitor;

/**
 * A code visitor that passes each visit on to the next one.
 */
public class CodeInstrumenter extends CodeAdapter {

    public CodeInstrumenter(CodeVisitor next) {
        super(next);
    }

    public CodeVisitor getNext() {
        return cv;
    }
}
