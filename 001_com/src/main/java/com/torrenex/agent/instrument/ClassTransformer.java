package com.torrenex.agent.instrument;

import com.torrenex.agent.advice.AdviceWeaver;
import com.torrenex.agent.advice.Constant;
import com.torrenex.agent.advice.MethodWrapper;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.util.ClassDefiner;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.util.log.LogCategory2;
import com.torrenex.agent.callee.TorrenexProbeCallee;
import com.torrenex.agent.instrument.definition.annotation.AnnotationDefinition;
import com.torrenex.agent.instrument.definition.annotation.AnnotationEntry;
import com.torrenex.agent.instrument.definition.annotation.ClassAnnotationDefinition;
import com.torrenex.agent.instrument.definition.annotation.ConcreteDefinition;
import com.torrenex.agent.instrument.definition.pojo.PojoDefinition;
import com.torrenex.agent.instrument.definition.pojo.PojoEntry;
import com.torrenex.agent.interception.InterceptionBase;
import com.torrenex.agent.interception.ProbeInterception;
import com.torrenex.agent.interception.RegisteredInterception;
import com.torrenex.agent.interception.TransactionInterception;
import com.torrenex.agent.loader.ClassSource;
import com.torrenex.agent.matcher.TypeMatcher;
import com.torrenex.agent.probe.EntryFactory;
import com.torrenex.agent.profiler.AgentFeature.FeatureSet;
import com.torrenex.agent.util.LogFacade;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The weaver: decides for every class being loaded which transaction definitions, probe
 * interceptions and class patches apply, and weaves them in with ASM. A class nothing applies to
 * is left as it is (transform returns null).
 */
public class ClassTransformer {
	/** classify: the agent's own classes */
	public static final int AGENT_CLASS = 1;
	/** classify: classes of the JDK */
	public static final int JDK_CLASS = 2;
	/** classify: classes generated at run time (lambdas, proxies) */
	public static final int GENERATED_CLASS = 3;
	/** classify: the monitored application's classes */
	public static final int USER_CLASS = 4;

	private volatile Map<String, List<PojoEntry>> pojoDefinitions = Collections.emptyMap();
	private volatile Map<String, List<AnnotationEntry>> annotationDefinitions = Collections.emptyMap();
	private final List<RegisteredInterception> probes = new CopyOnWriteArrayList<RegisteredInterception>();
	private final List<EntryFactory> patches = new CopyOnWriteArrayList<EntryFactory>();
	private final Map<Object, Map<String, HierarchyResolver.ClassInfo>> classInfos = new WeakHashMap<Object, Map<String, HierarchyResolver.ClassInfo>>();
	private static final Object BOOT_LOADER = new Object();
	private final Map<ClassLoader, Set<String>> definedContexts = new WeakHashMap<ClassLoader, Set<String>>();

	private final ClassSource callees = new ClassSource() {
		@Override
		public Class<?> resolve(String className, TransactionInterception interception) throws ClassNotFoundException {
			return TransformerSupport.calleeFor(interception.getHandler());
		}
	};

	/**
	 * Registers the built-in probes of the enabled features and the class patches they bring.
	 */
	public void configure(FeatureSet features) {
		List<EntryFactory> entries = new ArrayList<EntryFactory>();
		registerInterceptions(ProbeCallees.define(TorrenexProbeCallee.registerProbes(features, entries)));
		patches.addAll(entries);
	}

	public void reset() {
		pojoDefinitions = Collections.emptyMap();
		annotationDefinitions = Collections.emptyMap();
		probes.clear();
		patches.clear();
		synchronized (classInfos) {
			classInfos.clear();
		}
	}

	public int classify(String internalName) {
		if (internalName.startsWith("com/torrenex/agent/")) {
			return AGENT_CLASS;
		}
		if (internalName.contains("$$Lambda") || internalName.startsWith("jdk/proxy") || internalName.contains("$Proxy")) {
			return GENERATED_CLASS;
		}
		if (internalName.startsWith("java/") || internalName.startsWith("javax/") && !internalName.startsWith("javax/ejb/") || internalName.startsWith("jdk/")
				|| internalName.startsWith("sun/") || internalName.startsWith("com/sun/")) {
			return JDK_CLASS;
		}
		return USER_CLASS;
	}

	public List<RegisteredInterception> registerInterceptions(List<? extends InterceptionDefinition> definitions) {
		List<RegisteredInterception> result = new ArrayList<RegisteredInterception>();
		for (InterceptionDefinition definition : definitions) {
			result.add(new RegisteredInterception(definition, new ProbeInterception(definition)));
		}
		probes.addAll(result);
		return result;
	}

