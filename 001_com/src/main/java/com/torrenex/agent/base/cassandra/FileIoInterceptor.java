/*
 * Records file IO as call-tree spans and throughput events. The hooks and interception definitions
 * route RandomAccessFile, FileChannel and process-stream calls to the callbacks below. A before
 * callback resolves the handle to a per-thread OpenFileEntry, the matching after callback turns
 * that entry into an event with a byte count and clears it, and an error callback only clears it.
 * Opened paths pass through the optional fileFilter script before a named span is entered, and a
 * close exits the span kept for its handle.
 */
package com.torrenex.agent.base.cassandra;

import com.torrenex.agent.base.ScriptContextStore;
import com.torrenex.agent.base.interception.Arguments;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.interception.MetaData;
import com.torrenex.agent.base.interception.ValueKind;
import com.torrenex.agent.base.callback.StringCheck;
import com.torrenex.agent.base.flags.BaseConfig;
import com.torrenex.agent.base.flags.BaseInterceptor;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.calltree.ControlObject;
import com.torrenex.agent.base.calltree.ProbeDescriptor;
import com.torrenex.agent.base.event.BaseProbeEvent;
import com.torrenex.agent.base.event.EventType;
import com.torrenex.agent.base.flags.OpenEventCreatorProvider;
import com.torrenex.agent.base.interception2.DataRecorder;
import com.torrenex.agent.base.metrics.Metric;
import com.torrenex.agent.base.support.Hook;
import com.torrenex.agent.base.support.Hooks;
import com.torrenex.agent.base.support.InstrumentationState;
import com.torrenex.agent.base.support.JvmType;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.util.reflect.ReflectionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * Each hook names a callback shape by return and parameter types; the read and write hooks share
 * one priority, and the open, channel and close hooks share another.
 */
@Hooks(value = {
			@Hook(priority = 65536, name = "writeIo", returnType = JvmType.VOID),
			@Hook(priority = 65536, name = "writeArrayIo", returnType = JvmType.VOID, parameterTypes = JvmType.OBJECT),
			@Hook(priority = 65536, name = "writeStringBytesIo", returnType = JvmType.VOID, parameterTypes = JvmType.OBJECT),
			@Hook(priority = 65536, name = "writeStringCharsIo", returnType = JvmType.VOID, parameterTypes = JvmType.OBJECT),
			@Hook(priority = 65536, name = "writeBytesIo", returnType = JvmType.VOID, parameterTypes = JvmType.INT),
			@Hook(priority = 65536, name = "readIo", returnType = JvmType.INT),
			@Hook(priority = 65536, name = "readBytesIo", returnType = JvmType.INT),
			@Hook(priority = 70656, name = "openFis", returnType = JvmType.VOID, parameterTypes = JvmType.OBJECT),
			@Hook(priority = 70656, name = "openFos", returnType = JvmType.VOID, parameterTypes = JvmType.OBJECT),
			@Hook(priority = 70656, name = "getChannel", returnType = JvmType.OBJECT),
			@Hook(priority = 70656, name = "close", returnType = JvmType.VOID)
})
public class FileIoInterceptor extends BaseInterceptor implements OpenEventCreatorProvider {

	// This JDK-internal class is matched by its name string, both as an interception owner and in
	// getOpenEventCreator's class checks.
	private static final String channelImplClass = "sun.nio.ch.FileChannelImpl";
	private static final String randomAccessFileClass = "java.io.RandomAccessFile";
	private static final String transferFromMethod = "transferFrom";
	private static final String transferToMethod = "transferTo";
	private static final String getChannelMethod = "getChannel";
	public static final String writeOp = "write";
	public static final String readOp = "read";
	public static final String writeBytesOp = "writeBytes";
	public static final String readBytesOp = "readBytes";
	private static final String openMethod = "open";
	private static final String closeMethod = "close";

	// These are indices into the four value names set in getMetaData; the read group there is {0,
	// 2} and the write group is {1, 3}.
	public static final int READ_STREAM = 0;
	public static final int WRITE_STREAM = 1;
	public static final int READ_CHANNEL = 2;
	public static final int WRITE_CHANNEL = 3;

	// These have the same values as the kinds above; getOpenEventCreator uses them to type a
	// ControlObject by the class of the opened object.
	public static final int READ_ALT = 0;
	public static final int WRITE_ALT = 1;
	public static final int READ_CHANNEL_ALT = 2;
	public static final int WRITE_CHANNEL_ALT = 3;

