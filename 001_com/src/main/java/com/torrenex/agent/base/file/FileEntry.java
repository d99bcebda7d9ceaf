package com.torrenex.agent.base.file;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A file name plus its full contents, serialized as name, length and raw bytes.
 */
public class FileEntry {
    private final String name;
    private final byte[] bytes;

    public FileEntry(final DataInput dataInput) throws IOException {
        name = dataInput.readUTF();
        int size = dataInput.readInt();
        if (size < 0) {
            throw new IOException("Invalid file size: " + size);
        }
        bytes = readBytes(dataInput, size);
    }

    /**
     * Grows the buffer as data actually arrives instead of trusting the declared size, so a bogus
     * large size fails at end of stream rather than allocating it all up front. For example, size
     * 20000 reads 8192, then grows to 16384 and then to 20000.
     */
    private static byte[] readBytes(DataInput dataInput, int size) throws IOException {
        byte[] result = new byte[Math.min(size, 8192)];
        int offset = 0;
        while (true) {
            dataInput.readFully(result, offset, result.length - offset);
            offset = result.length;
            if (offset >= size) {
                return result;
            }
            // Doubling is done in long and capped at size so the new length never overflows an
            // int.
            result = Arrays.copyOf(result, (int) Math.min((long) size, 2L * result.length));
        }
    }

    public FileEntry(final File file) throws IOException {
        name = file.getName();
        // The length is cast to int, so this only works for files below 2 GB.
        bytes = new byte[(int) file.length()];
        DataInputStream inputStream = new DataInputStream(new FileInputStream(file));
        try {
            inputStream.readFully(bytes);
        } finally {
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
        }
    }

    public String getName() {
        return name;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void write(DataOutput dataOutput) throws IOException {
        dataOutput.writeUTF(name);
        dataOutput.writeInt(bytes.length);
        dataOutput.write(bytes);
    }
}
