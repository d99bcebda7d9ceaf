package com.torrenex.agent.callee;

import com.torrenex.agent.AgentConstants;
import com.torrenex.agent.CallTreeRegistry;
import com.torrenex.agent.config.transactions.ClassFilterTransactionDef;
import com.torrenex.agent.config.transactions.MethodInterceptionTransactionDef;
import com.torrenex.agent.config.transactions.NamingElement;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.interception.AbstractNamingInterception;
import com.torrenex.annotation.PackageMode;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

/**
 * Starts and stops the transactions of one configured transaction definition for the methods
 * woven with it. Woven code reaches a handler through a generated callee class in this package
 * whose static __ejt_t_* methods call it. Failures are logged, never thrown into woven code.
 */
public class Handler {
	private final ClassFilterTransactionDef transactionDef;
	private final Naming naming;

	/**
	 * @param definition the configured definition
	 * @param properties a definition whose naming and policy apply instead, or null
	 */
	public Handler(ClassFilterTransactionDef definition, ClassFilterTransactionDef properties) {
		transactionDef = properties != null ? properties : definition;
		boolean isStatic = true;
		for (NamingElement element : transactionDef.getNaming().getNamingElements()) {
			isStatic &= element.canBeStatic();
		}
		naming = new Naming(isStatic ? 1 : 0);
	}

	/**
	 * How transaction names are made: a positive identifier means the name depends only on class
	 * and method, so it is computed once when the method is woven.
	 */
	public Naming getNaming() {
		return naming;
	}

	public String calculateStaticTransactionName(String className, String methodName) {
		return MethodInterceptionTransactionDef.getTransactionName(transactionDef.getNaming().getNamingElements(),
				new MethodInterceptionTransactionDef.MethodInterceptionTransactionEnvironment(className, methodName, null, null));
	}

	/**
	 * @param staticName the name computed when the method was woven, or null to compute it now
	 */
	protected void doEnter(TransactionType type, int namingIdentifier, String className, String methodName, String staticName, Object instance, Object[] args) {
		try {
			String name = staticName;
			if (name == null) {
				ClassLoader loader = instance == null ? null : instance.getClass().getClassLoader();
				name = MethodInterceptionTransactionDef.getTransactionName(transactionDef.getNaming().getNamingElements(),
						new MethodInterceptionTransactionDef.MethodInterceptionTransactionEnvironment(className, methodName, loader, args));
			}
			start(name, type, transactionDef.getUsedGroup(), 0);
		} catch (Throwable t) {
			AgentConstants.logError(t);
		}
	}

	/**
	 * Enter of a DevOps-named method: the name was built when the method was woven; extractors
	 * ("index/offset/marker/" entries, see AbstractNamingInterception) splice in runtime values,
	 * read from the instance (index -1) or the arguments.
	 */
	public void enterNamed(Object instance, String name, String extractors, String group, int reentryId, Object value) {
		try {
			if (extractors != null) {
				String[] parts = extractors.split("/");
				StringBuilder b = new StringBuilder(name);
				for (int i = parts.length - 3; i >= 0; i -= 3) {
					int index = Integer.parseInt(parts[i]);
					Object source = index < 0 ? instance : value instanceof Object[] ? ((Object[]) value)[index] : value;
					String marker = parts[i + 2];
					StringBuilder inserted = new StringBuilder();
					if (marker.startsWith(AbstractNamingInterception.INSTANCE_CLASS_MARKER)) {
						if (instance != null) {
							AbstractNamingInterception.appendPackageName(inserted, instance.getClass().getName(), PackageMode.values()[Integer.parseInt(marker.substring(2))]);
						}
					} else {
						inserted.append(readGetters(source, marker.substring(2)));
					}
					b.insert(Integer.parseInt(parts[i + 1]), inserted);
				}
				name = b.toString();
			}
			start(name, TransactionType.DEVOPS, group, reentryId);
		} catch (Throwable t) {
			AgentConstants.logError(t);
		}
	}

	private static Object readGetters(Object value, String chain) throws Exception {
		if (chain.isEmpty()) {
			return value;
		}
		for (String getter : chain.split("\\.")) {
			if (value == null) {
				break;
			}
			Method method;
			try {
				method = value.getClass().getMethod(getter);
			} catch (NoSuchMethodException e) {
				method = value.getClass().getMethod("get" + Character.toUpperCase(getter.charAt(0)) + getter.substring(1));
			}
			method.setAccessible(true);
			value = method.invoke(value);
		}
		return value;
	}

	private void start(String name, TransactionType type, String group, int reentryId) {
		CallTreeRegistry.getInstance().getThreadContext().startNamedTransaction(name, type, true, transactionDef.findPolicyDef(name), transactionDef, group, reentryId);
	}

	public void exit() {
		try {
			CallTreeRegistry.getInstance().getThreadContext().stopTransaction(null);
		} catch (Throwable t) {
			AgentConstants.logError(t);
		}
	}

	public void exception(Throwable throwable) {
		try {
			CallTreeRegistry.getInstance().getThreadContext().stopTransaction(throwable);
		} catch (Throwable t) {
			AgentConstants.logError(t);
		}
	}

	/**
	 * Defines a generated callee class, which must be in this package, next to the handlers.
	 */
	public static Class<?> defineCallee(byte[] classFile) throws IllegalAccessException {
		return MethodHandles.lookup().defineClass(classFile);
	}

	public static class Naming {
		private final int namingIdentifier;

		Naming(int namingIdentifier) {
			this.namingIdentifier = namingIdentifier;
		}

		public int namingIdentifier() {
			return namingIdentifier;
		}
	}
}
