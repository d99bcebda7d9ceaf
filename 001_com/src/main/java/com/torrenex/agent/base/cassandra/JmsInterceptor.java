/*
 * Times the receipt of JMS messages on each thread, for both the javax and jakarta packages:
 * listener onMessage calls count as asynchronous, and consumer receive and receiveNoWait calls
 * count as synchronous. Each begin method either opens an event through startEvent or only raises
 * the nesting depth of the thread's CallState. The matching end method calls finishEvent, and the
 * error methods just unwind. Only the outermost recorded call on a thread yields a
 * JmsMessageEvent, which on exit is finished and added as an indexed payload under kind 0 or 1.
 * setConfiguration supplies the resolver and the two flags that the begin methods check.
 */
package com.torrenex.agent.base.cassandra;

import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;

import com.torrenex.agent.base.ScriptContextStore;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.interception.MetaData;
import com.torrenex.agent.base.event.ProbeEvent;
import com.torrenex.agent.base.flags.BaseConfig;
import com.torrenex.agent.base.flags.BaseInterceptor;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.calltree.ProbeDescriptor;
import com.torrenex.agent.base.support.InstrumentationState;
import com.torrenex.agent.base.interception2.ProbeContext;
import com.torrenex.agent.base.metrics.Metric;
import com.torrenex.agent.base.callback.ObjectDescriber;
import com.torrenex.agent.base.util.ClassDefiner;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.util.reflect.ReflectionUtil;

public class JmsInterceptor extends BaseInterceptor {
	private static final String JAVAX_MESSAGE_LISTENER = "javax.jms.MessageListener";
	private static final String JAVAX_MESSAGE_CONSUMER = "javax.jms.MessageConsumer";
	private static final String JAKARTA_MESSAGE_LISTENER = "jakarta.jms.MessageListener";
	private static final String JAKARTA_MESSAGE_CONSUMER = "jakarta.jms.MessageConsumer";

	public static final int SYNCHRONOUS_KIND = 0;
	public static final int ASYNCHRONOUS_KIND = 1;
	public static final String MESSAGES_GROUP = "Messages";
	public static final String SYNCHRONOUS_LABEL = "Synchronous message";
	public static final String ASYNCHRONOUS_LABEL = "Asynchronous message";

	private ObjectDescriber destinationResolver;
	private boolean recordSynchronous = true;
	private boolean recordAsynchronous = true;

	/**
	 * Call state of the current thread.
	 */
	private ThreadLocal<CallState> callStates = new ThreadLocal<CallState>() {
		@Override
		protected CallState initialValue() {
			return new CallState();
		}
	};

	/**
	 * Per-thread nesting counter: depth counts intercepted calls still open, and marker holds the
	 * depth at which the open event began. Every enter must be matched by one leave on the same
	 * thread, or later calls are counted at the wrong depth.
	 */
	static class CallState {
		/**
		 * Event of the outermost recorded call, null if none is open.
		 */
		private Metric event;
		private int depth;
		/**
		 * Depth of the monitored call - if depth < marker the monitored call returned.
		 */
		private int marker;

		/**
		 * Returns true only when no event is open, which tells startEvent it may open one; nested
		 * calls just add depth.
		 */
		public boolean enter() {
			++depth;
			return event == null;
		}

		public void setEvent(Metric newMetric) {
			this.event = newMetric;
			// Example: the outer call enters (depth 1) and sets the event, so marker is 1. A
			// nested call enters (depth 2) and leaves (depth 1, not below 1), so leave returns
			// null. The outer leave drops depth to 0, below 1, and returns the event.
			this.marker = depth;
		}

		public int getDepthMarker() {
			return this.marker;
		}

		public Metric leave() {
			// The depth check keeps surplus leave calls from going negative. While no event is
			// set, marker is 0 and depth cannot drop below it, so unrecorded calls get null.
			if (depth > 0) {
				--depth;
				if (depth < marker) {
					Metric tmp = event;
					event = null;
					marker = 0;
					return tmp;
				}
			}
			return null;
		}
	}

	private CallState currentCallState() {
		return callStates.get();
	}

