/*
 * Builds the editor form for a ConnectionTrigger. It binds a VM count, a radio choice of how the
 * trigger is armed, and a minimum time with its unit, each through the trigger's own getter and
 * setter pair.
 */
package com.torrenex.web.config.recording.form;

import com.torrenex.data.config.triggers.ConnectionTrigger;
import com.torrenex.data.config.triggers.ConnectionTrigger.StartMode;
import com.torrenex.data.config.triggers.TimeUnit;
import com.torrenex.data.config.triggers.Trigger;
import com.torrenex.vaadin.IntegerField;
import com.torrenex.web.common.widgets.EnumShortNameSelect;
import com.vaadin.ui.RadioButtonGroup;

import java.util.Arrays;

public class ConnectionTriggerForm extends AbstractTriggerEditor<ConnectionTrigger> {

    public static final String START_MODE_ID = "startMode";

    public static final String MINIMUM_TIME_UNIT_ID = "minimumTimeUnit";

    public static final String MINIMUM_TIME_ID = "minimumTime";

    @Override
    protected void createFields() {
	// The count uses Trigger's accessors and passes through IntegerField.INTEGER_CONVERTER, while
	// the start mode and time unit bind their enum values with no converter.
	bindField(
		createInhibitionTimeField(),
		Trigger::getCount,
		Trigger::setCount,
		IntegerField.INTEGER_CONVERTER);
	bindField(
		startModeGroup(),
		ConnectionTrigger::getStartMode,
		ConnectionTrigger::setStartMode);
	// minimum time and its unit are laid out in one row
	startRow();
	bindField(
		minimumTimeField(),
		ConnectionTrigger::getMinimumTime,
		ConnectionTrigger::setMinimumTime,
		IntegerField.INTEGER_CONVERTER);
	bindField(
		minimumTimeUnitField(),
		ConnectionTrigger::getMinimumTimeUnit,
		ConnectionTrigger::setMinimumTimeUnit);
	endRow();
	// Called after the connection-specific bindings, so whatever the base class adds is created
	// after them.
	super.createFields();
    }

    private IntegerField createInhibitionTimeField() {
	return this.createIntegerField(
		"count",
		"Minimum number of VMs",
		4,
		"Enter a count",
		"The minimum number of VMs below which the trigger will fire. The trigger has to be armed first, as specified below.");
    }

    private RadioButtonGroup<StartMode> startModeGroup() {
	// The options are every StartMode constant, in declaration order, so a new constant shows up
	// here with no change to this code.
	RadioButtonGroup<StartMode> group = new RadioButtonGroup<>("Trigger is armed", Arrays.asList(StartMode.values()));
	group.setId(START_MODE_ID);
	return group;
    }

    private IntegerField minimumTimeField() {
	return this.createIntegerField(
		MINIMUM_TIME_ID,
		"Minimum time",
		3,
		"Enter a minimum time",
		"The minimum time that the number of VMs has to be below the configured threshold.");
    }

    private EnumShortNameSelect<TimeUnit> minimumTimeUnitField() {
	// The null caption leaves the unit select without a label of its own. It offers the whole
	// TimeUnit class, whereas the interval select in DataTriggerForm offers a chosen subset.
	return this.createEnumField(
		MINIMUM_TIME_UNIT_ID,
		null,
		TimeUnit.class);
    }
}
