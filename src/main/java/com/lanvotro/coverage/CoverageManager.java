package com.lanvotro.coverage;

import com.lanvotro.common.asm.ClassInstrumenter;
import com.lanvotro.common.asm.SerialIDInstrumenter;
import com.lanvotro.common.logging.LanvotroLevel;
import com.lanvotro.common.logging.LanvotroLogger;
import com.lanvotro.common.types.MethodSignature;
import com.lanvotro.common.util.LanvotroProperties;
import com.lanvotro.common.util.IOUtility;
import com.lanvotro.common.util.ReflectionCacheRegistry;
import com.lanvotro.common.util.StringUtility;
import com.lanvotro.common.util.TimingStats;
import com.lanvotro.common.util.WeakIdentityHashMap;
import com.lanvotro.lib.NoObfuscation;
import com.lanvotro.security.AgPolicy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.objectweb.asm.Type;

public class CoverageManager implements NoObfuscation {

	public static boolean LOG_COVERAGE = false;
	public static final TimingStats.Kind COVERAGE_PERCENTAGE_TITLE = new TimingStats.Kind(
			decodeString(stringToChars("")));

	/**
	 * The actual coverage data, only updated by the instrumented class files
	 */
	private static final Map classNameToCounters = new HashMap();

	/**
	 * Whether instrumented code checks for threads that are to be killed
	 */
	private static boolean washerMode = false;

	/**
	 * Whether or not coverage data is being collected
	 */
	private static volatile boolean enabled = true;

	private static final Object KILL_REQUESTED = new Object();
	private static final Object KILLED = new Object();
	private static final Object REKILLED = new Object();

	private static final Map classNameToClassCoverage = new HashMap();

	/**
	 * Directory for storing coverage information.
	 */
	private static File coverageDir;
	private static File instrumentedClassDir;
	private static final Map threadToKillState = new WeakIdentityHashMap();
	private static final Map threadInClinit = new WeakIdentityHashMap();

	private static Thread lastThread = null;

	private static boolean logErrorAnnounced = false;
	static File lastModifiedFile = null;
	static long lastModifiedTime = -1;

	/**
	 * For debug
	 */
	public static void writeClassFille(final String name, final byte[] bytes) {
		if (LanvotroProperties.TBS_DEBUG_MODE) {
			AgPolicy.doPrivilegedAction(new ClassFileWriteAction(name, bytes));
		}
	}

	/**
	 * Static utility class; not instantiable.
	 */
	private CoverageManager() {
	}

	/**
	 * Sets whether or not instrumented code checks for threads to kill
	 */
	public static void setWasherMode(boolean mode) {
		washerMode = mode;
	}

	/**
	 * Returns whether or not instrumented code checks for threads to kill
	 * 
	 * @return boolean
	 */
	public static boolean isWasherMode() {
		return washerMode;
	}

	/**
	 * Called by instrumented classes upon loading to register and receive a
	 * counter array
	 * 
	 * @param name
	 *            the class name
	 * @param numProbes
	 *            the number of counters needed
	 * @return int[]
	 */
	public synchronized static int[] registerClass(String name, int numProbes) {
		return (int[]) AgPolicy.doPrivilegedAction(new CounterArrayAction(name,
				numProbes));
	}

