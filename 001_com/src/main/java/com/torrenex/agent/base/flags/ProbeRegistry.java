/*
 * Builds the agent's interceptor set and installs it in the runtime dispatcher. install has
 * createProbes fill a list of ProbeContexts, which goes to ErrorReporter's session, and return
 * those contexts plus extra ContextInterceptors; applyToRuntime then indexes all of them by id and
 * registers their interception methods. Probes from a provider class named by a system property
 * and from CustomProbeRegistry follow the built-in ones. Static counters hand out probe ids from
 * 1000, script names and order values; reset releases the flag bits of issued ids and restarts the
 * id and script counters.
 */
package com.torrenex.agent.base.flags;

import com.torrenex.agent.base.ProbeDispatcher2;
import com.torrenex.agent.base.interception.MetaDataAware;
import com.torrenex.agent.base.interception.Providers;
import com.torrenex.agent.base.cassandra.ClassLoaderInterceptor;
import com.torrenex.agent.base.cassandra.ExceptionInterceptor;
import com.torrenex.agent.base.cassandra.FileIoInterceptor;
import com.torrenex.agent.base.cassandra.FileIoTelemetry;
import com.torrenex.agent.base.cassandra.HBaseInterceptor;
import com.torrenex.agent.base.cassandra.JmsInterceptor;
import com.torrenex.agent.base.cassandra.JndiInterceptor;
import com.torrenex.agent.base.cassandra.MongoAsyncRecorder;
import com.torrenex.agent.base.cassandra.ProcessProbe;
import com.torrenex.agent.base.cassandra.RmiInterceptor;
import com.torrenex.agent.base.cassandra.SocketInterceptor;
import com.torrenex.agent.base.cassandra.UnclosedConnectionTracker;
import com.torrenex.agent.base.apachehttp.HttpClientTimingProbe;
import com.torrenex.agent.base.hook.jpa.query.HibernateBatchInstrumentation;
import com.torrenex.agent.base.hook.jpa.query.InstrumentationBase;
import com.torrenex.agent.base.hook.jpa.query.MockEntityManagerHooks;
import com.torrenex.agent.base.hook.jpa.query.OpenJpaHooks;
import com.torrenex.agent.base.hook.jpa.query.QueryInstrumentation;
import com.torrenex.agent.base.hook.jpa.query.StatementRecorder;
import com.torrenex.agent.base.script.resolver.ServletProbe;
import com.torrenex.agent.base.script.resolver.WebServiceTracer;
import com.torrenex.agent.base.calltree.ProbeDescriptor;
import com.torrenex.agent.base.probe.EmbeddedProbe;
import com.torrenex.agent.base.intercept.ScriptProbes;
import com.torrenex.agent.base.interception2.AbstractInterceptor;
import com.torrenex.agent.base.interception2.ContextInterceptor;
import com.torrenex.agent.base.interception2.DataRecorder;
import com.torrenex.agent.base.interception2.InterceptionHandler;
import com.torrenex.agent.base.interception2.ProbeContext;
import com.torrenex.agent.base.interceptor.ThreadTracker;
import com.torrenex.agent.base.cassandra.FileInterceptor;
import com.torrenex.agent.base.cassandra.GcInterceptor;
import com.torrenex.agent.base.interceptor.NamingInterceptor;
import com.torrenex.agent.base.interceptor.TimerTracker;
import com.torrenex.agent.base.interceptor.ExecutorInterceptor;
import com.torrenex.agent.base.probes.CustomProbeRegistry;
import com.torrenex.agent.base.trigger.TriggerRegistry;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.util.collections.primitive.Cache;
import com.torrenex.agent.base.util.collections.primitive.HashIdMap;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProbeRegistry 
{
	/**
	 * System property naming a Providers class that supplies extra probes.
	 */
	private static final String PROBE_PROVIDER_PROPERTY = "zendeno.probeProvider";
	private static final int FIRST_PROBE_ID = 1000;
	private static final int INITIAL_ORDER = 1;
	
	/**
	 * Next id from nextProbeId; reset releases bits for each id from FIRST_PROBE_ID up to this
	 * value, then restores it.
	 */
	public static int probeIdCounter = FIRST_PROBE_ID;
	private static int nextScriptId = 1;
	/**
	 * reset leaves this alone, so order values keep rising across resets.
	 */
	private static int nextOrder = INITIAL_ORDER; 

	/**
	 * Interceptors by id; applyToRuntime swaps in an extended copy and keeps earlier entries.
	 */
	public static Cache<AbstractInterceptor> interceptors = new HashIdMap<AbstractInterceptor>();

	/**
	 * contexts is filled as a side effect of createProbes; the returned list, which also holds the
	 * extra hooks, goes to the runtime.
	 */
	public static void install()
	{
		List<ProbeContext> contexts = new ArrayList<ProbeContext>();
		List<AbstractInterceptor> probes = createProbes(contexts);
		ErrorReporter.getSession().setProbes(contexts);
		applyToRuntime(probes);
	}

	/**
	 * The same jdbc, http, servlet and tracker instances feed both a ProbeContext and one or more
	 * ContextInterceptors below.
	 */
	public static List<AbstractInterceptor> createProbes(List<ProbeContext> contexts) 
	{
		StatementRecorder jdbc = new StatementRecorder(true);
		RmiInterceptor rmi = new RmiInterceptor();
		HttpClientTimingProbe http = new HttpClientTimingProbe();
		WebServiceTracer service = new WebServiceTracer(true, http);
		ServletProbe servlet = new ServletProbe();
		ThreadTracker eventTracker = new ThreadTracker();
		TimerTracker timerTracker = new TimerTracker();

		// Kept in variables because later hooks name these three contexts as their target.
		ProbeContext jdbcContext = new ProbeContext("builtin.PersistenceProbe", DataRecorder.class, jdbc, -14);
		ProbeContext httpContext = new ProbeContext("builtin.HttpServerProbe", DataRecorder.class, servlet, -4);
		ProbeContext clientContext = new ProbeContext("builtin.HttpClientProbe", DataRecorder.class, http, -21);
		
		contexts.add(jdbcContext);
		contexts.add(new ProbeContext("builtin.JdbcProbe", DataRecorder.class, new UnclosedConnectionTracker(jdbc), -1));
		contexts.add(new ProbeContext("builtin.JmsProbe", DataRecorder.class, new JmsInterceptor(), -2));
		contexts.add(new ProbeContext("builtin.JndiProbe", DataRecorder.class, new JndiInterceptor(), -3));
		contexts.add(clientContext);
		contexts.add(httpContext);
		contexts.add(new ProbeContext("builtin.RmiProbe", DataRecorder.class, rmi, -32));
		contexts.add(new ProbeContext("builtin.WsProbe", DataRecorder.class, service, -33));
		contexts.add(new ProbeContext("builtin.FileProbe", DataRecorder.class, new FileIoInterceptor(), -10));
		contexts.add(new ProbeContext("builtin.SocketProbe", DataRecorder.class, new SocketInterceptor(), -11));
		contexts.add(new ProbeContext("builtin.ProcessProbe", DataRecorder.class, new ProcessProbe(), -12));
		contexts.add(new ProbeContext("builtin.ClassLoaderProbe", DataRecorder.class, ClassLoaderInterceptor.getInstance(), -5));
		contexts.add(new ProbeContext("builtin.ExceptionProbe", DataRecorder.class, new ExceptionInterceptor(), -19));
		contexts.add(new ProbeContext("builtin.MongoDbProbe", DataRecorder.class, new MongoAsyncRecorder(), -35));
		contexts.add(new ProbeContext("builtin.CassandraProbe", DataRecorder.class, new FileIoTelemetry(), -36));
		contexts.add(new ProbeContext("builtin.HbaseProbe", DataRecorder.class, new HBaseInterceptor(), -37));

		// install receives the same rmi, service, http, servlet and tracker instances used
		// elsewhere here.
		ExecutorInterceptor dispatcher = ExecutorInterceptor.install(rmi, service, http, servlet, eventTracker, timerTracker);
		contexts.add(new ProbeContext("builtin.TrackingInterceptor", DataRecorder.class, dispatcher, -9, true));
		contexts.add(new ProbeContext("builtin.EmbeddedProbe", DataRecorder.class, new EmbeddedProbe(), -40, true));
		
		// result starts with every context so far, since a ProbeContext is itself an interceptor;
		// contexts added later must go into both lists, as the code below does.
		List<AbstractInterceptor> result = new ArrayList<AbstractInterceptor>(contexts);
		result.add(new ContextInterceptor(dispatcher.getWrapperTracker(), -44));
		result.add(new ContextInterceptor(eventTracker, -34));
		result.add(new ContextInterceptor(new NamingInterceptor(), -38));
		result.add(new ContextInterceptor(timerTracker, -6));		
		result.add(new ContextInterceptor(TriggerRegistry.tracker, -7));
		result.add(new ContextInterceptor(new GcInterceptor(), -39));
		result.add(new ContextInterceptor(new FileInterceptor(), -42));
		result.add(new ContextInterceptor(ScriptProbes.DEFAULT_CHAIN, -43));

		result.add(new ContextInterceptor(servlet.getDelegate(), httpContext, -20));
		
		result.add(new ContextInterceptor(http.getUrlTracker(), clientContext, -22));
		result.add(new ContextInterceptor(http.getClientTracker(), clientContext, -23));

		// Boolean.getBoolean is true only when the property equals "true" ignoring case; the flag
		// goes to all five persistence hooks.
		boolean persistenceQueryMode = Boolean.getBoolean("zendeno.persistenceQueryMode");
		result.add(new ContextInterceptor(new InstrumentationBase(jdbc, persistenceQueryMode), jdbcContext, -14));
		result.add(new ContextInterceptor(new HibernateBatchInstrumentation(jdbc, persistenceQueryMode), jdbcContext, -15));
		result.add(new ContextInterceptor(new QueryInstrumentation(jdbc, persistenceQueryMode), jdbcContext, -16));
		result.add(new ContextInterceptor(new OpenJpaHooks(jdbc, persistenceQueryMode), jdbcContext, -17));
		result.add(new ContextInterceptor(new MockEntityManagerHooks(jdbc, persistenceQueryMode), jdbcContext, -18));

		// Covers only interceptors in result so far; custom and loaded probes added after this
		// line are not passed to it.
		AbstractInterceptor.probeAll(result, "com.torrenex.agent.base.callee.");

		registerCustomProbes(contexts, result);

		for (ProbeContext context: CustomProbeRegistry.loadProbes()) {
			contexts.add(context);
			result.add(context);
		}

		return result;
	}

	/**
	 * Any failure, from class loading to registration, is printed and swallowed so the built-in
	 * probes still install; providers registered before the failure stay in both lists.
	 */
	private static void registerCustomProbes(List<ProbeContext> contexts, List<AbstractInterceptor> result) 
	{
		String providerClass = System.getProperty(PROBE_PROVIDER_PROPERTY);
		try {
			if (providerClass != null) {
				// Loads and instantiates the class via the system class loader inside
				// doPrivileged; run delegates to load, and its checked exceptions arrive wrapped
				// in PrivilegedActionException, which the catch handles.
				MetaDataAware[] providers = AccessController.doPrivileged(new PrivilegedExceptionAction<MetaDataAware[]>() {
					public MetaDataAware[] load() throws ClassNotFoundException, IllegalAccessException, InstantiationException 
					{
						Providers probeProviders = (Providers)Class.forName(providerClass, true, ClassLoader.getSystemClassLoader()).newInstance();
						
						return probeProviders.getProviders();
					}
					public MetaDataAware[] run() throws Exception {
						return load();
					}
				});
				for (MetaDataAware provider: providers) {
					System.err.println("ZendeNo> Registering probe " + provider.getClass().getName());
					// Each provider takes the next order value, so array order is kept.
					int order = nextCustomOrder();
					ProbeContext context = new ProbeContext(provider.getClass().getName(), DataRecorder.class, provider, order);
					context.getDataRecorder().setCustom(true);
					contexts.add(context);
					result.add(context);
					context.getDataRecorder().setName(context.getName());
				}
			}
		} catch (Throwable t) {
			System.err.println("ZendeNo> Error: could not register custom interceptors");
			System.err.println("ZendeNo> " + t);
			t.printStackTrace();
		}
	}

	/**
	 * Releases bits for ids 1000 to probeIdCounter-1, e.g. 1000 to 1002 after three nextProbeId
	 * calls; interceptors and nextOrder are left unchanged.
	 */
	public static void reset()
	{
		ScriptProbes.DEFAULT_CHAIN.reset();
		ErrorReporter.getSession().clear();
		for (int i = FIRST_PROBE_ID; i < probeIdCounter; ++i)
			FlagMapping.releaseBit(i);
		probeIdCounter = FIRST_PROBE_ID;
		nextScriptId = 1;
	}

	/**
	 * Ignores probes without metadata; hotspot probes take the next order value, others
	 * Integer.MAX_VALUE. The context goes to the session and descriptors are refreshed;
	 * applyToRuntime is not called here.
	 */
	public static void registerScriptProbe(MetaDataAware probe, String displayName)
	{
		ProbeDescriptor meta = (ProbeDescriptor)probe.getMetaData();
		if (meta != null) {
			int order = meta.getHotspot() ? nextCustomOrder() : Integer.MAX_VALUE;
			ProbeContext context = new ProbeContext(displayName, DataRecorder.class, probe, order);
			context.getDataRecorder().setCustom(true);
			ErrorReporter.getSession().addProbe(context);
			context.getDataRecorder().setName(context.getName());
			ErrorReporter.refreshDescriptors();
		}
	}

	public static int nextCustomOrder()
	{
		// Post-increment: the first call returns 1.
		return nextOrder++;
	}

	public static int nextProbeId() 
	{
		// The first call returns 1000.
		return probeIdCounter++;
	}
	
	public static String nextScriptName()
	{
		// Gives script.1, script.2 and so on; reset restarts at script.1.
		return "script." + (nextScriptId++);
	}

	public static InterceptionHandler findProbe(int id) 
	{
		return interceptors.get(id);
	}

	/**
	 * Adds each probe to a copy of the map, a later probe replacing an earlier one with the same
	 * id, and turns each interception method that does not capture a return value into a
	 * definition bound to the probe id; all are registered in one call after the swap.
	 */
	public static void applyToRuntime(Collection<AbstractInterceptor> probes) 
	{
		Cache<AbstractInterceptor> newMap = new HashIdMap<AbstractInterceptor>(interceptors);			
		List<InterceptionDefinition> defs = new ArrayList<InterceptionDefinition>();			

		for (AbstractInterceptor probe: probes) {
			newMap.put(probe.getId(), probe);

			com.torrenex.agent.base.interception.InterceptionMethod[] probeDefs = probe.getInterceptionMethods();
			if (probeDefs != null) {
				for (com.torrenex.agent.base.interception.InterceptionMethod def: probeDefs) {
					// Definitions already of this type are changed in place; others are wrapped in
					// a new normalized one.
					InterceptionDefinition myDef = (def instanceof InterceptionDefinition) ? (InterceptionDefinition)def : 
						new InterceptionDefinition(def.getClassName(), def.getMethodName(), def.getMethodSignature(), 0).normalize();

					if (!myDef.capturesReturnValue()) {
						// Without a callee class, the probe's callee name under the callee package
						// is used in slash form, e.g. a.b.C becomes a/b/C.
						if (myDef.getCalleeClassName() == null) {
							String className = probe.calleeName("com.torrenex.agent.base.callee.").replace('.', '/');
							myDef.setClassName(className);
						}
						myDef.setInterceptorId(probe.getId());
						if (myDef.getDisplayName() == null)
							myDef.setDisplayName("*");
						defs.add(myDef);
					}
				}
			}
		}

		interceptors = newMap;
		ProbeDispatcher2.registerFields(defs.toArray(new InterceptionDefinition[0]), true);
	}
}
