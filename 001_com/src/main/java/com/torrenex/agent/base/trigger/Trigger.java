package com.torrenex.agent.base.trigger;

import com.torrenex.agent.base.config.ConfigKeys;
import com.torrenex.agent.base.stream.ExtendedDataInput;
import com.torrenex.agent.base.stream.ExtendedDataOutput;
import com.torrenex.agent.base.trigger.action.Action;
import com.torrenex.agent.base.trigger.action.BarrierAction;
import com.torrenex.agent.base.trigger.action.DumpFileAction;
import com.torrenex.agent.base.trigger.action.EventAction;
import com.torrenex.agent.base.trigger.action.FlushAction;
import com.torrenex.agent.base.trigger.action.GcAction;
import com.torrenex.agent.base.trigger.action.HeapDumpAction;
import com.torrenex.agent.base.trigger.action.HeapRecordingAction;
import com.torrenex.agent.base.trigger.action.LimitAction;
import com.torrenex.agent.base.trigger.action.MarkerAction;
import com.torrenex.agent.base.trigger.action.MessageAction;
import com.torrenex.agent.base.trigger.action.RecordAction;
import com.torrenex.agent.base.trigger.action.ResetAction;
import com.torrenex.agent.base.trigger.action.ScriptAction;
import com.torrenex.agent.base.trigger.action.ScriptHookAction;
import com.torrenex.agent.base.trigger.action.ShutdownAction;
import com.torrenex.agent.base.trigger.action.SleepTriggerAction;
import com.torrenex.agent.base.trigger.action.StackTraceAction;
import com.torrenex.agent.base.trigger.action.StartAction;
import com.torrenex.agent.base.trigger.action.StatisticsAction;
import com.torrenex.agent.base.trigger.action.StopAction;
import com.torrenex.agent.base.trigger.action.ThreadStatusAction;
import com.torrenex.agent.base.trigger.action.ThresholdAction;
import com.torrenex.agent.base.trigger.action.TimedAction;
import com.torrenex.agent.base.trigger.xml.ConfigNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Abstract base class of triggers with actions.
 */
public abstract class Trigger {
	/**
	 * Base class for triggers: reads the enabled flag, group id and actions from config, and
	 * reports state changes to subclasses.
	 */
	public static final boolean ACTIVE = true;
	public static final boolean INACTIVE = false;
	public static final String EMPTY_GROUP = "";
	private boolean enabled;
	private boolean useGroupId;
	private String groupId = EMPTY_GROUP;
	private List<Action> actions = new ArrayList<Action>();

	/**
	 * Constructor used by loading from the config.
	 * 
	 * @param definition
	 *            The trigger definition read from the parameters.
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	protected Trigger(ConfigNode definition) throws IOException {
		enabled = getBooleanOption(definition, "enabled", ACTIVE); //$NON-NLS-1$
		// The "useGroupId" option decides whether the group string in "groupId" is used.
		useGroupId = getBooleanOption(definition, "useGroupId", false); //$NON-NLS-1$
		groupId = definition.getAttribute("groupId", EMPTY_GROUP); //$NON-NLS-1$
		ConfigNode actionList = ConfigKeys.findChildElement(definition, "actions"); //$NON-NLS-1$
		if (actionList != null) {
			// isRepeatable is a virtual call made during construction, so an override must not
			// rely on subclass fields.
			buildActions(actionList.getChildren(), isRepeatable());
		}
	}

	/**
	 * Used by triggers built without a config; they start enabled and have no actions.
	 */
	protected Trigger() {
		enabled = ACTIVE;
	}

	/**
	 * This method is called when the state was changed, i.e., if the trigger
	 * was activated or deactivated.
	 * 
	 * @param active
	 *            The new state.
	 */
	protected abstract void onStateChanged(boolean active);

	/**
	 * Sets this trigger active or inactive.
	 * 
	 * @param active
	 *            <code>true</code> if the trigger should be active,
	 *            <code>false</code> otherwise.
	 */
	public void setEnabled(boolean active) {
		enabled = active;
		// Notifies the subclass on every call, including when the state does not change.
		onStateChanged(active);
	}

	/**
	 * Returns <code>true</code> if the trigger is active, otherwise
	 * <code>false</code>.
	 * 
	 * @return <code>true</code> if the trigger is active, otherwise
	 *         <code>false</code>.
	 */
	public boolean isActive() {
		// A trigger counts as active only when the global registry switch is also on.
		return enabled && TriggerRegistry.enabled;
	}

	/**
	 * Stops this trigger. Empty default implementation.
	 */
	public void stop() {
	}

	/**
	 * Returns <code>true</code> if the actions of this trigger may be
	 * executed repeatedly. In this case actions are not nested under
	 * preceding sleep actions.
	 * 
	 * @return <code>true</code> if the actions of this trigger may be
	 *         executed repeatedly.
	 */
	protected boolean isRepeatable() {
		return false;
	}

	/**
	 * Returns the group id for this trigger or an empty string if the trigger
	 * has no group id.
	 * 
	 * @return The group id or an empty string.
	 */
	public String getGroupId() {
		return useGroupId ? groupId : EMPTY_GROUP;
	}

	/**
	 * Returns the actions for this trigger.
	 * 
	 * @return The actions for this trigger.
	 */
	public List<Action> getActions() {
		return actions;
	}