	public final static String openFilesLabel = "Open Files";
	public final static String openFileObjectsLabel = "Recorded Open File Objects";
	public final static String parentDirectoryLabel = "Parent Directory";
	public final static String channelReadLabel = "Channel read";
	public final static String channelWriteLabel = "Channel write";
	public final static String fileOpenedLabel = "File opened";
	public final static String fileClosedLabel = "File closed";

	// A per-thread marker that trackOpen creates for the handle about to be read or written; its
	// kind is fixed at -10.
	private static class OpenFileEntry extends Metric {

		private OpenFileEntry(Object method) {
			super(method);
		}

		@Override
		public int getKind() {
			return -10;
		}
	}

	// entry carries an OpenFileEntry from a before callback to its after or error callback on the
	// same thread. zendenoThread is computed once, when the state is first created for that
	// thread.
	private static class ThreadState extends BaseInterceptor.ThreadState {
		Metric entry;
		boolean zendenoThread = Thread.currentThread().getName().startsWith("_zendeno");

		private ThreadState(BaseInterceptor base) {
			super(base);
		}
	}

	// Each thread gets its own ThreadState, created lazily on first get, so entry needs no
	// locking.
	private ThreadLocal<ThreadState> threadState = new ThreadLocal<ThreadState>() {
		@Override
		protected ThreadState initialValue() {
			return new ThreadState(FileIoInterceptor.this);
		}
	};

	public FileIoInterceptor() {
		super(true);
	}

	// Builds the probe descriptor: four value names with their indices, a string column for the
	// parent directory, and, per category, an indexed count, a byte total and a label over the
	// write indices {1, 3} and the read indices {0, 2}.
	@Override
	public MetaData getMetaData() {
		ProbeDescriptor descriptor = (ProbeDescriptor) MetaData.create("Files").setVisible(true).setRequired(true).setEditable(true)
				.setSortable(true);

		descriptor.setTag(fileOpenedLabel).setHelp(fileClosedLabel);
		descriptor.setValues(new String[] { "Read", "Write", channelReadLabel, channelWriteLabel });
		descriptor.setIndices(new int[] { 0xff00c400, 0xff0000dc, 0xffc8ff64, 0xff64c8ff });

		descriptor.getMeta().setNames(new String[] { "RandomAccessFile", "FileInputStream", "FileOutputStream", "FileChannel" });
		descriptor.getMeta().setKind(EventType.THROUGHPUT);

		descriptor.setTypeChecked(parentDirectoryLabel, ValueKind.STRING, true);

		int[] writeIndices = new int[] { WRITE_STREAM, WRITE_CHANNEL };
		int[] readIndices = new int[] { READ_STREAM, READ_CHANNEL };

		descriptor.setCategory("Invocation Count");
		descriptor.addIndexedCount("Write Operations", writeIndices, "wo", false);
		descriptor.addIndexedCount("Read Operations", readIndices, "ro", false);

		descriptor.setCategory("Throughput");
		descriptor.addIndexedBytes("Write Throughput", writeIndices, "wt", false);
		descriptor.addIndexedBytes("Read Throughput", readIndices, "rt", false);

		descriptor.setCategory(openFilesLabel);
		descriptor.addLabel(openFileObjectsLabel, "of");
		descriptor.addNamedLabel("Read", readIndices);
		descriptor.addNamedLabel("Write", writeIndices);
		return descriptor;
	}

