package com.lanvotro.lib;

/**
 * Marks a class whose names are used from outside, for example by
 * instrumented code, and so must be kept as they are.
 */
public interface NoObfuscation {
}
