/*
 * Serializable class with no declared serialVersionUID and a mix of fields, a static initializer,
 * constructors and methods whose modifiers decide whether the default serialVersionUID computation
 * uses or skips them.
 */
package com.example;

import java.io.Serializable;
import java.util.List;

public class Ser implements Serializable, Comparable {
    public static final String NAME = "ser";
    protected List items;
    private transient int cache;
    int count;

    static {
        System.getProperty("x");
    }

    public Ser() {
    }

    protected Ser(List items) {
        this.items = items;
    }

    public int compareTo(Object o) {
        return 0;
    }

    synchronized void add(String s, int[] values) {
        count++;
    }

    private void hidden() {
    }
}