	// Each definition maps a JDK method, given by owner, name and descriptor, to a target method
	// name. The open definition also sets return parameter index 0, and the ProcessImpl and
	// UNIXProcess pairs cover the two process classes with the same targets.
	public InterceptionMethod[] getInterceptionMethods() {
		return new InterceptionMethod[] {
				// get channels
				new InterceptionDefinition(randomAccessFileClass, getChannelMethod, "()Ljava/nio/channels/FileChannel;", 70656)
						.setTargetMethodName("getChannel"),
				// open RAFs
				new InterceptionDefinition(randomAccessFileClass, openMethod, "(Ljava/lang/String;I)V", 70656)
						.setTargetMethodName("openRa").setReturnParameterIndices(new int[] { 0 }),
				new InterceptionDefinition(randomAccessFileClass, closeMethod, "()V", 70656).setTargetMethodName("close"),
				// write and read
				new InterceptionDefinition(channelImplClass, transferFromMethod, "(Ljava/nio/channels/ReadableByteChannel;JJ)J", 65536)
						.setTargetMethodName("writeChLong"),
				new InterceptionDefinition(channelImplClass, transferToMethod, "(JJLjava/nio/channels/WritableByteChannel;)J", 65536)
						.setTargetMethodName("readChLong"),
				new InterceptionDefinition(channelImplClass, writeOp, "(Ljava/nio/ByteBuffer;)I", 65536)
						.setTargetMethodName("writeChInt"),
				new InterceptionDefinition(channelImplClass, writeOp, "(Ljava/nio/ByteBuffer;J)I", 65536)
						.setTargetMethodName("writeChInt"),
				new InterceptionDefinition(channelImplClass, writeOp, "([Ljava/nio/ByteBuffer;II)J", 65536)
						.setTargetMethodName("writeChLong"),
				new InterceptionDefinition(channelImplClass, readOp, "(Ljava/nio/ByteBuffer;)I", 65536)
						.setTargetMethodName("readChInt"),
				new InterceptionDefinition(channelImplClass, readOp, "(Ljava/nio/ByteBuffer;J)I", 65536)
						.setTargetMethodName("readChInt"),
				new InterceptionDefinition(channelImplClass, readOp, "([Ljava/nio/ByteBuffer;II)J", 65536)
						.setTargetMethodName("readChLong"),
				// close channels
				new InterceptionDefinition(channelImplClass, "implCloseChannel", "()V", 70656).setTargetMethodName("close"),
				new InterceptionDefinition(channelImplClass, "<init>", null, 70912)
						.setTargetMethodName("channelOpen"),

				// process streams
				new InterceptionDefinition("java/lang/ProcessImpl", "getInputStream", "()Ljava/io/InputStream;", 70656)
						.setTargetMethodName("processGetIn"),
				new InterceptionDefinition("java/lang/ProcessImpl", "getErrorStream", "()Ljava/io/InputStream;", 70656)
						.setTargetMethodName("processGetIn"),
				new InterceptionDefinition("java/lang/ProcessImpl", "getOutputStream", "()Ljava/io/OutputStream;", 70656)
						.setTargetMethodName("processGetOut"),
				new InterceptionDefinition("java/lang/UNIXProcess", "getInputStream", "()Ljava/io/InputStream;", 70656)
						.setTargetMethodName("processGetIn"),
				new InterceptionDefinition("java/lang/UNIXProcess", "getErrorStream", "()Ljava/io/InputStream;", 70656)
						.setTargetMethodName("processGetIn"),
				new InterceptionDefinition("java/lang/UNIXProcess", "getOutputStream", "()Ljava/io/OutputStream;", 70656)
						.setTargetMethodName("processGetOut")
		};
	}

	// Returns null while the context is inactive, or on threads whose name begins with
	// "_zendeno", so their own IO is never recorded.
	private ThreadState currentState() {
		if (!contextImpl.isActive()) {
			return null;
		} else {
			ThreadState state = threadState.get();
			return state.zendenoThread ? null : state;
		}
	}

	// Consumes the entry that trackOpen left; with no entry (unresolved, or already used) nothing
	// is recorded. The entry is cleared before any event calls, so a second after callback on this
	// thread cannot record it again. The opened metric is recorded first, then a span at the given
	// kind carries bytes as its throughput and is added as a child.
	private void recordIo(Object handle, int kind, int bytes) {
		ThreadState s = currentState();
		if (s == null) {
			return;
		} else {
			Metric entry = s.entry;
			if (entry == null) {
				return;
			}
			s.entry = null;
			contextImpl.recordEvent(s.threadContext, entry.open(contextImpl));
			BaseProbeEvent event = (BaseProbeEvent) contextImpl.enterSpanAt(s.threadContext, entry, kind, handle);

			event.setThroughput(bytes);
			contextImpl.addChild(event);
		}
	}

	// Only a non-null token replaces entry, with a new OpenFileEntry that is finished through
	// ErrorReporter at once; a null token leaves entry as it was.
	private void trackOpen(Object handle, int kind) {
		ThreadState s = currentState();
		if (s == null) {
			return;
		} else {
			Object token = contextImpl.resolveValue(s.threadContext, handle, kind, true);
			if (token != null) {
				s.entry = new OpenFileEntry(token);
				ErrorReporter.finishMetric(contextImpl, s.entry);
			}
		}
	}

