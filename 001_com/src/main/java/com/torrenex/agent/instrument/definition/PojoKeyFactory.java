package com.torrenex.agent.instrument.definition;

import java.util.Objects;

/**
 * Makes the keys under which definition entries keep their handlers, one handler per woven class.
 * A key is mutable so that a visitor can reuse one instance for its lookups; entries store copies.
 */
public class PojoKeyFactory {
	private final PojoKey key = new PojoKey();

	public PojoKey createKey(String className) {
		return key.createKey(className, className);
	}

	public static class PojoKey {
		private String className;
		private String namingClassName;

		public PojoKey createKey(String className, String namingClassName) {
			this.className = className;
			this.namingClassName = namingClassName;
			return this;
		}

		public String getClassName() {
			return className;
		}

		/**
		 * The class name transactions are named after, which differs from the class name when a
		 * superclass name is used.
		 */
		public String getNamingClassName() {
			return namingClassName;
		}

		public PojoKey copy() {
			return new PojoKey().createKey(className, namingClassName);
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof PojoKey)) {
				return false;
			}
			PojoKey other = (PojoKey) o;
			return Objects.equals(className, other.className) && Objects.equals(namingClassName, other.namingClassName);
		}

		@Override
		public int hashCode() {
			return Objects.hash(className, namingClassName);
		}
	}
}
