package com.lanvotro.common.asm;

import com.lanvotro.coverage.CoverageException;

import org.objectweb.asm.CodeWriter;

public class BytecodeSizeChecker {
    /** the most bytes of code that the JVM takes in one method */
    public static final int MAX_CODE_SIZE = 65535;

    private BytecodeSizeChecker() {
    }

    /**
     * Refuses a method whose code outgrows the JVM's limit. The names are those of the
     * method's class and of the method; the two flags are passed as false by every caller.
     *
     * @throws CoverageException if the code is too large
     */
    public static void check(CodeWriter code, String slashedClassName, String name, String descriptor,
                             boolean flag1, boolean flag2) {
        if (code.getCodeSize() > MAX_CODE_SIZE) {
            throw new CoverageException();
        }
    }
}
