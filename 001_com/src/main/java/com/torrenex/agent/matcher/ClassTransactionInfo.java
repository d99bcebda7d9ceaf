/*
 * Turns a class-level ClassNaming or method-level MethodNaming annotation into transaction info.
 * Two factories build anonymous subclasses whose getters read the wrapped annotation, and they
 * differ in key prefix, static-method handling and implementing-only mode. The constructor
 * compiles the inheritance filter into a pattern once, and matchesClass tests names against it.
 * Equality and hashing depend only on the annotation.
 */
package com.torrenex.agent.matcher;

import com.torrenex.agent.AgentConstants;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.filter.wildcard.WildcardConverter;
import com.torrenex.agent.instrument.definition.annotation.ConcreteDefinition;
import com.torrenex.annotation.ClassNaming;
import com.torrenex.annotation.FilterType2;
import com.torrenex.annotation.Inheritance;
import com.torrenex.annotation.MethodNaming;
import com.torrenex.annotation.NamePart;
import com.torrenex.annotation.ReentryInhibition;

import java.lang.annotation.Annotation;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Low level abstraction of class transaction info
 *
 */
public abstract class ClassTransactionInfo {
	
	/**
	 * Null means every class matches. This happens when the wildcard filter is exactly "*" or when
	 * building the pattern failed.
	 */
	private final Pattern pattern;
	/**
	 * Stored dot-separated, for example "a/b/C" becomes "a.b.C".
	 */
	private final String className;
	/**
	 * Volatile, so a set stored by one thread is seen by readers on other threads. It stays null
	 * unless isImplementingOnly returned true when it was set.
	 */
	private volatile Set<InterceptionMethod> definedMethods;
	
	/**
	 * Implementing-only mode follows the annotation's inheritance setting, static methods are
	 * included as staticMethods says, and the key is the class prefix plus the group.
	 */
	public static ClassTransactionInfo ofClassAnnotation(final ClassNaming annotation, String className) {
		return new ClassTransactionInfo(annotation.inheritance(), className) {
			@Override
			public Inheritance getInheritance() {
				return annotation.inheritance();
			}
			
			@Override
			public NamePart[] getNaming() {
				return annotation.naming();
			}
			
			@Override
			public String getGroup() {
				return annotation.group();
			}
			
			@Override
			public ReentryInhibition getReentryInhibition() {
				return annotation.reentryInhibition();
			}
			
			@Override
			protected boolean isImplementingOnly() {
				return getInheritance().implementingOnly();
			}
			
			@Override
			public String getTransactionKey() {
				return ConcreteDefinition.CLASS_TRANSACTION_PREFIX + getGroup();
			}
			
			@Override
			public Annotation getAnnotation() {
				return annotation;
			}

			@Override
			public boolean isIncludingStatic() {
				return annotation.staticMethods();
			}
			
			@Override
			public boolean isMethodLevel() {
				return false;
			}
		};
	}
	
	/**
	 * Always implementing-only and always includes static methods; the key is the method prefix
	 * plus the group.
	 */
	public static ClassTransactionInfo ofMethodAnnotation(final MethodNaming annotation, String className) {
		return new ClassTransactionInfo(annotation.inheritance(), className) {
			@Override
			public Inheritance getInheritance() {
				return annotation.inheritance();
			}
			
			@Override
			public NamePart[] getNaming() {
				return annotation.naming();
			}
			
			@Override
			public String getGroup() {
				return annotation.group();
			}
			
			@Override
			public ReentryInhibition getReentryInhibition() {
				return annotation.reentryInhibition();
			}
			
			@Override
			protected boolean isImplementingOnly() {
				return true;
			}
			
			@Override
			public String getTransactionKey() {
				return ConcreteDefinition.METHOD_TRANSACTION_PREFIX + getGroup();
			}
			
			@Override
			public Annotation getAnnotation() {
				return annotation;
			}
			@Override
			public boolean isIncludingStatic() {
				return true;
			}
			
			@Override
			public boolean isMethodLevel() {
				return true;
			}
		};
	}
	
	public abstract Inheritance getInheritance();
	public abstract NamePart[] getNaming();
	public abstract String getGroup();
	public abstract ReentryInhibition getReentryInhibition();
	public abstract Annotation getAnnotation();
	protected abstract boolean isImplementingOnly();
	public abstract String getTransactionKey();
	public abstract boolean isIncludingStatic();
	public abstract boolean isMethodLevel();

	public ClassTransactionInfo(Inheritance inheritance, String className) {
		this.className = className.replace('/', '.');
		Pattern found = null;
		try {
			// Filter types other than WILDCARD use the filter text directly as a regex.
			String regex = inheritance.filter();
			if (inheritance.filterType() == FilterType2.WILDCARD) {
				// A lone "*" skips compilation and leaves the pattern null, so every class
				// matches.
				if (regex.equals("*")) {
					regex = null;
				} else {
					regex = WildcardConverter.toRegex(inheritance.filter(), true);
				}
			}
			found = regex == null ? null : Pattern.compile(regex);
		} catch (Throwable e) {
			AgentConstants.logError(e);
			found = null;
		}
		pattern = found;
	}
	
	public boolean matchesClass(String className) {
		try {
			if (pattern == null) return true;
			// The argument is compared with the dot-converted name, so the exact-name shortcut
			// needs dot-separated input. For example, "a.b.C" matches its own info even when the
			// filter is "x.*".
			return className.equals(this.className) || pattern.matcher(className).matches();
		} catch (Throwable e) {
			// A failure while matching is logged and counts as a match.
			AgentConstants.logError(e);
			return true;
		}
	}
	
	public void setDefinedMethods(Set<InterceptionMethod> definedMethods) {
		// Ignored when not implementing-only, so getDefinedMethods then stays null.
		if (isImplementingOnly()) {
			this.definedMethods = definedMethods;
		}
	}
	
	public Set<InterceptionMethod> getDefinedMethods() {
		return this.definedMethods;
	}
	
	@Override
	public String toString() {
		return "DevOpsClassTransactionInfo{" +
				"annotation=" + getAnnotation() +
				", pattern=" + pattern +
				", definedMethods=" + definedMethods +
				'}';
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof ClassTransactionInfo))
			return false;
		
		ClassTransactionInfo that = (ClassTransactionInfo) o;
		
		// Infos with equal annotations are equal whatever their class name or pattern. hashCode
		// uses the same annotation, so the two stay consistent.
		if (!getAnnotation().equals(that.getAnnotation()))
			return false;

		return true;
	}
	
	@Override
	public int hashCode() {
		return getAnnotation().hashCode();
	}
}
