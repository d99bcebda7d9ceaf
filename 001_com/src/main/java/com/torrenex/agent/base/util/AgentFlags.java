package com.torrenex.agent.base.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

/**
 * Facts about the running VM and the agent's mode, and small I/O and text helpers.
 */
public class AgentFlags {

	/**
	 * The feature version of the running Java, e.g. 8 for "1.8" and 17 for "17".
	 */
	public static final int javaVersion = parseJavaVersion(System.getProperty("java.specification.version"));

	private static final String vmName = String.valueOf(System.getProperty("java.vm.name"));
	private static final String vendor = String.valueOf(System.getProperty("java.vendor"));

	private static volatile boolean attachMode;

	static int parseJavaVersion(String version) {
		if (version == null) {
			return 0;
		}
		if (version.startsWith("1.")) {
			version = version.substring(2);
		}
		int end = 0;
		while (end < version.length() && Character.isDigit(version.charAt(end))) {
			end++;
		}
		return end == 0 ? 0 : Integer.parseInt(version.substring(0, end));
	}

	public static boolean isJava9OrLater() {
		return javaVersion >= 9;
	}

	/**
	 * True on a runtime with the module system.
	 */
	public static boolean isModularRuntime() {
		return isJava9OrLater();
	}

	/**
	 * True on a Java 8 or older runtime with the standard (non-IBM) class library.
	 */
	public static boolean isLegacyRuntime() {
		return !isJava9OrLater() && !isIbmRuntime();
	}

	public static boolean isOpenJ9() {
		return vmName.contains("OpenJ9");
	}

	/**
	 * True on a J9 VM (IBM or OpenJ9), which has its own bootstrap class loader object.
	 */
	public static boolean isIbmVm() {
		return vmName.contains("J9");
	}

	/**
	 * True with the IBM class library.
	 */
	public static boolean isIbmRuntime() {
		return vendor.startsWith("IBM");
	}

	/**
	 * True where the module system restricts access to the VM internals, so the internal Unsafe
	 * is preferred.
	 */
	public static boolean isRestricted() {
		return isModularRuntime();
	}

	/**
	 * True where the VM has a platform class loader between the bootstrap and the system loader.
	 */
	public static boolean isActive() {
		return isModularRuntime();
	}

	/**
	 * True where the agent can hook process exits in Java code (Java 9 and later).
	 */
	public static boolean isEnabled() {
		return isJava9OrLater();
	}

	/**
	 * True on a VM that is neither HotSpot nor J9, where no platform specific probe options apply.
	 */
	public static boolean isGenericPlatform() {
		return !vmName.contains("HotSpot") && !vmName.contains("OpenJDK") && !isIbmVm();
	}

	/**
	 * Profiling is disabled by the system property <code>zendeno.noload</code>.
	 */
	public static boolean isDisabled() {
		return Boolean.getBoolean("zendeno.noload");
	}

	/**
	 * A start-up delay is allowed unless the agent was attached to a running VM.
	 */
	public static boolean isDelayAllowed() {
		return !attachMode;
	}

	static void setAttachMode(boolean attach) {
		attachMode = attach;
	}

	/**
	 * The average of <code>count</code> values that add up to <code>sum</code>, rounded toward
	 * zero; callers check that count is not 0.
	 */
	public static long average(long sum, int count) {
		return sum / count;
	}

	/**
	 * Copies the rest of the input to the output; neither stream is closed.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		out.flush();
	}

	/**
	 * The absolute path of a file.
	 */
	public static String toPath(File file) {
		return file.getAbsolutePath();
	}

	/**
	 * The absolute path of a file as UTF-8 bytes for the native side, with a trailing zero byte if
	 * <code>zeroTerminated</code> is set.
	 */
	public static byte[] toPath(File file, boolean zeroTerminated) {
		byte[] path = toPath(file).getBytes(StandardCharsets.UTF_8);
		if (!zeroTerminated) {
			return path;
		}
		byte[] result = new byte[path.length + 1];
		System.arraycopy(path, 0, result, 0, path.length);
		return result;
	}

	/**
	 * Decodes UTF-8 bytes from the native side, up to the first zero byte if there is one.
	 */
	public static String bytesToString(byte[] bytes) {
		int length = 0;
		while (length < bytes.length && bytes[length] != 0) {
			length++;
		}
		return new String(bytes, 0, length, StandardCharsets.UTF_8);
	}

	/**
	 * Cuts a string so that its modified UTF-8 form fits the 65535 bytes of
	 * {@link java.io.DataOutput#writeUTF(String)}.
	 */
	public static String makeUtfSafe(String s) {
		int bytes = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			bytes += c >= 1 && c <= 0x7f ? 1 : c <= 0x7ff ? 2 : 3;
			if (bytes > 65535) {
				return s.substring(0, i);
			}
		}
		return s;
	}

	/**
	 * The stack trace of a throwable as text, after a first line with the message if one is given.
	 */
	public static String formatStackTrace(String message, Throwable t) {
		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);
		if (message != null) {
			writer.println(message);
		}
		t.printStackTrace(writer);
		writer.flush();
		return out.toString();
	}
}
