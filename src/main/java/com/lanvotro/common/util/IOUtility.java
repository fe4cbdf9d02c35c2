package com.lanvotro.common.util;

import com.lanvotro.common.logging.LanvotroLogger;
import com.lanvotro.coverage.analysis.ClassFileLoader;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class IOUtility {

    private IOUtility() {
    }

    /**
     * Closes a stream, if there is one.
     * @param stream the stream to close, may be null
     * @param logError whether a failure to close is logged
     */
    public static void close(Closeable stream, boolean logError) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            if (logError) {
                LanvotroLogger.getDiagnosticLogger().warning(StringUtility.trace(e));
            }
        }
    }

    /**
     * Returns the files below a directory that the filter accepts. The filter
     * must accept the directories that are to be searched.
     * @param recursive whether the subdirectories are searched too
     */
    public static File[] getAllFiles(File dir, FileFilter filter, boolean recursive) {
        List result = new ArrayList();
        addFiles(dir, filter, recursive, result);
        return (File[]) result.toArray(new File[result.size()]);
    }

    private static void addFiles(File dir, FileFilter filter, boolean recursive, List result) {
        File[] files = dir.listFiles(filter);
        for (int i = 0; files != null && i < files.length; i++) {
            if (!files[i].isDirectory()) {
                result.add(files[i]);
            } else if (recursive) {
                addFiles(files[i], filter, recursive, result);
            }
        }
    }

    /**
     * Returns the files below a directory whose names end with the extension.
     */
    public static File[] getAllFilesWithExtension(File dir, final String extension, boolean recursive) {
        return getAllFiles(dir, new FileFilter() {
            public boolean accept(File file) {
                return file.isDirectory() || file.getName().endsWith(extension);
            }
        }, recursive);
    }

    public static byte[] loadBytesFromURL(URLConnection connection) throws IOException {
        return ClassFileLoader.readBytes(connection);
    }

    /**
     * Reads a whole file.
     */
    public static byte[] whole(File file) throws IOException {
        return loadBytesFromURL(file.toURI().toURL().openConnection());
    }

    public static byte[] readFileAsBytes(File file) throws IOException {
        return whole(file);
    }

    /**
     * Deletes a file, or a directory with all it holds.
     */
    public static void recursiveDelete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            recursiveDelete(files[i]);
        }
        file.delete();
    }

    /**
     * Writes all of a stream to a file, making its directory if needed, and closes the stream.
     */
    public static void writeFile(InputStream in, File file) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            copy(in, out);
        } finally {
            close(out, true);
            close(in, true);
        }
    }

    /**
     * Copies the rest of a stream to another.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
    }
}
