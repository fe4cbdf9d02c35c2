package com.lanvotro.security;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class AgPolicy {

    private AgPolicy() {
    }

    /**
     * Runs the action with the privileges of this code.
     * @return the result of the action
     */
    public static Object doPrivilegedAction(PrivilegedAction action) {
        return AccessController.doPrivileged(action);
    }

    /**
     * Runs the action with the privileges of this code.
     * @return the result of the action
     * @throws PrivilegedActionException around a checked exception that the action throws
     */
    public static Object doPrivilegedAction(PrivilegedExceptionAction action) throws PrivilegedActionException {
        return AccessController.doPrivileged(action);
    }
}
