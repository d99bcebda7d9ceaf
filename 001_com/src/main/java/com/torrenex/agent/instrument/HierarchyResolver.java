package com.torrenex.agent.instrument;

import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.matcher.TypeMatcher;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the type hierarchy of a class being loaded from class files, without loading classes:
 * the class itself from the bytes handed to the transformer, its supertypes through the resources
 * of its class loader.
 */
public class HierarchyResolver {
	/** JDK class files, the same for every loader */
	private static final Map<String, ClassInfo> jdkInfos = new ConcurrentHashMap<String, ClassInfo>();
	private final ClassLoader loader;
	private final Map<String, ClassInfo> infos;

	/**
	 * @param infos the class files already read for this loader, shared between resolvers
	 */
	public HierarchyResolver(ClassLoader loader, Map<String, ClassInfo> infos) {
		this.loader = loader;
		this.infos = infos;
	}

	public ClassLoader getLoader() {
		return loader;
	}

	/**
	 * Keeps the class file of a class being loaded, which its loader can't serve yet.
	 */
	public void put(ClassInfo info) {
		infos.put(info.name, info);
	}

	public static ClassInfo read(byte[] classFile) {
		ClassInfo info = new ClassInfo();
		new ClassReader(classFile).accept(info, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
		return info;
	}

	/**
	 * The class file of a class, or null when it can't be read.
	 */
	public ClassInfo find(String internalName) {
		if (internalName == null) {
			return null;
		}
		boolean jdk = internalName.startsWith("java/");
		Map<String, ClassInfo> infos = jdk ? jdkInfos : this.infos;
		ClassInfo info = infos.get(internalName);
		if (info == null) {
			String resource = internalName + ".class";
			try (InputStream in = loader != null && !jdk ? loader.getResourceAsStream(resource) : ClassLoader.getSystemResourceAsStream(resource)) {
				if (in == null) {
					return null;
				}
				info = new ClassInfo();
				new ClassReader(in).accept(info, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
			} catch (IOException | RuntimeException e) {
				return null;
			}
			infos.put(internalName, info);
		}
		return info;
	}

	/**
	 * The hierarchy node of a class: the annotations declared on it and its methods are its locals,
	 * a supertype whose class file can't be read is not recorded.
	 */
	public TypeMatcher resolve(ClassInfo info) {
		TypeMatcher node = new TypeMatcher(info.name, true);
		if (!info.annotations.isEmpty()) {
			node.setLocals(info.annotations.toArray());
		}
		if (info.superName != null && !info.superName.equals("java/lang/Object")) {
			node.setParent(resolve(info.superName));
		}
		if (info.interfaces.length > 0) {
			TypeMatcher[] children = new TypeMatcher[info.interfaces.length];
			for (int i = 0; i < children.length; i++) {
				children[i] = resolve(info.interfaces[i]);
			}
			node.setChildren(children);
		}
		return node;
	}

	private TypeMatcher resolve(String internalName) {
		ClassInfo info = find(internalName);
		return info == null ? new TypeMatcher(internalName, false) : resolve(info);
	}

	/**
	 * The methods a class declares that a supertype carrying the annotation declares too; null when
	 * there are none.
	 */
	public Set<InterceptionMethod> findDefinedMethods(String className, String annotation) {
		ClassInfo info = find(className.replace('.', '/'));
		if (info == null) {
			return null;
		}
		Set<InterceptionMethod> declared = new HashSet<InterceptionMethod>();
		collectAnnotatedSupertypeMethods(info, annotation, declared, false);
		Set<InterceptionMethod> result = new HashSet<InterceptionMethod>();
		for (InterceptionMethod m : info.methods) {
			if (declared.contains(m)) {
				result.add(m);
			}
		}
		return result.isEmpty() ? null : result;
	}

	private void collectAnnotatedSupertypeMethods(ClassInfo info, String annotation, Set<InterceptionMethod> result, boolean annotated) {
		annotated |= info.annotations.contains(annotation);
		if (annotated) {
			result.addAll(info.methods);
		}
		List<String> supertypes = new ArrayList<String>();
		supertypes.add(info.superName);
		for (String i : info.interfaces) {
			supertypes.add(i);
		}
		for (String name : supertypes) {
			ClassInfo superInfo = find(name);
			if (superInfo != null) {
				collectAnnotatedSupertypeMethods(superInfo, annotation, result, false);
			}
		}
	}

	/**
	 * What the weaver reads from a class file: names, the annotation descriptors on the class and
	 * its methods, and the methods with the annotations each carries.
	 */
	public static class ClassInfo extends ClassVisitor {
		String name;
		String superName;
		String[] interfaces;
		int access;
		final Set<String> annotations = new LinkedHashSet<String>();
		final List<InterceptionMethod> methods = new ArrayList<InterceptionMethod>();
		final Map<InterceptionMethod, Set<String>> methodAnnotations = new ConcurrentHashMap<InterceptionMethod, Set<String>>();

		ClassInfo() {
			super(Opcodes.ASM9);
		}

		public String getName() {
			return name;
		}

		public String getSuperName() {
			return superName;
		}

		public String[] getInterfaces() {
			return interfaces;
		}

		public boolean isInterface() {
			return (access & Opcodes.ACC_INTERFACE) != 0;
		}

		/**
		 * The annotation descriptors of a method, or null when it carries none.
		 */
		public Set<String> getMethodAnnotations(String name, String descriptor) {
			return methodAnnotations.get(new InterceptionMethod(name, descriptor));
		}

		@Override
		public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
			this.name = name;
			this.access = access;
			this.superName = superName;
			this.interfaces = interfaces == null ? new String[0] : interfaces;
		}

		@Override
		public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
			annotations.add(descriptor);
			return null;
		}

		@Override
		public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
			final InterceptionMethod method = new InterceptionMethod(name, descriptor);
			methods.add(method);
			return new MethodVisitor(Opcodes.ASM9) {
				@Override
				public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
					annotations.add(annotation);
					Set<String> set = methodAnnotations.get(method);
					if (set == null) {
						set = new HashSet<String>();
						methodAnnotations.put(method, set);
					}
					set.add(annotation);
					return null;
				}
			};
		}
	}
}
