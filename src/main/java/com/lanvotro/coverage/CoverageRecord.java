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

    public CoverageRecord(int lineNumber, int called, int branches, int calls) {
        super();
        this.lineNumber = lineNumber;
        this.covered = called;
        this.total = branches;
        this.branches = calls;
    }

    public CoverageRecord(DataInput di, int version) throws IOException {

        if (version <= 2) {
            readLegacyFields(di);
        } else {
            readFields(di);
        }
    }

    /**
     * number of the line being encoded. Default to unknown
     */
    private int lineNumber = -1;

    private int covered;

    private int total;

    private int branches;

    private int version;

    public int getLineNumber() {
        return lineNumber;
    }

    public int getCovered() {
        return covered;
    }

    public int getTotal() {
        return total;
    }

    public int getBranches() {
        return branches;
    }

    void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    void setCovered(int covered) {
        this.covered = covered;
    }

    void setTotal(int total) {
        this.total = total;
    }

    void setBranches(int branches) {
        this.branches = branches;
    }

    public int getVersion() {
        return version;
    }

    public boolean updateVersion(int version) {
        if (this.version != version) {
            this.version = version;
            return true;
        } else {
            return false;
        }
    }

    public void readFields(DataInput i) throws IOException {

        lineNumber = i.readInt();
        covered = i.readInt();
        total = i.readInt();
        branches = i.readInt();
        version = i.readInt();

    }

    /**
     * read object in the legacy coverage format.
     * 
     * @param i
     *            input source
     * @throws IOException
     */
    public void readLegacyFields(DataInput i) throws IOException {

        lineNumber = i.readInt();

        // Skipped: source line.
        i.readUTF();

        covered = i.readInt();
        total = i.readInt();
        branches = i.readInt();

        // Skipped: three legacy int fields.
        i.readInt();
        i.readInt();
        i.readInt();

        version = i.readInt();
    }

    public void writeFields(DataOutput o) throws IOException {
        o.writeInt(lineNumber);
        o.writeInt(covered);
        o.writeInt(total);
        o.writeInt(branches);
        o.writeInt(version);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        sb.append(branches);
        sb.append("/");
        sb.append(version);
        sb.append("/");
        sb.append(lineNumber);
        sb.append("]");
        return sb.toString();
    }

}
