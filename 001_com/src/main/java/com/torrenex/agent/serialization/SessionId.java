package com.torrenex.agent.serialization;

import com.torrenex.agent.request.ConfigRef;
import com.torrenex.agent.result.BaseResult;

/**
 * The requests a server sends to an agent, each with the result class that answers it and the
 * payload class that carries its parameters. The name goes on the wire, then the payload; the agent
 * puts the payload read into the context under "parameter". Classes are named, not linked, as in
 * ListStreams, and created through their no-argument constructors. Async requests are answered
 * inline with an empty result and later with a WrappedResult push carrying the request id.
 */
public enum SessionId {

	CONNECTION_INFO("result.ConnectionInfo"),
	HEAP_HISTO("result.EntriesResult"),
	SAMPLE_DATA("result.SampleBatch"),
	TELEMETRY("telemetry.TelemetrySnapshot"),
	DATA_SET("result.DataSetResult", "request.SnapshotRequest"),
	HEAP_DUMP("result.HeapDumpResult", "request.ConfigRef", true),
	THREAD_DUMP("result.ThreadDumpResult", "request.ConfigRef", true),
	JVMTI_SAMPLE("result.JvmtiSampleResult", "request.RecordingRequest", true),
	JFR_RECORDING("result.JfrRecordingResult", "request.JfrRequest", true),
	CLASS_NAMES("result.ClassNamesResult", "request.ClassNamesRequest"),
	CLASS_METHODS("result.ClassMethodsResult", "request.ClassParameter"),
	CLASS_IDS("result.ClassIdsResult"),
	HOST("result.HostResult", "request.HostParameter"),
	SYSTEM_INFO("result.SystemInfo", "request.TransferParameter"),
	TEMP_FILE_TRANSFER("result.TempFileTransfer", "request.TransferRequest"),
	FILE_SEND("result.BaseResult", "request.FileSendRequest"),
	GC("result.BaseResult", "request.GcRequest"),
	GROUP_CONFIG("result.BaseResult", "request.GroupConfigRequest"),
	TRANSACTION_SAMPLES("result.BaseResult", "request.TransactionSamplesRequest"),
	PROBE_META_DATA("result.ProbeMetaDataResult"),
	CHECK_FOR_ZENDENO("result.CheckForZendeNoResult"),
	DETACH_FOR_ZENDENO("result.DetachForZendeNoResult", "request.DetachRequest"),
	MBEAN_NAMES("mbean.MBeanNamesResult", "mbean.ResetRequest"),
	MBEAN_DATA("mbean.MBeanDataResult", "mbean.MBeanDataRequest"),
	MBEAN_ATTRIBUTE("mbean.AttributeCommand", "mbean.AttributeRequest"),
	MBEAN_OPERATION("mbean.OperationCommand", "mbean.OperationRequest"),
	EXIT("result.ExitResult");

	private static final String PACKAGE = "com.torrenex.agent.";

	private final String resultClass;
	private final String payloadClass;
	private final boolean async;

	SessionId(String resultClass) {
		this(resultClass, "request.ConfigRef", false);
	}

	SessionId(String resultClass, String payloadClass) {
		this(resultClass, payloadClass, false);
	}

	SessionId(String resultClass, String payloadClass, boolean async) {
		this.resultClass = PACKAGE + resultClass;
		this.payloadClass = PACKAGE + payloadClass;
		this.async = async;
	}

	public boolean isAsync() {
		return async;
	}

	public BaseResult createResult() {
		return (BaseResult) create(resultClass);
	}

	/**
	 * A fresh payload of this request's type: sent when the caller gives none, and read into by the
	 * agent.
	 */
	public ConfigRef getDefaultPayload() {
		return (ConfigRef) create(payloadClass);
	}

	/**
	 * The later of the result's and the payload's protocol requirements.
	 */
	public ProtocolVersion getRequirement() {
		ProtocolVersion result = createResult().getProtocolRequirement();
		ProtocolVersion payload = getDefaultPayload().getProtocolRequirement();
		return result.compareTo(payload) >= 0 ? result : payload;
	}

	private static Object create(String className) {
		try {
			return Class.forName(className, true, SessionId.class.getClassLoader()).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create " + className, e);
		}
	}
}
