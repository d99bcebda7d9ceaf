/*
 * Enumerates the action kinds a user can add to a trigger, pairing each ActionType with an
 * optional edit-form class, an icon and a description that serves as the selector title.
 * fromActionType maps a stored action back to its choice by scanning the constants. createAction
 * delegates to the ActionType, and createForm instantiates the form class reflectively through its
 * no-argument constructor. MEMORY_SNAPSHOT has no form class, so createForm returns null for it.
 */
package com.torrenex.web.config.recording.actions;

import com.torrenex.data.config.triggers.actions.ActionType;
import com.torrenex.data.config.triggers.actions.TriggerAction;
import com.torrenex.web.common.selector.SelectorModel;
import com.torrenex.web.common.widgets.IconSet;
import com.vaadin.server.FontIcon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * List of actions that a user can add to the trigger.
 */
public enum ActionChoice implements SelectorModel {

	DASHBOARD_ALERT(ActionType.DASHBOARD_ALERT, DashboardAlertForm.class, IconSet.WARNING, "Add a dashboard alert. The alert will be shown in the time line of the dashboard, and you can click on it to see details."), 
	WEBHOOK(ActionType.WEBHOOK, WebhookActionForm.class, IconSet.GLOBE, "Execute a webhook with an optional JSON or form data payload."),
	EMAIL(ActionType.EMAIL, EmailActionForm.class, IconSet.ENVELOP, "Send an email with a specified subject and body."), 
	INBOX(ActionType.INBOX, InboxForm.class, IconSet.DOWNLOAD2, "Add a text entry to the inbox."), 
	LOG(ActionType.LOG, LogActionForm.class, IconSet.LOG, "Write an entry to the torrenex log file."), 
	/**
	 * The constant name differs from its action type (RECORD_DATA); lookups in fromActionType go
	 * by type, so the name itself is never matched.
	 */
	RECORD_JPS(ActionType.RECORD_DATA, RecordJpsForm.class, IconSet.CAMERA, "Record CPU data in profiling mode (JVMTI enabled) for a specified amount of time in the last VM that caused trigger to fire and add a ZendeNo snapshot to the snapshots view."),
	RECORD_JFR(ActionType.RECORD_JFR, RecordJfrForm.class, IconSet.JFR, "Record a JDK Flight Recorder (JFR) snapshot for a specified amount of time in the last VM that caused trigger to fire and add it to the snapshots view."),
	HEAP_DUMP(ActionType.HEAP_DUMP, HeapDumpForm.class, IconSet.HEAP, "Take a memory dump in HPZ format in the last VM that caused trigger to fire and add it to the snapshots view."),
	/**
	 * The null form class makes createForm return null for this choice.
	 */
	MEMORY_SNAPSHOT(ActionType.MEMORY_SNAPSHOT, null, IconSet.SNAPSHOT, "Take a shallow memory snapshot and add it to the \"Memory\" view in the \"VM Data Views\" section."), 	
	THREAD_DUMP(ActionType.THREAD_DUMP, ThreadDumpForm.class, IconSet.MOVIE, "Take a thread dump in the last VM that caused trigger to fire and add it to the snapshots view."); 

	/**
	 * Scans values() in declaration order and returns the first choice whose type matches by
	 * identity. An unknown type throws a RuntimeException carrying the type's string. A null type
	 * matches no constant here, so the loop ends and type.toString() throws a
	 * NullPointerException.
	 */
	public static ActionChoice fromActionType(ActionType type) {
		for (ActionChoice choice : values()) {
			if (choice.getActionType() == type) {
				return choice;
			}
		}
		throw new RuntimeException(type.toString());
	}

	private FontIcon icon;
	private ActionType actionType;
	private String description;
	/**
	 * Null when the choice has no edit form.
	 */
	private @Nullable Class<? extends ActionForm<?>> formClass;

	private ActionChoice(ActionType actionType, @Nullable Class<? extends ActionForm<?>> formClass, FontIcon icon, String description) {
		this.actionType = actionType;
		this.formClass = formClass;
		this.description = description;
		this.icon = icon;
	}

	public ActionType getActionType() {
		return actionType;
	}

	public TriggerAction createAction() {
		return actionType.createAction();
	}

	/**
	 * The action type's string doubles as the menu label that ActionSelector shows on wider
	 * screens.
	 */
	@Override
	public String toString() {
		return actionType.toString();
	}

	/**
	 * Returns null for choices without a form class. Reflection failures are wrapped in an
	 * unchecked RuntimeException, so callers need no checked handling.
	 */
	public ActionForm<TriggerAction> createForm() {
		if (formClass == null) {
			return null;
		}
		try {
			return instantiateForm(formClass);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The wildcard type parameter forces an unchecked cast to ActionForm<TriggerAction>.
	 * Class.newInstance needs an accessible no-argument constructor on each form class.
	 */
	@SuppressWarnings("unchecked")
	private ActionForm<TriggerAction> instantiateForm(@NotNull Class<? extends ActionForm<?>> formClass) throws InstantiationException, IllegalAccessException {
		return (ActionForm<TriggerAction>) formClass.newInstance();
	}

	public FontIcon getIcon() {
		return icon;
	}

	/**
	 * The title is the long description, not the short name.
	 */
	@Override
	public String getTitle() {
		return description;
	}

	public String getShortName() {
		return actionType.getShortName();
	}

}
