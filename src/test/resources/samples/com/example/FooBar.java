/*
 * Holds a single static method that always returns 1.
 */
package com.example;

public class FooBar {
    public static int one() {
        return 1;
    }
}
