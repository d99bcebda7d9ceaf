/*
 * Intercepts process creation, waiting and stream access on the JDK's internal process classes,
 * and records each started process as a span carrying its arguments, directory and environment,
 * closed later with the exit code. Process exits are tracked in one of two ways. When the native
 * or agent flag is set, processes go into the pending set of a background ExitChecker thread that
 * polls them every second; otherwise they go into a map that is drained by the waitFor and exit
 * callbacks. Stream reads and writes follow a per-thread protocol: a begin callback stores an
 * operation, the matching end callback turns it into an event sized by the bytes moved, and a fail
 * callback clears it. The lock guards exitChecker, its pending set and the processes map.
 */
package com.torrenex.agent.base.cassandra;

import com.torrenex.agent.base.PlatformInfo;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.interception.MetaData;
import com.torrenex.agent.base.interception.ValueKind;
import com.torrenex.agent.base.flags.BaseInterceptor;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.calltree.ProbeDescriptor;
import com.torrenex.agent.base.interception2.ProbeContext;
import com.torrenex.agent.base.event.DurationEvent;
import com.torrenex.agent.base.event.EventType;
import com.torrenex.agent.base.metrics.Metric;
import com.torrenex.agent.base.support.Hook;
import com.torrenex.agent.base.support.Hooks;
import com.torrenex.agent.base.support.JvmType;
import com.torrenex.agent.base.util.AgentFlags;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.util.collections.primitive.IdentityMap;
import com.torrenex.agent.base.util.reflect.ReflectionUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

@Hooks(value = {@Hook(name = "writeIo", priority = 65536, returnType = JvmType.VOID),
        @Hook(name = "writeArrayIo", priority = 65536, parameterTypes = JvmType.OBJECT, returnType = JvmType.VOID),
        @Hook(name = "writeBytesIo", priority = 65536, parameterTypes = JvmType.INT, returnType = JvmType.VOID),
        @Hook(name = "readIo", priority = 65536, returnType = JvmType.INT),
        @Hook(name = "readBytesIo", priority = 65536, returnType = JvmType.INT)})
public class ProcessProbe extends BaseInterceptor {

  // These double as the call index passed to createIndexedPayload and as the indices registered in
  // getMetaData, so they must stay in step with the value order {"Read", "Write"}.
  private static final int READ_OP = 0;
  private static final int WRITE_OP = 1;

  // Internal class names in slash form, as InterceptionDefinition takes them.
  static final String PROCESS_IMPL_CLASS = "java/lang/ProcessImpl"; //$NON-NLS-1$
  static final String UNIX_PROCESS_CLASS = "java/lang/UNIXProcess"; //$NON-NLS-1$
  static final String PROCESS_INPUT_STREAM_CLASS = "java/lang/ProcessInputStream"; //$NON-NLS-1$
  private static final String START_METHOD = "start"; //$NON-NLS-1$
  private static final String WAIT_FOR_METHOD = "waitFor"; //$NON-NLS-1$
  static final String GET_INPUT_STREAM_METHOD = "getInputStream"; //$NON-NLS-1$
  static final String GET_ERROR_STREAM_METHOD = "getErrorStream"; //$NON-NLS-1$
  static final String GET_OUTPUT_STREAM_METHOD = "getOutputStream"; //$NON-NLS-1$

  // Both flags are read once at class load and together pick the exit-tracking mode in
  // shouldTrack.
  private static final boolean useNativeHook = PlatformInfo.isWindows();
  private static final boolean useAgentHook = AgentFlags.isEnabled();

  public static final String LIVE_PROCESSES_GROUP = "Live Processes"; //$NON-NLS-1$
  public static final String RECORDED_PROCESSES_NAME = "Recorded Live Processes"; //$NON-NLS-1$
  public static final String STREAM_OPERATIONS_GROUP = "Process Stream Operations"; //$NON-NLS-1$
  public static final String STREAM_THROUGHPUT_GROUP = "Process Stream Throughput"; //$NON-NLS-1$
  public static final String PARAMETERS_NAME = "Parameters"; //$NON-NLS-1$
  public static final String DIRECTORY_NAME = "Directory"; //$NON-NLS-1$
  public static final String ENVIRONMENT_NAME = "Environment"; //$NON-NLS-1$
  public static final String EXIT_CODE_NAME = "Exit Code"; //$NON-NLS-1$
  public static final String PROCESS_CREATED_NAME = "Process created"; //$NON-NLS-1$
  public static final String PROCESS_ENDED_NAME = "Process ended"; //$NON-NLS-1$

