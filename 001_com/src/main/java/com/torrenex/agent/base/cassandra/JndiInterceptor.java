/*
 * Traces JNDI naming and directory operations. getInterceptionMethods registers the Context and
 * DirContext overloads to intercept: search calls go to the search hooks and all others go to the
 * action hooks. On entry, while the context reports suspended, the name (and for search the second
 * argument) becomes a NamingEvent that addLogEntry parks in per-thread state. On normal exit the
 * pending metric is popped, opened, recorded as a span and added as an indexed child in slot 0; on
 * exception it is popped and dropped. getMetaData declares the single indexed count that slot 0
 * feeds.
 */
package com.torrenex.agent.base.cassandra;

import com.torrenex.agent.base.flags.BaseInterceptor;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.interception.MetaData;
import com.torrenex.agent.base.interception.Span;
import com.torrenex.agent.base.interception2.ProbeContext;
import com.torrenex.agent.base.calltree.ProbeDescriptor;
import com.torrenex.agent.base.metrics.Metric;
import com.torrenex.agent.base.support.ProbeStateThreadLocal;
import com.torrenex.agent.base.util.InterceptionDefinition;

/**
 * One ProbeStateThreadLocal is shared by every hook of this instance, so the enter and exit hooks
 * running on the same thread meet in the same state.
 */
