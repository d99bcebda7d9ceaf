/*
 * Scans a probe class path, given as a path-separator list of jar files and directories, and keeps
 * an AnnotationCallback for each class file carrying ProfiledType, keyed by the class's internal
 * name. The whole scan runs in the constructor, so getClasses and getClassPathUrls are complete
 * once it returns. When includedClasses is not empty, only class files whose path without .class
 * matches an entry such as com/x/Y are read.
 */
package com.torrenex.agent.base.instrument.probes.annotation;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jetbrains.annotations.NotNull;

public class ClassNameListener {

	/**
	 * Length of the .class suffix, which is cut off to get the class path.
	 */
	private static final int MAX_SUFFIX_LENGTH = 6;
	/**
	 * A later class with the same name replaces an earlier one.
	 */
	private final Map<String, AnnotationCallback> classes = new HashMap<String, AnnotationCallback>();
	private final List<URL> classPathUrls = new ArrayList<URL>();
	private final Set<String> includedClasses;

	public ClassNameListener(String classPath, Set<String> includedClasses) {
		this.includedClasses = includedClasses;
		onClassName(classPath);
	}

	public URL[] getClassPathUrls() {
		return classPathUrls.toArray(new URL[0]);
	}

	public Map<String, AnnotationCallback> getClasses() {
		return classes;
	}

	/**
	 * A missing element is warned about and skipped; any other error, including one rethrown by
	 * AnnotationCallback.read, ends the scan of the remaining elements but keeps what was found so
	 * far.
	 */
	private void onClassName(String classPath) {
		try {
			if (classPath != null) {
				StringTokenizer st = new StringTokenizer(classPath, File.pathSeparator);
				while (st.hasMoreTokens()) {
					String p = st.nextToken();
					if (p.endsWith(".jar")) {
						// jar file
						if (!new File(p).isFile()) {
							System.err.println("ZendeNo> Warning: the probe class path element " + p + " does not point to an existing file.");
							continue;
						}
						addClassPathUrl(p);
						scanJar(p);
					} else {
						if (!new File(p).isDirectory()) {
							System.err.println("ZendeNo> Warning: the probe class path element " + p + " does not point to an existing directory.");
							continue;
						}
						String rootPath = p;
						// Trailing separators are removed so that rootPath plus one slash is
						// exactly the prefix isIncluded strips from each file path.
						while (!rootPath.isEmpty() && (rootPath.endsWith("/") || rootPath.endsWith("\\"))) {
							rootPath = rootPath.substring(0, rootPath.length() - 1);
						}
						addClassPathUrl(rootPath);
						scanDirectory(rootPath, new File(rootPath));
					}
				}
			}
		} catch (Throwable err) {
			System.err.println("ZendeNo> Error: could not scan probe class path " + classPath);
			System.err.println("ZendeNo> " + err);
			err.printStackTrace();
		}
	}

	private void addClassPathUrl(String p) throws MalformedURLException {
		File file = new File(p);
		classPathUrls.add(file.toURI().toURL());
	}

	private void scanDirectory(String rootPath, File dir) throws Throwable {
		File[] files = dir.listFiles();
		if (files != null) {
			// Sorting gives the same visit order on every scan of the same directory.
			Arrays.sort(files);
			for (File f : files) {
				if (f.isFile()) {
					if (isClassFile(f.getName()) && isIncluded(rootPath, f)) {
						InputStream in = new BufferedInputStream(new FileInputStream(f));
						try {
							readClass(in, f.getAbsolutePath());
						} finally {
							in.close();
						}
					}
				} else if (f.isDirectory()) {
					scanDirectory(rootPath, f);
				}
			}
		}
	}

	private boolean isIncluded(String rootPath, File f) {
		if (includedClasses.isEmpty()) {
			return true;
		} else {
			String absolutePath = f.getPath();
			String className = rootPath + "/";
			// Example: root /p/classes and file /p/classes/com/x/Y.class give a prefix length of
			// 11 and the name com/x/Y.
			String fileClassName = absolutePath.substring(className.length(), absolutePath.length() - MAX_SUFFIX_LENGTH);
			fileClassName = toUnixPath(fileClassName);
			return includedClasses.contains(fileClassName);
		}
	}

	@NotNull
	private static String toUnixPath(String fileClassName) {
		// Windows paths use backslashes; included names are compared in slash form.
		fileClassName = fileClassName.replace('\\', '/');
		return fileClassName;
	}

	private void scanJar(String p) throws Throwable {
		ZipFile zipFile = new ZipFile(p);
		try {
			for (Enumeration en = zipFile.entries(); en.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) en.nextElement();
				String name = entry.getName();
				// Jar entry names already use slashes and start at the jar root, so only the
				// suffix is cut.
				if (isClassFile(name) && (includedClasses.isEmpty() || includedClasses.contains(toUnixPath(name.substring(0, name.length() - MAX_SUFFIX_LENGTH))))) {
					readClass(zipFile.getInputStream(entry), name);
				}
			}
		} finally {
			zipFile.close();
		}
	}

	private void readClass(InputStream inputStream, String filename) throws Throwable {
		AnnotationCallback classInfo = AnnotationCallback.read(inputStream, filename);
		if (classInfo != null) {
			classes.put(classInfo.getClassName(), classInfo);
		}
	}

	private static boolean isClassFile(String name) {
		// Module and package descriptors end in .class too but are skipped.
		return name.endsWith(".class") && !name.equals("module-info.class") && !name.equals("package-info.class");
	}
}