  /**
   * Monitor object to synchronize on.
   */
  private final Object lock = new Object() {};

  // Created lazily under lock by the first tracked onProcessStart; while it is null, handleExit in
  // tracked mode has nothing to close.
  private ExitChecker exitChecker;
  // Used only when shouldTrack is false. Every value is true, so only presence matters; handleExit
  // closes a span only when remove returns non-null.
  private IdentityMap<Process, Boolean> processes = new IdentityMap<Process, Boolean>();

  // Holds the in-flight stream Metric between a begin callback and its end or fail callback on the
  // same thread, so concurrent streams on different threads do not clobber each other.
  private ThreadLocal<ProbeState> threadState = new ThreadLocal() {

    protected ProbeState createState() {
      return new ProbeState(ProcessProbe.this);
    }

    @Override
    protected Object initialValue() {
      return createState();
    }
  };

  public ProcessProbe() {
    super(true);
  }

  public ProbeState getThreadState() {
    return threadState.get();
  }

  public InterceptionMethod[] getInterceptionMethods() {
    // getInputStream and getErrorStream both route to processGetIn, so stdout and stderr are
    // handled the same way. The start definitions return parameter indices 0 to 2 (command array,
    // environment map, directory), which line up with the last three parameters of onProcessStart.
    return new InterceptionMethod[] {
		        new InterceptionDefinition(PROCESS_IMPL_CLASS, GET_INPUT_STREAM_METHOD, "()Ljava/io/InputStream;", 70656) //$NON-NLS-1$
        .setTargetMethodName("processGetIn"), //$NON-NLS-1$
		        new InterceptionDefinition(PROCESS_IMPL_CLASS, GET_ERROR_STREAM_METHOD, "()Ljava/io/InputStream;", 70656) //$NON-NLS-1$
        .setTargetMethodName("processGetIn"), //$NON-NLS-1$
		        new InterceptionDefinition(PROCESS_IMPL_CLASS, GET_OUTPUT_STREAM_METHOD, "()Ljava/io/OutputStream;", //$NON-NLS-1$
          70656).setTargetMethodName("processGetOut"), //$NON-NLS-1$
		        new InterceptionDefinition(UNIX_PROCESS_CLASS, GET_INPUT_STREAM_METHOD, "()Ljava/io/InputStream;", //$NON-NLS-1$
          70656).setTargetMethodName("processGetIn"), //$NON-NLS-1$
		        new InterceptionDefinition(UNIX_PROCESS_CLASS, GET_ERROR_STREAM_METHOD, "()Ljava/io/InputStream;", //$NON-NLS-1$
          70656).setTargetMethodName("processGetIn"), //$NON-NLS-1$
		        new InterceptionDefinition(UNIX_PROCESS_CLASS, GET_OUTPUT_STREAM_METHOD, "()Ljava/io/OutputStream;", //$NON-NLS-1$
                70656).setTargetMethodName("processGetOut"), //$NON-NLS-1$
                new InterceptionDefinition(UNIX_PROCESS_CLASS, "waitForProcessExit", "(I)I", 70656) //$NON-NLS-1$ //$NON-NLS-2$
        .setTargetMethodName("wait"), //$NON-NLS-1$
		        new InterceptionDefinition(PROCESS_IMPL_CLASS, WAIT_FOR_METHOD, "()I", 70656) //$NON-NLS-1$
                .setTargetMethodName("wait"), //$NON-NLS-1$
		        new InterceptionDefinition(UNIX_PROCESS_CLASS, WAIT_FOR_METHOD, "()I", 70656) //$NON-NLS-1$
                .setTargetMethodName("wait"), //$NON-NLS-1$
                new InterceptionDefinition(PROCESS_IMPL_CLASS, WAIT_FOR_METHOD, "(JLjava/util/concurrent/TimeUnit;)Z", //$NON-NLS-1$
                        70656).setTargetMethodName("waitTime"), //$NON-NLS-1$
		        new InterceptionDefinition(UNIX_PROCESS_CLASS, WAIT_FOR_METHOD, "(JLjava/util/concurrent/TimeUnit;)Z", //$NON-NLS-1$
          70656).setTargetMethodName("waitTime"), //$NON-NLS-1$
        new InterceptionDefinition(PROCESS_IMPL_CLASS, START_METHOD,
            "([Ljava/lang/String;Ljava/util/Map;Ljava/lang/String;Z)Ljava/lang/Process;", 70656) //$NON-NLS-1$
                .setTargetMethodName("start") //$NON-NLS-1$
                .setReturnParameterIndices(new int[] {0, 1, 2}),
        new InterceptionDefinition(PROCESS_IMPL_CLASS, START_METHOD,
            "([Ljava/lang/String;Ljava/util/Map;Ljava/lang/String;[Ljava/lang/ProcessBuilder$Redirect;Z)Ljava/lang/Process;", 70656) //$NON-NLS-1$
                .setTargetMethodName("start") //$NON-NLS-1$
                .setReturnParameterIndices(new int[] {0, 1, 2}),
        new InterceptionDefinition(PROCESS_INPUT_STREAM_CLASS, "read", "()I", 65536).setTargetMethodName("readIo"), //$NON-NLS-1$ //$NON-NLS-2$
		        new InterceptionDefinition(PROCESS_INPUT_STREAM_CLASS, "read", "([B)I", 65536) //$NON-NLS-1$ //$NON-NLS-2$
        .setTargetMethodName("readBytesIo"), //$NON-NLS-1$
		        new InterceptionDefinition(PROCESS_INPUT_STREAM_CLASS, "read", "([BII)I", 65536) //$NON-NLS-1$ //$NON-NLS-2$
        .setTargetMethodName("readBytesIo"), //$NON-NLS-1$
    };
  }