public class JndiInterceptor extends BaseInterceptor {
	private static final String CONTEXT = "javax/naming/Context";
	private static final String DIR_CONTEXT = "javax/naming/directory/DirContext";
	/**
	 * Index 0 serves twice: as the single enter-parameter index for non-search methods, and as the
	 * indexed-count slot declared in getMetaData, which is the 0 passed to createIndexedPayload in
	 * actionExit.
	 */
	private static final int ACTION = 0;
	/**
	 * Per-thread store that carries the NamingEvent built on enter to the exit or exception hook
	 * of the same call, so concurrent threads keep their events apart.
	 */
	private ProbeStateThreadLocal threadState = new ProbeStateThreadLocal();	
	public JndiInterceptor() {
		super(true);
	}
	/**
	 * Each method is identified by internal class name, method name and JVM descriptor, so every
	 * Name and String overload needs its own entry. Non-search entries name "action" and pass one
	 * argument index, matching the single name parameter of actionEnter. Search entries name
	 * "search" and pass two, matching the extra desc parameter of searchEnter.
	 */
	public InterceptionMethod[] getInterceptionMethods() {
		// The same access value is passed unchanged to every definition below.
		int access = 8512;
		int[] action = new int[] {ACTION};
		// Indices 0 and 1 take the first two arguments of a search call: a filter string for the
		// filter overloads, or the matching Attributes for the others. searchEnter logs either one
		// as [FILTER].
		int[] search = new int[] {0, 1};
		return new InterceptionMethod[] {
				/* Basic Javax.naming.Context methods */
				new InterceptionDefinition(CONTEXT, "lookup", "(Ljavax/naming/Name;)Ljava/lang/Object;", access)
						.setTargetMethodName("action")
						.setEnterParameterIndices(action)
				,new InterceptionDefinition(CONTEXT, "lookup", "(Ljava/lang/String;)Ljava/lang/Object;", access)
						.setTargetMethodName("action")
						.setEnterParameterIndices(action)
				,new InterceptionDefinition(CONTEXT, "lookupLink", "(Ljavax/naming/Name;)Ljava/lang/Object;", access)
						.setTargetMethodName("action")
						.setEnterParameterIndices(action)
				,new InterceptionDefinition(CONTEXT, "lookupLink", "(Ljava/lang/String;)Ljava/lang/Object;", access)
						.setTargetMethodName("action")
						.setEnterParameterIndices(action)
				,new InterceptionDefinition(CONTEXT, "bind", "(Ljavax/naming/Name;Ljava/lang/Object;)V", access)
						.setTargetMethodName("action")
						.setEnterParameterIndices(action)
				,new InterceptionDefinition(CONTEXT, "bind", "(Ljava/lang/String;Ljava/lang/Object;)V", access)
						.setTargetMethodName("action")
						.setEnterParameterIndices(action)
				,new InterceptionDefinition(CONTEXT, "rebind", "(Ljavax/naming/Name;Ljava/lang/Object;)V", access)
						.setTargetMethodName("action")
						.setEnterParameterIndices(action)
				,new InterceptionDefinition(CONTEXT, "rebind", "(Ljava/lang/String;Ljava/lang/Object;)V", access)
						.setTargetMethodName("action")
						.setEnterParameterIndices(action)
				,new InterceptionDefinition(CONTEXT, "unbind", "(Ljavax/naming/Name;)V", access)
						.setTargetMethodName("action")
						.setEnterParameterIndices(action)
				,new InterceptionDefinition(CONTEXT, "unbind", "(Ljava/lang/String;)V", access)
						.setTargetMethodName("action")
						.setEnterParameterIndices(action)
				,new InterceptionDefinition(CONTEXT, "rename", "(Ljavax/naming/Name;Ljavax/naming/Name;)V", access)
						.setTargetMethodName("action")
						.setEnterParameterIndices(action)
				,new InterceptionDefinition(CONTEXT, "rename", "(Ljava/lang/String;Ljava/lang/String;)V", access)
						.setTargetMethodName("action")
						.setEnterParameterIndices(action)
				,new InterceptionDefinition(CONTEXT, "list", "(Ljavax/naming/Name;)Ljavax/naming/NamingEnumeration;", access)
						.setTargetMethodName("action")
						.setEnterParameterIndices(action)
				,new InterceptionDefinition(CONTEXT, "list", "(Ljava/lang/String;)Ljavax/naming/NamingEnumeration;", access)
						.setTargetMethodName("action")
						.setEnterParameterIndices(action)
				,new InterceptionDefinition(CONTEXT, "listBindings", "(Ljavax/naming/Name;)Ljavax/naming/NamingEnumeration;", access)
						.setTargetMethodName("action")
						.setEnterParameterIndices(action)
				,new InterceptionDefinition(CONTEXT, "listBindings", "(Ljava/lang/String;)Ljavax/naming/NamingEnumeration;", access)
						.setTargetMethodName("action")
						.setEnterParameterIndices(action)
				,new InterceptionDefinition(CONTEXT, "destroySubcontext", "(Ljavax/naming/Name;)V", access)
						.setTargetMethodName("action")
						.setEnterParameterIndices(action)
				,new InterceptionDefinition(CONTEXT, "destroySubcontext", "(Ljava/lang/String;)V", access)
						.setTargetMethodName("action")
						.setEnterParameterIndices(action)
				,new InterceptionDefinition(CONTEXT, "createSubcontext", "(Ljavax/naming/Name;)Ljavax/naming/Context;", access)
						.setTargetMethodName("action")
						.setEnterParameterIndices(action)
				,new InterceptionDefinition(CONTEXT, "createSubcontext", "(Ljava/lang/String;)Ljavax/naming/Context;", access)
						.setTargetMethodName("action")
						.setEnterParameterIndices(action)
				
				/* Directory context methods */
				,new InterceptionDefinition(DIR_CONTEXT, "getAttributes", "(Ljavax/naming/Name;)Ljavax/naming/directory/Attributes;", access)
						.setTargetMethodName("action")
						.setEnterParameterIndices(action)
				,new InterceptionDefinition(DIR_CONTEXT, "getAttributes", "(Ljava/lang/String;)Ljavax/naming/directory/Attributes;", access)
						.setTargetMethodName("action")
						.setEnterParameterIndices(action)
				,new InterceptionDefinition(DIR_CONTEXT, "getAttributes", "(Ljavax/naming/Name;[Ljava/lang/String;)Ljavax/naming/directory/Attributes;", access)
						.setTargetMethodName("action")
						.setEnterParameterIndices(action)
				,new InterceptionDefinition(DIR_CONTEXT, "getAttributes", "(Ljava/lang/String;[Ljava/lang/String;)Ljavax/naming/directory/Attributes;", access)
						.setTargetMethodName("action")
						.setEnterParameterIndices(action)
				,new InterceptionDefinition(DIR_CONTEXT, "modifyAttributes", "(Ljavax/naming/Name;ILjavax/naming/directory/Attributes;)V", access)
						.setTargetMethodName("action")
						.setEnterParameterIndices(action)
				,new InterceptionDefinition(DIR_CONTEXT, "modifyAttributes", "(Ljava/lang/String;ILjavax/naming/directory/Attributes;)V", access)
						.setTargetMethodName("action")
						.setEnterParameterIndices(action)
				,new InterceptionDefinition(DIR_CONTEXT, "modifyAttributes", "(Ljavax/naming/Name;[Ljavax/naming/directory/ModificationItem;)V", access)
						.setTargetMethodName("action")
						.setEnterParameterIndices(action)
				,new InterceptionDefinition(DIR_CONTEXT, "modifyAttributes", "(Ljava/lang/String;[Ljavax/naming/directory/ModificationItem;)V", access)
						.setTargetMethodName("action")
						.setEnterParameterIndices(action)
				,new InterceptionDefinition(DIR_CONTEXT, "bind", "(Ljavax/naming/Name;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V", access)
						.setTargetMethodName("action")
						.setEnterParameterIndices(action)
				,new InterceptionDefinition(DIR_CONTEXT, "bind", "(Ljava/lang/String;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V", access)
						.setTargetMethodName("action")
						.setEnterParameterIndices(action)
				,new InterceptionDefinition(DIR_CONTEXT, "rebind", "(Ljavax/naming/Name;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V", access)
						.setTargetMethodName("action")
						.setEnterParameterIndices(action)
				,new InterceptionDefinition(DIR_CONTEXT, "rebind", "(Ljava/lang/String;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V", access)
						.setTargetMethodName("action")
						.setEnterParameterIndices(action)
				,new InterceptionDefinition(DIR_CONTEXT, "createSubcontext", "(Ljavax/naming/Name;Ljavax/naming/directory/Attributes;)Ljavax/naming/directory/DirContext;", access)
						.setTargetMethodName("action")
						.setEnterParameterIndices(action)
				,new InterceptionDefinition(DIR_CONTEXT, "createSubcontext", "(Ljava/lang/String;Ljavax/naming/directory/Attributes;)Ljavax/naming/directory/DirContext;", access)
						.setTargetMethodName("action")
						.setEnterParameterIndices(action)
				,new InterceptionDefinition(DIR_CONTEXT, "getSchema", "(Ljavax/naming/Name;)Ljavax/naming/directory/DirContext;", access)
						.setTargetMethodName("action")
						.setEnterParameterIndices(action)
				,new InterceptionDefinition(DIR_CONTEXT, "getSchema", "(Ljava/lang/String;)Ljavax/naming/directory/DirContext;", access)
						.setTargetMethodName("action")
						.setEnterParameterIndices(action)
				,new InterceptionDefinition(DIR_CONTEXT, "getSchemaClassDefinition", "(Ljavax/naming/Name;)Ljavax/naming/directory/DirContext;", access)
						.setTargetMethodName("action")
						.setEnterParameterIndices(action)
				,new InterceptionDefinition(DIR_CONTEXT, "getSchemaClassDefinition", "(Ljava/lang/String;)Ljavax/naming/directory/DirContext;", access)
						.setTargetMethodName("action")
						.setEnterParameterIndices(action)
				,new InterceptionDefinition(DIR_CONTEXT, "search", "(Ljavax/naming/Name;Ljavax/naming/directory/Attributes;[Ljava/lang/String;)Ljavax/naming/NamingEnumeration;", access)
						.setTargetMethodName("search")
						.setEnterParameterIndices(search)
				,new InterceptionDefinition(DIR_CONTEXT, "search", "(Ljava/lang/String;Ljavax/naming/directory/Attributes;[Ljava/lang/String;)Ljavax/naming/NamingEnumeration;", access)
						.setTargetMethodName("search")
						.setEnterParameterIndices(search)
				,new InterceptionDefinition(DIR_CONTEXT, "search", "(Ljavax/naming/Name;Ljavax/naming/directory/Attributes;)Ljavax/naming/NamingEnumeration;", access)
						.setTargetMethodName("search")
						.setEnterParameterIndices(search)
				,new InterceptionDefinition(DIR_CONTEXT, "search", "(Ljava/lang/String;Ljavax/naming/directory/Attributes;)Ljavax/naming/NamingEnumeration;", access)
						.setTargetMethodName("search")
						.setEnterParameterIndices(search)
				,new InterceptionDefinition(DIR_CONTEXT, "search", "(Ljavax/naming/Name;Ljava/lang/String;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;", access)
						.setTargetMethodName("search")
						.setEnterParameterIndices(search)
				,new InterceptionDefinition(DIR_CONTEXT, "search", "(Ljava/lang/String;Ljava/lang/String;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;", access)
						.setTargetMethodName("search")
						.setEnterParameterIndices(search)
				,new InterceptionDefinition(DIR_CONTEXT, "search", "(Ljavax/naming/Name;Ljava/lang/String;[Ljava/lang/Object;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;", access)
						.setTargetMethodName("search")
						.setEnterParameterIndices(search)
				,new InterceptionDefinition(DIR_CONTEXT, "search", "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;", access)
						.setTargetMethodName("search")
						.setEnterParameterIndices(search)
		};
	}
	@Override
	public MetaData getMetaData() {
		// The cast requires MetaData.create to return a ProbeDescriptor; any other type fails here
		// with ClassCastException.
		ProbeDescriptor md = (ProbeDescriptor) MetaData.create("JNDI")
				.setVisible(true)
				.setRequired(true)
				.setEditable(true);
		// Declares one count, Queries, over slot ACTION (0); actionExit feeds it by creating
		// indexed payloads at index 0.
		md.addIndexedCount("Queries", new int[] {ACTION}, "qu", true);
		// One label, matching the one index in the count above, so slot 0 is shown as Query.
		md.setValues(new String[] {
				"Query"
		});
		return md;
	}
	
