/*
 * Holds one coverage point of a class: its kind, instruction index, method index, source line and
 * hit count. It reads and writes that point as a fixed sequence of ints. Records from format
 * version 2 or older are read through a legacy layout whose extra fields are consumed and
 * discarded. Newer versions and writeFields use five ints in the same order.
 */
package com.lanvotro.coverage;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class CoverageRecord {

    public static final int STATE_UNKNOWN = -1;
    
    public static final int STATE_NOT_COVERED = 0;

    public static final int STATE_PARTIAL = 1;

    public static final int STATE_FULL = 2;

    /**
     * creates an empty coverage record for a line in a class
     */
    public CoverageRecord() {
        super();
    }

    public CoverageRecord(int kind, int instructionIndex, int methodIndex, int line) {
        super();
        this.kind = kind;
        this.instructionIndex = instructionIndex;
        this.methodIndex = methodIndex;
        this.line = line;
    }

    public CoverageRecord(DataInput di, int version) throws IOException {

        // Versions 2 and below take the legacy layout and version 3 and above the five-int layout,
        // so bytes written by writeFields must be read back with a version of at least 3.
        if (version <= 2) {
            readLegacyFields(di);
        } else {
            readFields(di);
        }
    }

    /**
     * kind of the point: 0 starts a line, 1 and 2 count the two ways of a branch, -1 is
     * dropped. Default to unknown
     */
    private int kind = -1;

    private int instructionIndex;

    private int methodIndex;

    private int line;

    private int count;

    public int getKind() {
        return kind;
    }

    public int getInstructionIndex() {
        return instructionIndex;
    }

    public int getMethodIndex() {
        return methodIndex;
    }

    public int getLine() {
        return line;
    }

    void setKind(int kind) {
        this.kind = kind;
    }

    void setInstructionIndex(int instructionIndex) {
        this.instructionIndex = instructionIndex;
    }

    void setMethodIndex(int methodIndex) {
        this.methodIndex = methodIndex;
    }

    void setLine(int line) {
        this.line = line;
    }

    public int getCount() {
        return count;
    }

    /**
     * Returns whether the stored count changed, so callers can tell a real update from a repeat:
     * with a count of 4, updating to 4 returns false, while updating to 5 stores 5 and returns
     * true.
     */
    public boolean updateCount(int count) {
        if (this.count != count) {
            this.count = count;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Field order must match writeFields exactly, since the stream carries no field names; each
     * call consumes five 4-byte ints, 20 bytes in all.
     */
    public void readFields(DataInput i) throws IOException {

        kind = i.readInt();
        instructionIndex = i.readInt();
        methodIndex = i.readInt();
        line = i.readInt();
        count = i.readInt();

    }

    /**
     * read object in the legacy coverage format.
     * 
     * @param i
     *            input source
     * @throws IOException
     */
    public void readLegacyFields(DataInput i) throws IOException {

        // Legacy layout: kind, a UTF string, instruction index, method index, line, three unused
        // ints, then count. Every value must be read in order to keep the stream aligned for the
        // next record.
        kind = i.readInt();

        // Skipped: source line.
        i.readUTF();

        instructionIndex = i.readInt();
        methodIndex = i.readInt();
        line = i.readInt();

        // Skipped: three legacy int fields.
        i.readInt();
        i.readInt();
        i.readInt();

        count = i.readInt();
    }

    public void writeFields(DataOutput o) throws IOException {
        o.writeInt(kind);
        o.writeInt(instructionIndex);
        o.writeInt(methodIndex);
        o.writeInt(line);
        o.writeInt(count);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        sb.append(line);
        sb.append("/");
        sb.append(count);
        sb.append("/");
        sb.append(kind);
        sb.append("]");
        return sb.toString();
    }

}
