package com.torrenex.agent.matcher;

import java.util.HashSet;
import java.util.Set;

/**
 * A node of a type hierarchy: a class or interface with its superclass and interfaces, used to match class names.
 */
public class TypeMatcher {
	/** The name of the class or interface this matcher wraps **/
	private String name;
	/** Superclass node, may be <code>null</code> **/
	private TypeMatcher parent;
	/** Interface nodes, may be <code>null</code> **/
	private TypeMatcher[] children;
	/** Flags describing the current state of the matcher **/
	private int flags;
	/**
	 * Frame locals and stack are only stored and returned here.
	 */
	private Object[] locals;
	private Object[] stack;

	public static final int FLAG_ROOT = 1;
	public static final int FLAG_PARTIAL = 1 << 1;
	public static final int FLAG_RECORDED = 1 << 2;

	public TypeMatcher(final String name, final boolean initial) {
		this.name = name;
		if (initial) {
			markRecorded();
		}
	}

	public void setParent(final TypeMatcher superClassType) {
		this.parent = superClassType;
	}

	public void setChildren(final TypeMatcher[] interfaceMatchers) {
		this.children = interfaceMatchers;
	}

	public void setPartiallyDefined(final boolean partiallyInstrumented) {
		if (partiallyInstrumented) {
			flags |= FLAG_PARTIAL;
		} else {
			flags &= ~FLAG_PARTIAL;
		}
	}

	public boolean isPartiallyDefined() {
		return (flags & FLAG_PARTIAL) > 0;
	}

	public void markRecorded() {
		this.flags |= FLAG_RECORDED;
	}

	public boolean isRecorded() {
		return (flags & FLAG_RECORDED) > 0;
	}

	public boolean isRoot() {
		return (flags & FLAG_ROOT) > 0;
	}

	public void markRoot() {
		this.flags |= FLAG_ROOT;
	}

	public void setLocals(final Object[] locals) {
		this.locals = locals;
	}

	public void setStack(final Object[] stack) {
		this.stack = stack;
	}

	public String getName() {
		return name;
	}

	public TypeMatcher[] getChildren() {
		return children;
	}

	public Object[] getLocals() {
		return locals;
	}

	public Object[] getStack() {
		return stack;
	}
	

	public boolean accept(MatchVisitor visitor) {
		// Only the start node is passed to setNode; nodes reached during the walk are passed to
		// visit only.
		visitor.setNode(this);
		return acceptSelf(visitor);
	}
	
	/**
	 * Depth first: this node, then the superclass chain, then the interfaces; the first false
	 * stops the walk and is returned.
	 */
	protected boolean acceptSelf(MatchVisitor visitor) {
		if (!visitor.visit(this)) {
			return false;
		}
		if (parent != null && !parent.acceptSelf(visitor)) {
			return false;
		}
		if (children != null) {
			for (TypeMatcher child : children) {
				if (!child.acceptSelf(visitor)) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Match a class name against this node and the nodes above it. TRUE wins over UNDEFINED,
	 * UNDEFINED wins over FALSE.
	 * 
	 * @param className the class name
	 * @return the result of the match
	 */
	public MatchResult matchClassName(final String className) {
		/** return true in case name matches */
		if (className.equals(name)) {
			return MatchResult.TRUE;
		}
		/** the hierarchy above a node that is not recorded is unknown */
		if (!isRecorded()) {
			return MatchResult.UNDEFINED;
		}
		/** otherwise the result comes from the superclass and the interfaces */
		MatchResult result = MatchResult.FALSE;
		if (parent != null) {
			// UNDEFINED from the superclass is kept as the result unless an interface returns
			// TRUE.
			result = parent.matchClassName(className);
			if (result == MatchResult.TRUE) {
				return MatchResult.TRUE;
			}
		}
		if (children != null) {
			for (TypeMatcher interfaceId : children) {
				final MatchResult interfaceResult = interfaceId.matchClassName(className);
				/** Stop iteration when true is returned */
				if (interfaceResult == MatchResult.TRUE) {
					return MatchResult.TRUE;
				}
				/**
				 * iterate further in case undefined but only return undefined if true is not returned
				 */
				if (interfaceResult == MatchResult.UNDEFINED) {
					result = MatchResult.UNDEFINED;
				}
			}
		}
		return result;
	}

	public PartialInfo createPartialInfo() {
		return new PartialInfo();
	}
	
	/**
	 * Whether this node, its superclass node and its interface nodes are all recorded.
	 */
	public boolean isFullyDefined() {
		/** Only true in case this node is recorded */
		if (!isRecorded())
			return false;
		/** Only true in case the superclass node is fully defined */
		if (parent != null && !parent.isFullyDefined()) {
			return false;
		}
		/**
		 * Return false in case an interface node is not fully defined
		 */
		if (children != null) {
			for (TypeMatcher interfaceId : children) {
				if (!interfaceId.isFullyDefined()) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Holds a partly defined matcher with its interception count and the superclasses whose match
	 * was unsure.
	 */
	public class PartialInfo {
		private int interceptionCount;
		private Set<String> unsureSuperclasses = new HashSet<String>();
		
		public Set<String> getUnsureSuperclasses() {
			return unsureSuperclasses;
		}
		public int getInterceptionCount() {
			return interceptionCount;
		}
		public void setInterceptionCount(int interceptionCount) {
			this.interceptionCount = interceptionCount;
		}
		
		public TypeMatcher getTypeMatcher() {
			return TypeMatcher.this;
		}
		
		@Override
		public String toString() {
			return "PartiallyDefinedInfo{" +
					"name="+getTypeMatcher().getName()+
					", classInterceptionCount=" + interceptionCount +
					", unsureSuperclasses=" + unsureSuperclasses +
					'}';
		}
		
		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			
			PartialInfo that = (PartialInfo) o;
			
			if (interceptionCount != that.interceptionCount)
				return false;
			
			return true;
		}
		
		@Override
		public int hashCode() {
			return interceptionCount;
		}
	}
	
	public static abstract class MatchVisitor {
		protected TypeMatcher node;
		
		public void setNode(TypeMatcher node) {
			this.node = node;
		}
		
		public abstract boolean visit(TypeMatcher node);
	}
	public static enum MatchResult {
		/** The name was found in the hierarchy */
		TRUE,
		/** The name was not found and the hierarchy searched is fully known */
		FALSE,
		/** The name was not found but a part of the hierarchy is unknown */
		UNDEFINED;
	}

}
