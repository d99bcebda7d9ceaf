/*
 * Builds the agent's built-in interceptors from a feature set, assigns each one's interception
 * methods to a generated callee class, and dispatches enter, exit and exception calls from
 * instrumented code to the interceptor found by its id. registerProbes drives setup:
 * addProbeContexts builds the lists, probeAll runs over them, custom probes are appended, and
 * registerProbeInterceptions publishes the id cache. The three __ejt_i methods read that cache and
 * run only while probeRecording is true. They use the cache that registerProbes sets, so
 * registration has to happen before recording is switched on.
 */
package com.torrenex.agent.callee;

import com.torrenex.agent.AgentConstants;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.config.ConfigKeys;
import com.torrenex.agent.base.cassandra.FileIoInterceptor;
import com.torrenex.agent.base.cassandra.HBaseInterceptor;
import com.torrenex.agent.base.cassandra.JmsInterceptor;
import com.torrenex.agent.base.cassandra.JndiInterceptor;
import com.torrenex.agent.base.cassandra.RmiInterceptor;
import com.torrenex.agent.base.hook.jpa.query.HibernateBatchInstrumentation;
import com.torrenex.agent.base.hook.jpa.query.InstrumentationBase;
import com.torrenex.agent.base.hook.jpa.query.MockEntityManagerHooks;
import com.torrenex.agent.base.hook.jpa.query.OpenJpaHooks;
import com.torrenex.agent.base.hook.jpa.query.QueryInstrumentation;
import com.torrenex.agent.base.hook.jpa.query.StatementRecorder;
import com.torrenex.agent.base.script.resolver.WebServiceTracer;
import com.torrenex.agent.base.interceptor.MBeanServerInterceptor;
import com.torrenex.agent.base.interceptor.RemoteContextInterceptor;
import com.torrenex.agent.base.interception2.AbstractInterceptor;
import com.torrenex.agent.base.interception2.ContextInterceptor;
import com.torrenex.agent.base.interception2.InterceptionHandler;
import com.torrenex.agent.base.interception2.ProbeContext;
import com.torrenex.agent.base.support.InstrumentationState;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.util.collections.primitive.HashIdMap;
import com.torrenex.agent.base.probes.CustomProbeRegistry;
import com.torrenex.agent.base.util.collections.primitive.Cache;
import com.torrenex.agent.profiler.AgentFeature;
import com.torrenex.agent.profiler.AgentFeature.FeatureSet;
import com.torrenex.agent.probe.DefaultErrorHandler;
import com.torrenex.agent.probe.EntryContainer;
import com.torrenex.agent.probe.EntryFactory;
import com.torrenex.agent.probe.NullReporter;
import com.torrenex.agent.probe.ProbeRecorder;
import com.torrenex.agent.probe.RmiProbe;
import com.torrenex.agent.instrumentation.metrics.HttpProbe;
import com.torrenex.agent.instrumentation.metrics.JdbcProbe;
import com.torrenex.agent.instrumentation.metrics.LogProbe;
import com.torrenex.agent.instrumentation.metrics.OperationMetrics;
import com.torrenex.agent.instrumentation.metrics.StatementProbe;
import com.torrenex.agent.instrumentation.metrics.WebTransactionTracer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TorrenexProbeCallee {
    
    /**
     * Passed to probeAll and to calleeName to form the names of the generated callee classes.
     */
    public static final String TORRENEX_TARGET_PREFIX = "com.torrenex.agent.callee.";
    
    /**
     * Whether intercepted calls are passed on to the registered interceptors.
     */
    private static volatile boolean probeRecording = false;

    /**
     * Holds only the contexts collected in the probes list of the last registerProbes call,
     * including custom probes. Contexts added only to the interceptor list are not in it.
     */
    private static ProbeContext[] probeContexts;

    /**
     * Replaced as a whole by registerProbeInterceptions, never changed in place. Being volatile,
     * the new map becomes visible to dispatching threads as soon as it is assigned.
     */
    private static volatile Cache<AbstractInterceptor> idToInstrumentationTarget;

    /**
     * Returns the stored array itself, and null until registerProbes has run.
     */
    public static ProbeContext[] getProbeContexts() {
        return probeContexts;
    }

    /**
     * When false, each of the three __ejt_i methods returns at once without looking up an
     * interceptor.
     */
    public static void setProbeRecording(boolean probeRecording) {
        TorrenexProbeCallee.probeRecording = probeRecording;
    }

    /**
     * Called at a method entry. It delegates to the respective interceptor depending on the interceptorId.
     */
    public static void __ejt_i_enter(int interceptorId, Class origin, String execClass, String methodName,
            String signature, Object instance, Object[] args) {
        // The flag is checked first, so with recording off a call costs one volatile read.
        if (probeRecording) {
            // An id with no registered interceptor yields null, and the call is then silently
            // ignored.
            InterceptionHandler interceptor = TorrenexProbeCallee.idToInstrumentationTarget.get(interceptorId);
            if (interceptor != null) {
                try {
                    interceptor.onEnter(instance, origin, execClass, methodName, signature, args);
                } catch (Throwable t) {
                    // Interceptor failures are logged and swallowed so that the instrumented
                    // method runs on normally.
                    AgentConstants.logError(t);
                }
            }
        }
    }

    /**
     * Same flag check, lookup and error handling as __ejt_i_enter, for a normal return; arg is
     * handed to onExit.
     */
    public static void __ejt_i_exit(Object arg, int interceptorId, Class origin, String execClass, String methodName,
            String signature) {

        if (probeRecording) {

            InterceptionHandler interceptor = TorrenexProbeCallee.idToInstrumentationTarget
                    .get(interceptorId);
            if (interceptor != null) {
                try {
                    interceptor.onExit(origin, execClass, methodName, signature, arg);
                } catch (Throwable t) {
                    AgentConstants.logError(t);
                }
            }
        }

    }

    /**
     * Here the catch variable is t2, because the parameter is already named t and Java forbids
     * redeclaring it in the catch clause.
     */
    public static void __ejt_i_exception(Throwable t, int interceptorId, Class origin, String execClass,
            String methodName, String signature) {
        if (probeRecording) {

            InterceptionHandler interceptor = TorrenexProbeCallee.idToInstrumentationTarget
                    .get(interceptorId);
            if (interceptor != null) {
                try {
                    interceptor.onExceptionExit(origin, execClass, methodName, signature, t);
                } catch (Throwable t2) {
                    AgentConstants.logError(t2);
                }
            }
        }

    }    

    /**
     * Fills two lists: probeContexts, the caller's list, which is changed in place, and the
     * returned list of all interceptors. With only JDBC and HTTP enabled, probeContexts ends as
     * JdbcProbe, FileProbe, HttpClientProbe. The result ends as JdbcProbe, FileProbe,
     * HttpClientProbe, the URL tracker, the client tracker and WsProbe, six entries in all.
     */
    public static List<AbstractInterceptor> addProbeContexts(List<ProbeContext> probeContexts,
            FeatureSet featureSet) {
        // Only the remote EJB interceptor uses this handler.
        DefaultErrorHandler ignoreError = new DefaultErrorHandler();
        // One recorder is shared by the persistence probe, the JDBC probe and every JPA hook
        // interceptor, so all of them record into the same place.
        StatementRecorder statementRecorder = new StatementRecorder(false);
        // Built even when PERSISTENCE is off, but then it is neither added nor used by any hook.
        ProbeContext persistenceProbe = new ProbeContext(
                "builtin.PersistenceProbe", ProbeRecorder.class, statementRecorder, -14);
        if (featureSet.isEnabled(AgentFeature.PERSISTENCE)) {
            probeContexts.add(persistenceProbe);
        }
        if (featureSet.isEnabled(AgentFeature.JDBC)) {
            probeContexts.add(new ProbeContext(
                    "builtin.JdbcProbe", ProbeRecorder.class, new JdbcProbe(statementRecorder), -1));
        }
        if (featureSet.isEnabled(AgentFeature.MONGO_DB)) {
            probeContexts.add(new ProbeContext(
                    "builtin.MongoDbProbe", ProbeRecorder.class, new OperationMetrics(), -35));
        }
        if (featureSet.isEnabled(AgentFeature.CASSANDRA)) {
            probeContexts.add(new ProbeContext(
                    "builtin.CassandraProbe", ProbeRecorder.class, new StatementProbe(), -36));
        }
        if (featureSet.isEnabled(AgentFeature.HBASE)) {
            probeContexts.add(new ProbeContext(
                    "builtin.HbaseProbe", ProbeRecorder.class, new HBaseInterceptor(false), -37));
        }
        // A copy taken at this point, so contexts added to probeContexts later do not appear here
        // by themselves. That is why the file, RMI and HTTP client contexts are added to both
        // lists explicitly.
        List<AbstractInterceptor> result = new ArrayList<AbstractInterceptor>(probeContexts);
        if (featureSet.isEnabled(AgentFeature.REMOTE_EJB)) {
            result.add(new ContextInterceptor(new RemoteContextInterceptor("__ejt.pcs").setInterceptorRecorder(ignoreError).tracking(true, new boolean[1], 0), -34));
        }
        if (featureSet.isEnabled(AgentFeature.MBEAN)) {
            result.add(new NullReporter(new MBeanServerInterceptor(false), -39));
        }
        // Each JPA hook needs PERSISTENCE plus its own feature, except MockEntityManagerHooks,
        // which is added whenever PERSISTENCE is on. All of them share persistenceProbe as their
        // context.
        if (featureSet.isEnabled(AgentFeature.PERSISTENCE)) {
            if (featureSet.isEnabled(AgentFeature.HIBERNATE_3)) {
                result.add(new ContextInterceptor(new InstrumentationBase(statementRecorder, true), persistenceProbe, -14));
            }
            if (featureSet.isEnabled(AgentFeature.HIBERNATE_4)) {
                result.add(new ContextInterceptor(new HibernateBatchInstrumentation(statementRecorder, true), persistenceProbe, -15));
            }
            if (featureSet.isEnabled(AgentFeature.ECLIPSE_LINK)) {
                result.add(new ContextInterceptor(new QueryInstrumentation(statementRecorder, true), persistenceProbe, -16));
            }
            if (featureSet.isEnabled(AgentFeature.OPEN_JPA)) {
                result.add(new ContextInterceptor(new OpenJpaHooks(statementRecorder, true), persistenceProbe, -17));
            }
            result.add(new ContextInterceptor(new MockEntityManagerHooks(statementRecorder, true), persistenceProbe, -18));
        }
        if (featureSet.isEnabled(AgentFeature.LOGGING)) {
            result.add(new NullReporter(new LogProbe(), NullReporter.defaultLevel));
        }
        if (featureSet.isEnabled(AgentFeature.SERVLET)) {
            // The HTTP server, JMS, JNDI and web service contexts go only into the returned list,
            // not into probeContexts, so getProbeContexts does not return them.
            result.add(new ProbeContext(
                    "builtin.HttpServerProbe", ProbeRecorder.class, WebTransactionTracer.getInstance(), -4));
        }
        if (featureSet.isEnabled(AgentFeature.JMS)) {
            result.add(new ProbeContext(
                    "builtin.JmsProbe", ProbeRecorder.class, new JmsInterceptor(), -2));
        }
        if (featureSet.isEnabled(AgentFeature.JNDI)) {
            result.add(new ProbeContext(
                    "builtin.JndiProbe", ProbeRecorder.class, new JndiInterceptor(), -3));
        }
        // File I/O has no feature of its own, as in the native start's registry. In both lists, as the RMI
        // context below: the group config's probe settings switch its recording.
        ProbeContext fileProbeContext = new ProbeContext(
                "builtin.FileProbe", ProbeRecorder.class, new FileIoInterceptor(), -10);
        // Added whatever the feature set holds; no flag is checked.
        probeContexts.add(fileProbeContext);
        result.add(fileProbeContext);
        if (featureSet.isEnabled(AgentFeature.RMI)) {
            // Configured before it is wrapped, so the context below receives an interceptor that
            // already has its settings.
            RmiInterceptor rmiInterceptor = new RmiInterceptor(RmiProbe.getInstance(), -259487595);
            // the RMI probe's default settings (client and server calls recorded), as the native start gives them
            rmiInterceptor.setConfiguration(ConfigKeys.createProbe("builtin.RmiProbe"), InstrumentationState.ENABLED, true);
            // remote tracking with updates possible: a call sends its call site to a monitored RMI server
            ProbeContext rmiProbeContext = new ProbeContext(
                    "builtin.RmiProbe", ProbeRecorder.class, rmiInterceptor.tracking(true, new boolean[] {true}, 0), -32);
            // In both lists, as the HTTP client context below: the group config's probe settings reach it.
            probeContexts.add(rmiProbeContext);
            result.add(rmiProbeContext);
        }
        if (featureSet.isEnabled(AgentFeature.HTTP)) {
            HttpProbe httpProbe = new HttpProbe();
            // Called only for its effect on httpProbe. Its return value is not used, unlike the
            // inline tracking calls elsewhere.
            httpProbe.tracking(true, new boolean[1], 0);
            ProbeContext httpClientProbeContext = new ProbeContext("builtin.HttpClientProbe", ProbeRecorder.class, httpProbe, -21);
            probeContexts.add(httpClientProbeContext);
            result.add(httpClientProbeContext);
            // The URL and client trackers come from the same httpProbe and share the HTTP client
            // context, so all three work on one probe.
            result.add(new ContextInterceptor(httpProbe.getUrlTracker(), httpClientProbeContext, -22));
            result.add(new ContextInterceptor(httpProbe.getClientTracker(), httpClientProbeContext, -23));
            // The web service tracer is given the same httpProbe instance used by the HTTP client
            // context.
            result.add(new ProbeContext(
                    "builtin.WsProbe", ProbeRecorder.class, new WebServiceTracer(false, httpProbe).tracking(true, new boolean[1], 0), -33));
        }
        
        return result;
    }

    /**
     * Each call starts from a fresh probes list, so earlier contexts are not carried over. The
     * given entryFactories list, however, is only appended to.
     */
    public static List<InterceptionDefinition> registerProbes(
            FeatureSet featureSet, List<EntryFactory> entryFactories) {
        List<ProbeContext> probes = new ArrayList<ProbeContext>();
        List<AbstractInterceptor> instrumentationTargets = TorrenexProbeCallee
                .addProbeContexts(probes, featureSet);
        // Runs over the built-in interceptors only, because the custom probes are appended after
        // it.
        AbstractInterceptor.probeAll(instrumentationTargets, TORRENEX_TARGET_PREFIX);
        // the custom probes (@ProfiledType classes on the class path) after probeAll, as in ProbeRegistry.install:
        // their callee classes are generated
        for (ProbeContext context : CustomProbeRegistry.loadProbes(ProbeRecorder.class)) {
            probes.add(context);
            instrumentationTargets.add(context);
        }
        // Replaces the previous array and now includes the custom probes just appended.
        probeContexts = probes.toArray(new ProbeContext[0]);
        // Passes the complete list, built-in and custom, so custom probes also get interception
        // definitions and id entries.
        return registerProbeInterceptions(instrumentationTargets, entryFactories);
    }

    /**
     * For each target, registers it under its id, then turns each of its interception methods into
     * a definition aimed at the target's callee class. The new map is published only after the
     * loop.
     */
    private static List<InterceptionDefinition> registerProbeInterceptions(
            Collection<AbstractInterceptor> instrumentationTargets, List<EntryFactory> entryFactories) {
        Cache<AbstractInterceptor> idMap = new HashIdMap<AbstractInterceptor>();
        List<InterceptionDefinition> result = new ArrayList<InterceptionDefinition>();
        for (AbstractInterceptor instrumentationTarget : instrumentationTargets) {
            idMap.put(
                    instrumentationTarget.getId(), instrumentationTarget);
            InterceptionMethod[] interceptionMethods = instrumentationTarget
                    .getInterceptionMethods();
            // A target with no interception methods still goes into the id map and still has its
            // entries collected below.
            if (interceptionMethods != null) {
                for (InterceptionMethod interceptionMethod : interceptionMethods) {
                    InterceptionDefinition interception;
                    if (interceptionMethod instanceof InterceptionDefinition) {
                        // An existing InterceptionDefinition is reused and its class name, id and
                        // target are overwritten below.
                        interception = (InterceptionDefinition) interceptionMethod;
                    } else {
                        interception = new InterceptionDefinition(interceptionMethod.getClassName(),
                                interceptionMethod.getMethodName(), interceptionMethod.getMethodSignature(), 0).normalize();
                    }
                    // Dots become slashes to give the internal class-name form, so "p.q.Callee"
                    // becomes "p/q/Callee".
                    interception.setClassName(instrumentationTarget
                            .calleeName(TorrenexProbeCallee.TORRENEX_TARGET_PREFIX).replace('.', '/'));
                    // The definition gets the same id the target was stored under in idMap, which
                    // links the instrumented call site to the __ejt_i dispatch lookup.
                    interception.setInterceptorId(instrumentationTarget.getId());
                    interception.setInstrumentationTarget(instrumentationTarget);
                    result.add(interception);
                }
            }
            // Only interceptors that are EntryContainers contribute entries, and these are
            // appended to the caller's list.
            if (instrumentationTarget.getInterceptor() instanceof EntryContainer) {
                entryFactories.addAll(((EntryContainer) instrumentationTarget.getInterceptor()).getEntries());
            }
        }
        // Assigned only after idMap is fully built, so dispatching threads see either the old map
        // or the complete new one.
        idToInstrumentationTarget = idMap;
        return result;
    }
}