  @Override
  public MetaData getMetaData() {
    ProbeDescriptor step = (ProbeDescriptor) MetaData.create("Processes").setRequired(true).setVisible(true).setEditable(true) //$NON-NLS-1$
      .setSortable(true);
    step.setTag(PROCESS_CREATED_NAME).setHelp(PROCESS_ENDED_NAME);
    // Index 0 is Read and index 1 is Write, matching READ_OP and WRITE_OP.
    step.setValues(new String[] {"Read", "Write"}); //$NON-NLS-1$ //$NON-NLS-2$
    step.setIndices(new int[] {0xff00c400, 0xff0000dc});
    step.getMeta().setKind(EventType.THROUGHPUT);
    // The four string columns follow the order of the Object array built in onProcessStart;
    // recordProcessEnd writes the exit code into index 3, the Exit Code column.
    step.setTypeChecked(PARAMETERS_NAME, ValueKind.STRING, true);
    step.setTypeChecked(DIRECTORY_NAME, ValueKind.STRING, true);
    step.setTypeChecked(ENVIRONMENT_NAME, ValueKind.STRING, true);
    step.setTypeChecked(EXIT_CODE_NAME, ValueKind.STRING, true);

    int[] writeOperationIndices = new int[] {WRITE_OP};
    int[] readOperationIndices = new int[] {READ_OP};

    step.setCategory(LIVE_PROCESSES_GROUP);
    step.addLabel(RECORDED_PROCESSES_NAME, "lp"); //$NON-NLS-1$

    step.setCategory(STREAM_OPERATIONS_GROUP);
    step.addIndexedCount("Write Operations", writeOperationIndices, "wo", false); //$NON-NLS-1$ //$NON-NLS-2$
    step.addIndexedCount("Read Operations", readOperationIndices, "ro", false); //$NON-NLS-1$ //$NON-NLS-2$

    step.setCategory(STREAM_THROUGHPUT_GROUP);
    step.addIndexedBytes("Write Throughput", writeOperationIndices, "wt", false); //$NON-NLS-1$ //$NON-NLS-2$
    step.addIndexedBytes("Read Throughput", readOperationIndices, "rt", false); //$NON-NLS-1$ //$NON-NLS-2$

    step.addNamedLabel("Read", readOperationIndices); //$NON-NLS-1$
    step.addNamedLabel("Write", writeOperationIndices); //$NON-NLS-1$

    return step;
  }

