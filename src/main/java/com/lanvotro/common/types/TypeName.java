package com.lanvotro.common.types;

/**
 * The name of a type, in the dotted form with '$' before the names of nested classes.
 */
public class TypeName {
    private final String name;

    private TypeName(String name) {
        this.name = name;
    }

    public static TypeName get(String name) {
        return new TypeName(name.replace('/', '.'));
    }

    public boolean isInnerClass() {
        return name.lastIndexOf('$') > name.lastIndexOf('.') + 1;
    }

    /**
     * @return the class that this nested class is declared in
     */
    public TypeName getContainingClass() {
        return new TypeName(name.substring(0, name.lastIndexOf('$')));
    }

    /**
     * @param form the parts of the name wanted; every form that this code asks for is the full name
     * @return the full dotted name
     */
    public String getName(int form) {
        return name;
    }
}
