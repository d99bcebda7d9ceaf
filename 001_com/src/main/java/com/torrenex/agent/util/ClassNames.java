/*
 * Static helpers for file copying with optional gzip compression, zip extraction, recursive
 * deletion with exclusions, and small string conversions. copyBytes is the shared copy loop:
 * copyFileWithCompression and unzip both feed it streams and a byte limit. unzip resolves each
 * entry through entryFile, which rejects names whose canonical path leaves the target directory.
 * The other methods stand alone and keep no state.
 */
package com.torrenex.agent.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Set;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ClassNames {

	/**
	 * Reads through a 40960-byte buffer until maxBytes are copied or the input ends, trimming the
	 * last write to what is left: with maxBytes 100000 and full reads, writes are 40960, 40960 and
	 * 18080. Returns the bytes written, less than maxBytes if the input ends first.
	 */
	public static long copyBytes(InputStream inputStream, OutputStream outputStream, long maxBytes) throws IOException {
		int bytesRead = 0;
		long totalBytesRead = 0;
		byte[] copyBuffer = new byte[40960];
		while (totalBytesRead < maxBytes && (bytesRead = inputStream.read(copyBuffer)) != -1) {
			long bytesToWrite = Math.min(bytesRead, maxBytes - totalBytesRead);
			outputStream.write(copyBuffer, 0, (int) bytesToWrite);
			totalBytesRead += bytesToWrite;
		}
		return totalBytesRead;
	}

	public static void copyFile(File from, File to) throws IOException {
		copyFileWithCompression(from, to, false);
	}

	public static void copyFileWithCompression(File from, File to, boolean compress) throws IOException {
		InputStream inputStream = null;
		OutputStream bufferedStream = null;
		try {
			inputStream = new BufferedInputStream(new FileInputStream(from));
			OutputStream fileOutputStream = new FileOutputStream(to);
			// With compression, bytes pass through one buffer before the gzip stream and another
			// between it and the file.
			OutputStream outputStream = compress ? new GZIPOutputStream(new BufferedOutputStream(fileOutputStream)) : fileOutputStream;
			bufferedStream = new BufferedOutputStream(outputStream);
			// Copies at most the source length measured at this moment.
			copyBytes(inputStream, bufferedStream, from.length());
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
			// Closing the outer stream flushes its buffer and, when compressing, finishes the gzip
			// trailer before the file closes.
			if (bufferedStream != null) {
				bufferedStream.close();
			}
		}
	}

	/**
	 * Equal when both are the same reference, or have the same length and every differing pair is
	 * a '.' against a '/': a.b.C matches a/b/C, but a.b does not match a-b.
	 */
	public static boolean pathsEqualIgnoringSeparators(String cd, String cn) {
		if (cd == cn) {
			return true;
		}
		int len = cd.length();
		if (len != cn.length()) {
			return false;
		}
		for (int i = 0; i < len; ++i) {
			char cc1 = cd.charAt(i);
			char cc2 = cn.charAt(i);
			if (cc1 != cc2) {
				if (cc1 == '.' && cc2 == '/') {
					continue;
				}
				if (cc1 == '/' && cc2 == '.') {
					continue;
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Identical to DataOutputStream.writeUTF, except that it truncates long strings to avoid writing more than 64k. Strings with more than 10000
	 * characters are cut to their first 10000 characters.
	 */
	public static void writeTruncatedUTF(DataOutputStream out, String string) throws IOException {
		// In modified UTF-8 a char takes at most three bytes, so 10000 chars stay within 30000
		// bytes, under writeUTF's 65535-byte limit.
		if (string.length() > 10000) {
			out.writeUTF(string.substring(0, 10000));
		} else {
			out.writeUTF(string);
		}
	}

	public static void deleteRecursively(File sessionDir) {
		deleteRecursivelyExcept(sessionDir, Collections.<File> emptySet());
	}

	public static void deleteChildrenExcept(File dir, Set<File> except) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				// Entries are compared by absolute file, so except must hold absolute File objects
				// to match.
				if (!except.contains(file.getAbsoluteFile())) {
					if (file.isDirectory()) {
						// A directory is first emptied of all content not in except; if an
						// excepted entry remains inside, the directory is not empty and its delete
						// fails without an error.
						deleteRecursivelyExcept(file, except);
						file.delete();
					} else {
						file.delete();
					}
				}
			}
		}
	}

	public static void deleteRecursivelyExcept(File dir, Set<File> except) {
		deleteChildrenExcept(dir, except);
		// dir itself is not checked against except, and its delete fails silently while excepted
		// children remain.
		dir.delete();
	}

	public static void unzip(File from, File to) throws IOException {
		InputStream inputStream = new BufferedInputStream(new FileInputStream(from));
		ZipInputStream zipStream = new ZipInputStream(inputStream);
		ZipEntry entry = zipStream.getNextEntry();
		while (entry != null) {
			// entryFile throws before anything is written if the entry name would land outside to.
			File entryFile = entryFile(to, entry.getName());
			if (entry.isDirectory()) {
				entryFile.mkdirs();
			} else {
				// Parent directories are created for files, since an archive need not list them as
				// separate entries.
				entryFile.getParentFile().mkdirs();
				OutputStream fileStream = new BufferedOutputStream(new FileOutputStream(entryFile));
				// The limit is effectively none; copyBytes stops when the zip stream reaches the
				// end of the current entry.
				copyBytes(zipStream, fileStream, Long.MAX_VALUE);
				fileStream.close();
			}
			entry = zipStream.getNextEntry();
		}
		zipStream.close();
	}

	private static File entryFile(File dir, String name) throws IOException {
		File file = new File(dir, name);
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		// Adding a separator keeps a sibling such as /out2 from passing as inside /out.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		// The target directory itself is accepted for entries that resolve to it.
		if (!path.equals(base) && !path.startsWith(prefix)) {
			throw new IOException("Zip entry is outside of the target directory: " + name);
		}
		return file;
	}

	public static String capitalize(String s) {
		// s must be non-empty; a string that already starts uppercase is returned as is.
		if (Character.isUpperCase(s.charAt(0))) {
			return s;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(Character.toUpperCase(s.charAt(0)));
		sb.append(s.substring(1));
		return sb.toString();
	}

	public static String spacesToCamelCase(String string) {
		try {
			StringBuilder sb = new StringBuilder(string.length());
			for (int i = 0; i < string.length(); ++i) {
				// A space is dropped and the next char uppercased, all else lowercased: Max Heap
				// Size becomes maxHeapSize. A trailing space reads past the end, and the catch
				// then returns the whole string lowercased.
				if (string.charAt(i) == ' ') {
					++i;
					sb.append(Character.toUpperCase(string.charAt(i)));
				} else {
					sb.append(Character.toLowerCase(string.charAt(i)));
				}
			}
			return sb.toString();
		} catch (Throwable t) {
			return string.toLowerCase();
		}
	}

	public static String enumNameToCamelCase(Enum<?> enumValue, boolean capitalize) {
		String string = enumValue.name();
		StringBuilder sb = new StringBuilder(string.length());
		for (int i = 0; i < string.length(); ++i) {
			// An underscore is dropped and the next char kept in its case; other chars are
			// lowercased, except the first when capitalize is set: MAX_VALUE gives maxValue, or
			// MaxValue when capitalizing.
			if (string.charAt(i) == '_') {
				++i;
				sb.append(string.charAt(i));
			} else if (capitalize && i == 0) {
				sb.append(string.charAt(i));
			} else {
				sb.append(Character.toLowerCase(string.charAt(i)));
			}
		}
		return sb.toString();
	}

	public static <T extends Comparable<? super T>> int compareNullSafe(T o1, T o2) {
		if (o1 == null && o2 == null) {
			return 0;
		} else if (o1 == null || o2 == null) {
			// null orders before any non-null value.
			return o1 == null ? -1 : 1;
		}

		return o1.compareTo(o2);
	}

	public static String agentPackagePrefix(boolean file) {
		String s;
		if (file) {
			s = "Com/zendeno/agent/";
		} else {
			s = "Com.zendeno.agent.";
		}
		// Replacing 'C' with 'c' lowers the leading letter, giving a slash-separated form for file
		// paths or a dot-separated form for class names.
		return s.replace('C', 'c');
	}
}