	/**
	 * There are four definitions per package: onMessage, receive(), receive(long) and
	 * receiveNoWait, filtered by ClassDefiner.JMS or ClassDefiner.JAKARTA_JMS. Only the listener
	 * entries pass argument 0, the message, on entry.
	 */
	public InterceptionMethod[] getInterceptionMethods() {
		return new InterceptionMethod[] {
				new InterceptionDefinition(JAVAX_MESSAGE_LISTENER, "onMessage", "(Ljavax/jms/Message;)V",
						8224)
						.setTargetMethodName("onMessageCheck")
						.setEnterParameterIndices(new int[] { 0 })
						.setFilter(ClassDefiner.JMS),
				new InterceptionDefinition(JAVAX_MESSAGE_CONSUMER, "receive", "()Ljavax/jms/Message;",
						8224)
						.setTargetMethodName("receiveCheck")
						.setFilter(ClassDefiner.JMS),
				new InterceptionDefinition(JAVAX_MESSAGE_CONSUMER, "receive", "(J)Ljavax/jms/Message;",
						8224)
						.setTargetMethodName("receiveCheck")
						.setFilter(ClassDefiner.JMS),
				new InterceptionDefinition(JAVAX_MESSAGE_CONSUMER, "receiveNoWait", "()Ljavax/jms/Message;",
						8224)
						.setTargetMethodName("receiveCheck")
						.setFilter(ClassDefiner.JMS),
				// Jakarta JMS
				new InterceptionDefinition(JAKARTA_MESSAGE_LISTENER, "onMessage", "(Ljakarta/jms/Message;)V",
						8208)
						.setTargetMethodName("onMessage")
						.setEnterParameterIndices(new int[] { 0 })
						.setFilter(ClassDefiner.JAKARTA_JMS),
				new InterceptionDefinition(JAKARTA_MESSAGE_CONSUMER, "receive", "()Ljakarta/jms/Message;",
						8208)
						.setTargetMethodName("receive")
						.setFilter(ClassDefiner.JAKARTA_JMS),
				new InterceptionDefinition(JAKARTA_MESSAGE_CONSUMER, "receive", "(J)Ljakarta/jms/Message;",
						8208)
						.setTargetMethodName("receive")
						.setFilter(ClassDefiner.JAKARTA_JMS),
				new InterceptionDefinition(JAKARTA_MESSAGE_CONSUMER, "receiveNoWait", "()Ljakarta/jms/Message;",
						8208)
						.setTargetMethodName("receive")
						.setFilter(ClassDefiner.JAKARTA_JMS),
		};
	}


	public JmsInterceptor() {
		super(true);
	}

	/**
	 * Descriptor for accessing JMS destination.
	 *
	 * Subclasses load the Message class of their API (JMS or Jakarta JMS).
	 */
	public static abstract class JmsDestinationAccessor {
		/**
		 * Stays null if the lookup failed; getDestination then returns an empty string.
		 */
		private final Method getDestinationMethod;

		public JmsDestinationAccessor() {
			Method getDestinationMethod = null;
			try {
				// Any Throwable, including ClassNotFoundException from loadMessageClass, is
				// reported, and the accessor is still built.
				getDestinationMethod = ReflectionUtil.findMethodPrivileged(loadMessageClass(), "getJMSDestination", JmsInterceptor.CLASSES_NO_PARAMETERS).method;
			} catch (Throwable t) {
				ErrorReporter.handleError(t);
			}
			this.getDestinationMethod = getDestinationMethod;
		}

		/**
		 * Load version of Message class (Jakarta/javax).
		 * @return Message class.
		 */
		@NotNull
		protected abstract Class loadMessageClass() throws ClassNotFoundException;

		public Object getDestination(Object msg) {
			if (getDestinationMethod != null) {
				try {
					// A failure of the reflective call, including one caused by a null msg, also
					// yields an empty string, so this method never throws.
					return getDestinationMethod.invoke(msg, JmsInterceptor.OBJECTS_NO_PARAMETERS);
				} catch (Throwable t) {
					return "";
				}
			}
			return "";
		}
	}

	public void beginListenerCall(Class targetClass, JmsDestinationAccessor message, Object listener, Object msg) {
		CallState cs = currentCallState();
		// Unlike beginAsyncCall, this also asks contextImpl.isTraced, always with the javax
		// listener name.
		if (recordAsynchronous && contextImpl.isRecording() && msg != null && contextImpl.isTraced(targetClass, JAVAX_MESSAGE_LISTENER)) {
			// The description is built before startEvent runs, so it is computed even when the
			// call is nested and startEvent creates no event.
			startEvent(cs, describeMessage(cs, msg, message));
		} else {
			// Unrecorded calls still enter, so that the matching leave keeps the depth balanced.
			cs.enter();
		}
	}

	public void endListenerCall(Class targetClass, JmsDestinationAccessor message) {
		endAsyncCall(targetClass, message);
	}

	public void onAsyncError(Throwable error, Class targetClass, JmsDestinationAccessor message) {
		recordAsyncError(error, targetClass, message);
	}

	public void beginConsumerCall(Class targetClass, JmsDestinationAccessor message, Object consumer) {
		CallState cs = currentCallState();
		if (recordSynchronous && contextImpl.isRecording() && contextImpl.isTraced(targetClass, JAVAX_MESSAGE_CONSUMER)) {
			// Synchronous events start without a label; the label comes from the received message
			// in recordSyncMessage.
			startEvent(cs, null);
		} else {
			cs.enter();
		}
	}

	public void endSyncMessage(Object msg, Class targetClass, JmsDestinationAccessor message) {
		recordSyncMessage(msg, targetClass, message);
	}

	public void onSyncError(Throwable error, Class targetClass, JmsDestinationAccessor message) {
		recordSyncError(error, targetClass, message);
	}


