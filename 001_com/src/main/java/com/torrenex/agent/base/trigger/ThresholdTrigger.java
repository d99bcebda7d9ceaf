/*
 * Runs actions when a sampled value stays at or above a threshold, and optionally runs further
 * actions once it has stayed below again. ThresholdRegistry feeds each sample to onSample, which
 * drives a small state machine over aboveSince, belowSince, triggered and lastTriggerTime. A
 * BarrierAction in the action list splits it: actions before it run on crossing above, and actions
 * after it run on returning below. Actions run on a new daemon thread, so the sampling caller
 * never waits for them.
 */
package com.torrenex.agent.base.trigger;

import com.torrenex.agent.base.stream.ExtendedDataInput;
import com.torrenex.agent.base.stream.ExtendedDataOutput;
import com.torrenex.agent.base.trigger.action.Action;
import com.torrenex.agent.base.trigger.action.BarrierAction;
import com.torrenex.agent.base.trigger.xml.ConfigNode;

import java.io.IOException;
import java.util.List;

/**
 * This trigger allows to run actions when a threshold is exceeded.
 */
public class ThresholdTrigger extends Trigger {
	public static final int DEFAULT_THRESHOLD = 80;
	public static final int DEFAULT_MINIMUM_TIME = 10;
	public static final String DEFAULT_MINIMUM_TIME_UNIT = "s"; //$NON-NLS-1$
	public static final boolean DEFAULT_USE_BELOW_TIME = false;
	public static final int DEFAULT_MINIMUM_BELOW_TIME = 10;
	public static final String DEFAULT_MINIMUM_BELOW_TIME_UNIT = "s"; //$NON-NLS-1$
	public static final int DEFAULT_INHIBIT_TIME = 1;
	public static final String DEFAULT_INHIBIT_TIME_UNIT = "m"; //$NON-NLS-1$
	private int threshold;
	private long minimumTime;
	private long minimumBelowTime;
	private long inhibitDuplicateTime;
	private List<Action> aboveActions;
	private List<Action> belowActions;
	/**
	 * -1 means the trigger has never completed an above/below cycle, so the duplicate inhibit time
	 * does not apply yet.
	 */
	private long lastTriggerTime = -1;
	/**
	 * Both timestamps are -1 while no above or below run is currently being timed.
	 */
	private long aboveSince = -1;
	private long belowSince = -1;
	private boolean triggered = false;

	/**
	 * Constructor used by loading from the config.
	 * 
	 * @param definition
	 *            The trigger definition read from the parameters.
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public ThresholdTrigger(ConfigNode definition) throws IOException {
		super(definition);
		threshold = definition.getInt("threshold", DEFAULT_THRESHOLD); //$NON-NLS-1$
		minimumTime = TriggerRegistry.toMillis(definition.getInt("minimumTime", //$NON-NLS-1$
				DEFAULT_MINIMUM_TIME), definition.getAttribute("minimumTimeUnit", DEFAULT_MINIMUM_TIME_UNIT)); //$NON-NLS-1$//$NON-NLS-2$
		inhibitDuplicateTime = TriggerRegistry.toMillis(definition.getInt("inhibitDuplicateTime", DEFAULT_INHIBIT_TIME),//$NON-NLS-1$ 
				definition.getAttribute("inhibitDuplicateTimeUnit", DEFAULT_INHIBIT_TIME_UNIT)); //$NON-NLS-1$ 
		if (getBooleanOption(definition, "useBelowTime", DEFAULT_USE_BELOW_TIME)) { //$NON-NLS-1$
			minimumBelowTime = TriggerRegistry.toMillis(definition.getInt("minimumBelowTime", //$NON-NLS-1$
					DEFAULT_MINIMUM_BELOW_TIME),
					definition.getAttribute("minimumBelowTimeUnit", DEFAULT_MINIMUM_BELOW_TIME_UNIT)); //$NON-NLS-1$
		} else {
			// Without useBelowTime, the value must stay below for as long as it had to stay above.
			minimumBelowTime = minimumTime;
		}
		updateActionLists();
	}

	/**
	 * Both lists are subList views of the action list, and the barrier itself is in neither;
	 * without a barrier, belowActions stays null and runActions ignores it.
	 */
	private void updateActionLists() {
		int index = findFinishIndex();
		if (index > -1) {
			aboveActions = getActions().subList(0, index);
			belowActions = getActions().subList(index + 1, getActions().size());
		} else {
			aboveActions = getActions();
		}
	}
	@Override
	protected void onStateChanged(boolean active) {
		// NOP
	}

	/**
	 * Called by the threshold registry for each sample.
	 * 
	 * @param value
	 *            The measured value.
	 * @param now
	 *            The time of the sample, in milliseconds.
	 */
	public void onSample(int value, long now) {
		// Example with threshold 80 and minimumTime 10000: a sample of 85 at now=0 sets
		// aboveSince=0, and a sample of 90 at now=10000 gives 10000-0>=10000, so the above actions
		// run.
		if (value >= threshold) {
			belowSince = -1;
			if (aboveSince == -1) {
				aboveSince = now;
			}
			if (!triggered) {
				// After a full cycle, lastTriggerTime holds the time the value was confirmed below
				// again, so a new trigger also needs inhibitDuplicateTime to have passed since
				// then.
				if (now - aboveSince >= minimumTime && (lastTriggerTime == -1
						|| now - lastTriggerTime >= inhibitDuplicateTime)) {
					triggered = true;
					runActions(aboveActions);
				}
			}
		} else {
			// A dip below the threshold before triggering only restarts the above timer; after
			// triggering, it starts the below timer.
			if (triggered) {
				if (belowSince == -1) {
					belowSince = now;
				}
				// Ending the cycle resets aboveSince and triggered, so the next crossing must
				// again stay above for minimumTime.
				if (now - belowSince >= minimumBelowTime) {
					runActions(belowActions);
					aboveSince = -1;
					triggered = false;
					lastTriggerTime = now;
				}
			} else {
				aboveSince = -1;
			}
		}
	}

	/**
	 * isActive is checked when the actions are started, so a disabled trigger still updates its
	 * state but runs nothing.
	 */
	private void runActions(final List<Action> actions) {
		if (isActive() && actions != null && actions.size() > 0) {
			new Thread("_zendeno_threshold_executor") { //$NON-NLS-1$
				{
					setDaemon(true);
				}

				@Override
				public void run() {
					TriggerRegistry.runActionsNow(actions);
				}
			}.start();
		}
	}

	/**
	 * Returns the index of the first BarrierAction, or -1 if there is none.
	 */
	private int findFinishIndex() {
		for (int i = 0; i < getActions().size(); i++) {
			if (getActions().get(i) instanceof BarrierAction) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Extends the parent definition.
	 */
	@Override
	public void readActions(ExtendedDataInput in) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException {
		super.readActions(in);
		// These reads must match the order in writeActions. The action lists are rebuilt
		// afterwards because super.readActions added new actions.
		threshold = in.readInt();
		minimumTime = in.readLong();
		inhibitDuplicateTime = in.readLong();
		updateActionLists();
	}

	/**
	 * Extends the parent definition.
	 */
	@Override
	public void writeActions(ExtendedDataOutput out, int version) throws IOException {
		super.writeActions(out, version);
		out.writeInt(threshold);
		out.writeLong(minimumTime);
		out.writeLong(inhibitDuplicateTime);
	}
}
