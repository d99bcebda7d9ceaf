package com.torrenex.agent.base.probes;

import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.annotations.TimingPayload;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.interception.params.InstrumentedClass;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the probe classes that advice.AdviceGenerator generates for an annotated probe class.
 * The generated enter, exit and exception methods work on the per-thread ProbeState: payloads are
 * started, named by the advice's result, timed and recorded; splits are entered and left.
 */
public abstract class CustomProbe extends BaseProbe {
	/** Set from the configuration ("annotateCustomPayloads"). */
	public static boolean annotatePayloads;

	/** Read by the generated code before it calls an advice whose result names a payload or split. */
	public boolean payloadRecording;
	public boolean payloadSplitRecording;
	public boolean splitRecording;

	private InstrumentedClass plan;

	private final ThreadLocal<ProbeState> states = new ThreadLocal<ProbeState>() {
		@Override
		protected ProbeState initialValue() {
			return createState();
		}
	};

	protected CustomProbe() {
	}

	/** Takes the descriptor, the interceptions and the telemetries of the annotated class. */
	public void init(InstrumentedClass plan) {
		this.plan = plan;
		this.metaData = plan.getClassWriter();
		getTelemetries().addAll(plan.getTelemetries());
	}

	@Override
	public InterceptionMethod[] getInterceptionMethods() {
		return plan.getMethodInfos();
	}

	@Override
	protected Class getProbeClass() {
		try {
			return plan.getTargetClass();
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	@Override
	public void setRecording(boolean recording, boolean events, boolean special) {
		super.setRecording(recording, events, special);
		payloadRecording = payloadSplitRecording = splitRecording = recording;
	}

	/** Overridden by the generated class when its methods keep counters or parameter pools. */
	public ProbeState createState() {
		return new ProbeState(this);
	}

	public ProbeState getState() {
		return states.get();
	}

	/**
	 * Starts the payload of a call, filled from the thread's current sample as the built-in probes
	 * fill their events, and puts it on the state; null (still put on the state, so that the exit
	 * stays balanced) while the probe is not recording.
	 */
	public Payload startPayload(ProbeState state) {
		Payload payload = recording ? (Payload) ErrorReporter.finishMetric(contextImpl, Payload.create(contextImpl.getHookId(), null, null)) : null;
		state.payloads.add(payload);
		return payload;
	}

	/** Same as startPayload for advice that returns a TimingPayload with its event type. */
	public Payload startEventPayload(ProbeState state) {
		return startPayload(state);
	}

	/** Errors of user advice never reach the instrumented code. */
	public static void handleCustomThrowable(Throwable t) {
		ErrorReporter.handleError(t);
	}

	/**
	 * Per-thread state of a custom probe: the open payloads and splits of the thread.
	 */
	public static class ProbeState {
		protected final CustomProbe probe;
		/** Set by the generated code while an advice runs. */
		public boolean payloadReturn;
		public boolean splitPayloadReturn;
		public boolean countIncreasedOther;

		private final List<Payload> payloads = new ArrayList<Payload>();
		private long[] splits = new long[8];
		private int splitDepth;

		public ProbeState(CustomProbe probe) {
			this.probe = probe;
		}

		private Payload current() {
			return payloads.isEmpty() ? null : payloads.get(payloads.size() - 1);
		}

		private Payload popPayload() {
			return payloads.isEmpty() ? null : payloads.remove(payloads.size() - 1);
		}

		private long popSplit() {
			return splitDepth > 0 ? splits[--splitDepth] : 0;
		}

		public void fillTiming(Payload payload) {
			if (payload != null) {
				ThreadContext.stampStart(payload);
			}
		}

		public void updatePayload(String name) {
			Payload payload = current();
			if (payload != null && name != null) {
				payload.setName(probe.contextImpl, name);
			}
		}

		public void updatePayload(TimingPayload value) {
			Payload payload = current();
			if (payload != null && value != null) {
				payload.setName(probe.contextImpl, value.getName());
				payload.setEvent(Payload.ordinalOf(value.getCategory()), value.getValue());
			}
		}

		public void enterSplit(String name) {
			long ref = name == null ? 0 : ThreadContext.getCurrent().enterNamed(name, probe.contextImpl.getHookId(), false);
			if (splitDepth == splits.length) {
				long[] grown = new long[splits.length * 2];
				System.arraycopy(splits, 0, grown, 0, splitDepth);
				splits = grown;
			}
			splits[splitDepth++] = ref;
		}

		public void enterSplit(TimingPayload value) {
			enterSplit(value == null ? null : value.getName());
		}

		public void enterSplitPayload(String name) {
			updatePayload(name);
			enterSplit(name);
		}

		public void enterSplitPayload(TimingPayload value) {
			updatePayload(value);
			enterSplit(value);
		}

		public void exitSplit() {
			long ref = popSplit();
			if (ref != 0) {
				ThreadContext.getCurrent().releaseObject(ref, null);
			}
		}

		/** Leaves the split and records the payload with the split's timing. */
		public void exitPayloadSplit() {
			long ref = popSplit();
			Payload payload = popPayload();
			if (ref != 0) {
				if (payload != null) {
					ThreadContext.getCurrent().fillTiming(ref, payload);
					record(payload);
				} else {
					ThreadContext.getCurrent().releaseObject(ref, null);
				}
			}
		}

		public void exceptionPayloadSplit() {
			popPayload();
			exitSplit();
		}

		/** Ends the timing of the payload and records it. */
		public void exitPayload() {
			Payload payload = popPayload();
			if (payload != null) {
				ThreadContext.stampEnd(payload);
				record(payload);
			}
		}

		/** Drops the payload of a call that ended with an exception. */
		public void exceptionPayload() {
			popPayload();
		}

		private void record(Payload payload) {
			// A payload that the advice never named is not recorded.
			if (payload.getKeyObject() != null) {
				probe.contextImpl.recordEvent(ThreadContext.getCurrent(), payload);
			}
		}
	}
}
