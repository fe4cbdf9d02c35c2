package com.lanvotro.common.types;

/**
 * The name of a class, in the dotted form.
 */
public class ClassName {
    private final String name;

    private ClassName(String name) {
        this.name = name;
    }

    public static ClassName get(String name) {
        return new ClassName(name.replace('/', '.'));
    }

    /**
     * @return the name without the package, as in "Outer$Inner"
     */
    public String getSimpleName() {
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /**
     * @return the package, or an empty string for the default package
     */
    public String getPackageName() {
        int end = name.lastIndexOf('.');
        return end < 0 ? "" : name.substring(0, end);
    }
}
