/*
 * Reads one compiled class with ASM and, when the class carries the ProfiledType annotation,
 * returns its internal name, that annotation as a proxy object, and the methods that carry
 * annotations from the agent's own package. The bytes are visited twice: ClassInfoReader first
 * finds the name and class annotation, and only if that succeeds does MethodInfoCollector walk the
 * methods. Both passes skip code, debug data and frames, since only declarations and annotations
 * are read. Results are filled by AnnotationCollector callbacks as each annotation's visit ends.
 */
package com.torrenex.agent.base.instrument.probes.annotation;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import com.torrenex.agent.base.annotations.ProfiledType;
import com.torrenex.agent.base.instrument.probes.annotation.AnnotationCollector.Callback;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * This callback class contains information about the described profiled class.
 */
public class AnnotationCallback {

	/**
	 * Descriptor form of ProfiledType, compared with the descriptors ASM passes to
	 * visitAnnotation.
	 */
	private static final String CLASS_ANNOTATION_DESC = Type.getDescriptor(ProfiledType.class);
	/**
	 * Descriptor prefix for types under the agent's base package; method and parameter annotations
	 * whose descriptor lacks it are not collected.
	 */
	private static final String INJECTED_PREFIX = "Lcom/torrenex/agent/base/";

	private final String className;
	private final ProfiledType annotation;
	private final List<ProbeMethod> methods;

	/**
	 * Returns null when the class has no ProfiledType annotation or when no proxy could be built
	 * for it. Any error is reported with the file name and then rethrown, so the caller decides
	 * whether scanning goes on.
	 */
	public static AnnotationCallback read(InputStream inputStream, String filename) throws Throwable {
		try {
			ClassReader reader = new ClassReader(inputStream);

			// first we retrieve the class name and annotation without visiting the code (SKIP_CODE | SKIP_DEBUG | SKIP_FRAMES):
			ClassInfoReader classInfoReader = new ClassInfoReader();
			reader.accept(classInfoReader, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);

			// Classes without the marker stop here, before any ProbeMethod is built; the same
			// ClassReader is then accepted a second time below.
			if (classInfoReader.annotation == null) {
				return null;
			}

			MethodInfoCollector methodCollector = new MethodInfoCollector();
			reader.accept(methodCollector, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);

			return new AnnotationCallback(classInfoReader.className, classInfoReader.annotation, methodCollector.methods);
		} catch (Throwable t) {
			System.err.println("ZendeNo> Error in class file " + filename);
			throw t;
		}
	}

	private AnnotationCallback(String className, ProfiledType annotation, List<ProbeMethod> methods) {
		this.className = className;
		this.annotation = annotation;
		this.methods = methods;
	}

	public String getClassName() {
		return className;
	}

	public ProfiledType getAnnotation() {
		return annotation;
	}

	public List<ProbeMethod> getMethods() {
		return methods;
	}

	/**
	 * Information about a method
	 */
	public static class ProbeMethod {
		private final int access;
		private final String name;
		private final String descriptor;

		/**
		 * Parsed once from the descriptor, e.g. (ILjava/lang/String;)V gives [int, String] here
		 * and void as the return type.
		 */
		private final Type[] argumentTypes;

		private final Type returnType;

		private final List<Annotation> annotations = new ArrayList<Annotation>();

		/**
		 * One list per declared parameter, indexed like argumentTypes; each slot starts as the
		 * shared empty list and gets its own ArrayList when the first annotation for that
		 * parameter arrives.
		 */
		private final List<Annotation>[] parameterAnnotations;

		public ProbeMethod(int access, String name, String descriptor) {
			this.access = access;
			this.name = name;
			this.descriptor = descriptor;
			this.returnType = Type.getReturnType(descriptor);
			this.argumentTypes = Type.getArgumentTypes(descriptor);

			// Java forbids creating a generic array, so a raw List array is made and every slot is
			// filled with the placeholder.
			this.parameterAnnotations = new List[argumentTypes.length];
			Arrays.fill(parameterAnnotations, Collections.<Annotation> emptyList());
		}

		public int getAccess() {
			return access;
		}

		public String getName() {
			return name;
		}

