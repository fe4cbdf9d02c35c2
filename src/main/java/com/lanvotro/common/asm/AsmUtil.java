package com.lanvotro.common.asm;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.Constants;
import org.objectweb.asm.Type;
import org.objectweb.asm.attrs.Attributes;

public class AsmUtil {
    /** the wrapper classes of the primitive types, by the types' sort */
    private static final String[] WRAPPERS = {null, "java/lang/Boolean", "java/lang/Character", "java/lang/Byte",
            "java/lang/Short", "java/lang/Integer", "java/lang/Float", "java/lang/Long", "java/lang/Double"};

    private AsmUtil() {
    }

    /**
     * Pushes an int constant with the shortest instruction that holds it.
     */
    public static void visitShortestInt(CodeVisitor code, int value) {
        if (value >= -1 && value <= 5) {
            code.visitInsn(Constants.ICONST_0 + value);
        } else if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE) {
            code.visitIntInsn(Constants.BIPUSH, value);
        } else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE) {
            code.visitIntInsn(Constants.SIPUSH, value);
        } else {
            code.visitLdcInsn(new Integer(value));
        }
    }

    /**
     * @return the prototypes of the attributes ASM reads beside its own (Signature,
     *         EnclosingMethod, LocalVariableTypeTable, ...), so that they are rewritten
     *         against the new constant pool
     */
    public static Attribute[] getDefaultAttributes() {
        return Attributes.getDefaultAttributes();
    }

    /**
     * Pushes an Object[] that holds the method's arguments, primitives boxed.
     *
     * @param descriptor the descriptor of the method whose arguments are taken
     * @param isStatic whether the method is static, so that its arguments begin at local 0
     */
    public static void createArgumentArray(CodeVisitor code, String descriptor, boolean isStatic) {
        Type[] types = Type.getArgumentTypes(descriptor);
        visitShortestInt(code, types.length);
        code.visitTypeInsn(Constants.ANEWARRAY, "java/lang/Object");
        int local = isStatic ? 0 : 1;
        for (int i = 0; i < types.length; i++) {
            code.visitInsn(Constants.DUP);
            visitShortestInt(code, i);
            code.visitVarInsn(types[i].getOpcode(Constants.ILOAD), local);
            if (types[i].getSort() < Type.ARRAY) {
                String wrapper = WRAPPERS[types[i].getSort()];
                code.visitMethodInsn(Constants.INVOKESTATIC, wrapper, "valueOf",
                        "(" + types[i].getDescriptor() + ")L" + wrapper + ";");
            }
            code.visitInsn(Constants.AASTORE);
            local += types[i].getSize();
        }
    }

    /**
     * Turns the Object on the stack into a value of the type: casts it, unboxes a
     * primitive, or pops it for void.
     */
    public static void unbox(CodeVisitor code, Type type) {
        int sort = type.getSort();
        if (sort == Type.VOID) {
            code.visitInsn(Constants.POP);
        } else if (sort == Type.ARRAY) {
            code.visitTypeInsn(Constants.CHECKCAST, type.getDescriptor());
        } else if (sort == Type.OBJECT) {
            code.visitTypeInsn(Constants.CHECKCAST, type.getInternalName());
        } else {
            code.visitTypeInsn(Constants.CHECKCAST, WRAPPERS[sort]);
            code.visitMethodInsn(Constants.INVOKEVIRTUAL, WRAPPERS[sort], type.getClassName() + "Value",
                    "()" + type.getDescriptor());
        }
    }
}
