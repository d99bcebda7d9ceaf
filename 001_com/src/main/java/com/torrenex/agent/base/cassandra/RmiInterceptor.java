/*
 * Traces Java RMI calls by hooking the JDK's RMI transport classes StreamRemoteCall, UnicastRef,
 * UnicastServerRef and TCPConnection, as listed in getInterceptionMethods. Each thread keeps a
 * stack of pending call states. A client call pushes a ClientCallState, which later hooks fill
 * with the connection and with the id of a call-site marker written through a wrapped output
 * stream. A server dispatch pushes a ServerCallState, whose wrapped input stream yields that
 * marker so a split node can be entered. Stream wrapping replaces StreamRemoteCall's private in
 * and out fields through reflection handles cached in static probes. The after hooks pop the
 * state, record any call site and release the split. Recording flags come from RmiConfig through
 * setConfiguration.
 */
package com.torrenex.agent.base.cassandra;

import com.torrenex.agent.base.AgentBridge;
import com.torrenex.agent.base.ScriptSplitHooks;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.interception.MetaData;
import com.torrenex.agent.base.flags.BaseConfig;
import com.torrenex.agent.base.flags.BaseInterceptor;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.calltree.MetricKey;
import com.torrenex.agent.base.calltree.ProbeDescriptor;
import com.torrenex.agent.base.interception2.ProbeContext;
import com.torrenex.agent.base.metrics.Metric;
import com.torrenex.agent.base.support.ClassDefiner;
import com.torrenex.agent.base.support.InstrumentationException;
import com.torrenex.agent.base.support.InstrumentationState;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.util.collections.primitive.NameList;
import com.torrenex.agent.base.util.reflect.FieldHandle;
import com.torrenex.agent.base.util.reflect.ReflectionUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PushbackInputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.rmi.MarshalException;
import java.rmi.Remote;

import sun.rmi.transport.Connection;
import sun.rmi.transport.TorrenexConnectionInputStream;
import sun.rmi.transport.TorrenexConnectionOutputStream;
import sun.rmi.transport.StreamRemoteCall;
import sun.rmi.transport.tcp.TCPConnection;

/**
 * Intercepts Java RMI calls for tracing.
 */
public class RmiInterceptor extends BaseInterceptor
{
    public static final int CONFIG_HASH = -259487595;

    public static final String UNICAST_REF_CLASS = "sun/rmi/server/UnicastRef";

    private static final int CLIENT_INDEX = 0;

    private static final int SERVER_INDEX = 1;

    private static final String STREAM_CALL_CLASS = "sun/rmi/transport/StreamRemoteCall";

    private static final String UNICAST_SERVER_REF_CLASS = "sun/rmi/server/UnicastServerRef";

    private static final String TCP_CONNECTION_CLASS = "sun/rmi/transport/tcp/TCPConnection";

    /**
     * Passed to each wrapped input and output stream this instance creates.
     */
    private static final int DEFAULT_CONNECTION_ID = 0xffffffe8;

    public static final String INVOKE_METHOD = "invoke";

    public static final String CLIENT_CALLS_METRIC = "Client Calls";

    public static final String SERVER_CALLS_METRIC = "Server Calls";

    public static final String AVERAGE_CLIENT_DURATION_METRIC = "Average Client Call Duration";

    public static final String AVERAGE_SERVER_DURATION_METRIC = "Average Server Call Duration";

    public static final String CLIENT_CALL_TYPE = "Client Call";

    public static final String SERVER_CALL_TYPE = "Server Call";

    /**
     * Gives every thread its own state object bound to this interceptor, so pending call stacks
     * are kept per thread and per interceptor.
     */
    private final ThreadLocal<ThreadState> threadState = new ThreadLocal<ThreadState>()
    {
        @Override
        protected ThreadState initialValue()
        {
            return new ThreadState(RmiInterceptor.this);
        }
    };

    /**
     * False until setConfiguration applies an RmiConfig, even though RmiConfig itself defaults to
     * true.
     */
    private boolean recordClient;

    private boolean recordServer;

    private boolean split;

    private AddressFormat splitType;

    /**
     * Shared by all instances. If two threads race, each may build its own probe and the last
     * write is kept; both probes look up the same fields.
     */
    private static volatile TcpProbe tcpProbeCache;

    private static volatile StreamProbe streamProbeCache;

    /**
     * Told when a server call site begins and ends; the default constructor uses a
     * CallSiteTracker.
     */
    private final CallSiteListener payloadListener;