		public Type[] getArgumentTypes() {
			return argumentTypes;
		}

		public Type getReturnType() {
			return returnType;
		}

		public List<Annotation> getAnnotations() {
			return annotations;
		}

		public List<Annotation>[] getParameterAnnotations() {
			return parameterAnnotations;
		}

		public String getDescriptor() {
			return descriptor;
		}
	}

	/**
	 * Collector object for the class information
	 */
	private static class ClassInfoReader extends ClassVisitor {
		private String className;
		private ProfiledType annotation;

		public ClassInfoReader() {
			super(Opcodes.ASM9);
		}

		@Override
		public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
			// Internal name as ASM reports it, with slashes, e.g. com/x/Y; ClassNameListener uses
			// it as the map key.
			this.className = name;
		}

		@Override
		public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
			// Only ProfiledType is read; returning null makes ASM skip every other class
			// annotation.
			if (CLASS_ANNOTATION_DESC.equals(desc)) {
				// Visit all annotations as proxies:
				return new AnnotationCollector(ProfiledType.class, new Callback<ProfiledType>() {
					@Override
					public void accept(ProfiledType profiledType) {
						// Set from AnnotationCollector.visitEnd, so it stays null if no proxy
						// could be built for the annotation.
						annotation = profiledType;
					}
				});
			}
			return null;
		}
	}

	/**
	 * Collector object for the method information
	 */
	private static class MethodInfoCollector extends ClassVisitor {
		/**
		 * Filled by each method visitor's visitEnd, in the order ASM visits the methods.
		 */
		private final List<ProbeMethod> methods = new ArrayList<ProbeMethod>();

		public MethodInfoCollector() {
			super(Opcodes.ASM9);
		}

		@Override
		public MethodVisitor visitMethod(final int access, String name, String descriptor, String signature, String[] exceptions) {
			// Created for every method, including constructors and static initializers, and kept
			// only if visitEnd finds a method annotation.
			final ProbeMethod method = new ProbeMethod(access, name, descriptor);
			return new MethodVisitor(Opcodes.ASM9) {
				@Override
				public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
					return annotationVisitor(desc, new Callback<Annotation>() {
						@Override
						public void accept(Annotation value) {
							method.getAnnotations().add(value);
						}
					});
				}

				@Override
				public AnnotationVisitor visitParameterAnnotation(final int parameter, String desc, boolean visible) {
					return annotationVisitor(desc, new Callback<Annotation>() {
						@Override
						public void accept(Annotation value) {
							// Identity check against the placeholder from the ProbeMethod
							// constructor: that shared empty list is immutable, so the first
							// annotation for a parameter swaps in a fresh list.
							if (method.getParameterAnnotations()[parameter] == Collections.EMPTY_LIST) {
								method.getParameterAnnotations()[parameter] = new ArrayList<Annotation>();
							}
							method.getParameterAnnotations()[parameter].add(value);
						}
					});
				}

				@Nullable
				private AnnotationVisitor annotationVisitor(String desc, Callback<Annotation> callback) {
					// Only annotations of the agent's own packages (the probe API's agent.base.annotations
					// and agent.base.monitor.annotation) are collected; all others are ignored.
					if (desc.startsWith(INJECTED_PREFIX)) {
						try {
							// Turns a descriptor such as Lcom/a/B; into com.a.B by dropping the
							// leading L and trailing semicolon; Class.forName loads and
							// initializes it through this class's loader, and a failure is printed
							// and the annotation skipped.
							Class annotation = Class.forName(desc.substring(1, desc.length() - 1).replace('/', '.'));
							// A type under the prefix that is not an annotation is ignored instead
							// of proxied.
							if (!annotation.isAnnotation()) {
								return null;
							}
							return new AnnotationCollector(annotation, callback);
						} catch (Throwable ex) {
							ex.printStackTrace();
							return null;
						}
					}
					return null;
				}

				// Parameter annotations alone do not make a method count; only the method-level
				// list is checked.
				@Override
				public void visitEnd() {
					// The Probe-Method should only be added, if it contains an Annotation:
					if (!method.getAnnotations().isEmpty()) {
						methods.add(method);
					}
				}
			};
		}
	}
}
