/*
 * Unchecked exception with no members of its own.
 */
package com.lanvotro.coverage;

public class CoverageException extends RuntimeException {

}
