/*
 * Loads the native agent library by trying each directory in a path-separated list, then the JVM
 * library path, then the platform subdirectory under PlatformInfo's library directory; the first
 * success ends the search.
 */
package com.torrenex.agent.base;

import java.io.File;
import java.util.StringTokenizer;

public class NativeLibLoader {

	public static void loadNativeLibrary(String libDirProperty) {
		String libFileName = PlatformInfo.toNativeLibraryName("jprofilerti");
		// Each token is a directory. For example, with "a:b" on Unix, a/<lib> is tried first and
		// b/<lib> only if that fails.
		for (StringTokenizer tok = new StringTokenizer(libDirProperty, File.pathSeparator); tok.hasMoreTokens();) {
			try {
				String library = tok.nextToken() + File.separator + libFileName;
				System.load(new File(library).getAbsolutePath());
				break;
			} catch (UnsatisfiedLinkError e) {
				// The fallbacks run only once the last listed directory has failed; with an empty
				// list the loop body never runs, so no fallback is tried.
				if (!tok.hasMoreTokens()) {
					/*
					 * none of the given directories worked, try the library
					 * path
					 */
					try {
						System.loadLibrary("jprofilerti");
					} catch (UnsatisfiedLinkError ee) {
						try {
							/*
							 * then try the platform directory below the library
							 * directory
							 */
							File libDir = PlatformInfo.getLibraryDir();
							// When no library directory is known, the method returns without
							// loading anything and without throwing.
							if (libDir != null) {
								String library = libDir + File.separator + PlatformInfo.getPlatformDirName(true)
										+ File.separator + libFileName;
								System.load(new File(library).getAbsolutePath());
							}
						} catch (UnsatisfiedLinkError eee) {
							/*
							 * or finally give up
							 */
							throw new UnsatisfiedLinkError("Could not find " + libFileName + " in the native library path.");
						}
					}
				}
			}
		}
	}
}