    private final int connectionId;

    /**
     * Filled lazily by initClassRefs and checked only for null.
     */
    private Class outputStreamClass;

    private Class inputStreamClass;

    public RmiInterceptor()
    {
        super(true);
        recordClient = false;
        recordServer = false;
        split = true;
        splitType = RmiConfig.DEFAULT_SPLIT_TYPE;
        payloadListener = new CallSiteTracker();
        connectionId = DEFAULT_CONNECTION_ID;
    }

    /**
     * Lets the caller supply its own server call-site listener and the connection id passed to
     * wrapped streams.
     */
    public RmiInterceptor(final CallSiteListener payloadListener, final int connectionId)
    {
        super(false);
        recordClient = false;
        recordServer = false;
        split = true;
        splitType = RmiConfig.DEFAULT_SPLIT_TYPE;
        this.payloadListener = payloadListener;
        this.connectionId = connectionId;
    }

    /**
     * Each definition names a JDK class, method and descriptor. setEnterParameterIndices chooses
     * which target parameters are handed on. For the StreamRemoteCall constructor, {0, 2} names
     * the Connection and the int of the descriptor, and for UnicastRef.invoke, {0, 1} names the
     * Remote and the Method.
     */
    public InterceptionMethod[] getInterceptionMethods()
    {
        return new InterceptionMethod[] { new InterceptionDefinition(STREAM_CALL_CLASS, "<init>",
                "(Lsun/rmi/transport/Connection;Ljava/rmi/server/ObjID;IJ)V",
                6144).setTargetMethodName("init")
                .setEnterParameterIndices(
                        new int[] { 0, 2 }), new InterceptionDefinition(STREAM_CALL_CLASS, "getOutputStream",
                "(Z)Ljava/io/ObjectOutput;", 6144).setTargetMethodName("getOutputStream")
                .setEnterParameterIndices(new int[] { 0 }), new InterceptionDefinition(STREAM_CALL_CLASS, "getInputStream",
                "()Ljava/io/ObjectInput;", 6144).setTargetMethodName("getInputStream"),
                new InterceptionDefinition(STREAM_CALL_CLASS, "releaseInputStream", "()V",
                        6146).setTargetMethodName("releaseInputStream"),
                new InterceptionDefinition(STREAM_CALL_CLASS, "executeCall", "()V",
                        6144).setTargetMethodName("executeCall"),
                new InterceptionDefinition(UNICAST_REF_CLASS, INVOKE_METHOD,
                        "(Ljava/rmi/Remote;Ljava/lang/reflect/Method;[Ljava/lang/Object;J)Ljava/lang/Object;",
                        16642).setTargetMethodName("invoke")
                        .setEnterParameterIndices(
                                new int[] { 0, 1 }), new InterceptionDefinition(UNICAST_SERVER_REF_CLASS, "dispatch",
                        "(Ljava/rmi/Remote;Ljava/rmi/server/RemoteCall;)V", 16640)
                        .setTargetMethodName(
                                "dispatch").setEnterParameterIndices(new int[] { 0, 1 }),
                new InterceptionDefinition(TCP_CONNECTION_CLASS, "getInputStream", "()Ljava/io/InputStream;",
                        6144).setTargetMethodName("tcpGetInputStream"),
                new InterceptionDefinition(UNICAST_SERVER_REF_CLASS, "logCall",
                        "(Ljava/rmi/Remote;Ljava/lang/Object;)V", 6144)
                        .setTargetMethodName(
                                "logCall").setEnterParameterIndices(new int[] { 1 }),
                new InterceptionDefinition(UNICAST_SERVER_REF_CLASS, "logCallException", "(Ljava/lang/Throwable;)V",
                        6144).setTargetMethodName("logCallException").setEnterParameterIndices(new int[] { 0 }) };
    }

    @Override
    public MetaData getMetaData()
    {
        // Client metrics use index 0 and server metrics use index 1. The values array lists the
        // client call type first and the server call type second, in the same order.
        ProbeDescriptor descriptor = (ProbeDescriptor) MetaData.create("RMI").setVisible(true).setRequired(true)
                .setEditable(true);
        descriptor.addIndexedCount(CLIENT_CALLS_METRIC, new int[] { CLIENT_INDEX }, "cc", true);
        descriptor.addIndexedCount(SERVER_CALLS_METRIC, new int[] { SERVER_INDEX }, "sc", true);
        descriptor.addIndexedDuration(AVERAGE_CLIENT_DURATION_METRIC, new int[] { CLIENT_INDEX }, "cd", false);
        descriptor.addIndexedDuration(AVERAGE_SERVER_DURATION_METRIC, new int[] { SERVER_INDEX }, "sd", false);
        descriptor.setValues(new String[] { CLIENT_CALL_TYPE, SERVER_CALL_TYPE });
        descriptor.setExported(true);
        return descriptor;
    }

