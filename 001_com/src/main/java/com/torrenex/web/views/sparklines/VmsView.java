/*
 * Builds a VM view: a header with a filter selector, a sparkline range selector, an options popup
 * and a column-configuration button, above a VM tree grid that fills the rest of the view. Both
 * selectors are seeded from the user's VM panel settings. On any change they write both values
 * back to those settings and call the inherited refreshTriggered. updateData makes the grid reload
 * its items. Getters expose the current filter, range and scale strategy, and client-side actions
 * sent to this view's history target are forwarded unchanged to the grid.
 */
package com.torrenex.web.views.sparklines;

import com.torrenex.data.user.viewsettings.VmPanelSettings;
import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.data.vmdata.VmFilter;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.application.events.ClientActionHandler;
import com.torrenex.web.common.CustomPopupButton;
import com.torrenex.web.common.widgets.CompactLayout;
import com.torrenex.web.common.widgets.EnumShortNameSelect;
import com.torrenex.web.common.widgets.IconSet;
import com.torrenex.web.views.data.common.DataView;
import com.torrenex.web.views.data.common.sparklines.SparklineSelectDialog;
import com.vaadin.server.FontIcon;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

public class VmsView extends DataView implements ClientActionHandler {
	public static final String VMS_VIEW_ID = "vmsView";
	public static final String COLUMNS_BUTTON_ID = "columnsButton";
	public static final String VIEW_TITLE = "VMs";
	private static final String WIDE_BUTTON_STYLE = "wide-vms-button";
	private VmTreeGrid vmTable;
	private CustomPopupButton optionsPanel;
	private Button configureColumnsButton;
	private EnumShortNameSelect<VmFilter> vmFilterSelect;
	private EnumShortNameSelect<SparkLineRange> sparkLineRangeSelect;
	private SparklineScalePanel optionsContent;

	/**
	 * optionsPanel and configureColumnsButton must exist before createHeader runs, because the
	 * header adds them. The header is also built before the grid, so both selectors already hold
	 * their settings values when the grid is constructed with this view.
	 */
	public VmsView() {
		super(VIEW_TITLE);
		setId(VMS_VIEW_ID);
		optionsPanel = new CustomPopupButton("Options");
		optionsPanel.setIcon(IconSet.EQUALIZER);
		optionsPanel.addStyleName(WIDE_BUTTON_STYLE);
		// The same SparklineScalePanel instance is the popup's content and the source of
		// getOptions, so the scale strategy it reports is the one the user edits in the popup.
		optionsContent = new SparklineScalePanel(this, optionsPanel);
		optionsPanel.setContent(optionsContent);

		configureColumnsButton = new Button("Configure Columns");
		configureColumnsButton.setId(COLUMNS_BUTTON_ID);
		configureColumnsButton.setIcon(IconSet.TABLE);
		configureColumnsButton.addClickListener(e -> openColumnsDialog());
		configureColumnsButton.addStyleName(WIDE_BUTTON_STYLE);
		
		VerticalLayout layout = new CompactLayout();
		layout.setSizeFull();
		layout.setMargin(true);
		layout.addComponent(createHeader());
		vmTable = new VmTreeGrid(this);
		layout.addComponent(vmTable);
		// Expand ratio 1 gives the grid all vertical space left after the header.
		layout.setExpandRatio(vmTable, 1);
		setContent(layout);
	}

	private HorizontalLayout createHeader() {
		HorizontalLayout layout = new HorizontalLayout();
		layout.setWidthFull();
		layout.setMargin(true);
		layout.addStyleName("header");
		VmPanelSettings settings = getVmPanelSettings();

		vmFilterSelect = EnumShortNameSelect.of(VmFilter.class);
		// The value is set before the listener is attached, so seeding from settings does not call
		// applySettings or trigger a refresh; the same ordering holds for the range selector
		// below.
		vmFilterSelect.setValue(settings.getVmFilter());
		vmFilterSelect.addValueChangeListener(e -> applySettings());
		layout.addComponent(vmFilterSelect);
		vmFilterSelect.setShortNameThreshold(400);

		sparkLineRangeSelect = EnumShortNameSelect.of(SparkLineRange.class);
		sparkLineRangeSelect.setValue(settings.getSparkLineRange());
		sparkLineRangeSelect.addValueChangeListener(e -> applySettings());
		layout.addComponent(sparkLineRangeSelect);

		// An HTML non-breaking-space label with expand ratio 1 takes up the free width, pushing
		// the options and columns buttons to the right end of the header.
		Label space = new Label("&nbsp;", ContentMode.HTML);
		layout.addComponent(space);
		layout.setExpandRatio(space, 1);

		layout.addComponent(optionsPanel);
		layout.addComponent(configureColumnsButton);
		return layout;
	}

	/**
	 * Both selector values are written back whichever one changed, so the settings always match
	 * the pair currently shown.
	 */
	private void applySettings() {
		VmPanelSettings settings = getVmPanelSettings();
		settings.setSparkLineRange(sparkLineRangeSelect.getValue());
		settings.setVmFilter(vmFilterSelect.getValue());
		refreshTriggered();
	}

	public VmFilter getVmFilter() {
		return vmFilterSelect.getValue();
	}

	public SparkLineRange getSparkLineRange() {
		return sparkLineRangeSelect.getValue();
	}

	public SparklineScaleStrategy getOptions() {
		return optionsContent.getScaleStrategy();
	}

	@Override
	public void updateData() {
		vmTable.refreshItems();
	}

	public VmPanelSettings getVmPanelSettings() {
		return TorrenexApplication.getInstance().getViewSettings().getVmPanelSettings();
	}

	/**
	 * Each click opens a fresh dialog bound to the grid.
	 */
	private void openColumnsDialog() {
		new SparklineSelectDialog(vmTable).open();
	}

	@Override
	public FontIcon getViewIcon() {
		return IconSet.VM;
	}

	@Override
	public void clientSideAction(String historyTargetId, int index) {
		vmTable.clientSideAction(historyTargetId, index);
	}

	@Override
	public String getHistoryTargetId() {
		return VMS_VIEW_ID;
	}
}