	// Every error callback calls this, so a failed operation leaves no entry behind for the next
	// after callback on this thread.
	private void clearEntry() {
		ThreadState s = currentState();
		if (s == null) {
			return;
		} else {
			s.entry = null;
		}
	}

	public void beforeWrite(Class<?> required, Object handle) {
		trackOpen(handle, WRITE_STREAM);
	}

	// A single-byte write always counts 1 byte.
	public void afterWrite(Class<?> returnType, Object handle) {
		recordIo(handle, WRITE_STREAM, 1);
	}

	public void onWriteError(Throwable throwable, Class<?> returnType, Object handle) {
		clearEntry();
	}

	public void beforeChannelWrite(Class<?> required, Object handle) {
		trackOpen(handle, WRITE_STREAM);
	}

	public void afterWriteCount(Class<?> returnType, Object handle, int bytes) {
		recordIo(handle, WRITE_STREAM, bytes);
	}

	public void onWriteCountError(Throwable throwable, Class<?> returnType, Object handle, int count) {
		clearEntry();
	}

	public void beforeWriteChannel(Class<?> required, Object handle) {
		trackOpen(handle, WRITE_STREAM);
	}

	// Counts the whole array length, or 0 for a null array.
	public void afterWriteBytes(Class<?> returnType, Object handle, byte[] buffer) {
		recordIo(handle, WRITE_STREAM, buffer == null ? 0 : buffer.length);
	}

	public void onWriteBytesError(Throwable throwable, Class<?> returnType, Object handle, byte[] array) {
		clearEntry();
	}

	public void beforeWriteString(Class<?> required, Object handle) {
		trackOpen(handle, WRITE_STREAM);
	}

	// Counts one unit per char: "hello" records 5.
	public void afterWriteString(Class<?> returnType, Object handle, String data) {
		recordIo(handle, WRITE_STREAM, data == null ? 0 : data.length());
	}

	public void onWriteStringError(Throwable throwable, Class<?> returnType, Object handle, String data) {
		clearEntry();
	}

	public void beforeWriteChars(Class<?> required, Object handle) {
		trackOpen(handle, WRITE_STREAM);
	}

	// Counts two bytes per char: a 5-char string records 10.
	public void afterWriteStringBytes(Class<?> returnType, Object handle, String data) {
		recordIo(handle, WRITE_STREAM, data == null ? 0 : data.length() * 2);
	}

	public void onWriteStringBytesError(Throwable throwable, Class<?> returnType, Object handle, String data) {
		clearEntry();
	}

	public void beforeRead(Class<?> required, Object handle) {
		trackOpen(handle, READ_STREAM);
	}

	// A single-byte read returns -1 at end of stream, which records 0 bytes; any other return
	// records 1 byte.
	public void afterReadCount(int count, Class<?> returnType, Object handle) {
		recordIo(handle, READ_STREAM, count < 0 ? 0 : 1);
	}

	public void onReadError(Throwable throwable, Class<?> returnType, Object handle) {
		clearEntry();
	}

	public void beforeReadChannel(Class<?> required, Object handle) {
		trackOpen(handle, READ_STREAM);
	}

	// A negative count, as at end of stream, records 0 bytes.
	public void afterReadChannelCount(int count, Class<?> returnType, Object handle) {
		recordIo(handle, READ_STREAM, Math.max(count, 0));
	}

	public void onReadChannelError(Throwable throwable, Class<?> returnType, Object handle) {
		clearEntry();
	}

	public void beforeWriteTransfer(Class<?> required, Object handle) {
		trackOpen(handle, WRITE_CHANNEL);
	}

	public void afterWriteTransfer(int count, Class<?> returnType, Object handle) {
		recordIo(handle, WRITE_CHANNEL, Math.max(count, 0));
	}

	public void onWriteTransferError(Throwable throwable, Class<?> returnType, Object handle) {
		clearEntry();
	}

	public void beforeChannelWriteLong(Class<?> required, Object handle) {
		trackOpen(handle, WRITE_CHANNEL);
	}

	public void afterChannelWriteLong(long count, Class<?> returnType, Object handle) {
		// A long count is capped at Integer.MAX_VALUE, so a larger transfer is recorded as that
		// amount.
		recordIo(handle, WRITE_CHANNEL, (int) Math.min(count < 0 ? 0 : count, Integer.MAX_VALUE));
	}

	public void onChannelWriteLongError(Throwable throwable, Class<?> returnType, Object handle) {
		clearEntry();
	}