    /**
     * Saves server exception.
     * 
     * @param classRef
     *            class reference
     * @param self
     *            self reference
     * @param exception
     *            exception
     */
    public void recordServerException(Class classRef, Object self, Throwable exception)
    {
        // The exception is kept only when the top of the stack is a handled server call; otherwise
        // it is dropped.
        NameList<Object> pending = getThreadState().pendingCalls;
        if (!pending.isEmpty() && pending.peek() instanceof ServerCallState)
        {
            ServerCallState callState = (ServerCallState) pending.peek();
            if (callState.handled)
            {
                callState.exception = exception;
            }
        }
    }

    /**
     * Saves method as soon as it is available.
     * 
     * @param classRef
     *            class reference
     * @param self
     *            self reference
     * @param methodObj
     *            method object which precedes dispatch
     */
    public void recordServerMethod(Class classRef, Object self, Object methodObj)
    {
        // Objects that are not a Method are ignored. The stored method must be present before
        // recordServerReceive runs, because that method begins a server call site only when
        // callState.method is set.
        if (methodObj instanceof Method)
        {
            NameList<Object> pending = getThreadState().pendingCalls;
            if (!pending.isEmpty() && pending.peek() instanceof ServerCallState)
            {
                ServerCallState callState = (ServerCallState) pending.peek();
                if (callState.handled)
                {
                    callState.method = (Method) methodObj;
                }
            }
        }
    }

    public ThreadState getThreadState()
    {
        return threadState.get();
    }

    /**
     * Wraps the pushback stream on top of TCP connection's input stream.
     * 
     * @param classRef
     *            class reference
     * @param self
     *            TCP connection
     * @throws IOException
     *             on failure
     */
    public void wrapPushbackStream(Class classRef, Object self) throws IOException
    {
        // Acts only on an object whose class is exactly TCPConnection, whose fields were found,
        // and which is reusable.
        TcpProbe tcp = getTcpProbe(self);
        if (tcp != null && ((TCPConnection) self).isReusable())
        {
            InputStream in = (InputStream) tcp.inputField.get(self);
            if (in == null)
            {
                // When the connection has no input stream yet, a buffered stream is built over its
                // socket.
                Socket socket = (Socket) tcp.socketField.get(self);
                in = new BufferedInputStream(socket.getInputStream());
            }
            // This check stops repeated calls from stacking one pushback wrapper on another.
            if (!(in instanceof PushbackInputStream))
            {
                in = new PushbackInputStream(in);
                tcp.inputField.set(self, in);
            }
        }
    }

    /**
     * Called before client call.
     * 
     * @param classRef
     *            class reference
     * @param self
     *            self reference
     * @param refObject
     *            ref object
     * @param methodObject
     *            method object
     */
    public void beforeClientCall(Class classRef, Object self, Object refObject, Method methodObject)
    {
        // When the statistics registry accepts the implementation class under kind 10, the class
        // is recorded together with its single non-Remote interface. For example, Remote plus Foo
        // gives a count of 1 and records Foo, while Foo plus Bar gives 2 and records nothing.
        // Interfaces are compared by name.
        Class implClass = refObject.getClass();
        if (contextImpl.getStatistics().register(implClass, 10))
        {
            Class firstInterface = null;
            int interfaceCount = 0;
            for (Class energyAnInterface : implClass.getInterfaces())
            {
                if (!energyAnInterface.getName().equals(Remote.class.getName()))
                {
                    firstInterface = energyAnInterface;
                    ++interfaceCount;
                }
            }
            if (interfaceCount == 1)
            {
                contextImpl.getStatistics().recordClass(implClass, firstInterface.getName(), 10);
            }
        }

        // A state is pushed on every call, even when nothing is recorded, so that the pop in
        // afterClientCall stays balanced.
        ClientCallState ccs = new ClientCallState();
        if (contextImpl.isSuspended() && recordClient)
        {
            ccs.callSite = new CallSite(contextImpl, metaData.getMeta().getNames()[CLIENT_INDEX]
                    + describeMethod(methodObject));
        }
        getThreadState().pendingCalls.push(ccs);
    }

