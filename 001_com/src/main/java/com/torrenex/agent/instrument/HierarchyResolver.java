package com.torrenex.agent.instrument;

import com.torrenex.agent.base.instrument.probes.annotation.AnnotationCollector;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.matcher.ClassTransactionInfo;
import com.torrenex.agent.matcher.TransactionAnnotations;
import com.torrenex.agent.matcher.TypeMatcher;
import com.torrenex.annotation.ClassNaming;
import com.torrenex.annotation.Inheritance;
import com.torrenex.annotation.MethodNaming;
import com.torrenex.annotation.NamingExempt;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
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
	 * with the transaction infos of its DevOps annotations (a supertype's only where they pass on
	 * by inheritance); a supertype whose class file can't be read is not recorded.
	 */
	public TypeMatcher resolve(ClassInfo info) {
		return resolve(info, true);
	}

	private TypeMatcher resolve(ClassInfo info, boolean root) {
		TypeMatcher node = new TypeMatcher(info.name, true);
		List<Object> locals = new ArrayList<Object>(info.annotations);
		for (ClassTransactionInfo devOps : info.devOps) {
			if (root || devOps.getInheritance().value() != Inheritance.InheritanceMode.NONE) {
				locals.add(devOps);
			}
		}
		if (!locals.isEmpty()) {
			node.setLocals(locals.toArray());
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
		return info == null ? new TypeMatcher(internalName, false) : resolve(info, false);
	}

	/**
	 * The methods a class declares that a supertype carrying the annotation, or a superinterface of
	 * one, declares too; null when there are none.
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
				// Only superinterfaces inherit the annotation: the superclass of an interface is
				// java/lang/Object, whose methods every class declares.
				collectAnnotatedSupertypeMethods(superInfo, annotation, result, annotated && !name.equals(info.superName));
			}
		}
	}

	/**
	 * What the weaver reads from a class file: names, the annotation descriptors on the class and
	 * its methods, the methods with the annotations each carries, and the DevOps annotations
	 * (ClassNaming, MethodNaming) as transaction infos and, with NamingExempt, as the class's
	 * transaction annotations.
	 */
	public static class ClassInfo extends ClassVisitor {
		private static final String CLASS_NAMING = "L" + ClassNaming.class.getName().replace('.', '/') + ";";
		private static final String METHOD_NAMING = "L" + MethodNaming.class.getName().replace('.', '/') + ";";
		private static final String NAMING_EXEMPT = "L" + NamingExempt.class.getName().replace('.', '/') + ";";
		String name;
		String superName;
		String[] interfaces;
		int access;
		final Set<String> annotations = new LinkedHashSet<String>();
		final Set<String> classAnnotations = new HashSet<String>();
		final List<InterceptionMethod> methods = new ArrayList<InterceptionMethod>();
		final Map<InterceptionMethod, Set<String>> methodAnnotations = new ConcurrentHashMap<InterceptionMethod, Set<String>>();
		final List<ClassTransactionInfo> devOps = new ArrayList<ClassTransactionInfo>();
		final TransactionAnnotations transactionAnnotations = new TransactionAnnotations();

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

		public TransactionAnnotations getTransactionAnnotations() {
			return transactionAnnotations;
		}

		/**
		 * Whether the class itself (not one of its methods) carries the annotation.
		 */
		public boolean hasClassAnnotation(String descriptor) {
			return classAnnotations.contains(descriptor);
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
			classAnnotations.add(descriptor);
			if (descriptor.equals(NAMING_EXEMPT)) {
				transactionAnnotations.setNoTransaction(true);
			}
			if (!descriptor.equals(CLASS_NAMING)) {
				return null;
			}
			return new AnnotationCollector(ClassNaming.class, (ClassNaming a) -> {
				transactionAnnotations.setClassTransaction(a);
				devOps.add(ClassTransactionInfo.ofClassAnnotation(a, name));
			});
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
					if (annotation.equals(NAMING_EXEMPT)) {
						transactionAnnotations.addNoTransactionMethod(method);
					}
					if (!annotation.equals(METHOD_NAMING)) {
						return null;
					}
					return new AnnotationCollector(MethodNaming.class, (MethodNaming a) -> {
						transactionAnnotations.addMethodTransaction(method, a);
						ClassTransactionInfo devOpsInfo = ClassTransactionInfo.ofMethodAnnotation(a, ClassInfo.this.name);
						devOpsInfo.setDefinedMethods(Collections.singleton(method));
						devOps.add(devOpsInfo);
					});
				}
			};
		}
	}
}