	public void beforeReadChannelLong(Class<?> required, Object handle) {
		trackOpen(handle, READ_CHANNEL);
	}

	public void afterReadChannelInt(int count, Class<?> returnType, Object handle) {
		recordIo(handle, READ_CHANNEL, Math.max(count, 0));
	}

	public void onReadChannelLongError(Throwable throwable, Class<?> returnType, Object handle) {
		clearEntry();
	}

	public void beforeReadTransferLong(Class<?> required, Object handle) {
		trackOpen(handle, READ_CHANNEL);
	}

	// A negative count is turned into 0 before the cap at Integer.MAX_VALUE, so -1 records 0
	// bytes.
	public void afterReadTransferLong(long count, Class<?> returnType, Object handle) {
		recordIo(handle, READ_CHANNEL, (int) Math.min(count < 0 ? 0 : count, Integer.MAX_VALUE));
	}

	public void onReadTransferLongError(Throwable throwable, Class<?> returnType, Object handle) {
		clearEntry();
	}

	// Does nothing while currentState is null; otherwise it defers to tracePathEntry with this
	// thread's state.
	private void tracePath(Object handle, String path, int kind) {
		ThreadState s = currentState();
		if (s == null) {
			return;
		} else {
			tracePathEntry(handle, path, kind, s);
		}
	}

	// An accepted path enters a span named after the file's last segment, with the parent
	// directory as its only argument: "/var/log/app.log" gives the name "app.log" and the argument
	// "/var/log", while a bare "a.txt" gives a null parent. A rejected path discards any value
	// stored for the handle instead.
	private void tracePathEntry(Object handle, String path, int kind, ThreadState s) {
		if (isAcceptedPath(path)) {
			File f = new File(path);
			String filename = f.getName();
			Arguments entry = contextImpl.enterNamedSpan(s.threadContext, filename, handle, kind, new Object[] { f.getParent() });
			contextImpl.addChild(entry);
		} else {
			contextImpl.discardValue(handle);
		}
	}

	// A missing filter accepts the path, and so does a filter that throws, so a failing script
	// does not stop recording; the stack trace is printed only when debugging of user scripts is
	// on.
	private boolean isAcceptedPath(String path) {
		try {
			StringCheck check = fileFilter;
			if (check == null) {
				return true;
			}
			return check.check(ScriptContextStore.getInstance(), path);
		} catch (Throwable ex) {
			if (isDebugUserScripts()) {
				ex.printStackTrace();
			}
			return true;
		}
	}

	// The path arrives here as an argument, whereas traceUnknownOpen must read it reflectively
	// from the handle.
	public void beforePathWrite(Class<?> required, Object handle, String path) {
		tracePath(handle, path, WRITE_STREAM);
	}

	public void beforePathRead(Class<?> required, Object handle, String path) {
		tracePath(handle, path, READ_CHANNEL_ALT);
	}

	public void beforePathBytes(Class<?> required, Object handle, String path) {
		tracePath(handle, path, READ_ALT);
	}

	// Reads the fields "parent" and "path" by name through reflection. A handle with a non-null
	// parent is left to its owner's open. A missing or non-string path keeps the placeholder name,
	// which then goes through the filter like any other path.
	public void traceUnknownOpen(Class<?> returnType, Object handle) {
		ThreadState s = currentState();
		if (s == null) {
			return;
		} else {
			// only a channel without a parent object is recorded on its own
			if (ReflectionUtil.getFieldValueOrDefault(handle, handle.getClass(), null, "parent", null) != null) {
				return;
			} else {
				String path = "<no creation info available>";
				Object val = ReflectionUtil.getFieldValueOrDefault(handle, handle.getClass(), null, "path", path);
				if (val instanceof String) {
					path = (String) val;
				}
				tracePathEntry(handle, path, WRITE_CHANNEL, s);
			}
		}
	}

	// Exits the span stored for the handle; an empty result means nothing was open for it, so
	// nothing is added.
	public void onCloseFlush(Class<?> returnType, Object handle) {
		ThreadState s = currentState();
		if (s == null) {
			return;
		} else {
			Arguments args = contextImpl.exitSpanValue(s.threadContext, handle);
			if (args.size() == 0) {
				return;
			}
			contextImpl.addChild(args);
		}
	}