	/* JNDI methods.*/

	public void actionEnter(Class cls, Object object, Object name) {
		// An event is built only while the context reports suspended; otherwise this call creates
		// no NamingEvent.
		if (contextImpl.isSuspended()) {
			// safeToString keeps a null or throwing name from escaping; for example a null name
			// logs "[NAME] <null>".
			addLogEntry("[NAME] "+safeToString(name));
		}
	}
	/**
	 * Completes the call begun on entry. The metric popped from the thread state is opened on the
	 * context, recorded as a span, and added as a child payload at index 0, the Queries slot. The
	 * cast to Span requires the popped metric to implement it.
	 */
	public void actionExit(Class cls) {
		Metric p = threadState.pop();
		// A null pop leaves the call unrecorded.
		if (p != null) {
			p.open(contextImpl);
			contextImpl.recordEvent((Span) p);
			contextImpl.addChild(contextImpl.createIndexedPayload(p, 0, null));
		}
	}
	/**
	 * Pops and discards the pending metric, so a failed call is not recorded and its event does
	 * not linger for the thread's next call.
	 */
	public void actionException(Throwable exception, Class cls) {
		threadState.pop();
	}
	/**
	 * Works like actionEnter but also logs the second argument. For example, name "ou=x" with
	 * filter "(cn=a)" gives "[NAME] ou=x [FILTER](cn=a)", with no space after [FILTER].
	 */
	public void searchEnter(Class cls, Object object, Object name, Object desc) {
		if (contextImpl.isSuspended()) {
			addLogEntry("[NAME] "+safeToString(name)
					+" [FILTER]"+safeToString(desc));
		}
	}
	/**
	 * Search calls reuse the action exit path, so their events land in the same Queries slot.
	 */
	public void searchExit(Class cls) {
		actionExit(cls);
	}
	/**
	 * Exceptions from search calls likewise go through the action exception path.
	 */
	public void searchException(Throwable exception, Class cls) {
		actionException(exception, cls);
	}