    /**
     * Captures after client call.
     * 
     * @param classRef
     *            class reference
     */
    public void afterClientCall(Class classRef)
    {
        // Pops the top entry whatever its type; only a ClientCallState is acted on. A non-zero
        // callSiteId, set by recordClientWrite, makes the bridge reset before the call site is
        // recorded.
        ThreadState ts = getThreadState();
        NameList<Object> pending = ts.pendingCalls;
        if (!pending.isEmpty())
        {
            Object obj = pending.pop();
            if (obj instanceof ClientCallState)
            {
                ClientCallState ccs = (ClientCallState) obj;
                if (ccs.callSiteId != 0)
                {
                    ts.bridge.onReset();
                }
                recordPayload(ts.bridge, ccs.callSite);
            }
        }
    }

    /**
     * Called when server call starts.
     * 
     * @param classRef
     *            class reference
     * @param self
     *            self reference
     * @param implClass
     *            impl class
     * @param call
     *            call
     */
    public void handleServerCallStart(Class classRef, Object self, Object implClass, Object call)
    {
        // Registers the implementation's class under kind 11; the result is not used here.
        contextImpl.getStatistics().register(implClass.getClass(), 11);

        ServerCallState scs = new ServerCallState();
        // Only StreamRemoteCall streams can be Torrenex streams; for any other call type handled
        // stays false and the later server hooks do nothing.
        if (call instanceof StreamRemoteCall)
        {
            StreamRemoteCall src = (StreamRemoteCall) call;
            try
            {
                // Loads the Torrenex stream classes, from the agent jar if Class.forName fails,
                // before instanceof tests use them.
                initClassRefs();
                ObjectInput in = src.getInputStream();
                if (in instanceof TorrenexConnectionInputStream)
                {
                    ((TorrenexConnectionInputStream) in).handleNextCall();
                    scs.handled = true;
                }
            } catch (IOException ignored)
            {
            }
        }

        // The push is unconditional so that afterServerDispatch always has an entry to pop.
        getThreadState().pendingCalls.push(scs);
    }

    /**
     * After dispatch completes in server call.
     * 
     * @param classRef
     *            class reference
     */
    public void afterServerDispatch(Class classRef)
    {
        // Pops the server state, ends its call site through the listener, and then releases the
        // split node if recordServerReceive entered one (splitId other than 0).
        ThreadState ts = getThreadState();
        NameList<Object> pending = ts.pendingCalls;
        if (!pending.isEmpty())
        {
            Object o = pending.pop();
            if (o instanceof ServerCallState)
            {
                ServerCallState scs = (ServerCallState) o;
                payloadListener.endCallSite(ts.bridge, scs);
                if (scs.splitId != 0)
                {
                    ts.bridge.releaseObject(scs.splitId, null);
                }
            }
        }
    }

    protected boolean isAnnotatePayload(final int index)
    {
        return index == CLIENT_INDEX;
    }

    /**
     * Returns split flag.
     * 
     * @return split flag
     */
    public boolean getSplit()
    {
        return split;
    }

    /**
     * Returns splitType.
     * 
     * @return splitType
     */
    public AddressFormat getSplitType()
    {
        return splitType;
    }

    /**
     * Returns remote tracking from call state.
     * 
     * @return remote tracking from call state
     */
    public boolean takeRemoteTracking()
    {
        // The flag is read only once: it is cleared after reading, so a second call for the same
        // pending client call returns false.
        boolean result = false;
        NameList<Object> pending = getThreadState().pendingCalls;
        if (!pending.isEmpty() && pending.peek() instanceof ClientCallState)
        {
            ClientCallState callState = (ClientCallState) pending.peek();
            result = callState.tracked && isRemoteTrackingUpdatePossible();
            callState.tracked = false;
        }
        return result;
    }

    /**
     * Called to capture connection.
     * 
     * @param classRef
     *            class reference
     * @param self
     *            remote call object
     * @param conn
     *            connection
     * @param op
     *            operation number
     */
    public void recordConnection(Class classRef, Object self, Connection conn, int op)
    {
        // Applies only when a client call is on top of the stack. tracked becomes true only when
        // op equals -1; for example, op 0 gives false.
        NameList<Object> pending = getThreadState().pendingCalls;
        if (!pending.isEmpty() && pending.peek() instanceof ClientCallState)
        {
            ClientCallState callState = (ClientCallState) pending.peek();
            callState.connection = conn;
            callState.tracked = op == -1;
        }
    }

