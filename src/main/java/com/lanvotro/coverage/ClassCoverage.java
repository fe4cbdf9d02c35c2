package com.lanvotro.coverage;

import com.lanvotro.common.logging.LanvotroLevel;
import com.lanvotro.common.logging.LanvotroLogger;
import com.lanvotro.common.types.MethodSignature;
import com.lanvotro.common.types.TypeName;
import com.lanvotro.common.util.Counter;
import com.lanvotro.lib.NoObfuscation;
import com.lanvotro.security.AgPolicy;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores coverage information for a single class.  In basic terms, there is a
 * method ({@link #getTotalCoverage}) to find out how much of the class was exercised
 * and another method ({@link #getCounters}) which gives a bit more
 * detailed information, about how many times <em>each</em> point in the class
 * was exercised.
 */
public class ClassCoverage implements NoObfuscation {
    /** Fully qualified class name. */
    protected String className = UNKNOWN;
    /** Whether the coverage file was saved in Washer mode. */
    private boolean washerMode;
    /** Leaf filename for the source code file. */
    protected String sourceFile = UNKNOWN;
    /** Checksum for the original class file before any instrumentation. */
	protected long originalChecksum;
	/** Class name for the instrumented class file. */
    protected String instrClassName = UNKNOWN;
    /**
	 * The timestamp from the original class file before any instrumentation.
	 * It is read only from files of version 1 and later.
	 * @see #read(DataInput)
	 * @see #write(DataOutput)
	 */
	protected long originalTimeStamp;
	/** Placeholder for a missing name. */
	protected static final String UNKNOWN;

	/** Storage for the CoveragePoints. */
    private ArrayList points = new ArrayList();
    /** Storage for method names. */
    private List methodNames = new ArrayList();
    /** Storage for method is-private flags. */
    private List methodPrivates = new ArrayList();
    /** File suffix for coverage records. */
    public static final String COVERAGE_EXTENSION;
    static {
        UNKNOWN = unscrambleToString(toScrambledChars(""));
        COVERAGE_EXTENSION = unscrambleToString(toScrambledChars(""));
    }
    /** Filtered view of the points, rebuilt on demand. */
    private List filteredPoints;
    /**
     * Current file version for coverage records.
     * Version 0 files:  initial format
	 * Version 1 files:  adds timestamp
     * Version 2 files:  adds private flag on method names
	 * Version 4 files:  adds uses-washer flag
     */
    public static final int CURRENT_FILE_VERSION = 4;
    /** Directory for coverage files. */
    private final File coverageDir;
    /** File to hold this coverage object saved. */
    private final File coverageFile;

    /**
     * Create a ClassCoverage for a given full class name (e.g.
	 * a.b.Outer.Inner) in the specified coverage data directory.
	 *
	 * @see CoverageManager#getCoverage(String, boolean)
	 */
	public ClassCoverage(String name, File dir) {
		if(name == null) {
			throw new NullPointerException();
		}
		className = name;
		coverageDir = dir;
		String coverageFileName = name.replace('.', File.separatorChar) + CoverageConstants.coverageFileSuffix;
		coverageFile = new File(dir, coverageFileName);
	}

	/** Get the class name. */
	public String getClassName() {
		return className;
	}

	/**
	 * Find out where this class would store the instrumented class, below the
	 * given directory.
	 */
	public File locateInstrClassFile(File instrInstDir) {
		String instrFileName = className.replace('.', File.separatorChar)
				+ CoverageConstants.classFileSuffix;
		return new File(instrInstDir, instrFileName);
	}

    /**
     * Get the abstract file object for this class.
     */
    public File locateCoverageFile() {
        return coverageFile;
    }

	/**
	 * Find out whether the coverage data for this class is up-to-date. To be up
	 * to date means the coverage file exists and the instrumented index file
	 * (or, if that does not exist, the instrumented class file) is not newer
	 * than the coverage file. If neither of them exists, it is up-to-date.
	 * <p>
     *
	 * @param instrInstDir Instrumentation target directory
	 * @param instrIndexPath Full path to instrumented index file
	 *
	 * @return true if coverage is up to date
	 */
    public boolean isUpToDate(File instrInstDir, File instrIndexPath) {
		File instrClassFile = locateInstrClassFile(instrInstDir);
        File coverageFile = locateCoverageFile();
        if (!coverageFile.exists()) {
            return false;
        }

		// a class with no instrumented files is marked up-to-date
		if(!instrClassFile.exists() && !instrIndexPath.exists()) {
			return true;
		}

		// see if class is up-to-date
		if(instrIndexPath.exists()) {
			return (instrIndexPath.lastModified() <= coverageFile.lastModified());
		}

		return (instrClassFile.lastModified() <= coverageFile.lastModified());
    }

    /**
     * Delete all files associated with this coverage object. Both the
     * coverage file and the instrumented class are removed.
     *
     */
    public void deleteAllDataFiles() {
        locateCoverageFile().delete();
		locateInstrClassFile(CoverageManager.getInstrumentedClassDir()).delete();
	}

	/**
	 * Sets the file name for the class. The source file should be a "leaf" name
	 * (e.g. Outer.java) and should not contain any path names. Nothing is done to
	 * make sure that this name is legal.
	 */
	public void setSourceFile(String name) {
		if (name == null || encodedStrings[8].equals(name)) {
			name = UNKNOWN;
		}

		sourceFile = name;
	}

	/** Gets the original checksum of the class file (before instrumentation). */
	public long getOriginalChecksum() {
		return this.originalChecksum;
    }

	/** Sets the original checksum of the class file (before instrumentation). */
	public void setOriginalChecksum(long checksum) {
		this.originalChecksum = checksum;
    }

	/** Gets the class name for the instrumented class file. */
	public String getInstrClassName() {
		return instrClassName;
	}

	/** Sets the class name for the instrumented class file. */
	public void setInstrClassName(String name) {
		instrClassName = name;
	}

	/**
	 * Checks if this coverage file was saved in Washer mode.
	 * @return <code>true</code> if Washer mode was active when the file was
	 *     written.
	 */
	public boolean wasSavedByWasher() {
		return washerMode;
	}

    /**
     * Reads coverage data into this object from the current coverage file. If
	 * the file is older than the coverage directory modification time, the
	 * coverage counters are cleared.
	 *
     */
    public void read() throws IOException {
        File coverageFile = locateCoverageFile();
        DataInputStream in = new DataInputStream(new BufferedInputStream(
                new FileInputStream(coverageFile)));
        try {
            read(in);
        } finally {
            in.close();
        }
		if (coverageFile.lastModified() < CoverageManager.getLastModified(coverageDir)) {
			clearReached();
		}
    }

    /**
     * Write out this object's data to the current coverage file.
     *
     */
    public void write() throws IOException {
        try {
            AgPolicy.doPrivilegedAction(new CoverageFileWriter(this));
        } catch(Exception e) {
           	if(e instanceof PrivilegedActionException) {
				throw (IOException) e.getCause();
			}
			LanvotroLogger.getDiagnosticLogger(encodedStrings[5]).log(
					LanvotroLevel.WARNING, encodedStrings[6], e);
        }
    }

	/**
	 * Replaces the file extension of the specified file with the specified
	 * extension string.
	 * @param file file whose extension is changed
	 * @param ext new extension (including its beginning dot); use an empty
	 *     string to remove the existing extension
	 * @return a new file object
	 */
	public static File replaceExtension(File file, String ext) {
		return new File(replaceExtension(file.toString(), ext));
	}

	/**
	 * Just like above, but handles arbitrary file path strings.
	 */
	public static String replaceExtension(String path, String ext) {
		int extIndex = path.lastIndexOf('.');
		int sepIndex = Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar));
		if(extIndex <= sepIndex) {
			extIndex = path.length();
		}
		String dirname = path.substring(0, extIndex);
		return dirname + ext;
	}

    /**
     * Add a point to the list of points for this class. This method is
     * thread safe.
     *
     * @param point The record getting added
     *
     */
    public synchronized void addPoint(CoverageRecord point) {
        if(point == null) {
           throw new NullPointerException();
        }

		// check that the method is valid
		if(point.getMethodIndex() >= methodNames.size()) {
			throw new IllegalArgumentException(encodedStrings[7]
					+ point.getMethodIndex() + "" + methodNames.size());
		}

		points.add(point);
		filteredPoints = null;
    }

    /**
     * Get all the points in the order in which they were added.
     *return The points
     *
     */
    public List getRawPoints() {
        return points;
    }

    /**
     * Get all the recorded points, filtered by these rules:
	 * <ol>
	 *   <li>A point of type 2 or 1 that is followed by another point is
	 *       replaced by a copy whose counter is the difference of the two
	 *       counters, followed by that next point.
	 *   </li>
	 *   <li>Only the first point of type 0 is kept for each line; it takes
	 *       the highest counter of those points.
	 *   </li>
	 *   <li>Points of type -1 are dropped.
	 *   </li>
	 * </ol>
	 * The result is cached until the points or their counters change.
     */
    public List getPoints() {
		if(filteredPoints == null) {
			filteredPoints = new ArrayList();

			// map of type 0 points by line
			Map seenBranchPoints = new HashMap();

			for (Iterator i = points.iterator(); i.hasNext();) {
	            CoverageRecord nextPoint = (CoverageRecord) i.next();
				if (nextPoint.getKind() == 2 && i.hasNext()) {
					CoverageRecord nextNextPoint = (CoverageRecord) i.next();
					CoverageRecord newRecord = new CoverageRecord(nextPoint.getKind(), nextPoint.getInstructionIndex(), nextPoint.getMethodIndex(), nextPoint.getLine());
					newRecord.updateCount(nextPoint.getCount() - nextNextPoint.getCount());
					filteredPoints.add(newRecord);
					filteredPoints.add(nextNextPoint);
				} else if (nextPoint.getKind() == 1 && i.hasNext()) {
					CoverageRecord nextNextPoint = (CoverageRecord) i.next();
					CoverageRecord newRecord = new CoverageRecord(nextPoint.getKind(), nextPoint.getInstructionIndex(), nextPoint.getMethodIndex(), nextPoint.getLine());
					newRecord.updateCount(nextPoint.getCount() - nextNextPoint.getCount());
					filteredPoints.add(newRecord);
					filteredPoints.add(nextNextPoint);
				} else if(nextPoint.getKind() == 0) {
					CoverageRecord existingPoint = (CoverageRecord) seenBranchPoints.get(new Integer(nextPoint.getLine()));
					if(null == existingPoint) {
						existingPoint = new CoverageRecord(nextPoint.getKind(), nextPoint.getInstructionIndex(), nextPoint.getMethodIndex(), nextPoint.getLine());
						existingPoint.updateCount(nextPoint.getCount());
						seenBranchPoints.put(new Integer(nextPoint.getLine()), existingPoint);
						filteredPoints.add(existingPoint);
					} else {
						existingPoint.updateCount(Math.max(existingPoint.getCount(), nextPoint.getCount()));
					}
				} else if (nextPoint.getKind() != -1) {
					filteredPoints.add(nextPoint);
				}
			}
		}
		return filteredPoints;
	}

    /**
     * Get all the counters in the current array. This method is
     * thread safe.
     *
     * @return an array of counters
     */
    public synchronized int[] getCounters() {
        int[] ret = new int[points.size()];
        Iterator it = points.iterator();
        for (int i = 0; i < ret.length; i++) {
            CoverageRecord rec = (CoverageRecord) it.next();
            ret[i] = rec.getCount();
        }
        return ret;
    }

    /**
     * Return the point that corresponds to a particular line number. If there are
     * several points at the same line number, the first point will be returned.
	 *
     * @param line The line to look for
	 * @return Index into points for that line, or -1 if not there
     */
    public int getPointForLine(int line) {
        for (int i = 0; i < points.size(); i++) {
            CoverageRecord rec = (CoverageRecord)points.get(i);
            if (rec.getLine() == line) {
                return i;
            }
        }

        return -1;
    }

	/**
	 * The total # and covered # are returned for a class. Classes from the given
	 * list are included if they are private inner classes of this class. To avoid
	 * this logic, use the parameterless form.
     *
     * @return array[0] & [1]: total #, covered #.
	 *
	 * @see #getTotalCoverage()
	 * @see #getCoveragePercent()
	 */
	public int[] getTotalCoverage(String[] innerClasses) {
		Counter myTotal = new Counter();
		Counter myCovered = new Counter();
		countLinesAndConditions(myTotal, myCovered);

		// include all private inners if passed
		if (innerClasses != null && innerClasses.length > 0) {
			countPrivateInners(myTotal, myCovered, innerClasses);
		}

        return new int[] {(int) myTotal.getCount(), (int) myCovered.getCount()};
	}

	public int[] getTotalCoverage() {
		return this.getTotalCoverage(new String[0]);
	}

	/** Find out what percent of all points are covered. Private inners are not included.
	 * To include them, use getTotalCoverage(String[]) and pass the list of loaded
	 * classes.
	 *
	 * @see #getTotalCoverage()
	 * @see #getTotalCoverage(String[])
     */
    public int getCoveragePercent() {
        return calcCoverage(getTotalCoverage());
	}

    /**
     * Calculate and return covered percentage from two-value array of
     * [total #][covered #]; return 0 on invalid array contents.
     *
     * @see #getTotalCoverage()
     * @see #getCoveragePercent()
     */
    private int calcCoverage(int[] totals) {
        int retCoverage = 0;
        if ((totals != null) && (totals.length == 2)) {
            if (totals[0] == 0) {
                retCoverage = 0;
            } else {
                retCoverage = Math.round((((float) totals[1]) / totals[0]) * 100.0f);
            }
        }

        return retCoverage;
    }

	private void countLinesAndConditions(Counter myTotal, Counter myCovered) {
		// lines already counted by points of a type other than 0
		List coveragePointList = getPoints();
		Set conditionalSet = new HashSet(coveragePointList.size());
		for (Iterator i = coveragePointList.iterator(); i.hasNext();) {
			CoverageRecord thisRecord = (CoverageRecord) i.next();
			if (thisRecord.getKind() == 0) {
				// ignore
			} else {
				conditionalSet.add(new Integer(thisRecord.getLine()));
				myTotal.add();
				if (thisRecord.getCount() > 0) {
					myCovered.add();
				}
			}
		}

		// add type 0 points whose line was not counted yet
		for (Iterator i = coveragePointList.iterator(); i.hasNext();) {
			CoverageRecord thisRecord = (CoverageRecord) i.next();
			if (thisRecord.getKind() == 0 && !conditionalSet.contains(new Integer(thisRecord.getLine()))) {
				myTotal.add();
				if (thisRecord.getCount() > 0) {
					myCovered.add();
				}
			}
		}
	}

	/** Adds the coverage of those given classes that are private inner classes of this class. */
	private void countPrivateInners(Counter myTotal, Counter myCovered, String[] loadedClasses) {
		for (int i = 0; i < loadedClasses.length; i++) {
			TypeName name = TypeName.get(loadedClasses[i]);
			if (name.isInnerClass() && name.getContainingClass().getName(0x7).equals(className)) {
				int[] cov = null;
				try {
					Class innerCls = Class.forName(loadedClasses[i]);
					int modifiers = innerCls.getModifiers();
					if (Modifier.isPrivate(modifiers)) {
						try {
							ClassCoverage inner = CoverageManager.getCoverage(loadedClasses[i], true);
							if (inner != null) {
								cov = inner.getTotalCoverage();
								myTotal.add(cov[0]);
								myCovered.add(cov[1]);
							}
						} catch (IOException ioe) {
							// ignore IOExceptions (permissions, read protects, etc)
						}
					}
				} catch (ClassNotFoundException cnfe) {
					// skip classes that cannot be loaded
				}
			}
		}
	}

	/**
	 * Get the number of methods contained in this class coverage.
	 * @return number of methods
	 */
	public int getMethodCount() {
		return methodNames.size();
	}

	/**
	 * Get an index to use to find a method in this class. If no method can be found,
	 * returns -1.
	 *
	 * @param methodName method key to search for
	 *
	 * @return the (zero-base) index for this method, or -1 if none found
	 */
	public int getMethodIndex(String methodName) {
		if(methodName == null || methodNames == null) {
			return -1;
		}

		for(int i = 0; i < methodNames.size(); i++) {
			if(methodName.equals(methodNames.get(i))) {
				return i;
			}
		}

		return -1;
	}

	/** Get (total, covered) coverage data for a given method name / signature. */
	public int[] getTotalMethodCoverage(String methodName) {
		return getTotalMethodCoverage(getMethodIndex(methodName));
	}

    /** Find out what percent of all points are covered in a particular method. */
	public int getMethodCoveragePercent(String methodName) {
        return calcCoverage(getTotalMethodCoverage(methodName));
	}

	/**
	 * Find out how much coverage there is in a method.
	 * <p>
	 *
	 * First pass counts the points of a type other than 0, saving their lines
	 * as counted.  Then next pass counts the type 0 points on lines not yet counted.
     *
     * @return array[0] & [1]: total, covered
	 * @param method Method index to find
	 *
	 * @see #getTotalCoverage()
	 */
	public int[] getTotalMethodCoverage(int method) {
		int myTotal = 0;
		int myCovered = 0;

		List coveragePointList = getPoints();
		Set conditionalSet = new HashSet(coveragePointList.size());

		for (Iterator i = coveragePointList.iterator(); i.hasNext();) {
			CoverageRecord thisRecord = (CoverageRecord) i.next();
			if (thisRecord.getMethodIndex() == method) {
				if (thisRecord.getKind() == 0) {
					// ignore
				} else {
					conditionalSet.add(new Integer(thisRecord.getLine()));
					myTotal++;
					if (thisRecord.getCount() > 0) {
						myCovered++;
					}
				}
			}
		}

		// add type 0 points whose line was not counted yet
		for (Iterator i = coveragePointList.iterator(); i.hasNext();) {
			CoverageRecord thisRecord = (CoverageRecord) i.next();
			if (thisRecord.getMethodIndex() == method && thisRecord.getKind() == 0) {
				if (!conditionalSet.contains(new Integer(thisRecord.getLine()))) {
					myTotal++;
					if (thisRecord.getCount() > 0) {
						myCovered++;
					}
				}
			}
		}

		return new int[] {myTotal, myCovered};
	}

	/** Add a method entry, including a flag on whether it is private. */
	public void addMethod(String method, boolean isPrivate) {
		methodNames.add(method);
		methodPrivates.add(Boolean.valueOf(isPrivate));
	}

	/**
	 * Set the method list to the specified signatures. All methods are marked
	 * non-private; a <code>null</code> entry is stored as unknown.
	 */
	public void setMethods(String[] methods) {
		methodNames.clear();
		methodPrivates.clear();
		for(int i=0; methods != null && i < methods.length; i++) {

			if(methods[i] == null) {
				methodNames.add(UNKNOWN);
			} else {
				methodNames.add(methods[i]);
			}

			methodPrivates.add(Boolean.FALSE);
		}
	}

	/** Get the method signature for a particular method index. */
	public String getMethodName(int index) {
		return (String)methodNames.get(index);
	}

	/** Return ordered list of all methods handled by this ClassCoverage. */
	public String[] getMethodNames() {
		return (String[])methodNames.toArray(new String[methodNames.size()]);
	}

	/**
	 * Return ordered list of all methods handled by this ClassCoverage,
	 * in an array of MethodSignature. In essence, performas the reverse
	 * mapping of MethodSignature.getKey().
	 * @see #getMethodNames()
	 */
	public MethodSignature[] getMethodSignatures()
	{
		MethodSignature[] sigs = new MethodSignature[methodNames.size()];
		for (int i = 0; i < sigs.length; i++)
		{
			String theRaw = (String) methodNames.get(i);
			int midDot = theRaw.indexOf('.');
			sigs[i] = MethodSignature.fromRawForm(className, theRaw.substring(0, midDot),
					theRaw.substring(midDot + 1));
		}
		return sigs;
	}

    /**
     * Reads all the class data from a data input stream.
     *
     */
    public void read(DataInput dataIn) throws IOException {
        int version = dataIn.readInt();
		washerMode = version >= 4 && dataIn.readBoolean();
		className = dataIn.readUTF();
		sourceFile = dataIn.readUTF();
		originalChecksum = dataIn.readLong();
		instrClassName = dataIn.readUTF();
		originalTimeStamp = version >= 1 ? dataIn.readLong() : 0L;

        // read method names
        int strArraySize = dataIn.readInt();
		methodNames.clear();
		methodPrivates.clear();
        // prefill method spots for potentially reduced data (prior to version 2)
        for(int i=0; i < strArraySize; i++) {
            methodNames.add(UNKNOWN);
            methodPrivates.add(Boolean.FALSE);
        }
        // read in method entries, with present version of data (no flags prior to version 2)
        for(int i=0; i < strArraySize; i++) {
            methodNames.set(i, dataIn.readUTF());
            if(version >= 2) {
                methodPrivates.set(i, dataIn.readBoolean());
            }
        }

        // read in the points
        int count = dataIn.readInt();
        points.clear();
        points.ensureCapacity(count);
        for (int i = 0; i < count; i++) {
            CoverageRecord cov = new CoverageRecord(dataIn, version);
            points.add(cov);
        }
        filteredPoints = null;
    }

    /**
     * Writes this object's data to the output stream as the current format.
     *
     */
    public void write(DataOutput dataOut) throws IOException {
        dataOut.writeInt(CURRENT_FILE_VERSION);
		dataOut.writeBoolean(CoverageManager.isWasherMode());
		dataOut.writeUTF(className);
		dataOut.writeUTF(sourceFile);
		dataOut.writeLong(originalChecksum);
		dataOut.writeUTF(instrClassName);
		dataOut.writeLong(originalTimeStamp);

		// write method names (for now, at present length)
        int strArraySize = methodNames.size();
        dataOut.writeInt(strArraySize);
        for (int i = 0; i < strArraySize; i++) {
            dataOut.writeUTF((String)methodNames.get(i));
            dataOut.writeBoolean(((Boolean)methodPrivates.get(i)).booleanValue()); // private flag
        }

        // write the points
        dataOut.writeInt(points.size());
        Iterator it = points.iterator();
        while (it.hasNext()) {
            CoverageRecord cov = (CoverageRecord) it.next();
            cov.writeFields(dataOut);
        }
    }

    /**
     * Clear all counters to zero (for use when marking a coverage file
     * as known to be old & not usable).
     */
    public void clearReached() {
        Iterator it = points.iterator();
        while (it.hasNext()) {
            CoverageRecord rec = (CoverageRecord) it.next();
            rec.updateCount(0);
        }

		filteredPoints = null;
    }

    /**
     * Take the counters currently in CoverageManager and use them in place of the
     * values already loaded.
     */
    public void updateReached() {
        // only update if the lengths are the same
        int[] localCounters = CoverageManager.getCounters(className);
        if (localCounters != null && localCounters.length == points.size()) {
            updateReached(localCounters);
        }

		filteredPoints = null;
    }

    /**
     * Take the counters passed in and add all of them to the values already
     * loaded in this object. There must be a counter for every point in this
     * object.
     *
     * @param counters : an array of counters (got from CoverageManager)
     *
     */
    public synchronized void addToReached(int[] counters) throws IllegalArgumentException {
        if (counters.length != points.size()) {
            throw new IllegalArgumentException(encodedStrings[9]
                    + counters.length + encodedStrings[10] + points.size() + "");
        }

        Iterator it = points.iterator();
        for (int i = 0; i < counters.length; i++) {
            CoverageRecord cov = (CoverageRecord) it.next();
            int newReached = cov.getCount() + counters[i];
            cov.updateCount(newReached);
        }

		filteredPoints = null;
    }

    /**
     * Take the counters passed in and update all of the values in this class
     * to match them. There must be a counter for every point in this object.
     *
     * @param counters is an array of counters (got from CoverageManager)
     *
     */
    public synchronized void updateReached(int[] counters) throws IllegalArgumentException {
        if (counters.length != points.size()) {
            throw new IllegalArgumentException(encodedStrings[9]
                    + counters.length + encodedStrings[10] + points.size() + "");
        }

        Iterator it = points.iterator();
        for (int i = 0; i < counters.length; i++) {
            CoverageRecord cov = (CoverageRecord) it.next();
            cov.updateCount(counters[i]);
        }
		filteredPoints = null;
    }

    /**
     * Add the coverage in 'other' to this ClassCoverage. Both must correspond
     * to the same class file.
     *
     */
    public void merge(ClassCoverage other) {
        checkCompatibility(other);

        // merge the coverage
        for (int i = 0; i < points.size(); i++) {
            CoverageRecord rec = (CoverageRecord) points.get(i);
            CoverageRecord rec2 = (CoverageRecord) other.points.get(i);

            int newReached = rec.getCount() + rec2.getCount();
            rec.updateCount(newReached);
        }
        filteredPoints = null;
    }

    /**
     * Verify that the input 'other' has the same points before
     * merging. If the number of data points are different then it is
     * incompatible. If the types, lines, methods, or remaining fields of any
     * point are different then it is incompatible.
     *
     * @param other Other class coverage to compare to
     */
    public void checkCompatibility(ClassCoverage other) {
        if (points.size() != other.points.size()) {
            throw new IllegalArgumentException(encodedStrings[1]
                    + points.size() + encodedStrings[2]
                    + other.points.size() + encodedStrings[0] + className + "");
        }

        for (int i = 0; i < points.size(); i++) {
            CoverageRecord rec = (CoverageRecord) points.get(i);
            CoverageRecord rec2 = (CoverageRecord) other.points.get(i);

            if (rec.getKind() != rec2.getKind()
                    || rec.getLine() != rec2.getLine()
                    || rec.getMethodIndex() != rec2.getMethodIndex()
                    || rec.getInstructionIndex() != rec2.getInstructionIndex()) {
                throw new IllegalArgumentException(encodedStrings[3]
                        + i);
            }
        }

    }

	/**
	 * Return the coverage points for a particular method in this class, skipping
	 * points of type -1. If "includePrivates" is true, the points of all private
	 * methods are included as well.<P>
	 *
	 * Note that iterating over calls to this method is not recommended, especially for
	 * a large class, since every call walks all points of the class.
	 *
	 * @param signature uniquely identifies the method
	 *
	 * @return Array of coverage points
	 */
	public CoverageRecord[] getCoveragePointsForMethod(MethodSignature signature,
			boolean includePrivates) {

		if (points == null || points.size() == 0) {
			return new CoverageRecord[0];
		}

		// build up our points
		List methodPoints = new ArrayList();
		int methodIndex = getMethodIndex(signature.getKey());
		for (int i = 0; i < points.size(); i++) {
			CoverageRecord point = (CoverageRecord)points.get(i);

			if (point.getKind() == -1) {
				continue;
			}

			int method = point.getMethodIndex();
			boolean isPrivate = ((Boolean)methodPrivates.get(method)).booleanValue();

			if (method == methodIndex || (includePrivates && isPrivate)) {
				methodPoints.add(point);
			}
		}

		// covert the list to an array
		return (CoverageRecord[])methodPoints.toArray(new CoverageRecord[methodPoints.size()]);
	}

	/**
	 * Get the counters for a method, parallel to the coverage points.
	 * The logic is quite similar to that used for
	 * {@link #getCoveragePointsForMethod(MethodSignature, boolean)}, but the counter
	 * is taken from the specified array instead of the record.
	 * <p>
	 *
	 * Set the array of counters to <code>null</code> to use the current
	 * value from the record instead.
	 * <p>
	 *
	 * The input array of counters must have exactly one counter for each point,
	 * in the same order as the points in this ClassCoverage.
	 *
	 * @param signature signature for the method of interest
	 * @param counters the set of counters
     * @param includePrivates whether method coverage should include private methods
	 *
	 * @see #getCoveragePointsForMethod(MethodSignature, boolean)
	 */
	public int[] getCountersForMethod(MethodSignature signature, int[] counters, boolean includePrivates) {
		if(points == null || points.size() == 0) {
			return new int[0];
		}

		// if the counters specified, make sure the number of counters is the
		// same as the number of points
		assert counters == null || counters.length == points.size() :
				encodedStrings[12] + counters.length +
					encodedStrings[11] + points.size() + encodedStrings[13] + className;

		List methodCounters = new ArrayList();

		int methodIndex = getMethodIndex(signature.getKey());
		for (int i = 0; i < points.size(); i++) {
			CoverageRecord point = (CoverageRecord)points.get(i);

			if(point.getKind() == -1) {
				continue;
			}

			int method = point.getMethodIndex();
			boolean isPrivate = ((Boolean)methodPrivates.get(method)).booleanValue();
			int count = counters == null ? point.getCount() : counters[i];

			if (method == methodIndex || (includePrivates && isPrivate)) {
				methodCounters.add(new Integer(count)); // covert int to an Integer obj
			}
		}

        int[] retVal = new int[methodCounters.size()];
        for(int i=0; i < retVal.length; i++) {
            retVal[i] = ((Integer)methodCounters.get(i)).intValue();
        }

        return retVal;
    }

	/**
	 * Get the recorded counters for a method, parallel to the coverage points.
	 * Same as {@link #getCountersForMethod(MethodSignature, int[], boolean)}
	 * with a null array of counters.
	 *
     * @param includePrivate whether method coverage should include private methods
	 *
	 * @see #getCoveragePointsForMethod(MethodSignature, boolean)
	 * @see #getCountersForMethod(MethodSignature, int[], boolean)
	 */
	public int[] getCountersForMethod(MethodSignature signature, boolean includePrivate) {
		return getCountersForMethod(signature, null, includePrivate);
	}

	/** Get the source file for this code coverage. May be <code>null</code>. */
	public String getSourceFile() {
		if(UNKNOWN.equals(sourceFile)) return null;
		return sourceFile;
	}

	/**
	 * Compute the cyclomatic complexity for this class: the number of methods
	 * plus the number of type 2 points.
	 * @return The complexity
	 */
	public int getComplexity() {
		int count = getMethodCount(); // each method has an initial branch

		for (Iterator i = getPoints().iterator(); i.hasNext();) {
			CoverageRecord rec = (CoverageRecord) i.next();
			if (rec.getKind() == 2) count++;
		}
		return count;
	}

	/**
	 * Computes the cyclomatic complexity, just for the
	 * specified method.
	 *
	 * @param methodIndex the index (from 0) for the method in question
	 *
	 * @return The complexity
	 *
	 * @see #getMethodIndex(String)
	 */
	public int getComplexity(int methodIndex) {
		int count = 1; // each method has an initial branch

		for (Iterator i = getPoints().iterator(); i.hasNext();) {
			CoverageRecord rec = (CoverageRecord) i.next();
			if (rec.getKind() == 2 && rec.getMethodIndex() == methodIndex) count++;
		}
		return count;
	}

    /** Get the coverage file directory. */
    public File getCoverageDir() {
        return coverageDir;
    }

    /** Convert a string to a char array; a single-character string is xored. */
    private static char[] toScrambledChars(String str) {
        char[] chars = str.toCharArray();
        if(chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0x74);
        }
        return chars;
    }

    /** unxor and convert to string. */
    private static String unscrambleToString(char[] chars) {
        for(int i = 0, n = chars.length; i < n; i++) {
            chars[i] = (char) (chars[i] ^ (char) getForCycle(i % 5));
        }
        return (new String(chars)).intern();
    }

    /** Return the xor key for a position in the five-value cycle. */
    private static int getForCycle(int side) {
        switch(side) {
            case 0: return 'C';
            case 1: return '$';
            case 2: return 'y';
            case 3: return 'R';
            default: return 0x74;
        }
    }

    /** Static holding area for all of our encoded strings. */
    private static String[] encodedStrings = {
            unscrambleToString(toScrambledChars(""	/* [0] */)),
            unscrambleToString(toScrambledChars(""/* [1] */)),
            unscrambleToString(toScrambledChars(""/* [2] */)),
            unscrambleToString(toScrambledChars(""/* [3] */)),
            unscrambleToString(toScrambledChars(""/* [4] */)),
            unscrambleToString(toScrambledChars(""/* [5] */)),
            unscrambleToString(toScrambledChars(""/* [6] */)),
            unscrambleToString(toScrambledChars(""/* [7] */)),
            unscrambleToString(toScrambledChars(""/* [8] */)),
            unscrambleToString(toScrambledChars(""/* [9] */)),
            unscrambleToString(toScrambledChars(""/* [10] */)),
            unscrambleToString(toScrambledChars(""/* [11] */)),
            unscrambleToString(toScrambledChars(""/* [12] */)),
            unscrambleToString(toScrambledChars(""/* [13] */)),
    };
}
