/*
 * A radio group with AUTO preselected decides whether the port field is visible. Each change of
 * the group calls updatePortField, which shows the field only for MANUAL. The port field is bound
 * to the DetachParameters bean through getter and setter lambdas. Callers read the result through
 * getPort, which returns 0 for AUTO and the entered number for MANUAL.
 */
package com.torrenex.web.views.record;

import com.torrenex.vaadin.IntegerField;
import com.torrenex.web.common.form.AbstractForm;
import com.torrenex.web.common.form.NoOpWizardStep;
import com.torrenex.web.common.form.PortFieldUtil;
import com.torrenex.web.common.widgets.Spacer;
import com.vaadin.data.HasValue;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Label;
import com.vaadin.ui.RadioButtonGroup;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Form that picks the port the ZendeNo agent listens on, either assigned by the agent or entered
 * by hand.
 */
public class DetachForZendeNoForm extends AbstractForm<DetachParameters, NoOpWizardStep> {
	public static final String PORT_KEY = "port";
	private RadioButtonGroup<PortMode> portModeGroup;
	/**
	 * Bean edited by the port field, which starts at the default port of DetachParameters.
	 */
	private DetachParameters settings = new DetachParameters();
	private IntegerField portField;
	public DetachForZendeNoForm () {
		setController(new NoOpWizardStep());
	}
	protected DetachParameters getParameters () {
		return settings;
	}
	@Override
	protected void createFields () {
		// The null caption leaves the group unlabelled. The options follow the enum order, and
		// each one shows its description through toString.
		portModeGroup = new RadioButtonGroup<>(null, Arrays.asList(PortMode.values()));
		portModeGroup.setValue(PortMode.AUTO);
		// The intersection cast makes the listener lambda Serializable, so the form can be
		// serialized together with its listener.
		portModeGroup.addValueChangeListener((HasValue.ValueChangeListener<PortMode> & Serializable) event -> updatePortField());
		addSpacer();
		addComponent(new Spacer());
		addComponent(new Label("The profiling agent will listen on a specific port that you have to specify in the ZendeNo GUI."));
		addSpacer();
		addComponent(portModeGroup);
		addComponent(new Label(""));
		// Only the left margin is set, which indents the following port field.
		getActiveLayout().setMargin(new MarginInfo(false, false, false, true));
		portField = PortFieldUtil.addPortField(PORT_KEY, null, this,
				(DetachParameters parameters) -> parameters.getPort(),
				(DetachParameters parameters, Integer value) -> parameters.setPort(value));
		// The initial call hides the field, because AUTO is preselected.
		updatePortField();
	}
	private void updatePortField () {
		setFieldVisible(portField, getPortMode() == PortMode.MANUAL);
	}
	private PortMode getPortMode () {
		return portModeGroup.getValue();
	}
	public int getPort () {
		PortMode portMode = getPortMode();
		switch (portMode) {
		case AUTO:
			// 0 lets the agent pick the port
			return 0;
		case MANUAL:
			return portField.getNumberValue();
		default:
			// None of the current constants reach this branch. A future constant without a case
			// fails here with its name.
			throw new RuntimeException(portMode.name());
		}
	}
	@Override
	protected DetachParameters getBean () {
		return getParameters();
	}
	static enum PortMode {
		AUTO("Automatic assignment. You will get an inbox message with the port number"),
		MANUAL("Manually enter a port number"),
		;
		/**
		 * The text shown as this option's radio-button label.
		 */
		private String description;
		private PortMode (String description) {
			this.description = description;
		}
		@Override
		public String toString () {
			return description;
		}
	}
}