	// Unwraps the process stream to its file stream, and only a FileInputStream is looked up; the
	// output side looks up whatever unwrapFileOutput returns, with no type check.
	public void onInputStreamOpen(InputStream stream, Class<?> returnType, Object handle) {
		ThreadState s = currentState();
		if (s != null) {
			InputStream in = ProcessProbe.unwrapFileInput(stream);
			if (in instanceof FileInputStream) {
				contextImpl.lookupValue(s.threadContext, in, true, false);
			}
		}
	}

	public void onOutputStreamOpen(OutputStream stream, Class<?> returnType, Object handle) {
		ThreadState s = currentState();
		if (s != null) {
			contextImpl.lookupValue(s.threadContext, ProcessProbe.unwrapFileOutput(stream), true, false);
		}
	}

	// Unlike the stream variants, this passes the channel and the handle rather than the thread
	// context.
	public void onChannelOpen(FileChannel channel, Class<?> returnType, Object handle) {
		ThreadState s = currentState();
		if (s != null) {
			contextImpl.lookupValue(channel, handle, true, false);
		}
	}

	// Set only in setConfiguration; while it is null, every path is accepted.
	private StringCheck fileFilter;

	@Override
	public DataRecorder.CreationInfoSource getOpenEventCreator() {
		return new DataRecorder.CreationInfoSource() {
			private Object parentObject;
			private Object channelOwner;
			private boolean accepted;

			@Override
			public Arguments create(Object target, ControlObject cc) {
				String name = "<no creation info available>";
				try {
					if (target != null) {
						// A FileChannelImpl with a parent is reported under its owning stream or
						// file, and both objects are remembered for flush.
						if (target.getClass().getName().equals(channelImplClass)) {
							Object parent = ReflectionUtil.getFieldValueOrDefault(target, target.getClass(), null, "parent", null);
							if (parent != null) {
								parentObject = parent;
								channelOwner = target;
								target = parent;
							}
						} else {
							// For any other target, a FileChannel held in its "channel" field is
							// remembered so that flush can link it to this owner.
							Object channel = ReflectionUtil.getFieldValueOrDefault(target, target.getClass(), null, "channel", null);
							if (channel instanceof FileChannel) {
								parentObject = channel;
								channelOwner = target;
							}
						}
						// The kind follows the opened class: FileInputStream gets 1,
						// FileOutputStream 2, RandomAccessFile 0 and a bare FileChannelImpl 3.
						if (target instanceof FileInputStream) {
							cc.setType(WRITE_ALT);
						} else if (target instanceof FileOutputStream) {
							cc.setType(READ_CHANNEL_ALT);
						} else if (target instanceof RandomAccessFile) {
							cc.setType(READ_ALT);
						} else if (target.getClass().getName().equals(channelImplClass)) {
							cc.setType(WRITE_CHANNEL_ALT);
						}
						Object val = ReflectionUtil.getFieldValueOrDefault(target, target.getClass(), null, "path", name);
						if (val instanceof String) {
							name = (String) val;
						}
					}
				} catch (Throwable t) {
					// fall back to no creation info available message
				}
				// A rejected path returns null and marks the source, so flush discards the linked
				// value.
				if (isAcceptedPath(name)) {
					accepted = true;
					// A path that was read is split into file name and parent: "/tmp/a.bin" starts
					// a span named "a.bin" with "/tmp" as additional data.
					if (name != "<no creation info available>") {
						try {
							File f = new File(name);
							cc.setAdditionalData(new Object[] { f.getParent() });
							name = f.getName();
						} catch (Throwable t) {
							// fall back to no creation info available message
						}
					}
					return contextImpl.startSpanWith(name, cc);
				} else {
					accepted = false;
					return null;
				}
			}

			@Override
			public void flush() {
				// create sets both fields together, so linking needs both. Both are cleared on
				// every flush, so nothing carries over into the next create.
				if (parentObject != null && channelOwner != null) {
					if (accepted) {
						contextImpl.lookupValue(parentObject, channelOwner, false, false);
					} else {
						contextImpl.discardValue(parentObject);
					}
				}
				parentObject = null;
				channelOwner = null;
			}
		};
	}

	@Override
	public void setConfiguration(BaseConfig config, InstrumentationState state, boolean reapplyingAfterTransform) {
		super.setConfiguration(config, state, reapplyingAfterTransform);
		if (config instanceof FileFilterConfig) {
			this.fileFilter = ((FileFilterConfig) config).getFileFilter();
		}
	}
}
