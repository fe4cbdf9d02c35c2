package com.lanvotro.coverage;

import com.lanvotro.common.asm.AsmUtil;

import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.Constants;
import org.objectweb.asm.Type;

/**
 * Emits bytecode that passes a method id and its arguments to a static method
 * and returns that method's unboxed result.
 */
public class HookCallEmitter {

    private static final String hookName = xorToString(xorChars(""));

    private static final String hookDescriptor = xorToString(xorChars(""));

    private static final String hookOwner = xorToString(xorChars(""));

    public void emitHookCall(CodeVisitor code, String targetOwner, String targetName, String targetDescriptor, String stubDescriptor) {
        code.visitLdcInsn(targetOwner + '.' + targetName + '.' + targetDescriptor);
        AsmUtil.createArgumentArray(code, stubDescriptor, true);
        code.visitMethodInsn(Constants.INVOKESTATIC, CoverageConstants.coverageManagerClass,
                CoverageConstants.hookMethodName, CoverageConstants.hookDescriptor);
        Type returnType = Type.getReturnType(stubDescriptor);
        AsmUtil.unbox(code, returnType);
        code.visitInsn(returnType.getOpcode(Constants.IRETURN));
        code.visitMaxs(0, 0);
    }

    /**
     * Converts a string to a char array.
     * If the string length is 1, xor char 0 with 0x20
     * @param s the string to convert.
     * @return the modified char array
     */ 
    private static char[] xorChars(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1) {
            c[0] ^= 0x20;
        }
        return c;
    }

    /**
     * xors each char of the input array with a key that repeats every five chars.
     * @param xorChar the char array to convert.
     * @return an interned String from the modified input array.
     */
    private static String xorToString(char[] xorChar) {
        final int len = xorChar.length;
        char[] c = xorChar;
        int i = 0;
        for (; i < len; i++) {
            c[i] ^= i % 5 == 0 ? 0x33 : (i % 5 == 1 ? 0xd : (i % 5 == 2 ? 0x4 : (i % 5 == 3 ? 0xb : 0x20)));
        }
        String decodedString = new String(c).intern();
        return decodedString;
    }

}
