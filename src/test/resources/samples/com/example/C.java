/*
 * One instance method that always returns the string hello.
 */
package com.example;

public class C {
    String hello() {
        return "hello";
    }
}
