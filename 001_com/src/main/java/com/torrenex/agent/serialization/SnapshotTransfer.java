package com.torrenex.agent.serialization;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Sends a file produced on one side of the link to the other. The mode byte comes first, then the
 * optional error message. The file goes by name when the receiver can read it where it lies (the
 * "tempFileTransfer" attribute the temp file check leaves in the context); otherwise its content
 * follows GZIP-compressed in blocks of an int length and the bytes, ended by a length of 0.
 */
public final class SnapshotTransfer {

	public enum TransferMode {
		/** No file, only the error message. */
		NONE,
		/** The compressed content follows on the stream. */
		CONTENT,
		/** Only the path of the uncompressed file on the sender's side. */
		FILENAME_UNCOMPRESSED
	}

	/**
	 * What the receiver got: the file (null with mode NONE), the error message and the number of
	 * bytes the file holds.
	 */
	public static class TransferOutcome {

		private final TransferMode mode;
		private final File file;
		private final String errorMessage;
		private final long size;

		TransferOutcome(TransferMode mode, File file, String errorMessage, long size) {
			this.mode = mode;
			this.file = file;
			this.errorMessage = errorMessage;
			this.size = size;
		}

		public TransferMode getMode() {
			return mode;
		}

		public File getFile() {
			return file;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public long getSize() {
			return size;
		}
	}

	private static final int BLOCK = 16384;

	private SnapshotTransfer() {
	}

	public static TransferMode writeSnapshot(ProtocolContext context, DataOutputStream out, String errorMessage, File file,
			boolean allowFileTransfer) throws IOException {
		TransferMode mode;
		if (file == null) {
			mode = TransferMode.NONE;
		} else if (allowFileTransfer && Boolean.parseBoolean((String) context.get("tempFileTransfer"))) {
			mode = TransferMode.FILENAME_UNCOMPRESSED;
		} else {
			mode = TransferMode.CONTENT;
		}
		out.writeByte(mode.ordinal());
		ListStreams.writeOptionalUTF(out, errorMessage);
		if (mode == TransferMode.FILENAME_UNCOMPRESSED) {
			out.writeUTF(file.getAbsolutePath());
		} else if (mode == TransferMode.CONTENT) {
			out.writeUTF(file.getName());
			writeContent(out, file);
		}
		return mode;
	}

	/**
	 * Receives a snapshot into a new file in the given directory. The file stays compressed; with
	 * FILENAME_UNCOMPRESSED the sender's file itself is returned.
	 */
	public static TransferOutcome readSnapshot(ProtocolContext context, DataInputStream in, File directory) throws IOException {
		return read(in, directory, true);
	}

	public static TransferMode writeFile(ProtocolContext context, DataOutputStream out, String errorMessage, File file,
			boolean allowFileTransfer) throws IOException {
		return writeSnapshot(context, out, errorMessage, file, allowFileTransfer);
	}

	/**
	 * Receives a file into the given directory under the sender's file name, uncompressed.
	 */
	public static TransferOutcome readFile(ProtocolContext context, DataInputStream in, File directory) throws IOException {
		return read(in, directory, false);
	}

	private static TransferOutcome read(DataInputStream in, File directory, boolean snapshot) throws IOException {
		TransferMode mode = TransferMode.values()[in.readUnsignedByte()];
		String errorMessage = ListStreams.readOptionalUTF(in);
		if (mode == TransferMode.FILENAME_UNCOMPRESSED) {
			File file = new File(in.readUTF());
			return new TransferOutcome(mode, file, errorMessage, file.length());
		}
		if (mode == TransferMode.NONE) {
			return new TransferOutcome(mode, null, errorMessage, 0);
		}
		String name = in.readUTF();
		File file = snapshot ? File.createTempFile("snapshot", ".gz", directory) : new File(directory, new File(name).getName());
		long size;
		try (OutputStream target = new BufferedOutputStream(new FileOutputStream(file))) {
			size = readContent(in, target, !snapshot);
		}
		return new TransferOutcome(mode, file, errorMessage, size);
	}

	private static void writeContent(DataOutputStream out, File file) throws IOException {
		OutputStream blocks = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] data, int off, int len) throws IOException {
				if (len > 0) {
					out.writeInt(len);
					out.write(data, off, len);
				}
			}
		};
		try (InputStream source = new BufferedInputStream(new FileInputStream(file));
				GZIPOutputStream gzip = new GZIPOutputStream(new BufferedOutputStream(blocks, BLOCK), BLOCK)) {
			source.transferTo(gzip);
			// finish and flush, but leave the link open
			gzip.finish();
			gzip.flush();
		}
		out.writeInt(0);
	}

	/**
	 * Copies the compressed blocks to the target, unpacking them when asked, and returns the
	 * number of bytes written.
	 */
	private static long readContent(DataInputStream in, OutputStream target, boolean uncompress) throws IOException {
		InputStream blocks = new InputStream() {
			private int left;
			private boolean end;

			@Override
			public int read() throws IOException {
				byte[] one = new byte[1];
				return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
			}

			@Override
			public int read(byte[] data, int off, int len) throws IOException {
				if (left == 0 && !end) {
					left = in.readInt();
					end = left == 0;
				}
				if (end) {
					return -1;
				}
				int n = in.read(data, off, Math.min(len, left));
				if (n < 0) {
					throw new IOException("file transfer ended early");
				}
				left -= n;
				return n;
			}
		};
		long size;
		try (InputStream source = uncompress ? new GZIPInputStream(blocks, BLOCK) : blocks) {
			size = source.transferTo(target);
			// reads up to the end marker, which GZIPInputStream may leave unread
			while (blocks.read(new byte[BLOCK], 0, BLOCK) >= 0) {
			}
		}
		return size;
	}
}
