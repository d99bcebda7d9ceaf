/*
 * Static bridge between the Java side of the profiling agent and its native part. Most public
 * methods are thin wrappers that forward to same-class native methods. The static initializer runs
 * setup only when NativeLoader has loaded the agent. Two applyConfiguration paths feed session or
 * group settings into transactions, instrumentation, sampling, telemetry and probes. The attached
 * field and CallAgent's native flag together decide when calls, callbacks and script hooks are
 * switched off. Probe settings are resolved by name, and a setting that matches no live probe, or
 * names all custom probes, is also stored in PendingProbeSettings for probes that appear later.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.mbean.MBeanRegistry;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.flags.ProbeRegistry;
import com.torrenex.agent.base.calltree.TrackingInfo;
import com.torrenex.agent.base.probe.hook.ClassLoaderRegistry;
import com.torrenex.agent.base.interception2.DataRecorder;
import com.torrenex.agent.base.interception2.ProbeContext;
import com.torrenex.agent.base.probe.pending.PendingProbeSettings;
import com.torrenex.agent.base.support.InstrumentationState;
import com.torrenex.agent.base.telemetry.SamplingThread;
import com.torrenex.agent.base.config.ConfigKeys;
import com.torrenex.agent.base.config.MethodIdRegistry;
import com.torrenex.agent.base.config.SessionLoader;
import com.torrenex.agent.base.trigger.TriggerRegistry;
import com.torrenex.agent.base.trigger.action.HeapDumpAction;
import com.torrenex.agent.base.trigger.xml.ConfigNode;
import com.torrenex.agent.base.util.AgentFlags;
import com.torrenex.agent.base.util.AttachHelper;
import com.torrenex.agent.base.util.InstrumentRegistry;
import com.torrenex.agent.base.util.log.Printer;
import com.torrenex.agent.base.util.log.StderrPrinter;
import com.torrenex.agent.calltree.SamplerThread;
import com.torrenex.agent.callee.TorrenexProbeCallee;
import com.torrenex.agent.config.AgentGroupConfig;
import com.torrenex.agent.config.recording.ProbeConfig;
import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.agent.config.transactions.AnnotatedTransactionDef;
import com.torrenex.agent.config.transactions.PojoTransactionDef;
import com.torrenex.agent.config.transactions.RmiTransactionDef;
import com.torrenex.agent.config.transactions.TransactionDef;
import com.torrenex.agent.config.transactions.WebTransactionDef;
import com.torrenex.agent.instrument.InstrumentationManager;
import com.torrenex.agent.instrument.definition.annotation.AnnotationDefinition;
import com.torrenex.agent.instrument.definition.annotation.AnnotationEntry;
import com.torrenex.agent.instrument.definition.pojo.PojoDefinition;
import com.torrenex.agent.instrument.definition.pojo.PojoEntry;
import com.torrenex.agent.instrumentation.metrics.HttpProbe;
import com.torrenex.agent.instrumentation.metrics.WebTransactionTracer;
import com.torrenex.agent.probe.ProbeRecorder;
import com.torrenex.agent.probe.RmiProbe;
import com.torrenex.agent.telemetry.TelemetryCollector;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class AgentBootstrap {

  static {
    // Initialization runs only in the profiled VM, where NativeLoader.load started the agent, and
    // when the noload system property is not true.
    if (NativeLoader.loaded && !Boolean.getBoolean(AgentBootstrap.NO_LOAD_PROPERTY)) {
      // initialize catches and prints every Throwable, so a failing step never makes loading this
      // class fail.
      initialize();
    }
  }

  public static final int CONFIG_FLAGS = 0x90000;

  private static final String SAMPLER_THREAD_NAME = "_zendeno_sampler";

  private static final String COMM_THREAD_NAME = "_zendeno_comm_java";

  public static native void a(Class clazz, String name, int id);

  public static native void a(Class clazz, String name, String signature, int id);

  static native void a(String text);

  public static native void a(Thread thread, String name);

  public static native boolean a();

  public static native void a(String[] values);

  public static native void a(int value);

  public static native int b();

  public static native long c();

  public static native boolean d();

  public static native long e();

  public static native void a(Object object, int id, String name);

  /**
   * Hands a thread start to the agent with the starting thread's probe and its encoded id.
   */
  public static void startThread(Object thread, int probe, String data) {
    a(thread, probe, data);
  }

  public static native long a(Object object, boolean flag);

  public static native boolean f();

  public static native void a(boolean flag);

  public static native ThreadContext[] g();

  public static native void a(String key, String value);

  public static native void b(boolean flag);

  public static native boolean c(boolean flag);

  public static final String CONNECTED_BUFFER_CLASS_PROPERTY = "zendeno.connectedBufferClass";

  /**
   * Filled by generateSessionToken with a random nonzero value and stays 0 until that runs.
   */
  public static long sessionToken;

  /**
   * Written only by setAttachState. updateAttachState reads it so that native deactivation does
   * not switch off calls while attached.
   */
  private static boolean attached;

  public static final String NO_LOAD_PROPERTY = "zendeno.noload";

  /**
   * Prints the two warning lines only when the platform reports at least one flagged VM parameter;
   * otherwise prints nothing.
   */
  private static void printDangerousVmWarnings() {
    List dangerousVmFlags = PlatformSelector.getPlatform().listHprofDumps();
    if (dangerousVmFlags.size() > 0) {
      System.err.println("ZendeNo> WARNING: Dangerous VM parameters detected: " + dangerousVmFlags);
      System.err.println("ZendeNo> The profiling interface of the JVM might crash for certain operations");
    }
  }

  public static void registerClass(Class clazz, String name, int id) {
    a(clazz, name, id);
  }

  public static void registerClass(Class clazz, String name, String signature, int id) {
    a(clazz, name, signature, id);
  }

  public static void sendMarker(String text) {
    a(text);
  }

  public static void setThreadName(Thread thread, String name) {
    a(thread, name);
  }

  public static void registerClassNames(String[] classNames) {
    a(classNames);
  }

  public static long currentTimestamp() {
    return c();
  }

  public static long getResetTime() {
    return e();
  }

  public static long getObjectSize(Object object, boolean isClass) {
    return a(object, isClass);
  }

  public static boolean isSizeRecordingAvailable() {
    return f();
  }

  public static void setSnapshotPending(boolean pending) {
    a(pending);
  }

  public static void setSamplingEnabled(boolean enabled) {
    b(enabled);
  }

  public static boolean updateTracking(boolean enabled) {
    return c(enabled);
  }

  public static void setProperty(String key, String value) {
    a(key, value);
  }

  public static long getSessionToken() {
    return sessionToken;
  }

  private static native void b(Object probeManager, int value);

  private static native void d(int mode);

  private static native void w();

  private static native boolean x();

  private static native int y();

  public static void setProtocolMode(int mode) {
    d(mode);
  }

  public static void startSamplerNative() {
    w();
  }

  static void flushProfilingData() {
    TriggerRegistry.fireJvmStop();
    ProfilerController.saveCurrentSnapshot();
  }

  /**
   * Method ids are registered before the session is loaded, and the one ConfigNode from
   * loadSession then configures both error reporting and the sampling thread.
   */
  static void applyConfiguration(int id, byte data[], String name, int first[], int second[], Object methodIds[]) {
    MethodIdRegistry.setIds(methodIds);
    ConfigNode config = SessionLoader.loadSession(id, data, name, first, second);
    ErrorReporter.configure(config);
    SamplingThread.loadFromNode(config);
  }

  /**
   * Applies the configuration of the VM's group that the server sends (GroupConfigRequest), as the
   * native start applies a session config: the transaction definitions (POJO and annotation ones
   * are woven, web and RMI ones go to their probes, each with its policy's evaluators), the
   * sampling options, the MBean telemetries and the built-in probes' settings (a probe that does
   * not record sends no telemetry; each gets its default probe config, as in the native start). An
   * update is applied other than at a session's start: a saved config, or the exported one the
   * agent starts with.
   */
  public static void applyConfiguration(AgentGroupConfig config, boolean update) {
    // in the order of the definitions, which are matched in that order: the first of equal ones is kept
    Map<PojoDefinition, PojoEntry> pojos = new LinkedHashMap<PojoDefinition, PojoEntry>();
    Map<AnnotationDefinition, AnnotationEntry> annotations = new LinkedHashMap<AnnotationDefinition, AnnotationEntry>();
    List<WebTransactionDef> webDefs = new ArrayList<WebTransactionDef>();
    List<RmiTransactionDef> rmiDefs = new ArrayList<RmiTransactionDef>();
    // Each definition's policy handler is set up before it is sorted by type; a definition of none
    // of the four types is skipped.
    for (TransactionDef def : config.getTransactionSettings().getTransactionDefs()) {
      def.initPolicyHandler();
      if (def instanceof PojoTransactionDef) {
        PojoDefinition definition = new PojoDefinition((PojoTransactionDef) def);
        pojos.putIfAbsent(definition, new PojoEntry(definition, (PojoTransactionDef) def, null));
      } else if (def instanceof AnnotatedTransactionDef) {
        // One annotated definition can yield several annotation definitions, each keyed on its
        // own, so one already claimed by an earlier definition stays with that one.
        for (AnnotationDefinition definition : ((AnnotatedTransactionDef) def).getAnnotationDefinitions()) {
          annotations.putIfAbsent(definition, new AnnotationEntry(definition, (AnnotatedTransactionDef) def, null));
        }
      } else if (def instanceof WebTransactionDef) {
        webDefs.add((WebTransactionDef) def);
      } else if (def instanceof RmiTransactionDef) {
        rmiDefs.add((RmiTransactionDef) def);
      }
    }
    // The web and RMI lists are handed over even when empty.
    WebTransactionTracer.getInstance().setTransactionDefs(webDefs);
    RmiProbe.getInstance().setRmiDefs(rmiDefs);
    // Woven POJO and annotation definitions go to the instrumentation manager together with the
    // update flag and the retransformation type from the recording options.
    InstrumentationManager.getInstance().updateAndRetransform(pojos, annotations, update, config.getRecordingOptions().getRetransformationType());
    SamplerThread.getInstance().configure(config.getSamplingOptions(), true);
    TelemetryCollector.getInstance().configure(config.getTelemetrySettings());
    ProbeContext[] contexts = TorrenexProbeCallee.getProbeContexts();
    // getProbeContexts may return null; the loop then runs over the empty NO_PROBES and no probe
    // is configured.
    for (ProbeContext context : contexts == null ? NO_PROBES : contexts) {
      ProbeConfig probe = config.getRecordingOptions().getProbeConfigs().get(TorrenexProbe.getByType(context.getHookId()));
      // A probe whose type has no entry in the probe configs records by default. For example, a
      // custom probe with no config gives record = true and the ENABLED state.
      boolean record = probe == null || probe.isRecord();
      context.setConfiguration(ConfigKeys.createProbe(context.getName()), record ? InstrumentationState.ENABLED : InstrumentationState.DISABLED, false);
      // each probe (custom ones too, which have no probe config) records as its config says, as the native
      // start's applyRecording switches a probe's recorder
      ((ProbeRecorder) context.getRecorder()).setRecording(record);
      context.getDataRecorder().setRecording(record, false, false, false, null);
      // The HTTP settings reach an HttpProbe interceptor whether or not its probe records.
      if (context.getInterceptor() instanceof HttpProbe) {
        ((HttpProbe) context.getInterceptor()).configure(config.getRecordingOptions().getHttpProbeConfig());
      }
    }
  }

  static void clearProfilingData() {
    SessionLoader.reset();
  }

  static long getSampleCount() {
    return SamplingThread.getSampleCount();
  }

  /**
   * The thread is a daemon, so it does not keep the VM alive. It passes the error reporter's
   * session and the given value to a native call off the caller's thread.
   */
  public static void startCommThread(final int value) {
    new Thread(COMM_THREAD_NAME) {
      {
        this.setDaemon(true);
      }

      public void run() {
        AgentBootstrap.b(ErrorReporter.getSession(), value);
      }
    }.start();
  }

  /**
   * CallAgent always gets the native flag. When native is active, hooks and callbacks are enabled,
   * and calls only with enableCalls. When inactive, all three are disabled only if not attached;
   * for example, nativeActive false while attached leaves everything on.
   */
  static void updateAttachState(boolean nativeActive, boolean enableCalls) {
    CallAgent.applyFlag(nativeActive);
    if (nativeActive) {
      ScriptSplitHooks.setEnabled(true);
      if (enableCalls) {
        CallAgent.setEnabled(true);
      }
      CallAgent.setCallbacksEnabled(true);
    } else if (!attached) {
      CallAgent.setEnabled(false);
      CallAgent.setCallbacksEnabled(false);
      ScriptSplitHooks.setEnabled(false);
    }
  }

  /**
   * Mirror of updateAttachState. The sampler is started only on a change from detached to attached
   * with enableCalls, so attaching twice starts it once. Detaching disables calls, callbacks and
   * hooks only while CallAgent's native flag is false.
   */
  static void setAttachState(boolean attach, boolean enableCalls) {
    boolean wasAttached = attached;
    attached = attach;
    if (attach) {
      ScriptSplitHooks.setEnabled(true);
      if (enableCalls) {
        if (!wasAttached) {
          ErrorReporter.startSampler();
        }
        CallAgent.setEnabled(true);
      }
      CallAgent.setCallbacksEnabled(true);
    } else if (!CallAgent.getNativeFlag()) {
      CallAgent.setEnabled(false);
      CallAgent.setCallbacksEnabled(false);
      ScriptSplitHooks.setEnabled(false);
    }
  }

  /**
   * Same result as isProfilingEnabled.
   */
  public static boolean isEnabled() {
    return isProfilingEnabled();
  }

  public static boolean isProfilingEnabled() {
    return CallAgent.isEnabled();
  }

  public static boolean isAttached() {
    return attached;
  }

  /**
   * With usePath, the path is tested by opening it read-write, setting its length to 1 and
   * deleting it. Any file already there is truncated and removed by this check. If the file
   * remains after one retry 500 ms later, or any Throwable occurs, path becomes null and
   * writeHeapDump falls back to a temp file.
   */
  public static String createDumpFile(String path, boolean usePath, boolean dumpOption, boolean hprof) {
    if (!usePath) {
      path = null;
    } else {
      try {
        RandomAccessFile testFile = new RandomAccessFile(path, "rw");
        try {
          testFile.setLength(1L);
        } finally {
          testFile.close();
        }
        File file = new File(path);
        if (file.delete() || !file.exists()) {
          // the file was either deleted successfully, or never existed
        } else {
          // wait, then try again
          Thread.sleep(500);
          if (file.delete() || !file.exists()) {
            // either deleted or never existed
          } else {
            // bail...
            path = null;
          }
        }
      } catch (Throwable t) {
        path = null;
      }

    }
    // Progress goes to standard error through StderrPrinter.
    return writeHeapDump(StderrPrinter.INSTANCE, path, dumpOption, hprof);
  }

  /**
   * A null path becomes a new temp file with prefix "jdm" in the platform temp dir, whose suffix
   * depends on hprof. Any other path is made absolute. Returns the result of dumpHeap, or null
   * after printing the stack trace if an IOException occurs.
   */
  public static String writeHeapDump(Printer printer, String path, boolean dumpOption, boolean hprof) {
    try {
      if (path == null) {
        path = File.createTempFile("jdm", com.torrenex.agent.base.trigger.action.HeapDumpAction.getFileSuffix(hprof), PlatformInfo.getTmpDir()).getAbsolutePath();
      } else {
        path = (new File(path)).getAbsolutePath();
      }
      return HeapDumpAction.dumpHeap(printer, path, dumpOption, false, hprof);
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * A null result means no probe of that name is in the current session; resolveProbes relies on
   * this.
   */
  public static ProbeContext findProbe(String name) {
    return ErrorReporter.getSession().getProbeByName(name);
  }

  private static String agentName;
  private static Map<String, Integer> annotationTypeIds;

  /**
   * The name comes from the native z on the first call and is cached. A name preset by
   * setAgentName means z is never called. A null from z is fetched again on the next call.
   */
  public static String getAgentName() {
    if (agentName == null) {
      agentName = z();
    }
    return agentName;
  }

  public static void setAgentName(String name) {
    agentName = name;
  }

  private static native String z();

  /**
   * Steps run in this order inside one try, so a throw in one step skips all later ones, including
   * the VM warnings.
   */
  private static void initialize() {
    try {
      System.setProperty("jna.profiler.prefix", "__ejt_nmp_");
      ObjectTracker.suspendTracking();
      registerRmiModules();
      ProbeRegistry.install();
      generateSessionToken();
      LockTracker.registerSynchronizers();
      // false publishes the protocol, port and offline properties rather than the connection
      // state.
      publishAgentProperties(false);

      printDangerousVmWarnings();
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  /**
   * The loop draws again if the random value is 0, so the token is nonzero afterwards. A token
   * that is already nonzero is kept and nothing is drawn.
   */
  public static void generateSessionToken() {
    // Generate a random session token
    SecureRandom random = new SecureRandom();
    while (sessionToken == 0) {
      sessionToken = random.nextLong();
    }
  }

  public static void onAgentLoaded() {
  }

  /**
   * The temp dir override is set first, so later temp files from PlatformInfo.getTmpDir, such as
   * heap dumps, use it. Failures of the attach helper and of MBean registration are ignored and
   * setup continues.
   */
  public static synchronized void initializeAgent(boolean attachMode, String tmpDir) {
    PlatformInfo.setTmpDirOverride(tmpDir);

    ProbeDispatcher2.setEnabled(true);
    ProbeDispatcher3.setEnabled(true);

    try {
      AttachHelper.initialize(attachMode);
    } catch (Throwable t) {
      // ignore
    }

    if (attachMode) {
      try {
        MBeanRegistry.registerAllServers();
      } catch (Throwable t) {
        // ignore
      }
    }

    // Runs before the attach-mode sampler thread is started.
    resetProbeCounters();

    if (attachMode) {
      startSamplerThread();
      System.err.println("ZendeNo> Attach mode initialized");
    }
  }

  /**
   * A failure to create or start the thread is printed, not thrown.
   */
  public static void startSamplerThread() {
    try {
      new SamplingThread(SAMPLER_THREAD_NAME).start();
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Either the value of a public static connectedBuffer field on the class named by the system
   * property, or a perf string created here. It is cast to ByteBuffer whenever it is updated
   * later.
   */
  private static Object connectedBuffer;

  /**
   * On the first call the buffer is resolved. If it is created now, its initial text already holds
   * the value, so nothing is written. Otherwise the text is overwritten from position 0 and ended
   * with a zero byte. For example, "false" followed by "true" leaves t,r,u,e,0 in the first five
   * bytes. If the reflective lookup fails, the field stays null and the next call tries again.
   * Errors are printed only when the debug property is set.
   */
  public static void publishConnectionProperty(boolean connected) {
    boolean debug = Boolean.getBoolean("zendeno.debugAgentMonitor");
    try {
      boolean createdNow = false;

      if (connectedBuffer == null) {
        String className = System.getProperty(CONNECTED_BUFFER_CLASS_PROPERTY);
        if (className != null) {
          Class bufferClass = Class.forName(className);
          Field field = bufferClass.getField("connectedBuffer");
          connectedBuffer = field.get(null);
        } else {
          connectedBuffer = com.torrenex.agent.base.util.PerfAccess.createString("zendeno.guiConnected", 3, 5, String.valueOf(connected), 10);
          createdNow = true;
        }
      }
      if (!createdNow) {
        ByteBuffer buffer = (ByteBuffer) connectedBuffer;
        buffer.position(0);
        buffer.put(String.valueOf(connected).getBytes());
        buffer.put((byte) 0);
      }
      if (debug) {
        System.err.println("Connection property published");
      }
    } catch (Throwable t) {
      if (debug) {
        System.err.println("Connection property not published");
        t.printStackTrace();
      }
    }
  }

  public static Object getConnectedBuffer() {
    return connectedBuffer;
  }

  public static void publishAgentProperties(boolean connected) {
    boolean debug = Boolean.getBoolean("zendeno.debugAgentMonitor");
    try {
      // The loaded marker has its own try, so its failure does not stop the remaining properties
      // from being published.
      try {
        com.torrenex.agent.base.util.PerfAccess.createString("zendeno.loaded", 1, 5, "true");
      } catch (Throwable t2) {
        //ignore
      }
      if (!connected) {
        // When not connected, the protocol value 64 is published, along with port and offline
        // values taken from native calls.
        com.torrenex.agent.base.util.PerfAccess.createString("zendeno.protocol",
                1,
                5,
                String.valueOf(64));
        com.torrenex.agent.base.util.PerfAccess.createString("zendeno.port", 1, 5, String.valueOf(y()));
        com.torrenex.agent.base.util.PerfAccess.createString("zendeno.offline", 1, 5, String.valueOf(x()));
      } else {
        // When connected, only the connection buffer is updated.
        publishConnectionProperty(true);
      }
      if (debug) {
        System.err.println("Agent properties published");
      }
    } catch (Throwable t) {
      if (debug) {
        System.err.println("Agent properties not published");
        t.printStackTrace();
      }
    }
  }

  /**
   * Ten pairs of value and end calls on CallAgent's recording paths.
   */
  private static void resetProbeCounters() {
    for (int i = 0; i < 10; i++) {
      // issue a few dummy calls on the recording paths
      CallAgent.recordValue((short) 1, (short) 0, (short) 0);
      CallAgent.recordEnd((short) 0, (short) 0);
    }
  }


  /**
   * Both the native check and AgentFlags must allow profiling.
   */
  public static boolean isProfilingAllowed() {
    return d() && AgentFlags.isDisabled() == false;
  }

  /**
   * The map is built on the first call. javax and jakarta names share codes. The code of the first
   * mapped annotation is returned in getAnnotations order; for example, a class with
   * jakarta.ejb.Stateless gives 7. With no match, or a Throwable before a match, the result is 0.
   */
  public static int getEjbComponentType(Class clazz) {
    if (annotationTypeIds == null) {
      Map map = new HashMap();
      map.put("javax.ejb.Stateful", 6);
      map.put("javax.ejb.Stateless", 7);
      map.put("javax.ejb.Singleton", 14);
      map.put("javax.ejb.MessageDriven", 8);
      map.put("javax.persistence.Entity", 9);
      map.put("jakarta.ejb.Stateful", 6);
      map.put("jakarta.ejb.Stateless", 7);
      map.put("jakarta.ejb.Singleton", 14);
      map.put("jakarta.ejb.MessageDriven", 8);
      map.put("jakarta.persistence.Entity", 9);
      annotationTypeIds = map;
    }
    try {
      for (int i = 0; i < clazz.getAnnotations().length; i++) {
        Annotation annotation = clazz.getAnnotations()[i];
        Integer type = annotationTypeIds.get(annotation.annotationType().getName());
        if (type != null && type > 0) {
          return type;
        }
      }
    } catch (Throwable t) {
      // ignore
    }
    return 0;
  }

  @NotNull
  private static ProbeContext[] resolveProbes(String name, boolean verbose) {
    if ("builtin.AllCustom".equals(name)) {
      ArrayList result = null;
      Iterator iterator = java.util.Arrays.asList(ErrorReporter.getSession().activeProbes).iterator();

      while (iterator.hasNext()) {
        ProbeContext probe = (ProbeContext)iterator.next();
        DataRecorder recorder = probe.getDataRecorder();
        if (recorder.isCustom() || recorder.isScripted()) {
          if (result == null) {
            result = new ArrayList();
          }

          result.add(probe);
        }
      }

      return result == null ? NO_PROBES : (ProbeContext[])result.toArray(NO_PROBES);
    }
    ProbeContext found = AgentBootstrap.findProbe(name);
    if (found == null) {
      if (name.startsWith("builtin.")) {
        System.err.println("ZendeNo> Probe " + name + " not found.");
        System.err.println("ZendeNo> Available probes are: ");

        Iterator iterator = java.util.Arrays.asList(ErrorReporter.getSession().activeProbes).iterator();
        while (iterator.hasNext()) {
          ProbeContext probe = (ProbeContext) iterator.next();
          if (!probe.isInactive()) {
            System.err.println("ZendeNo>   " + probe.getName());
          }
        }
      } else if (verbose && Boolean.getBoolean("zendeno.showProbeNameMessage")) {
        System.err.println("ZendeNo> Probe " + name + " not found. Setting stored for probes that are added in the future.");
        System.err.println("ZendeNo> Currently available probes are: ");

        Iterator iterator = java.util.Arrays.asList(ErrorReporter.getSession().activeProbes).iterator();
        while (iterator.hasNext()) {
          ProbeContext probe = (ProbeContext) iterator.next();
          if (!probe.isInactive()) {
            System.err.println("ZendeNo>   " + probe.getName());
          }
        }
      }
      return NO_PROBES;
    }
    return new ProbeContext[] {found};
  }

  /**
   * A shared empty result, also used as the array type for toArray.
   */
  private static final ProbeContext[] NO_PROBES = new ProbeContext[0];

  /**
   * The setting is stored as pending when nothing matched or the name is AllCustom, so probes
   * added later get it, and it is then applied to every matched probe.
   */
  public static void setProbeTracking(String name, TrackingInfo tracking, boolean enable, boolean option) {
    ProbeContext[] probes = resolveProbes(name, true);

    if (isPendingSetting(probes, name)) {
      PendingProbeSettings.storeTracking(name, tracking, enable, option);
    }

    for (ProbeContext probe : probes) {
      probe.getDataRecorder().setMonitor(tracking, enable, option);
    }
  }

  /**
   * Only extra[0] is used, and a null or empty array counts as false. Every probe gets the
   * ThreadContext array returned by g, and immediate is passed through.
   */
  public static void setProbeRecording(String name, boolean enable, boolean option, boolean extra[], boolean immediate) {
    ProbeContext[] probes = resolveProbes(name, true);

    if (isPendingSetting(probes, name)) {
      PendingProbeSettings.storeRecording(name, enable, option, true);
    }

    for (int i = 0; i < probes.length; i++) {
      ProbeContext probe = probes[i];
      applyRecording(enable, option, extra != null && extra.length > 0 ? extra[0] : false, immediate, probe, g());
    }
  }

  static void flushCustomProbes() {
    PendingProbeSettings.flush();
  }

  /**
   * verbose is false here, so an unknown non-builtin name prints nothing. The pending entry is
   * stored with false where setProbeRecording passes true.
   */
  static void setProbeRecordingForThreads(String name, boolean enable, boolean option, boolean extra, ThreadContext threads[]) {
    ProbeContext[] probes = resolveProbes(name, false);

    if (isPendingSetting(probes, name)) {
      PendingProbeSettings.storeRecording(name, enable, option, false);
    }

    for (ProbeContext probe : probes) {
      applyRecording(enable, option, extra, false, probe, threads);
    }
  }

  private static boolean isPendingSetting(ProbeContext[] probes, String name) {
    return probes.length == 0 || "builtin.AllCustom".equals(name);
  }

  /**
   * A null probe is ignored. Enabling a probe that is not suspended starts the sampler, and
   * registers its hook when the metadata is exported. Disabling, or enabling a suspended probe,
   * skips both, but setRecording is still called.
   */
  private static void applyRecording(boolean enable, boolean option, boolean extra, boolean immediate, ProbeContext probe, ThreadContext[] threads) {
    if (probe != null) {
      if (!probe.isSuspended() && enable) {
        if (probe.getMetaData() != null && probe.getMetaData().getExported()) {
          ErrorReporter.registerHook(probe.getHookId());
        }
        ErrorReporter.startSampler();
      }
      probe.getDataRecorder().setRecording(enable, option, extra, immediate, threads);
    }
  }

  static void registerClassLoader(Class clazz, ClassLoader loader) {
    ClassLoaderRegistry.getInstance().register(clazz, loader);
  }

  /**
   * When the class cannot be loaded, no module is registered, and the stack trace is printed only
   * with the debugModules property set.
   */
  public static void registerRmiModules() {
    try {
      Class connectionClass = Class.forName("sun.rmi.transport.Connection");
      InstrumentRegistry.register(connectionClass, "sun.rmi.transport");
      InstrumentRegistry.register(connectionClass, "sun.rmi.transport.tcp");
    } catch (Throwable t) {
      // catches LinkageError as well
      if (Boolean.getBoolean("zendeno.debugModules")) {
        t.printStackTrace();
      }
    }
  }

  /**
   * Everything is static; no instances are made.
   */
  private AgentBootstrap() {
  }

}
