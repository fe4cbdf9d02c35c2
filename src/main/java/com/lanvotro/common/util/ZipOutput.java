package com.lanvotro.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A zip stream whose entries are made from files.
 */
public class ZipOutput extends ZipOutputStream {

    /**
     * @param level the compression level, 0 (none) to 9
     */
    public ZipOutput(OutputStream out, int level) {
        super(out);
        setLevel(level);
    }

    /**
     * Adds the file as an entry of the given name.
     */
    public void add(String name, File file) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        putNextEntry(entry);
        InputStream in = new FileInputStream(file);
        try {
            IOUtility.copy(in, this);
        } finally {
            IOUtility.close(in, false);
        }
        closeEntry();
    }

    /**
     * Adds the file as an entry named by its path below the base path; the name
     * begins with a separator.
     */
    public void add(File file, String basePath) throws IOException {
        add(file.getAbsolutePath().substring(basePath.length()), file);
    }
}
