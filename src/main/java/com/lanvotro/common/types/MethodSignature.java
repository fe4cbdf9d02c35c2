package com.lanvotro.common.types;

import org.objectweb.asm.Type;

/**
 * A method of a class: its class, name and descriptor.
 */
public class MethodSignature {
    private final String className;
    private final String name;
    private final String descriptor;

    private MethodSignature(String className, String name, String descriptor) {
        this.className = className;
        this.name = name;
        this.descriptor = descriptor;
    }

    /**
     * @param className the class, dotted or slashed
     * @param name the method's name
     * @param descriptor the method's descriptor
     */
    public static MethodSignature fromRawForm(String className, String name, String descriptor) {
        return new MethodSignature(className.replace('/', '.'), name, descriptor);
    }

    /**
     * @param fullKey the slashed class name, the method's name and its descriptor, joined by dots
     */
    public static MethodSignature fromFullKey(String fullKey) {
        int nameStart = fullKey.indexOf('.');
        int descriptorStart = fullKey.indexOf('.', nameStart + 1);
        if (nameStart < 0 || descriptorStart < 0) {
            throw new IllegalArgumentException(fullKey);
        }
        return fromRawForm(fullKey.substring(0, nameStart), fullKey.substring(nameStart + 1, descriptorStart),
                fullKey.substring(descriptorStart + 1));
    }

    /**
     * @return "name.descriptor", the form in which a ClassCoverage keeps its methods
     */
    public String getKey() {
        return name + '.' + descriptor;
    }

    /**
     * @return the name and the simple names of the argument types, as in "add(int, String)"
     */
    public String getShortestForm() {
        return name + arguments(true);
    }

    /**
     * @return the return type, the class, the name and the argument types, as in
     *         "void a.B.add(int, java.lang.String)"
     */
    public String getLongFormNoNames() {
        return Type.getReturnType(descriptor).getClassName() + ' ' + className + '.' + name + arguments(false);
    }

    private String arguments(boolean simpleNames) {
        Type[] types = Type.getArgumentTypes(descriptor);
        StringBuffer sb = new StringBuffer("(");
        for (int i = 0; i < types.length; i++) {
            String typeName = types[i].getClassName();
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(simpleNames ? typeName.substring(typeName.lastIndexOf('.') + 1) : typeName);
        }
        return sb.append(')').toString();
    }
}