    /**
     * Wraps RMI data streams according to configuration.
     * 
     * @param classRef
     *            class reference
     * @param self
     *            remote call object
     * @param pushbackException
     *            argument to getOutputStream method
     * @throws IOException
     *             on error
     */
    public void wrapOutputStream(Class classRef, Object self, boolean pushbackException) throws IOException
    {
        // Wraps only when the call's class is exactly StreamRemoteCall, its conn field holds a
        // reusable TCPConnection, and its out field is still null, so an existing stream is never
        // replaced.
        StreamProbe probe = getStreamProbe(self);
        Connection conn;
        if (probe != null && (conn = getConnection(probe, self)) != null
                && probe.outputField.get(self) == null)
        {
            initClassRefs();
            TorrenexConnectionOutputStream out = new TorrenexConnectionOutputStream(this, conn, pushbackException,
                    connectionId);
            probe.outputField.set(self, out);
        }
    }

    /**
     * Wraps RMI data streams according to configuration.
     * 
     * @param classRef
     *            class reference
     * @param self
     *            remote call object
     * @throws IOException
     *             on error
     */
    public void wrapInputStream(Class classRef, Object self) throws IOException
    {
        // Follows the same conditions as wrapOutputStream, but applies to the call's in field and
        // builds an input stream.
        StreamProbe probe = getStreamProbe(self);
        Connection conn;
        if (probe != null && (conn = getConnection(probe, self)) != null
                && probe.inputField.get(self) == null)
        {
            initClassRefs();
            TorrenexConnectionInputStream in = new TorrenexConnectionInputStream(conn, this, connectionId);
            probe.inputField.set(self, in);
        }
    }

