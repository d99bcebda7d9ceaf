/*
 * Provides a search filter bar that adds a policy event type drop-down beside the inherited search
 * controls, plus a small observable holder for the split/merge view mode. The selector registers
 * itself as a listener on a PolicyViewOptionSource, so each mode change shows or hides the
 * drop-down. In MERGE mode the selected type is also cleared. The nested PolicyViewOptions
 * notifies its listeners only when the mode actually changes.
 */
package com.torrenex.web.views.data.common.transactiontree;

import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.web.common.filterbar.DefaultSearchFilterBar;
import com.torrenex.web.common.filterbar.FilterApplier;
import com.torrenex.web.common.widgets.EnumShortNameSelect;
import com.torrenex.web.views.data.transactions.PolicyViewMode;

import java.util.HashSet;
import java.util.Set;

/**
 * Callers read the chosen type through getPolicyEventType and set it without going through the
 * user path via setPolicyEventType.
 */
public class PolicyEventTypeSelector extends DefaultSearchFilterBar {
	public static final String POLICY_EVENT_TYPE_DROP_DOWN_ID = "policyEventTypeDropDown";
	private EnumShortNameSelect<PolicyEventType> dropDown;
	private PolicyViewOptionSource viewOptions;

	public PolicyEventTypeSelector(FilterApplier applier, PolicyViewOptionSource viewOptions) {
		super(applier);
		this.viewOptions = viewOptions;
		// The listener is registered before buildLayout, but onViewOptionChanged dereferences
		// dropDown, so the mode must not change before addExtras has created the drop-down.
		viewOptions.addListener(this::onViewOptionChanged);
		buildLayout();
	}

	/**
	 * Returns the selected type, or null when none is chosen.
	 */
	public PolicyEventType getPolicyEventType() {
		return dropDown.getValue();
	}

	public void setPolicyEventType(PolicyEventType policyType) {
		runSilently(() -> {
			dropDown.setValue(policyType);
		});
	}

	@Override
	protected void addExtras() {
		super.addExtras();
		// The drop-down is created here rather than in the constructor, and it is synced with the
		// current mode right away so its initial visibility matches.
		dropDown = createEnumSelect(PolicyEventType.class);
		dropDown.setId(POLICY_EVENT_TYPE_DROP_DOWN_ID);
		onViewOptionChanged(viewOptions.getOption());
	}

	private void onViewOptionChanged(PolicyViewMode option) {
		// Only SPLIT shows the drop-down; any other mode, including null, hides it.
		dropDown.setVisible(option == PolicyViewMode.SPLIT);
		if (option == PolicyViewMode.MERGE) {
			// Clearing the value in MERGE mode ensures a type chosen earlier in SPLIT mode no
			// longer narrows the results.
			runSilently(() -> {
				dropDown.setValue(null);
			});
		}
	}

	public static class PolicyViewOptions implements PolicyViewOptionSource {
		private PolicyViewMode option;
		/**
		 * Being a HashSet, adding the same listener twice registers it once, and the notification
		 * order is unspecified.
		 */
		private Set<PolicyViewListener> listeners = new HashSet<>();

		public PolicyViewOptions(PolicyViewMode option) {
			this.option = option;
		}

		@Override
		public PolicyViewMode getOption() {
			return option;
		}

		public void setOption(PolicyViewMode option) {
			if (option != this.option) {
				// Listeners are called before the field is updated, so a listener calling
				// getOption during notification still sees the previous mode.
				for (PolicyViewListener listener : this.listeners) {
					listener.policiesViewOptionChanged(option);
				}
			}
			this.option = option;
		}

		@Override
		public void addListener(PolicyViewListener listener) {
			this.listeners.add(listener);
		}
	}

	public static interface PolicyViewOptionSource {
		public PolicyViewMode getOption();

		public void addListener(PolicyViewListener listener);
	}

	public static interface PolicyViewListener {
		public void policiesViewOptionChanged(PolicyViewMode option);
	}
}