  // Records only while recording and only when the command array is non-empty. For {"ls", "-l",
  // "my dir"} the span is named "ls" with arguments `-l "my dir"`. The span is keyed by the
  // process object, which is how recordProcessEnd later finds it through exitSpan.
  public void onProcessStart(Process process, Class clasz, Object processBuilder, String[] cmdArray, Map environmentMap, String directory) {
    if (contextImpl.isRecording()) {
      if (cmdArray != null && cmdArray.length > 0) {
        String command = cmdArray[0];
        String arguments = joinArguments(cmdArray);
        // joinArguments returns null when it throws, for example on a null element, hence the
        // guard before trim.
        if (arguments != null) {
          arguments = arguments.trim();
        }
        String environment = formatEnvironment(environmentMap);
        // Both the lazy creation of exitChecker and the add to its set must happen under lock,
        // because the checker thread iterates pendingProcesses while holding the same lock.
        synchronized (lock) {
          // The fourth slot starts as "N/A" until recordProcessEnd overwrites index 3 with the
          // exit code.
          contextImpl.addChild(contextImpl.enterNamedSpan(command, process, -1, new Object[]{arguments, directory, environment, "N/A"})); //$NON-NLS-1$
          if (shouldTrack()) {
            if (exitChecker == null) {
              exitChecker = new ExitChecker();
              exitChecker.start();
            }
            exitChecker.pendingProcesses.add(process);
          } else {
            processes.put(process, true);
          }
        }
      }
    }
  }

  public void onProcessExit(int exitValue, Class clasz, Object process) {
    if (contextImpl.isRecording()) {
      handleExit(exitValue, process);
    }
  }

  // Only a timed waitFor that returned true is treated as an exit. If exitValue still throws
  // IllegalThreadStateException, nothing is recorded.
  public void onWaitFor(boolean returnValue, Class clasz, Object process) {
    if (returnValue && contextImpl.isRecording() && process instanceof Process) {
      try {
        handleExit(((Process)process).exitValue(), process);
      } catch (IllegalThreadStateException e) {
        // ignore
      }
    }
  }

  // Removing the process before recording means each span is closed at most once, even when the
  // exit hook, waitFor and the checker thread all see the same process end.
  private void handleExit(int exitValue, Object process) {
    synchronized (lock) {
      if (shouldTrack()) {
        if (exitChecker == null) {
          return;
        }
        if (exitChecker.pendingProcesses.remove(process)) {
          recordProcessEnd(process, exitValue, contextImpl, false);
        }
      } else {
        if (processes.remove(process) != null) {
          recordProcessEnd(process, exitValue, contextImpl, false);
        }
      }
    }
  }

  private boolean shouldTrack() {
    return useNativeHook || useAgentHook;
  }

  // Passes the unwrapped stream, which may be null, and the owning process to lookupValue;
  // startStreamOp later looks stream objects up with resolveValue and starts an operation only
  // when that yields non-null.
  public void onGetInputStream(InputStream stream, Class clasz, Object process) {
    if (contextImpl.isRecording()) {
      InputStream fileInputStream = unwrapFileInput(stream);
      contextImpl.lookupValue(fileInputStream, process, true, false);
    }
  }

  public void onGetOutputStream(OutputStream stream, Class clasz, Object process) {
    if (contextImpl.isRecording()) {
      FileOutputStream fileOutputStream = unwrapFileOutput(stream);
      contextImpl.lookupValue(fileOutputStream, process, true, false);
    }
  }

  // Takes the pending operation and clears it in every case. A count of 0, such as end of stream,
  // records nothing. Otherwise the event's duration is set to the byte count, not a time: a
  // 512-byte read yields duration 512. Payloads whose extra data is missing or read-only are not
  // added.
  private void finishStreamOp(Object streamImpl, int callIndex, int count) {
    if (contextImpl.isRecording()) {
      ProbeState state = getThreadState();
      Metric operation = state.operation;
      if (operation != null) {
        state.operation = null;
        if (count > 0) {
          contextImpl.recordEvent(operation.open(contextImpl));
          DurationEvent event = (DurationEvent) contextImpl.createIndexedPayload(operation, callIndex, streamImpl);
          if (event.getExtraData() != null && !event.getExtraData().isReadOnly()) {
            event.setDuration(count);
            contextImpl.addChild(event);
          }
        }
      }
    }
  }

  // If the stream was never associated with a process, resolveValue gives null, no operation is
  // stored, and the matching end callback does nothing.
  private void startStreamOp(Object streamImpl, int callIndex) {
    if (contextImpl.isRecording()) {
      Object processOutputPort = contextImpl.resolveValue(streamImpl, callIndex, false);
      if (processOutputPort != null) {
        ProbeState state = getThreadState();
        state.operation = new StreamOperation(processOutputPort);
        ErrorReporter.finishMetric(contextImpl, state.operation);
      }
    }
  }

