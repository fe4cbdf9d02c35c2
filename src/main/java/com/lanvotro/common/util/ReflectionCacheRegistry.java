package com.lanvotro.common.util;

public class ReflectionCacheRegistry {

    private ReflectionCacheRegistry() {
    }

    /**
     * @return the class loader of the current thread's context
     */
    public static ClassLoader getContextClassLoader() {
        return Thread.currentThread().getContextClassLoader();
    }
}