	/**
	 * Builds the event only when ts.enter() returns true, finishes it through
	 * ErrorReporter.finishMetric, then stores it in ts.probe. The cast requires threadState.get()
	 * to return a ThreadState.
	 */
	private void addLogEntry(String string) {
		ProbeStateThreadLocal.ThreadState ts = (ProbeStateThreadLocal.ThreadState) threadState.get();
		if (ts.enter()) {
			NamingEvent nev = new NamingEvent(contextImpl, string);
			ErrorReporter.finishMetric(contextImpl, nev);
			ts.probe = nev;
		}
	}

	/**
	 * Clients of this method {@code toString()} on various objects directly or indirectly, thus it 
	 * is not a safe operation. 
	 */
	private String safeToString(Object o) {
		// Catching Throwable turns any failure inside a user toString, errors included, into a
		// fixed placeholder instead of letting it escape into the intercepted application call.
		try {
			return (o == null) ? "<null>" : o.toString();
		}
		catch (Throwable t) {
			return "<exception in toString>";
		}
	}
	
	/* EVENT DEFINITIONS*/
	private static class NamingEvent extends Metric {
		/**
		 * Carries only the context and the log text passed to Metric; it adds no state of its own.
		 */
		public NamingEvent(ProbeContext contextImpl, String string) {
			super(contextImpl, string);
		}

		@Override
		public int getKind() {
			// Every naming event reports this same fixed kind.
			return -3;
		}
	}
}