  // Clearing on failure keeps a later end callback on this thread from reusing a stale operation.
  private void resetState() {
    if (contextImpl.isRecording()) {
      ProbeState state = getThreadState();
      state.operation = null;
    }
  }

  public void beginWrite(Class clasz, Object streamImpl) {
    startStreamOp(streamImpl, WRITE_OP);
  }

  public void endWrite(Class clasz, Object streamImpl) {
    // A single-byte write always counts as 1 byte.
    finishStreamOp(streamImpl, WRITE_OP, 1);
  }

  public void failWrite(Throwable t, Class clasz, Object streamImpl) {
    resetState();
  }

  public void beginWriteArray(Class clasz, Object streamImpl) {
    startStreamOp(streamImpl, WRITE_OP);
  }

  public void endWriteCount(Class clasz, Object streamImpl, int bytesWritten) {
    finishStreamOp(streamImpl, WRITE_OP, bytesWritten);
  }

  public void failWriteCount(Throwable t, Class clasz, Object streamImpl,
      int len) {
    resetState();
  }

  public void beginWriteBytes(Class clasz, Object streamImpl) {
    startStreamOp(streamImpl, WRITE_OP);
  }

  public void endWriteBytes(Class clasz, Object streamImpl, byte[] bs) {
    // A null array counts as 0 bytes, so no event is recorded.
    finishStreamOp(streamImpl, WRITE_OP, bs == null ? 0 : bs.length);
  }

  public void failWriteBytes(Throwable t, Class clasz, Object streamImpl,
      byte[] bs) {
    resetState();
  }

  public void beginRead(Class clasz, Object streamImpl) {
    startStreamOp(streamImpl, READ_OP);
  }

  public void endRead(int result, Class clasz, Object streamImpl) {
    // A single read returns -1 at end of stream, which maps to 0 bytes and no event; any other
    // result counts as 1 byte.
    finishStreamOp(streamImpl, READ_OP, result < 0 ? 0 : 1);
  }

  public void failRead(Throwable t, Class clasz, Object streamImpl) {
    resetState();
  }

  public void beginReadArray(Class clasz, Object streamImpl) {
    startStreamOp(streamImpl, READ_OP);
  }

  public void endReadCount(int bytesRead, Class clasz, Object streamImpl) {
    // Negative results such as -1 at end of stream are clamped to 0, so no event is recorded.
    finishStreamOp(streamImpl, READ_OP, Math.max(bytesRead, 0));
  }

  public void failReadArray(Throwable t, Class clasz, Object streamImpl) {
    resetState();
  }

  //
  // helper methods
  //

  private void recordProcessEnd(Object process, int exitValue, ProbeContext ctx, boolean spuriousRemove) {
    // Closes the span opened in onProcessStart. When spuriousRemove is true, as on the ExitChecker
    // thread, the call tree id and thread id are zeroed because the event is produced on the
    // checker thread rather than on an application thread.
    DurationEvent event = (DurationEvent)ctx.exitSpan(process);
    if (event.getExtraData() != null) {
      if (spuriousRemove) {
        event.setCallTreeId(0);
        event.setThreadId(0L);
      }
      // index 3 holds the exit code
      event.getExtraData().putAdditionalData(3, String.valueOf(exitValue), metaData);
      ctx.addChild(event);
    }
  }

  // For a BufferedOutputStream, walks up to FilterOutputStream and reads its protected "out" field
  // by reflection. If the wrapped stream is not a FileOutputStream, the cast throws, the exception
  // is swallowed and null is returned; any other stream type also yields null.
  static FileOutputStream unwrapFileOutput(OutputStream stream) {
    try {
      if (stream instanceof BufferedOutputStream) {
        try {
          Class superClass = stream.getClass().getSuperclass();
          // Terminates because BufferedOutputStream extends FilterOutputStream.
          while (!superClass.equals(FilterOutputStream.class)) {
            superClass = superClass.getSuperclass();
          }
          Field field = superClass.getDeclaredField("out"); //$NON-NLS-1$
          ReflectionUtil.setAccessible(field, true);
          return (FileOutputStream) field.get(stream);
        } catch (Throwable t) {
          // ignore
        }
      } else if (stream instanceof FileOutputStream) {
        return (FileOutputStream) stream;
      }
    } catch (Throwable t) {
      // ignore
    }
    return null;
  }

