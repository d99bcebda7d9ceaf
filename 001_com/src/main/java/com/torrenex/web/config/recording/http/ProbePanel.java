/*
 * Builds the probe section of the recording settings: a caption, then one checkbox per ProbeType,
 * each set from the matching ProbeConfig in the shared RecordingOptions. The JDBC row holds a
 * nested checkbox for resolving non-prepared statements and the HTTP client row holds an
 * HttpOptionsForm, each shown only while its probe is ticked. The host calls isValid, then
 * saveProbeConfigs, which writes the checkbox states back into the same RecordingOptions given to
 * the constructor.
 */
package com.torrenex.web.config.recording.http;

import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.agent.config.recording.ProbeConfig;
import com.torrenex.agent.config.recording.RecordingOptions;
import com.torrenex.web.common.widgets.CompactLayout;
import com.vaadin.server.Page;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.EnumMap;

public class ProbePanel extends VerticalLayout {

	public static final String PANEL_ID = "probePanel";
	public static final String LABEL_ID = "probePanelLabel";
	public static final String RESOLVE_CHECKBOX_ID = "jdbcResolveStatementsCheckbox";

	private RecordingOptions options;

	private EnumMap<ProbeType, CheckBox> checkBoxes = new EnumMap<>(ProbeType.class);

	private CheckBox resolveCheckBox;

	private HttpOptionsForm httpPanel;

	public ProbePanel(RecordingOptions options) {
		setId(PANEL_ID);
		this.options = options;

		// use the shorter caption on narrow screens
		boolean narrow = Page.getCurrent().getBrowserWindowWidth() < 370;

		// Both nested widgets must exist before the row loop below, because addDetailComponents
		// places these same instances into the JDBC and HTTP client panels.
		resolveCheckBox = new CheckBox(narrow ? "Separate non-prepared statements" : "Resolve non-prepared statements separately",
		        options.isJdbcResolveStatements());
		resolveCheckBox.setId(RESOLVE_CHECKBOX_ID);

		httpPanel = new HttpOptionsForm(options.getHttpProbeConfig());

		setMargin(false);
		Label label = new Label("Recorded probes:");
		label.setId(LABEL_ID);
		addComponent(label);
		for (ProbeType type : ProbeType.values()) {
			addProbeRow(type);
		}

		addStyleName("light");
		setSizeFull();
	}

	private void addProbeRow(ProbeType type) {
		// Expects options to hold a config for every probe; a missing entry leaves probeOptions
		// null and isRecord throws a NullPointerException.
		ProbeConfig probeOptions = options.getProbeConfigs().get(type.getProbe());
		CheckBox checkBox = new CheckBox(type.toString(), probeOptions.isRecord());
		checkBox.setId(type.getProbeName());
		checkBoxes.put(type, checkBox);
		addComponent(checkBox);
		VerticalLayout detailPanel = buildDetailsLayout(type, probeOptions);
		// Only JDBC and HTTP client get detail components, so other probes get neither an empty
		// panel nor a listener.
		if (detailPanel.getComponentCount() > 0) {
			addComponent(detailPanel);
			checkBox.addValueChangeListener(e -> detailPanel.setVisible(checkBox.getValue()));
		}
	}

	private VerticalLayout buildDetailsLayout(ProbeType type, ProbeConfig probeOptions) {
		VerticalLayout detailPanel = new CompactLayout();
		detailPanel.setStyleName("left-inset");
		addDetailComponents(detailPanel, type);
		detailPanel.setVisible(probeOptions.isRecord());
		return detailPanel;
	}

	private void addDetailComponents(VerticalLayout detailPanel, ProbeType type) {
		if (type == ProbeType.JDBC) {
			detailPanel.addComponent(resolveCheckBox);
		} else if (type == ProbeType.HTTP_CLIENT) {
			detailPanel.addComponent(httpPanel);
		}
	}

	public boolean isValid() {
		if (isProbeSelected(ProbeType.HTTP_CLIENT)) {
			return httpPanel.validate();
		}

		return true;
	}

	/**
	 * Starts each probe from a newly created config instead of the existing one, sets only its
	 * record flag, then replaces the whole map; the resolve flag is always written, but the HTTP
	 * form is saved only when its probe is ticked, as in isValid.
	 */
	public void saveProbeConfigs() {
		EnumMap<TorrenexProbe, ProbeConfig> newConfigs = new EnumMap<>(TorrenexProbe.class);
		for (ProbeType probeType : checkBoxes.keySet()) {
			ProbeConfig probeConfig = probeType.createProbeConfig();
			applyRecordSetting(probeType, probeConfig);
			newConfigs.put(probeType.getProbe(), probeConfig);
		}

		options.setProbeConfigs(newConfigs);
		options.setJdbcResolveStatements(resolveCheckBox.getValue());

		if (isProbeSelected(ProbeType.HTTP_CLIENT)) {
			httpPanel.save();
		}
	}

	private void applyRecordSetting(ProbeType probeType, ProbeConfig probeConfig) {
		probeConfig.setRecord(isProbeSelected(probeType));
	}

	private boolean isProbeSelected(ProbeType probeType) {
		return checkBoxes.get(probeType).getValue();
	}
}
