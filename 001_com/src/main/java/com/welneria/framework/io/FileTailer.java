package com.welneria.framework.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Follows a file as it grows and hands each new line to a listener. Runs until {@link #stop()};
 * checks the file every {@code delayMillis}.
 */
public class FileTailer implements Runnable {

    private final File file;
    private final FileTailerListener listener;
    private final long delayMillis;
    private final boolean fromEnd;
    private volatile boolean running = true;

    /**
     * @param fromEnd start at the current end of the file instead of its start
     */
    public FileTailer(File file, FileTailerListener listener, long delayMillis, boolean fromEnd) {
        this.file = file;
        this.listener = listener;
        this.delayMillis = delayMillis;
        this.fromEnd = fromEnd;
        listener.init(this);
    }

    public File getFile() {
        return file;
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        listener.started();
        long position = fromEnd ? file.length() : 0;
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (running) {
            try {
                long length = file.length();
                if (length < position) {
                    position = 0;
                    line.reset();
                    listener.fileRotated();
                }
                if (length > position) {
                    try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                        in.seek(position);
                        byte[] buffer = new byte[8192];
                        int n;
                        while (running && (n = in.read(buffer)) != -1) {
                            for (int i = 0; i < n; i++) {
                                byte b = buffer[i];
                                if (b == '\n') {
                                    listener.handle(toLine(line));
                                    line.reset();
                                } else {
                                    line.write(b);
                                }
                            }
                            position += n;
                        }
                    }
                }
            } catch (IOException e) {
                listener.handle(e);
            }
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static String toLine(ByteArrayOutputStream line) {
        String text = line.toString(StandardCharsets.UTF_8);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }
}
