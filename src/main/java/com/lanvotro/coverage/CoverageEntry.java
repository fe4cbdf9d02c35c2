/*
 * Pairs an int index with a CoverageRecord in two final public fields.
 */
package com.lanvotro.coverage;

class CoverageEntry {
    public final int index;
    public final CoverageRecord record;
    public CoverageEntry(int index, CoverageRecord record) {
        this.index = index;
        this.record = record;
    }
}
