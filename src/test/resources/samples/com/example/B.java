/*
 * Holds a base value set by the constructor and a package-private counter. Its methods cover int,
 * long, double, boolean, String and void results, plus one that always throws.
 */
package com.example;

public class B {
    int count;
    private final int base;

    B(int base) {
        this.base = base;
    }

    static int sum(int a, int b) {
        return a + b;
    }

    long scale(long f) {
        return base * f;
    }

    double half(double d) {
        return d / 2 + base;
    }

    boolean positive() {
        return base > 0;
    }

    String label(String s) {
        return s + base;
    }

    void touch() {
        count++;
    }

    void fail() {
        throw new IllegalStateException("boom");
    }
}
