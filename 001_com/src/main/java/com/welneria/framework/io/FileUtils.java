package com.welneria.framework.io;

import com.torrenex.agent.util.ClassNames;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * File reading, writing and copying.
 */
public class FileUtils {

    private FileUtils() {
    }

    public static Properties loadProperties(File file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    public static byte[] readBytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    public static void writeBytes(File file, byte[] bytes) throws IOException {
        Files.write(file.toPath(), bytes);
    }

    /**
     * The file's content as UTF-8 text.
     */
    public static String readText(File file) throws IOException {
        return new String(readBytes(file), StandardCharsets.UTF_8);
    }

    /**
     * Reads the reader to its end and closes it.
     */
    public static String readString(Reader reader) throws IOException {
        try (Reader in = reader) {
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                sb.append(buffer, 0, n);
            }
            return sb.toString();
        }
    }

    public static void copy(File source, File target) throws IOException {
        ClassNames.copyFile(source, target);
    }

    /**
     * Copies {@code length} bytes (all if negative) through {@code buffer} (a new one if null);
     * {@code close} closes both streams afterwards.
     */
    public static void copy(InputStream in, OutputStream out, byte[] buffer, boolean close, long length) throws IOException {
        try {
            if (buffer == null) {
                buffer = new byte[8192];
            }
            long remaining = length < 0 ? Long.MAX_VALUE : length;
            while (remaining > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                if (n == -1) {
                    if (length >= 0) {
                        throw new IOException("unexpected end of stream, " + remaining + " bytes missing");
                    }
                    break;
                }
                out.write(buffer, 0, n);
                remaining -= n;
            }
        } finally {
            if (close) {
                in.close();
                out.close();
            }
        }
    }

    /**
     * Deletes the file, or the directory with everything in it. Nothing happens if it does not exist.
     */
    public static void deleteRecursively(File file) {
        ClassNames.deleteRecursively(file);
    }
}