	public void unregisterInterceptions(List<RegisteredInterception> registeredInterceptions) {
		probes.removeAll(registeredInterceptions);
	}

	/**
	 * Replaces the transaction definitions. Returns the loaded classes a changed definition (one
	 * that is new, or was in the previous keys and is gone) names, and the woven classes none
	 * applies to any more; they must be retransformed.
	 */
	public List<Class<?>> updateDefinitions(Map<PojoDefinition, PojoEntry> typeDefinitions, Map<AnnotationDefinition, AnnotationEntry> annotationDefinitions,
			Set<AnnotationDefinition> previousAnnotations, Set<PojoDefinition> previousTypes, Instrumentation instrumentation) {
		Map<String, List<PojoEntry>> pojos = new HashMap<String, List<PojoEntry>>();
		for (PojoEntry entry : typeDefinitions.values()) {
			add(pojos, entry.getDefinition().getClassName(), entry);
		}
		Map<String, List<AnnotationEntry>> annotations = new HashMap<String, List<AnnotationEntry>>();
		for (AnnotationEntry entry : annotationDefinitions.values()) {
			add(annotations, entry.getDefinition().getClassName(), entry);
		}
		this.pojoDefinitions = pojos;
		this.annotationDefinitions = annotations;

		Set<InterceptionDefinitionKey> changed = new HashSet<InterceptionDefinitionKey>();
		diff(typeDefinitions.keySet(), previousTypes, changed);
		diff(annotationDefinitions.keySet(), previousAnnotations, changed);
		List<Class<?>> result = new ArrayList<Class<?>>();
		if (instrumentation == null || changed.isEmpty()) {
			return result;
		}
		for (Class<?> c : instrumentation.getAllLoadedClasses()) {
			if (!instrumentation.isModifiableClass(c) || c.isArray() || c.isPrimitive()) {
				continue;
			}
			String name = c.getName().replace('.', '/');
			if (classify(name) == USER_CLASS && (InstrumentationRegistry.getInstance().contains(c.getClassLoader(), name) || isNamedBy(c, changed))) {
				result.add(c);
			}
		}
		return result;
	}

	/**
	 * A changed definition, by the name it is registered under and whether it includes subclasses.
	 */
	private static class InterceptionDefinitionKey {
		final String name;
		final boolean subclasses;

		InterceptionDefinitionKey(com.torrenex.agent.instrumentation.definition.InterceptionDefinition d) {
			name = d.getClassName();
			subclasses = d.isIncludingSubclasses();
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof InterceptionDefinitionKey && name.equals(((InterceptionDefinitionKey) o).name) && subclasses == ((InterceptionDefinitionKey) o).subclasses;
		}

		@Override
		public int hashCode() {
			return name.hashCode();
		}
	}

	private static <D extends com.torrenex.agent.instrumentation.definition.InterceptionDefinition> void diff(Set<D> current, Set<D> previous, Set<InterceptionDefinitionKey> changed) {
		for (D d : current) {
			if (previous == null || !previous.contains(d)) {
				changed.add(new InterceptionDefinitionKey(d));
			}
		}
		if (previous != null) {
			for (D d : previous) {
				if (!current.contains(d)) {
					changed.add(new InterceptionDefinitionKey(d));
				}
			}
		}
	}