	/**
	 * Called on start of onMessage method.
	 */
	public void beginAsyncCall(Class targetClass, JmsDestinationAccessor message, Object target, Object msg) {
		CallState cs = currentCallState();
		if (recordAsynchronous && contextImpl.isRecording() && msg != null) {
			startEvent(cs, describeMessage(cs, msg, message));
		} else {
			cs.enter();
		}
	}

	/**
	 * Called on onMessage exit.
	 */
	public void endAsyncCall(Class targetClass, JmsDestinationAccessor message) {
		finishEvent(currentCallState(), null, ASYNCHRONOUS_KIND);
	}

	/**
	 * Called when an exception is thrown in onMessage.
	 */
	public void recordAsyncError(Throwable error, Class targetClass, JmsDestinationAccessor message) {
		// The event returned by leave is dropped, so an onMessage call that throws adds no
		// payload.
		currentCallState().leave();
	}


	/**
	 * Called on start of receive* method.
	 */
	public void beginSyncCall(Class targetClass, JmsDestinationAccessor message, Object target) {
		CallState cs = currentCallState();
		if (recordSynchronous && contextImpl.isRecording()) {
			startEvent(cs, null);
		} else {
			cs.enter();
		}
	}

	/**
	 * Called on normal finish of the receive* method.
	 */
	public void recordSyncMessage(Object result, Class targetClass, JmsDestinationAccessor message) {
		CallState cs = currentCallState();
		// The received message is described before leave runs, so this happens on every exit,
		// nested or not. A null result, which receiveNoWait gives when no message is waiting,
		// yields "null message".
		finishEvent(cs, describeMessage(cs, result, message), SYNCHRONOUS_KIND);
	}

	/**
	 * Called when an exception is thrown in the receive* method.
	 */
	public void recordSyncError(Throwable error, Class targetClass, JmsDestinationAccessor message) {
		currentCallState().leave();
	}



	@Override
	public MetaData getMetaData() {
		ProbeDescriptor descriptor = (ProbeDescriptor) MetaData.create("JMS").setVisible(true).setRequired(true).setEditable(true);
		// Defines one indexed count group with kinds 0 and 1, measured in ms; the labels on the
		// next line must stay in the same order as these indices.
		descriptor.addIndexedCount(MESSAGES_GROUP, new int[] { SYNCHRONOUS_KIND, ASYNCHRONOUS_KIND }, "ms", true);
		descriptor.setValues(new String[] { SYNCHRONOUS_LABEL, ASYNCHRONOUS_LABEL });
		return descriptor;
	}

	private static class JmsMessageEvent extends Metric {
		public JmsMessageEvent(ProbeContext ctx, String label) {
			super(ctx, label);
		}

		@Override
		public int getKind() {
			return -2;
		}
	}

	private void startEvent(CallState cs, String label) {
		if (cs.enter()) {
			JmsMessageEvent event = new JmsMessageEvent(contextImpl, label);
			ErrorReporter.finishMetric(contextImpl, event);
			cs.setEvent(event);
		}
	}

	private void finishEvent(CallState cs, String label, int probeId) {
		Metric event = cs.leave();
		// Null when the call was nested or unrecorded; in that case nothing is emitted.
		if (event != null) {
			if (label != null) {
				// Only the synchronous path passes a label, replacing the null one given at start;
				// asynchronous events keep their start label.
				event.bind(contextImpl, label);
			}
			event.open(contextImpl);
			contextImpl.finishEvent(event);
			// probeId picks the slot in the Messages group: 0 for synchronous, 1 for asynchronous.
			contextImpl.addChild(contextImpl.createIndexedPayload(event, probeId, null));
		}
	}


	/**
	 * Generate description of the message.
	 */
	private String describeMessage(CallState cs, Object msg, JmsDestinationAccessor jmsMessage) {
		StringBuilder description = new StringBuilder();
		if (msg == null) {
			description.append("null message");
		} else {
			try {
				String userDescription = null;
				// The resolver script is tried first; if it throws or returns null, the text falls
				// back to the message destination.
				if (destinationResolver != null) {
					try {
						userDescription = destinationResolver.describe(ScriptContextStore.getInstance(), msg);
					} catch (Throwable t) {}
				}
				if (userDescription != null){
					description.append(userDescription);
				} else {
					try {
						Object destination = jmsMessage.getDestination(msg);
						// append(Object) writes "null" for a null destination, and the accessor
						// returns an empty string when the lookup or the call failed, so the text
						// can end right after "Destination: ".
						description.append("Destination: ").append(destination);
					} catch (Throwable t) {}
				}
			} catch (Exception e) {
				description.append("invalid message");
			}
		}
		return description.toString();
	}

	@Override
	public void setConfiguration(BaseConfig config, InstrumentationState state, boolean restart) {
		super.setConfiguration(config, state, restart);
		// A config of any other type leaves the previous resolver and flags in place.
		if (config instanceof JmsConfiguration) {
			JmsConfiguration jmsConfig = (JmsConfiguration) config;
			destinationResolver = jmsConfig.getResolver();
			recordSynchronous = jmsConfig.getRecordSynchronous();
			recordAsynchronous = jmsConfig.getRecordAsynchronous();
		}
	}



}
