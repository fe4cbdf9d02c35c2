package com.lanvotro.coverage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.tools.ToolProvider;

import static org.junit.Assert.assertEquals;

/** Test helper: compiles the sample sources and runs programs. */
class Samples {

    /** Compiles samples/com/example/NAME.java (or the given sources) with --release 8 -g into dir. */
    static File compile(File dir, String[] names) throws Exception {
        List args = new ArrayList(Arrays.asList(new String[] {"--release", "8", "-g", "-nowarn", "-d", dir.getPath()}));
        for (int i = 0; i < names.length; i++) {
            File source = new File(names[i]);
            if (!source.isFile()) {
                source = new File(Samples.class.getResource("/samples/com/example/" + names[i] + ".java").toURI());
            }
            args.add(source.getPath());
        }
        dir.mkdirs();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, (String[]) args.toArray(new String[0])));
        return dir;
    }

    /** Sets the coverage and instrumented-class dirs below root and instruments the classes by name. */
    static void instrument(File root, File classes, String[] classNames) throws Exception {
        CoverageManager.setCoverageDir(new File(root, "cov"));
        CoverageManager.setInstrumentedClassDir(new File(root, "instr"));
        Instrumenter2 instrumenter = new Instrumenter2(Collections.EMPTY_SET, Collections.EMPTY_SET, loader(classes), true);
        for (int i = 0; i < classNames.length; i++) {
            assertEquals(Instrumenter2.STATUS_OK, instrumenter.instrumentClass(classNames[i]));
        }
    }

    static ClassLoader loader(File dir) throws Exception {
        return new URLClassLoader(new URL[] {dir.toURI().toURL()});
    }

    /** Calls a public static method of a class that the loader loads. */
    static Object call(ClassLoader loader, String className, String method, Class type, Object arg) throws Exception {
        Class[] types = type == null ? new Class[0] : new Class[] {type};
        Object[] args = type == null ? new Object[0] : new Object[] {arg};
        return loader.loadClass(className).getMethod(method, types).invoke(null, args);
    }

    /** Runs a program of this project in a new JVM in the directory; returns its exit code and output. */
    static String[] runJava(File dir, String[] programAndArgs) throws Exception {
        List command = new ArrayList(Arrays.asList(new String[] {
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path")}));
        command.addAll(Arrays.asList(programAndArgs));
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        InputStream in = process.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String[] {String.valueOf(process.waitFor()), out.toString()};
    }

    static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }
}