	/**
	 * Whether a changed definition names the class, a supertype (for definitions that include
	 * subclasses) or a runtime-visible annotation of the class or its methods.
	 */
	private static boolean isNamedBy(Class<?> c, Set<InterceptionDefinitionKey> changed) {
		try {
			Set<String> names = new HashSet<String>();
			names.add(c.getName().replace('.', '/'));
			for (java.lang.annotation.Annotation a : c.getAnnotations()) {
				names.add(Type.getDescriptor(a.annotationType()));
			}
			for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
				for (java.lang.annotation.Annotation a : m.getAnnotations()) {
					names.add(Type.getDescriptor(a.annotationType()));
				}
			}
			Set<String> supertypes = new HashSet<String>();
			collectSupertypes(c, supertypes);
			for (InterceptionDefinitionKey key : changed) {
				if (names.contains(key.name) || key.subclasses && supertypes.contains(key.name)) {
					return true;
				}
			}
		} catch (Throwable t) {
			// classes whose members can't be resolved are left alone
		}
		return false;
	}

	private static void collectSupertypes(Class<?> c, Set<String> result) {
		for (Class<?> s = c.getSuperclass(); s != null; s = s.getSuperclass()) {
			result.add(s.getName().replace('.', '/'));
			for (Class<?> i : s.getInterfaces()) {
				result.add(i.getName().replace('.', '/'));
				collectSupertypes(i, result);
			}
		}
		for (Class<?> i : c.getInterfaces()) {
			result.add(i.getName().replace('.', '/'));
			collectSupertypes(i, result);
		}
	}

	private static <T> void add(Map<String, List<T>> map, String key, T value) {
		List<T> list = map.get(key);
		if (list == null) {
			list = new ArrayList<T>();
			map.put(key, list);
		}
		list.add(value);
	}

	/**
	 * The loaded classes that probes or class patches name, to be retransformed once they are
	 * registered; the list may be added to.
	 */
	public Collection<Class<?>> getClassesToRetransform(Instrumentation instrumentation) {
		Set<String> names = new HashSet<String>();
		for (RegisteredInterception r : probes) {
			names.add(r.getDefinition().getClassName());
		}
		for (EntryFactory patch : patches) {
			Collections.addAll(names, patch.getNames());
		}
		List<Class<?>> result = new ArrayList<Class<?>>();
		for (Class<?> c : instrumentation.getAllLoadedClasses()) {
			if (names.contains(c.getName().replace('.', '/')) && instrumentation.isModifiableClass(c)) {
				result.add(c);
			}
		}
		return result;
	}

	/**
	 * Retransforms a class, with its loaded subclasses if asked to, so that definitions that apply
	 * to it are woven in.
	 */
	public void retransformClass(Instrumentation instrumentation, boolean includeSubclasses, Class<?> clazz) {
		List<Class<?>> classes = new ArrayList<Class<?>>();
		if (includeSubclasses) {
			for (Class<?> c : instrumentation.getAllLoadedClasses()) {
				if (clazz.isAssignableFrom(c) && instrumentation.isModifiableClass(c)) {
					classes.add(c);
				}
			}
		} else {
			classes.add(clazz);
		}
		try {
			instrumentation.retransformClasses(classes.toArray(new Class<?>[0]));
		} catch (UnmodifiableClassException e) {
			LogFacade.log(LogCategory2.INSTRUMENTATION, 0, true, e);
		}
	}

	/**
	 * The woven class file, or null to leave the class as it is.
	 */
	public byte[] transform(Object module, ClassLoader loader, String internalName, Class<?> classBeingRedefined, byte[] classfileBuffer) {
		int kind = classify(internalName);
		if (kind == AGENT_CLASS || kind == GENERATED_CLASS) {
			return null;
		}
		byte[] result = classfileBuffer;
		HierarchyResolver resolver = new HierarchyResolver(loader, infosOf(loader));
		for (EntryFactory patch : patches) {
			for (String name : patch.getNames()) {
				if (name.equals(internalName)) {
					ClassReader reader = new ClassReader(result);
					ClassWriter writer = new LoaderClassWriter(reader, loader, resolver);
					ClassVisitor visitor = patch.createEntry(internalName, reader, writer, callees);
					if (visitor != null) {
						reader.accept(visitor, ClassReader.EXPAND_FRAMES);
						byte[] patched = writer.toByteArray();
						if (ProbeCallees.handlesPatches(patched)) {
							result = patched;
						} else {
							LogFacade.log(LogCategory2.INSTRUMENTATION, 1, true, "patch of %s left out: its probe has no handler\n", internalName);
						}
					}
				}
			}
		}
		HierarchyResolver.ClassInfo info = HierarchyResolver.read(result);
		resolver.put(info);
		List<InterceptionBase> interceptions = new ArrayList<InterceptionBase>();
		Map<InterceptionBase, InterceptionDefinition> probeMethods = new IdentityHashMap<InterceptionBase, InterceptionDefinition>();
		TypeMatcher node = null;
		for (RegisteredInterception r : probes) {
			String target = r.getDefinition().getClassName();
			boolean matches = internalName.equals(target);
			// probes not bound to the class they name apply to its implementations too
			if (!matches && target != null && !info.isInterface() && !r.getInterception().isDefinedInTarget()) {
				if (node == null) {
					node = resolver.resolve(info);
				}
				matches = node.matchClassName(target) == TypeMatcher.MatchResult.TRUE;
			}
			if (matches) {
				interceptions.add(r.getInterception());
				probeMethods.put(r.getInterception(), r.getDefinition());
			}
		}
		if (kind == USER_CLASS && !info.isInterface() && (!pojoDefinitions.isEmpty() || !annotationDefinitions.isEmpty())) {
			Set<InterceptionBase> transactions = new LinkedHashSet<InterceptionBase>();
			ClassProbeRegistrar registrar = new ClassProbeRegistrar(pojoDefinitions, annotationDefinitions, transactions, info.getTransactionAnnotations(), resolver);
			(node != null ? node : resolver.resolve(info)).accept(registrar);
			interceptions.addAll(transactions);
		}
		if (!interceptions.isEmpty()) {
			byte[] woven = weave(result, resolver, info, interceptions, probeMethods);
			if (woven != null) {
				result = woven;
			}
		}
		if (result == classfileBuffer) {
			return null;
		}
		InstrumentationRegistry.getInstance().add(loader, internalName);
		LogFacade.log(LogCategory2.INSTRUMENTATION, 4, true, "instrumented %s\n", internalName);
		return result;
	}

	private Map<String, HierarchyResolver.ClassInfo> infosOf(ClassLoader loader) {
		synchronized (classInfos) {
			Object key = loader == null ? BOOT_LOADER : loader;
			Map<String, HierarchyResolver.ClassInfo> infos = classInfos.get(key);
			if (infos == null) {
				infos = new ConcurrentHashMap<String, HierarchyResolver.ClassInfo>();
				classInfos.put(key, infos);
			}
			return infos;
		}
	}

	/**
	 * Weaves the interceptions into the methods they select; null when no method is selected.
	 */
	private byte[] weave(byte[] classFile, HierarchyResolver resolver, final HierarchyResolver.ClassInfo info, final List<InterceptionBase> interceptions,
			final Map<InterceptionBase, InterceptionDefinition> probeMethods) {
		Collections.sort(interceptions, new Comparator<InterceptionBase>() {
			@Override
			public int compare(InterceptionBase a, InterceptionBase b) {
				return Integer.compare(a.getOrder(), b.getOrder());
			}
		});
		ClassReader reader = new ClassReader(classFile);
		ClassWriter writer = new LoaderClassWriter(reader, resolver.getLoader(), resolver);
		final boolean[] woven = new boolean[1];
		final List<Constant> fields = new ArrayList<Constant>();
		final Set<ClassDefiner> contexts = new HashSet<ClassDefiner>();
		final Type classType = Type.getObjectType(info.getName());
		reader.accept(new MethodWrapper(writer, false) {
			@Override
			public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
				// AdviceWeaver finds fields by name (owner) and reads their descriptor from name
				fields.add(new Constant(access, name, descriptor, signature, value));
				return super.visitField(access, name, descriptor, signature, value);
			}

			@Override
			public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
				List<InterceptionBase> selected = select(info, access, name, descriptor, interceptions, probeMethods);
				if (selected.isEmpty()) {
					return super.visitMethod(access, name, descriptor, signature, exceptions);
				}
				woven[0] = true;
				LogFacade.log(LogCategory2.INSTRUMENTATION, 5, true, "weaving %s %s %s\n", info.getName(), name, descriptor);
				return wrapMethod(access, name, descriptor, signature, exceptions,
						new AdviceWeaver(access, name, descriptor, selected, info.getName(), classType, fields, callees, contexts));
			}
		}, ClassReader.EXPAND_FRAMES);
		defineContexts(resolver.getLoader(), contexts);
		return woven[0] ? writer.toByteArray() : null;
	}

	/**
	 * Defines the loader context classes that woven code names in the woven class's loader, once
	 * per loader, so that they reach the classes of that loader (the agent's own copy is boot-loaded).
	 * Defined outside the lock, as defining loads through the loader.
	 */
	private void defineContexts(ClassLoader loader, Set<ClassDefiner> contexts) {
		if (loader == null || contexts.isEmpty()) {
			return;
		}
		List<String> names = new ArrayList<String>();
		synchronized (definedContexts) {
			Set<String> defined = definedContexts.get(loader);
			if (defined == null) {
				defined = new HashSet<String>();
				definedContexts.put(loader, defined);
			}
			for (ClassDefiner context : contexts) {
				if (defined.add(context.getContextName())) {
					names.add(AdviceWeaver.CONTEXT_PACKAGE_PATH.replace('/', '.') + context.getContextName());
				}
			}
		}
		for (String name : names) {
			com.torrenex.agent.base.support.ClassDefiner.loadClass(name, loader);
		}
	}

	/**
	 * The interceptions that apply to one method. A probe applies to the method its definition
	 * names ("*" or null: any name or descriptor). Transactions skip constructors, class
	 * initializers, abstract, native, synthetic and bridge methods; methods carrying the
	 * annotation of a method annotation definition get it (a DevOps class annotation: all of its
	 * class's methods; a class annotation definition: all methods of a class that carries it
	 * itself), and POJO definitions apply to static methods only when they say so and,
	 * for a whole class, to its public methods.
	 */
	static List<InterceptionBase> select(HierarchyResolver.ClassInfo info, int access, String name, String descriptor, List<InterceptionBase> interceptions,
			Map<InterceptionBase, InterceptionDefinition> probeMethods) {
		List<InterceptionBase> result = new ArrayList<InterceptionBase>();
		InterceptionMethod method = new InterceptionMethod(name, descriptor);
		InterceptionMethod anySignature = new InterceptionMethod(name, null);
		for (InterceptionBase interception : interceptions) {
			Set<InterceptionMethod> defined = interception.getDefinedMethods();
			if (interception instanceof ProbeInterception) {
				InterceptionDefinition probe = probeMethods.get(interception);
				if (defined != null ? defined.contains(method) || defined.contains(anySignature)
						: matches(probe.getMethodName(), name) && matches(probe.getMethodSignature(), descriptor)) {
					result.add(interception);
				}
				continue;
			}
			if (name.startsWith("<") || (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_SYNTHETIC | Opcodes.ACC_BRIDGE)) != 0
					|| interception.isExcludedMethod(method)) {
				continue;
			}
			if (defined != null && !defined.contains(method) && !defined.contains(anySignature)) {
				continue;
			}
			com.torrenex.agent.instrumentation.definition.InterceptionDefinition definition = ((TransactionInterception) interception).getDefinition();
			if (definition instanceof PojoDefinition && ((access & Opcodes.ACC_STATIC) != 0 && !((PojoDefinition) definition).isStaticMethods()
					|| !((PojoDefinition) definition).isMethodLevel() && (access & Opcodes.ACC_PUBLIC) == 0)) {
				continue;
			}
			if (definition instanceof AnnotationDefinition && !(definition instanceof ClassAnnotationDefinition || definition instanceof ConcreteDefinition) && defined == null) {
				Set<String> annotations = info.getMethodAnnotations(name, descriptor);
				if (annotations == null || !annotations.contains(definition.getClassName())) {
					continue;
				}
			}
			if (definition instanceof ClassAnnotationDefinition && defined == null && !definition.isIncludingSubclasses() && !info.hasClassAnnotation(definition.getClassName())) {
				continue;
			}
			result.add(interception);
		}
		return result;
	}

	private static boolean matches(String pattern, String value) {
		return pattern == null || pattern.equals("*") || pattern.equals(value);
	}

	/**
	 * Computes frames from class files read through the woven class's loader, so no class is
	 * loaded while one is being defined; a type that can't be read is taken to extend Object.
	 */
	private static class LoaderClassWriter extends ClassWriter {
		private final ClassLoader loader;
		private final HierarchyResolver resolver;

		LoaderClassWriter(ClassReader reader, ClassLoader loader, HierarchyResolver resolver) {
			super(reader, ClassWriter.COMPUTE_FRAMES);
			this.loader = loader;
			this.resolver = resolver;
		}

		@Override
		protected String getCommonSuperClass(String type1, String type2) {
			List<String> chain1 = superclasses(type1);
			List<String> chain2 = superclasses(type2);
			if (chain1 == null || chain2 == null) {
				return "java/lang/Object";
			}
			for (String type : chain1) {
				if (chain2.contains(type)) {
					return type;
				}
			}
			return "java/lang/Object";
		}

		/**
		 * The type and its superclasses, or null for an interface.
		 */
		private List<String> superclasses(String type) {
			List<String> result = new ArrayList<String>();
			while (type != null) {
				HierarchyResolver.ClassInfo info = resolver.find(type);
				if (info != null) {
					if (info.isInterface()) {
						return null;
					}
					result.add(type);
					type = info.getSuperName();
					continue;
				}
				try {
					Class<?> c = Class.forName(type.replace('/', '.'), false, loader);
					if (c.isInterface()) {
						return null;
					}
					for (; c != null; c = c.getSuperclass()) {
						result.add(c.getName().replace('.', '/'));
					}
				} catch (Throwable t) {
					result.add("java/lang/Object");
				}
				break;
			}
			return result;
		}
	}
}
