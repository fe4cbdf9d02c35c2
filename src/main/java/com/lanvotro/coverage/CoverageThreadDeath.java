/*
 * A ThreadDeath subtype with no members, so handlers can tell it apart by type.
 */
package com.lanvotro.coverage;

public class CoverageThreadDeath extends ThreadDeath {
}
