/*
 * Interface declaring one abstract method and a constant int array.
 */
package com.example;

public interface Shape {
    int[] BOUNDS = {60, 90};

    int area();
}