	/**
	 * Reads a previously written action set.
	 */
	public void readActions(ExtendedDataInput in) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException {
		// Reads entries as a true-prefixed class name followed by data until a false marker,
		// mirroring writeActions.
		while (in.readBoolean()) {
			// only action types are loaded and instantiated
			Class<? extends Action> cls = Class.forName(in.readUTF(), false, Trigger.class.getClassLoader()).asSubclass(Action.class);
			// Each action class needs an accessible no-argument constructor.
			Action action = cls.newInstance();
			action.writeTo(in);
			actions.add(action);
		}
	}

	/**
	 * Writes the actions to the specified stream.
	 * 
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public void writeActions(ExtendedDataOutput out, int version) throws IOException {
		for (Action action : actions) {
			out.writeBoolean(true);
			out.writeUTF(action.getClass().getName());
			action.writeRecordTo(out, version);
		}
		// The terminating false marker is required, or the reader runs past the end of the action
		// list.
		out.writeBoolean(false);
	}

	/**
	 * Resolves a hierarchy of actions from an action list.
	 */
	private void buildActions(Vector definitions, boolean repeatable) {
		SleepTriggerAction lastSleepAction = null;
		for (int i = 0; i < definitions.size(); i++) {
			Action action = createAction((ConfigNode) definitions.get(i));
			if (action != null) {
				if (action instanceof BarrierAction) {
					// Clearing before the check puts the barrier itself at top level.
					lastSleepAction = null;
				}
				if (lastSleepAction != null && !action.isTerminal()) {
					lastSleepAction.addAction(action);
				} else {
					actions.add(action);
				}
				// A later sleep replaces the current one, so nesting is only one level deep.
				if (!repeatable && action instanceof SleepTriggerAction) {
					lastSleepAction = (SleepTriggerAction) action;
				}
			}
		}
	}

	/**
	 * Maps a config type name to an action; unknown types return null and are skipped by
	 * buildActions.
	 */
	private static Action createAction(ConfigNode elem) {
		String type = elem.getName();
		if (type.equals("printMessage")) { //$NON-NLS-1$
			return new MessageAction(elem);
		}
		if (type.equals("printMethodInvocation")) { //$NON-NLS-1$
			return new StackTraceAction(elem);
		}
		if (type.equals("runScript")) { //$NON-NLS-1$
			return new ScriptAction(elem);
		}
		if (type.equals("runInterceptorScript")) { //$NON-NLS-1$
			return new ScriptHookAction(elem);
		}
		if (type.equals("sleep")) { //$NON-NLS-1$
			return new SleepTriggerAction(elem);
		}
		if (type.equals("waitForFinish")) { //$NON-NLS-1$
			return new BarrierAction();
		}
		if (type.equals("overrideThreadStatus")) { // $NON-NLS-1$
			return new ThreadStatusAction(elem);
		}
		if (type.equals("addBookmark")) { // $NON-NLS-1$
			return new MarkerAction(elem);
		}
		if (type.equals("hprofHeapdump")) { // $NON-NLS-1$
			return new HeapDumpAction(elem);
		}
		if (type.equals("saveSnapshot")) { // $NON-NLS-1$
			return new DumpFileAction(elem);
		}
		if (type.equals("runGc")) { // $NON-NLS-1$
			return new GcAction();
		}
		if (type.equals("triggerHeapdump")) { // $NON-NLS-1$
			return new HeapRecordingAction(elem);
		}
		if (type.equals("triggerThreadDump")) { // $NON-NLS-1$
			return new ResetAction();
		}
		if (type.equals("markHeap")) { // $NON-NLS-1$
			return new ResetAction();
		}
		if (type.equals("startRecording")) { // $NON-NLS-1$
			return new StopAction(elem);
		}
		if (type.equals("stopRecording")) { // $NON-NLS-1$
			return new StatisticsAction(elem);
		}
		if (type.equals("startCallTracer")) { // $NON-NLS-1$
			return new RecordAction(elem);
		}
		if (type.equals("stopCallTracer")) { // $NON-NLS-1$
			return new FlushAction();
		}
		if (type.equals("startMonitorRecording")) { // $NON-NLS-1$
			return new ThresholdAction(elem);
		}
		if (type.equals("stopMonitorRecording")) { // $NON-NLS-1$
			return new ShutdownAction();
		}
		if (type.equals("startProbeRecording")) { // $NON-NLS-1$
			return new EventAction(elem);
		}
		if (type.equals("stopProbeRecording")) { // $NON-NLS-1$
			return new LimitAction(elem);
		}
		if (type.equals("startProbeTracking")) { // $NON-NLS-1$
			return new StartAction(elem);
		}
		if (type.equals("stopProbeTracking")) { // $NON-NLS-1$
			return new TimedAction(elem);
		}
		return null;
	}
	/**
	 * Retrieves a boolean property.
	 * 
	 * @param definition
	 *            The current configuration node
	 * @param key
	 *            The name key.
	 * @param defaultValue
	 *            The default value.
	 * 
	 * @return <code>true</code> if the value is "true", the default value if
	 *         the value is <code>null</code>.
	 */
	public static boolean getBooleanOption(ConfigNode definition, String key, boolean defaultValue) {
		String value = definition.getAttribute(key);
		if (value != null) {
			// Only the exact string "true" yields true; any other value, "TRUE" included, yields
			// false.
			return Boolean.TRUE.toString().equals(value);
		}
		return defaultValue;
	}
}