    /**
     * Reads the split marker from the server call's input stream.
     * 
     * @param classRef
     *            class reference
     * @param self
     *            remote call object
     * @throws IOException
     *             error (connection reset)
     */
    public void recordServerReceive(Class classRef, Object self) throws IOException
    {
        // The stream probe is cached on the thread after the first non-null lookup; a null lookup
        // is retried on the next call.
        ThreadState ts = getThreadState();
        NameList<Object> pending = ts.pendingCalls;
        if (!pending.isEmpty() && pending.peek() instanceof ServerCallState)
        {
            ServerCallState callState = (ServerCallState) pending.peek();
            // Only calls whose input stream was wrapped.
            if (callState.handled)
            {
                StreamProbe probe = ts.streamProbe;
                if (probe == null)
                {
                    probe = getStreamProbe(self);
                    ts.streamProbe = probe;
                }
                if (probe != null)
                {
                    initClassRefs();
                    ObjectInput in = (ObjectInput) probe.inputField.get(self);
                    if (in instanceof TorrenexConnectionInputStream)
                    {
                        TorrenexConnectionInputStream pin = (TorrenexConnectionInputStream) in;
                        // The marker is read from the stream before the splitId check, so it is
                        // consumed even when a split was already entered.
                        Object marker = pin.readSplitting();
                        // Process marker wrt split.
                        if (callState.splitId == 0)
                        {
                            // A String marker enters a named node only while
                            // ScriptSplitHooks.enabled is set, and a MetricKey marker enters a
                            // node only while remote tracking is on. Any other marker leaves
                            // splitId at 0.
                            if (marker instanceof String)
                            {
                                if (ScriptSplitHooks.enabled)
                                {
                                    callState.splitId = ts.bridge.enterNamed((String) marker, 2, true);
                                }
                            }
                            else if (marker instanceof MetricKey && isRemoteTracking())
                            {
                                callState.splitId = ts.bridge.enterNode((MetricKey) marker, 6, true);
                            }
                        }
                        // Process payload.
                        if (callState.method != null)
                        {
                            payloadListener.beginCallSite(ts.bridge, callState);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes and enters to client call site.
     * 
     * @param classRef
     *            class reference
     * @param self
     *            stream remote call
     * @throws IOException
     *             on error
     * @throws InstrumentationException
     *             on marshaling error
     */
    public void recordClientWrite(Class classRef, StreamRemoteCall self) throws IOException,
            InstrumentationException
    {
        // Only a ClientCallState on top of the stack whose output stream is a Torrenex stream gets
        // a call-site id.
        ThreadState ts = getThreadState();
        NameList<Object> pending = ts.pendingCalls;
        if (!pending.isEmpty() && pending.peek() instanceof ClientCallState)
        {
            initClassRefs();
            ObjectOutput out = self.getOutputStream();
            if (out instanceof TorrenexConnectionOutputStream)
            {
                ClientCallState callState = (ClientCallState) pending.peek();
                try
                {
                    callState.callSiteId = ((TorrenexConnectionOutputStream) out).writeAndEnterCallSite(ts.bridge);
                } catch (IOException e)
                {
                    // A write failure is wrapped first in a MarshalException and then in an
                    // InstrumentationException.
                    throw new InstrumentationException(MarshalErrors.toMarshalException(e));
                }
            }
        }
    }

    /**
     * Builds the declaring class name, a dot and the method name; for example, run declared in a.B
     * gives "a.B.run". The result is appended to the client or server call type name.
     */
    private String describeMethod(Method methodObject)
    {
        return methodObject.getDeclaringClass().getName() + '.' + methodObject.getName();
    }

    /**
     * A null or non-TCPConnection conn makes getTcpProbe return null, so isReusable is called only
     * on a real TCPConnection.
     */
    private Connection getConnection(StreamProbe probe, Object self)
    {
        Connection conn = (Connection) probe.connField.get(self);
        return getTcpProbe(conn) != null && conn.isReusable() ? conn : null;
    }

    /**
     * Matches the exact class, so subclasses get no probe. An unusable probe stays cached, and
     * null is returned for it each time.
     */
    private StreamProbe getStreamProbe(Object self)
    {
        if (self != null && self.getClass().equals(StreamRemoteCall.class))
        {
            StreamProbe probe = streamProbeCache;
            if (probe == null)
            {
                probe = new StreamProbe();
                streamProbeCache = probe;
            }
            return probe.usable ? probe : null;
        }
        return null;
    }

    private TcpProbe getTcpProbe(Object self)
    {
        if (self != null && self.getClass().equals(TCPConnection.class))
        {
            TcpProbe probe = tcpProbeCache;
            if (probe == null)
            {
                probe = new TcpProbe();
                tcpProbeCache = probe;
            }
            return probe.usable ? probe : null;
        }
        return null;
    }

    @Override
    public void setConfiguration(BaseConfig config, InstrumentationState state, boolean isStartup)
    {
        super.setConfiguration(config, state, isStartup);
        // Any other config type leaves the RMI fields as they were.
        if (config instanceof RmiConfig)
        {
            RmiConfig rmiConfig = (RmiConfig) config;
            recordClient = rmiConfig.getRecordClient();
            recordServer = rmiConfig.getRecordServer();
            split = rmiConfig.getSplit();
            splitType = rmiConfig.getSplitType();
        }
    }

    /**
     * Each of the two classes is loaded independently under the class lock. Any Throwable from
     * Class.forName falls back to ClassDefiner.loadFromJar.
     */
    private void initClassRefs()
    {
        if (outputStreamClass == null)
        {
            synchronized (RmiInterceptor.class)
            {
                try
                {
                    outputStreamClass = Class.forName("sun.rmi.transport.TorrenexConnectionOutputStream");
                } catch (Throwable e)
                {
                    outputStreamClass = ClassDefiner.loadFromJar("sun.rmi.transport.TorrenexConnectionOutputStream",
                            null);
                }
            }
        }
        if (inputStreamClass == null)
        {
            synchronized (RmiInterceptor.class)
            {
                try
                {
                    inputStreamClass = Class.forName("sun.rmi.transport.TorrenexConnectionInputStream");
                } catch (Throwable e)
                {
                    inputStreamClass = ClassDefiner.loadFromJar("sun.rmi.transport.TorrenexConnectionInputStream",
                            null);
                }
            }
        }
    }

    /**
     * State for server calls.
     * 
     */
    public static class ServerCallState
    {
        /**
         * True only when the server's input stream was a Torrenex stream and handleNextCall
         * returned normally. Every later server hook checks this first.
         */
        public boolean handled;

        /**
         * 0 means no split node was entered; otherwise it is released in afterServerDispatch.
         */
        public long splitId;

        public long sequenceId;

        public Method method;

        public CallSite callSite;

        public Throwable exception;
    }

    /**
     * State for client calls.
     * 
     */
    public static class ClientCallState
    {
        /**
         * Set by recordConnection from the StreamRemoteCall's connection.
         */
        Connection connection;

        /**
         * Set when the operation number is -1 and cleared by takeRemoteTracking.
         */
        boolean tracked;

        CallSite callSite;

        /**
         * Holds the value returned by writeAndEnterCallSite; a value other than 0 makes
         * afterClientCall reset the bridge.
         */
        public int callSiteId;
    }

    /**
     * Ends the call site begun when it was created and records it on the thread; nothing when no
     * call site was begun.
     */
    private void recordPayload(AgentBridge bridge, CallSite callSite)
    {
        if (callSite != null)
        {
            // The site is opened on the context before it is recorded as an event on the thread's
            // bridge.
            callSite.open(contextImpl);
            contextImpl.recordEvent(bridge, callSite);
        }
    }

    private static class CallSite extends Metric
    {
        public CallSite(final ProbeContext probeContext, final String name)
        {
            super(probeContext, name);
            // Finished at once, right after construction, through ErrorReporter.
            ErrorReporter.finishMetric(probeContext, this);
        }

        @Override
        public int getKind()
        {
            return -32;
        }
    }

    /**
     * Default server listener. It reads the outer instance's recordServer flag and context, and it
     * relies on recordServerReceive calling it only when state.method is set.
     */
    public class CallSiteTracker implements CallSiteListener
    {
        public void beginCallSite(AgentBridge bridge, ServerCallState state)
        {
            if (contextImpl.isSuspended() && recordServer)
            {
                state.callSite = new CallSite(contextImpl, metaData.getMeta().getNames()[SERVER_INDEX]
                        + describeMethod(state.method));
            }
        }

        public void endCallSite(AgentBridge bridge, ServerCallState state)
        {
            recordPayload(bridge, state.callSite);
        }
    }

    /**
     * Reflection handles to TCPConnection's in and socket fields; the probe is usable only when
     * both fields were found.
     */
    private static class TcpProbe
    {
        final FieldHandle inputField;

        final FieldHandle socketField;

        final boolean usable;

        TcpProbe()
        {
            inputField = ReflectionUtil.findField(TCPConnection.class, "in");
            socketField = ReflectionUtil.findField(TCPConnection.class, "socket");
            usable = inputField.field != null && socketField.field != null;
        }
    }

    /**
     * Reflection handles to StreamRemoteCall's in, out and conn fields; the probe is usable only
     * when all three were found.
     */
    private static class StreamProbe
    {
        final FieldHandle inputField;

        final FieldHandle outputField;

        final FieldHandle connField;

        final boolean usable;

        StreamProbe()
        {
            inputField = ReflectionUtil.findField(StreamRemoteCall.class, "in");
            outputField = ReflectionUtil.findField(StreamRemoteCall.class, "out");
            connField = ReflectionUtil.findField(StreamRemoteCall.class, "conn");
            usable = inputField.field != null && outputField.field != null && connField.field != null;
        }
    }

    public static class ThreadState extends BaseInterceptor.ThreadState
    {
        /**
         * A single stack shared by client and server hooks on one thread, so a client call made
         * during a server dispatch sits above that dispatch's state.
         */
        NameList<Object> pendingCalls;

        /**
         * Filled by recordServerReceive on its first successful lookup.
         */
        StreamProbe streamProbe;

        /**
         * The thread's recording state as the probe's recorder gives it (the context its transactions
         * and call sites are recorded in).
         */
        final AgentBridge bridge;

        public ThreadState(BaseInterceptor interceptor)
        {
            super(interceptor);
            pendingCalls = new NameList<Object>();
            // The cast holds because the constructor is called from the threadState initializer
            // with the outer RmiInterceptor.
            bridge = ((RmiInterceptor) interceptor).getInterceptorRecorder().getState();
        }
    }

    static class MarshalErrors
    {
        static Exception toMarshalException(Exception e)
        {
            // Every failure gets the same message, with the original exception kept as the cause.
            return new MarshalException("Error sending header", e);
        }
    }

    /**
     * beginCallSite is called from recordServerReceive and endCallSite from afterServerDispatch.
     * endCallSite runs for each popped server state, even when beginCallSite never ran.
     */
    public interface CallSiteListener
    {
        void beginCallSite(AgentBridge bridge, ServerCallState state);

        void endCallSite(AgentBridge bridge, ServerCallState state);
    }
}