	/**
	 * Returns a copy of system coverage data as a Map mapping class names to
	 * their coverage data represented by int[] arrays
	 * 
	 * @return Map
	 */
	public synchronized static Map getCoverageSnapshot() {
		Map result = new HashMap();
		Iterator iter = classNameToCounters.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String className = (String) entry.getKey();
			int[] counters = (int[]) entry.getValue();
			counters = counters.clone();
			result.put(className, counters);
		}
		return result;
	}

	/**
	 * Overwrites current system coverage data with a saved snapshot of coverage
	 * data, as returned by getCoverageSnapshot()
	 */
	public synchronized static void restoreCoverageSnapshot(Map snapshot) {
		Iterator iter = snapshot.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String className = (String) entry.getKey();
			int[] savedCounters = (int[]) entry.getValue();
			int[] currentCounters = (int[]) classNameToCounters
					.get(className);
			if ((currentCounters != null)
					&& (currentCounters.length == savedCounters.length)) {
				System.arraycopy(savedCounters, 0, currentCounters, 0,
						savedCounters.length);
			}
		}
	}

	/**
	 * the classes that have registered
	 */
	public synchronized static Set getRegisteredClasses() {
		return new HashSet(classNameToCounters.keySet());
	}

	/**
	 * Returns a ClassCoverage object for the class name whose data is sync'ed
	 * with the system coverage data, if the class is registered. Otherwise, if
	 * so indicated, it is read from disk when the coverage file exists and is
	 * not older than the last-modified marker; else returns null.
	 * 
	 * @return ClassCoverage
	 * @throws java.io.IOException
	 */
	public static ClassCoverage getCoverage(String name,
			boolean getIfInDateOnDisk) throws IOException {
		return CoverageManager.getCoverage(name, getCoverageDir(),
				getIfInDateOnDisk);
	}

	/**
	 * Same as getCoverage(String, boolean), using the given coverage
	 * directory.
	 * 
	 * @return ClassCoverage
	 * @throws java.io.IOException
	 */
	public synchronized static ClassCoverage getCoverage(String name, File dir,
			boolean getIfInDateOnDisk) throws IOException {
		int[] c;
		synchronized (CoverageManager.class) {
			c = (int[]) classNameToCounters.get(name);
		}
		ClassCoverage coverage = null;
		if (c != null) {
			if ((coverage = (ClassCoverage) classNameToClassCoverage.get(name)) == null) {
				coverage = new ClassCoverage(name, dir);
				coverage.read();
				classNameToClassCoverage.put(name, coverage);
			}
			coverage.updateReached(c);
		} else if (getIfInDateOnDisk) {
			coverage = new ClassCoverage(name, dir);
			File path = coverage.locateCoverageFile();
			if ((!path.exists())
					|| (path.lastModified() < getLastModified(dir))) {
				return null;
			}
			coverage.read();
			classNameToClassCoverage.put(name, coverage);
		}
		return coverage;
	}

	protected static int[] getCounters(String name, int len) {
		int[] p = null;
		synchronized (CoverageManager.class) {
			p = (int[]) classNameToCounters.get(name);
		}
		if (p != null) {
			return p;
		}
		ClassCoverage coverage = new ClassCoverage(name, getCoverageDir());
		try {
			coverage.read();
			return coverage.getCounters();
		} catch (IOException e) {
			return new int[len];
		}
	}

	public synchronized static int[] getCounters(String name) {
		return (int[]) classNameToCounters.get(name);
	}

	/**
	 * @return the map of class names to their counters
	 */
	static Map getCounters() {
		return classNameToCounters;
	}

	/**
	 * Writes the coverage of all registered classes to the given directory,
	 * which becomes the coverage directory
	 */
	public synchronized static void saveAllCoverage(boolean toInMemoryOnly,
			File coverageDir) {
		setCoverageDir(coverageDir);
		logMessage(encodedStrings[27] + classNameToCounters.keySet().size() + encodedStrings[29]);
		if (!toInMemoryOnly) {
			setLastModified();
		}
		Iterator iter = classNameToCounters.keySet().iterator();
		while (iter.hasNext()) {
			String name = (String) iter.next();
			try {
				saveCoverage(name, toInMemoryOnly);
			} catch (IOException e) {
				logMessage(encodedStrings[26] + e.getMessage());
				LanvotroLogger.getDiagnosticLogger().warning(
						StringUtility.trace(e));
				// drop the possibly broken data files of this class
				ClassCoverage cc = new ClassCoverage(name, coverageDir);
				cc.deleteAllDataFiles();
			} catch (IllegalStateException e) {
				LanvotroLogger.getDiagnosticLogger().warning(
						StringUtility.trace(e));
				logMessage(encodedStrings[28] + e.getMessage());
			}
		}
	}

	/**
	 * Merges the current coverage for the class with the data on disk and
	 * writes it out
	 * 
	 * @return false if the class is not registered or writing is not allowed
	 */
	public static boolean saveCoverage(String name, boolean toInMemoryOnly)
			throws IOException {
		int[] c = (int[]) classNameToCounters.get(name);
		if (c == null) {
			logMessage(encodedStrings[16] + name);
			return false;
		}

		if (!canWrite()) {
			LanvotroLogger.getDiagnosticLogger(encodedStrings[18])
					.warning(
							encodedStrings[12] + lastModifiedTime + encodedStrings[14]);
			logMessage(encodedStrings[10] + name + encodedStrings[20]);
			return false;
		}

		ClassCoverage coverage = new ClassCoverage(name, getCoverageDir());
		coverage.read();

		try {
			if (toInMemoryOnly) {
				coverage.addToReached(c);
			} else {
				coverage.updateReached(c);
			}

			logCoverage(coverage);

			coverage.write();

			int[] info = coverage.getTotalCoverage();

			StringBuffer sb = new StringBuffer();
			sb.append(encodedStrings[17]);
			sb.append(toInMemoryOnly ? encodedStrings[21]
					: encodedStrings[11]);
			sb.append(encodedStrings[19]).append(name).append(encodedStrings[15]);
			sb.append(info[1]).append("");
			sb.append(info[0]);
			sb.append("");
			logMessage(sb.toString());
			TimingStats.addTimingStats(COVERAGE_PERCENTAGE_TITLE, info[0] == 0 ? 0
							: Math.round(info[1] * 100 / (float) info[0]));
			return true;
		} catch (IllegalArgumentException e) {
			logMessage(encodedStrings[13] + e.getMessage());
			LanvotroLogger.getDiagnosticLogger().severe(StringUtility.trace(e));
			throw new IllegalStateException();
		}
	}

	private static void logCoverage(ClassCoverage coverage) {
		if (LOG_COVERAGE) {
			String[] methodNames = coverage.getMethodNames();
			for (int i = 0; i < methodNames.length; i++) {
				String method = MethodSignature.fromFullKey(
						coverage.getClassName().replace('.', '/') + '.' + methodNames[i])
						.getLongFormNoNames();
				int[] totalMethodCoverage = coverage.getTotalMethodCoverage(i);
				int percentage = totalMethodCoverage[0] == 0 ? 0 : 100 * totalMethodCoverage[1]
						/ totalMethodCoverage[0];

				LanvotroLogger
						.getDiagnosticLogger()
						.info(
								encodedStrings[25] + method + encodedStrings[24] + percentage + "");
			}
		}
	}

	/**
	 * Resets all coverage counters
	 */
	public synchronized static void resetAllCoverage() {
		Iterator i = classNameToCounters.values().iterator();
		while (i.hasNext()) {
			int[] c = (int[]) i.next();
			// just set all to zero
			for (int j = 0, n = c.length; j < n; ++j) {
				c[j] = 0;
			}
		}
	}

	/**
	 * Resets internal system state
	 */
	public synchronized static void forgetEverything() {
		classNameToCounters.clear();
		classNameToClassCoverage.clear();
	}

	/**
	 * Removes a class from the system
	 */
	public synchronized static void unregister(String name) {
		name = name.replace('/', '.');
		logMessage(encodedStrings[22] + name);
		classNameToCounters.remove(name);
		classNameToClassCoverage.remove(name);
	}

	/**
	 * Debug method, dumps current coverage to a stream
	 */
	public synchronized static void dumpCoverage(OutputStream output) {
		PrintStream out = new PrintStream(output);
		Iterator iter = classNameToCounters.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			out.println(entry.getKey());
			int[] counters = (int[]) entry.getValue();
			for (int i = 0, n = counters.length; i < n; ++i) {
				out.println(encodedStrings[23] + counters[i]);
			}
		}
	}

	/**
	 * Returns the directory used to store coverage files
	 * 
	 * @return File
	 */
	public static File getCoverageDir() {
		return coverageDir;
	}

	/**
	 * Sets the coverage directory to a file
	 */
	public static void setCoverageDir(File directory) {
		if (directory == null) {
			throw new NullPointerException();
		}

		if (!directory.equals(coverageDir)) {
			logMessage(encodedStrings[1] + directory);
			coverageDir = directory;
		}
	}

	/**
	 * Returns the directory where instrumented class files should be written to
	 * disk
	 * 
	 * @return File
	 */
	public static File getInstrumentedClassDir() {
		return instrumentedClassDir;
	}

	/**
	 * Sets the directory where instrumented class files should be written to
	 * disk
	 */
	public static void setInstrumentedClassDir(File directory) {
		if (directory == null) {
			throw new NullPointerException();
		}

		if (!directory.equals(instrumentedClassDir)) {
			logMessage(encodedStrings[0] + directory);
			instrumentedClassDir = directory;
		}
	}

	static void logMessage(String msg) {
		// appends to the log file named by a system property, if set
		String fileName = System.getProperties().getProperty(encodedStrings[6]);
		if (fileName != null) {
			try {
				PrintStream s = new PrintStream(new FileOutputStream(fileName,
						true));

				s.print(CoverageManager.class.getName().substring(0, 3));
				s.print(' ');
				s.println(msg);
				s.flush();
				s.close();
			} catch (Throwable t) {
				if (!logErrorAnnounced) {
					logErrorAnnounced = true;
					System.out.println(encodedStrings[5] + fileName);
				}
			}
		}
	}

	static void logException(Throwable t) {
		logMessage(StringUtility.trace(t));
	}

	/**
	 * Clears the reached coverage of a class on disk.
	 * 
	 * @throws IOException
	 */
	public static void clearCoverage(String aClassName) throws IOException {
		ClassCoverage coverage = new ClassCoverage(aClassName,
				getCoverageDir());
		coverage.read();
		coverage.clearReached();
		coverage.write();
	}

	/**
	 * Clears the reached coverage of each class on disk.
	 * 
	 * @throws IOException
	 *             if any of the classes could not be cleared
	 */
	public static void clearCoverage(Collection classNames) throws IOException {
		boolean clearedAll = true;
		for (Iterator itr = classNames.iterator(); itr.hasNext();) {
			try {
				clearCoverage((String) itr.next());
			} catch (IOException e) {
				LanvotroLogger.getDiagnosticLogger().warning(
						StringUtility.trace(e));
				logException(e);
				clearedAll = false;
			}
		}
		if (!clearedAll) {
			throw new IOException(encodedStrings[3]);
		}
	}

	/**
	 * Deletes all coverage files in the coverage directory.
	 */
	public static void removeAllCoverage() {
		if (!coverageDir.exists()) {
			return;
		}
		CoverageFileFilter filter = new CoverageFileFilter();
		File[] files = IOUtility.getAllFiles(coverageDir, filter, true);
		for (int i = 0; i < files.length; i++) {
			files[i].delete();
		}
	}

	/**
	 * Deletes the coverage file of a class.
	 */
	public static void removeCoverage(String className) {
		ClassCoverage coverage = new ClassCoverage(className,
				getCoverageDir());
		File file = coverage.locateCoverageFile();
		file.delete();
	}

	/**
	 * Call from someone else to kill a thread
	 */
	public synchronized static void stopThread(Thread t) {
		synchronized (threadToKillState) {
			threadToKillState.put(t, KILL_REQUESTED);
			lastThread = null;
		}
	}

	public static void allowThread(Thread t) {
		synchronized (threadToKillState) {
			threadToKillState.remove(t);
			lastThread = null;
		}
	}

	/**
	 * used by instrumented code
	 * 
	 * @return boolean true if the thread is to be killed but is inside a
	 *         static initializer
	 */
	public static boolean killUnneededThread() {

		Thread t = Thread.currentThread();
		if (t == lastThread) {
			return false;
		}
		synchronized (threadToKillState) {
			Object state = threadToKillState.get(t);
			if (state == null) {
				lastThread = t;
				return false;
			}
			// don't interupt class loading please.
			synchronized (threadInClinit) {
				if (threadInClinit.get(t) != null) {
					return true;
				}
			}

			// already killed twice; just throw again
			if (state == REKILLED) {
				throw new CoverageThreadDeath();
			}

			if (state == KILLED) {
				threadToKillState.put(t, REKILLED);
				CoverageThreadDeath cdth = new CoverageThreadDeath();
				LanvotroLogger
						.getDiagnosticLogger(
								encodedStrings[9])
						.log(
								LanvotroLevel.INFO,
								encodedStrings[7] + t);
				throw cdth;
			}

			if (state == KILL_REQUESTED) {
				threadToKillState.put(t, KILLED);
				CoverageThreadDeath cdth = new CoverageThreadDeath();
				LanvotroLogger
						.getDiagnosticLogger(
								encodedStrings[9])
						.log(
								LanvotroLevel.INFO,
								encodedStrings[8] + t);
				throw cdth;
			}

			// no stoppies.
			return false;
		}
	}

	public static void enterClinit(Thread t) {
		synchronized (threadInClinit) {
			threadInClinit.put(t, new Long(System.currentTimeMillis()));
		}
	}

	public static void exitClinit(Thread t) {
		synchronized (threadInClinit) {
			threadInClinit.remove(t);
		}
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean v) {
		enabled = v;
	}

	/**
	 * Called by instrumented code to count a reached probe.
	 * 
	 * @param cs
	 *            the counters of the class
	 * @param i
	 *            the index of the probe
	 */
	public static void increment(int[] cs, int i) {
		if (!enabled) {
			return;
		}
		// in washer mode, threads marked for killing are stopped here
		if ((washerMode) && (killUnneededThread())) {
			return;
		}
		// saturate instead of overflowing
		if (++cs[i] <= 0) {
			--cs[i];
		}
	}

	/**
	 * Called by the synthetic methods that stand for calls into excluded
	 * classes: makes the call.
	 * 
	 * @param id
	 *            the slashed owner, the name and the descriptor of the called
	 *            method or constructor, joined by dots
	 * @param args
	 *            the call's arguments, the receiver first for an instance
	 *            method
	 * @return the call's result, boxed, or the new object of a constructor
	 */
	public static Object invokeHook(String id, Object[] args) throws Throwable {
		int nameStart = id.indexOf('.');
		int descStart = id.indexOf('.', nameStart + 1);
		String name = id.substring(nameStart + 1, descStart);
		String desc = id.substring(descStart + 1);
		Class owner = Class.forName(id.substring(0, nameStart).replace('/', '.'), true,
				ReflectionCacheRegistry.getContextClassLoader());
		try {
			Constructor[] constructors = name.equals(CoverageConstants.constructorName) ? owner
					.getDeclaredConstructors() : new Constructor[0];
			for (int i = 0; i < constructors.length; i++) {
				StringBuffer ctorDesc = new StringBuffer("(");
				Class[] params = constructors[i].getParameterTypes();
				for (int j = 0; j < params.length; j++) {
					ctorDesc.append(Type.getDescriptor(params[j]));
				}
				if (ctorDesc.append(")V").toString().equals(desc)) {
					constructors[i].setAccessible(true);
					return constructors[i].newInstance(args);
				}
			}
			List methods = new ArrayList(Arrays.asList(owner.getMethods()));
			for (Class c = owner; c != null; c = c.getSuperclass()) {
				methods.addAll(Arrays.asList(c.getDeclaredMethods()));
			}
			for (Iterator i = methods.iterator(); i.hasNext();) {
				Method m = (Method) i.next();
				if (m.getName().equals(name) && Type.getMethodDescriptor(m).equals(desc)) {
					m.setAccessible(true);
					if (Modifier.isStatic(m.getModifiers())) {
						return m.invoke(null, args);
					}
					Object[] callArgs = new Object[args.length - 1];
					System.arraycopy(args, 1, callArgs, 0, callArgs.length);
					return m.invoke(args[0], callArgs);
				}
			}
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
		throw new NoSuchMethodError(id);
	}

	/**
	 * Returns the modification time of the marker file in the coverage
	 * directory.
	 * 
	 * @return long
	 */
	public static long getLastModified(File coverageDir) {
		return new File(coverageDir, CoverageConstants.masterFileName).lastModified();
	}

	/**
	 * @return long
	 */
	public static long getLastModified() {
		return getLastModified(coverageDir);
	}

	/**
	 * Touches a marker file so we can find out when a collection of runs
	 * happened for relative comparison.
	 */
	public static void setLastModified() {
		AgPolicy.doPrivilegedAction(new MasterFileTouchAction());
	}

	/**
	 * Records a start time for the given file.
	 */
	public static void recordStartTime(File sr, long t) {
		AgPolicy.doPrivilegedAction(new FileTimestampAction(sr, t));
	}

	/**
	 * @return boolean false if the recorded marker file was modified since its
	 *         time was recorded
	 */
	public static boolean canWrite() {

		if ((lastModifiedFile != null)
				&& ((lastModifiedFile.lastModified() / 1000) != (lastModifiedTime / 1000))) {
			return false;

		}
		return true;
	}

	/**
	 * @return the instrumenter chain
	 */
	public static List createInstrumenterChain(ClassCoverage coverage,
			Logger logger) {

		List result = new ArrayList();
		result.add(new ClassCheckInstrumenter(coverage, logger));
		result.add(new SerialIDInstrumenter());
		result.add(new CoverageClassInstrumenter(coverage));
		result.add(new CoverageRegistrationInstrumenter(coverage));

		ClassInstrumenter previous = null;
		for (Iterator i = result.iterator(); i.hasNext();) {
			ClassInstrumenter instr = (ClassInstrumenter) i.next();
			if (previous != null) {
				previous.setNext(instr);
			}
			previous = instr;
		}

		return result;
	}

	private static String[] encodedStrings = { decodeString(stringToChars("")),
			decodeString(stringToChars("")),
			decodeString(stringToChars("")),
			decodeString(stringToChars("")),
			decodeString(stringToChars("")),
			decodeString(stringToChars("")), decodeString(stringToChars("")),
			decodeString(stringToChars("")),
			decodeString(stringToChars("")), decodeString(stringToChars("")),
			decodeString(stringToChars("")), decodeString(stringToChars("")),
			decodeString(stringToChars("")),
			decodeString(stringToChars("")),
			decodeString(stringToChars("")), decodeString(stringToChars("")),
			decodeString(stringToChars("")), decodeString(stringToChars("")),
			decodeString(stringToChars("")), decodeString(stringToChars("")),
			decodeString(stringToChars("")),
			decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")),
			decodeString(stringToChars("")), decodeString(stringToChars("")),
			decodeString(stringToChars("")), decodeString(stringToChars("")),
			decodeString(stringToChars("")),
			decodeString(stringToChars("")) };

	private static char[] stringToChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 't');
		}
		return chars;
	}

	private static String decodeString(char[] chars) {
		char[] res = chars;
		int lenChars = res.length;

		for (int i = 0; i < lenChars; i++) {
			int max = (i % 5);
			char end;
			switch (max) {
			case 0:
				end = 'L';
				break;
			case 1:
				end = 'y';
				break;
			case 2:
				end = '7';
				break;
			case 3:
				end = 14;
				break;
			default:
				end = 't';
			}
			res[i] = (char) (res[i] ^ end);
		}
		return new String(res).intern();
	}

}
