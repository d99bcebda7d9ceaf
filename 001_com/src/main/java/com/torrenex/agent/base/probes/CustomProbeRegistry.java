package com.torrenex.agent.base.probes;

import com.torrenex.agent.base.advice.CalleeGenerator;
import com.torrenex.agent.base.flags.ProbeRegistry;
import com.torrenex.agent.base.instrument.probes.annotation.AnnotationCallback;
import com.torrenex.agent.base.interception.params.InstrumentedClass;
import com.torrenex.agent.base.interception2.AbstractRecorder;
import com.torrenex.agent.base.interception2.DataRecorder;
import com.torrenex.agent.base.interception2.ProbeContext;
import com.torrenex.agent.base.pool.PoolClassGeneratorCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds the annotated (ProfiledType) probe classes on the system class path, generates a probe
 * for each and wraps it in a probe context.
 */
public final class CustomProbeRegistry {

	private CustomProbeRegistry() {
	}

	public static List<ProbeContext> loadProbes() {
		return loadProbes(DataRecorder.class);
	}

	/**
	 * The probes with contexts whose recorder is of the given class (the -javaagent start records
	 * into transactions with ProbeRecorder).
	 */
	public static List<ProbeContext> loadProbes(Class<? extends AbstractRecorder> recorderClass) {
		List<ProbeContext> result = new ArrayList<ProbeContext>();
		String classPath = System.getProperty("java.class.path", "");
		for (String entry : classPath.split(File.pathSeparator)) {
			if (entry.length() == 0) {
				continue;
			}
			File file = new File(entry);
			try {
				if (file.isDirectory()) {
					scanDirectory(file, recorderClass, result);
				} else if (file.isFile() && entry.endsWith(".jar")) {
					try (JarFile jar = new JarFile(file)) {
						Enumeration<JarEntry> entries = jar.entries();
						while (entries.hasMoreElements()) {
							JarEntry je = entries.nextElement();
							if (je.getName().endsWith(".class")) {
								try (InputStream in = jar.getInputStream(je)) {
									load(in, je.getName(), recorderClass, result);
								}
							}
						}
					}
				}
			} catch (Throwable t) {
				System.err.println("ZendeNo> Error: could not read class path entry " + entry + ": " + t);
			}
		}
		return result;
	}

	private static void scanDirectory(File dir, Class<? extends AbstractRecorder> recorderClass, List<ProbeContext> result) throws Exception {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				scanDirectory(f, recorderClass, result);
			} else if (f.getName().endsWith(".class")) {
				try (InputStream in = new FileInputStream(f)) {
					load(in, f.getPath(), recorderClass, result);
				}
			}
		}
	}

	/** A class file without ProfiledType is skipped; a faulty probe class is reported and skipped. */
	private static void load(InputStream in, String fileName, Class<? extends AbstractRecorder> recorderClass, List<ProbeContext> result) {
		try {
			AnnotationCallback callback = AnnotationCallback.read(in, fileName);
			if (callback == null) {
				return;
			}
			ClassLoader loader = ClassLoader.getSystemClassLoader();
			InstrumentedClass plan = new InstrumentedClass(callback.getClassName(), callback, loader);
			CustomProbe probe = new CalleeGenerator(plan, CalleeGenerator.nextId(), loader, new PoolClassGeneratorCache(loader)).createProbe();
			probe.init(plan);
			ProbeContext context = new ProbeContext(callback.getClassName().replace('/', '.'), recorderClass, probe,
					ProbeRegistry.nextCustomOrder());
			context.getDataRecorder().setCustom(true);
			context.getDataRecorder().setName(context.getName());
			result.add(context);
		} catch (Throwable t) {
			System.err.println("ZendeNo> Error: could not register probe class " + fileName + ": " + t);
		}
	}

	/** The class file of a loaded class, or null when its loader does not serve it. */
	public static InputStream getClassStream(Class<?> c) {
		String resource = c.getName().replace('.', '/') + ".class";
		ClassLoader loader = c.getClassLoader();
		return loader != null ? loader.getResourceAsStream(resource) : ClassLoader.getSystemResourceAsStream(resource);
	}

	public static int nextProbeId() {
		return ProbeRegistry.nextProbeId();
	}
}
