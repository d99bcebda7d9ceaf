/*
 * Shared editor base for DataTrigger subclasses. It lays out one row reading "<count> events in
 * one <interval>", binds the trigger's count and interval, and then lets the base class add its
 * fields.
 */
package com.torrenex.web.config.recording.form;

import com.torrenex.data.config.triggers.DataTrigger;
import com.torrenex.data.config.triggers.Trigger;
import com.torrenex.data.config.triggers.Trigger.Interval;
import com.torrenex.vaadin.IntegerField;
import com.torrenex.web.common.widgets.EnumShortNameSelect;
import com.vaadin.ui.Label;

import java.util.EnumSet;

public abstract class DataTriggerForm<T extends DataTrigger> extends AbstractTriggerEditor<T> {

    public static final String INTERVAL_ID = "interval";

    protected DataTriggerForm() {
    }

    @Override
    protected void createFields() {
	// count and interval are laid out in one row
	startRow();
	bindField(
		createInhibitionTimeField(),
		Trigger::getCount,
		Trigger::setCount,
		IntegerField.INTEGER_CONVERTER);
	// This plain label sits between the two bound fields so the row reads as a sentence.
	addComponent(new Label(" events in one "));
	bindField(intervalField(), DataTrigger::getInterval, DataTrigger::setInterval);
	endRow();
	super.createFields();
    }

    private IntegerField createInhibitionTimeField() {
	return this.createIntegerField(
		"count",
		"Fire after",
		3,
		"Enter a count",
		"The number of policy violations that have to occur in the specified interval for the policy trigger to fire.");
    }

    private EnumShortNameSelect<Interval> intervalField() {
	// Only MINUTE, HOUR and DAY are offered. An EnumSet iterates in the enum's declaration order,
	// not in the order written here.
	return this.createEnumField(INTERVAL_ID, null, EnumSet.of(Interval.MINUTE, Interval.HOUR, Interval.DAY));
    }
}