  // Mirrors unwrapFileOutput but returns the inner stream as a plain InputStream without casting.
  // It also passes through, matched by class name, an instance of java.lang.ProcessInputStream,
  // the class whose read methods are intercepted.
  static InputStream unwrapFileInput(InputStream stream) {
    try {
      if (stream instanceof BufferedInputStream) {
        try {
          Class superClass = stream.getClass().getSuperclass();
          while (!superClass.equals(FilterInputStream.class)) {
            superClass = superClass.getSuperclass();
          }
          Field field = superClass.getDeclaredField("in"); //$NON-NLS-1$
          ReflectionUtil.setAccessible(field, true);
          return (InputStream) field.get(stream);
        } catch (Throwable t) {
          // ignore
        }
      } else if (stream instanceof FileInputStream) {
        return stream;
      } else {
        if (stream != null && "java.lang.ProcessInputStream".equals(stream.getClass().getName())) { //$NON-NLS-1$
          return stream;
        }
      }
    } catch (Throwable t) {
      // ignore
    }
    return null;
  }

  // Skips element 0, the command, and joins the rest with single spaces; a one-element array gives
  // "". An element containing a space or tab is wrapped in quotes unless it already starts with
  // one, and a trailing backslash is doubled so it does not escape the closing quote: `C:\my dir\`
  // becomes `"C:\my dir\\"`. charAt(0) is reached only for elements containing whitespace, so it
  // never sees an empty string.
  private static String joinArguments(String[] cmdarray) {
    try {
      StringBuilder sb = new StringBuilder(80);
      for (int i = 1; i < cmdarray.length; i++) {
        if (i > 1) {
          sb.append(' ');
        }
        String s = cmdarray[i];
        if (s.indexOf(' ') >= 0 || s.indexOf('\t') >= 0) {
          if (s.charAt(0) != '"') {
            sb.append('"');
            sb.append(s);
            if (s.endsWith("\\")) { //$NON-NLS-1$
              sb.append("\\"); //$NON-NLS-1$
            }
            sb.append('"');
          } else {
            /* An argument that starts with a quote is taken as already quoted. */
            sb.append(s);
          }
        } else {
          sb.append(s);
        }
      }
      return sb.toString();
    } catch (Throwable t) {
      return null;
    }
  }

  // A null map gives "", and each entry becomes "key=value" followed by a newline, so {PATH=/bin}
  // gives "PATH=/bin\n". Entries appear in the map's iteration order; any exception yields null.
  private static String formatEnvironment(Map environmentMap) {
    try {
      if (environmentMap == null) {
        return ""; //$NON-NLS-1$
      }
      StringBuilder sb = new StringBuilder();
      Set<Map.Entry> entrySet = environmentMap.entrySet();
      for (Map.Entry me : entrySet) {
        sb.append(me.getKey());
        sb.append('=');
        sb.append(me.getValue());
        sb.append('\n');
      }
      return sb.toString();
    } catch (Throwable t) {
      return null;
    }
  }

  private static class ProbeState extends BaseInterceptor.ThreadState {

    Metric operation;

    private ProbeState(BaseInterceptor outer) {
      super(outer);
    }
  }

  // Each operation is bound to the process object resolved from the stream, so its events are
  // attributed to that process.
  private static class StreamOperation extends Metric {

    private StreamOperation(Object obj) {
      super(obj);
    }

    @Override
    public int getKind() {
      return -12;
    }
  }

  // Runs as a daemon so it does not keep the JVM alive. pendingProcesses is read and changed only
  // while holding lock.
  private class ExitChecker extends Thread {

    private Set<Process> pendingProcesses = new HashSet<Process>();

    private ExitChecker() {
      super("_zendeno_process_exit_checker"); //$NON-NLS-1$
      this.setDaemon(true);
    }

    @Override
    public void run() {
      while (true) {
        try {
          // An interrupt is printed and the loop continues, so this thread runs for the life of
          // the JVM.
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        synchronized (lock) {
          if (contextImpl.isRecording()) {
            Iterator<Process> iterator = pendingProcesses.iterator();
            while (iterator.hasNext()) {
              Process process = iterator.next();
              try {
                // exitValue throws IllegalThreadStateException while the process is still running;
                // the catch leaves the process pending, and it is removed only after its end has
                // been recorded.
                recordProcessEnd(process, process.exitValue(), contextImpl, true);
                iterator.remove();
              } catch (Throwable t) {
                // ignore
              }
            }
          } else {
            // Once recording stops, pending processes are dropped and the checker never closes
            // their spans.
            pendingProcesses.clear();
          }
        }
      }
    }
  }
}
