package com.torrenex.agent.base.trigger.action;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File names and file contents for actions and probe settings.
 */
public class FileIo {

    /**
     * Adds the extension if the name lacks it. With number, "_1", "_2", ... goes before the extension,
     * the first that names no existing file.
     */
    public static String buildFileName(String file, String extension, boolean number) {
        String base = file.endsWith(extension) ? file.substring(0, file.length() - extension.length()) : file;
        if (!number) {
            return base + extension;
        }
        int i = 1;
        while (new File(base + "_" + i + extension).exists()) {
            i++;
        }
        return base + "_" + i + extension;
    }

    public static byte[] readBytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    public static void writeBytes(File file, byte[] bytes) throws IOException {
        Files.write(file.toPath(), bytes);
    }
}
