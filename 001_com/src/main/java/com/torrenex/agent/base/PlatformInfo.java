package com.torrenex.agent.base;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Operating system facts and the places of temporary files and native libraries.
 */
public class PlatformInfo {

	private static final String osName = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
	private static final String osArch = System.getProperty("os.arch", "").toLowerCase(Locale.ENGLISH);

	private static volatile String tmpDirOverride;
	private static volatile File libraryDir;

	/**
	 * The directory for temporary files: the one set by {@link #setTmpDirOverride(String)} or
	 * else <code>java.io.tmpdir</code>.
	 */
	public static File getTmpDir() {
		String dir = tmpDirOverride;
		return new File(dir != null && !dir.isEmpty() ? dir : System.getProperty("java.io.tmpdir"));
	}

	public static void setTmpDirOverride(String tmpDir) {
		tmpDirOverride = tmpDir;
	}

	/**
	 * The directory of native libraries, which holds a directory per platform (see
	 * {@link #getPlatformDirName(boolean)}): the one set by {@link #setLibraryDir(File)}, else the
	 * <code>lib</code> directory beside the agent jar; null if neither is known.
	 */
	public static File getLibraryDir() {
		if (libraryDir != null) {
			return libraryDir;
		}
		try {
			File location = new File(PlatformInfo.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			return new File(location.getParentFile(), "lib");
		} catch (URISyntaxException | RuntimeException e) {
			return null;
		}
	}

	public static void setLibraryDir(File dir) {
		libraryDir = dir;
	}

	/**
	 * The full path of a native library in the platform directory below the library directory.
	 */
	public static String getLibraryFullPath(String name, boolean withArchitecture) {
		return new File(new File(getLibraryDir(), getPlatformDirName(withArchitecture)), toNativeLibraryName(name)).getAbsolutePath();
	}

	/**
	 * The file name of a native library on this system, e.g. <code>libname.so</code>.
	 */
	public static String toNativeLibraryName(String name) {
		return System.mapLibraryName(name);
	}

	/**
	 * The name of the platform directory of native libraries: the OS family, followed by the
	 * architecture (<code>-x64</code>, <code>-x86</code>, <code>-aarch64</code>, ...) if
	 * <code>withArchitecture</code> is set.
	 */
	public static String getPlatformDirName(boolean withArchitecture) {
		String family = getOsFamily();
		if (!withArchitecture) {
			return family;
		}
		String arch;
		if (osArch.equals("amd64") || osArch.equals("x86_64")) {
			arch = "x64";
		} else if (osArch.equals("x86") || osArch.matches("i[3-6]86")) {
			arch = "x86";
		} else {
			arch = osArch;
		}
		return family + "-" + arch;
	}

	/**
	 * <code>windows</code>, <code>linux</code>, <code>macos</code> or else the first word of the
	 * OS name in lower case.
	 */
	public static String getOsFamily() {
		if (isWindows()) {
			return "windows";
		}
		if (isLinux()) {
			return "linux";
		}
		if (isMacOs()) {
			return "macos";
		}
		int space = osName.indexOf(' ');
		return space < 0 ? osName : osName.substring(0, space);
	}

	public static boolean isWindows() {
		return osName.startsWith("windows");
	}

	/**
	 * True for a 32 bit VM on Windows.
	 */
	public static boolean isWindows32() {
		return isWindows() && "32".equals(System.getProperty("sun.arch.data.model"));
	}

	public static boolean isLinux() {
		return osName.startsWith("linux");
	}

	public static boolean isMacOs() {
		return osName.startsWith("mac");
	}
}
