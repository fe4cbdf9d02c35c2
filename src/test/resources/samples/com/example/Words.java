/*
 * Collects CharSequence items and returns a copy sorted by length, leaving the stored order
 * untouched.
 */
package com.example;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Words<T extends CharSequence> {
    private final List<T> items = new ArrayList<T>();

    public void add(T item) {
        items.add(item);
    }

    public String sorted() {
        List<T> sorted = new ArrayList<T>(items);
        Collections.sort(sorted, new Comparator<T>() {
            public int compare(T a, T b) {
                // Lengths are non-negative ints, so this subtraction cannot overflow.
                // Collections.sort is stable, so items of equal length keep their insertion order.
                return a.length() - b.length();
            }
        });
        return sorted.toString();
    }

    public static String run(String text) {
        Words<String> words = new Words<String>();
        String[] parts = text.split(" ");
        for (int i = 0; i < parts.length; i++) {
            words.add(parts[i]);
        }
        return words.sorted();
    }

    public static void main(String[] args) {
        // For three one fifteen four, the lengths 5, 3, 7 and 4 give [one, four, three, fifteen].
        System.out.println(run("three one fifteen four"));
    }
}
