/*
 * Interval navigation bar for telemetry charts that adds a dropdown of telemetry nodes and zoom
 * buttons to the inherited layout. setData refills the dropdown inside runUpdating, so selection
 * events are suppressed during the refill, and the dropdown with its layout is shown only when
 * more than one node is listed. Layout varies by section: sections before the zoom limit rebuild
 * and put the zoom buttons at the start. Compact sections also put them at the start, and other
 * sections put them at the end. applyRange turns a sparkline range into an interval and fires an
 * interval change.
 */
package com.torrenex.web.views.data.common.telemetry;

import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.data.vmdata.TelemetryData;
import com.torrenex.data.vmdata.TelemetryInterval;
import com.torrenex.data.vmdata.TelemetryNode;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.widgets.IconSet;
import com.torrenex.web.views.data.common.interval.IntervalNavigationBar;
import com.torrenex.web.views.data.common.timeline.NavigationBar.NavigationBarSection;
import com.vaadin.data.HasValue;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public class TelemetryNavigationBar extends IntervalNavigationBar<TelemetryInterval> {

    public static final String ZOOM_IN_ID = "zoomIn";

    public static final String ZOOM_OUT_ID = "zoomOut";

    /**
     * Breakpoint registered as a section index; it is used as the compact breakpoint only while
     * the dropdown is visible.
     */
    private static final int COMPACT_ROW_COUNT = 1210;

    private Button zoomInButton;

    private Button zoomOutButton;

    private HorizontalLayout timeRangeLayout;

    private TelemetrySelector telemetrySelector;

    public TelemetryNavigationBar(TelemetryDisplay ui) {
        super(ui.getContainer());

        init();
    }

    @Override
    protected boolean isIntervalSelectable() {
        return false;
    }

    @Override
    protected void setZoomInEnabled(boolean value) {
        zoomInButton.setEnabled(value);
    }

    @Override
    protected void setZoomOutEnabled(boolean value) {
        zoomOutButton.setEnabled(value);
    }

    public boolean isZoomInEnabled() {
        return zoomInButton.isEnabled();
    }

    public boolean isZoomOutEnabled() {
        return zoomOutButton.isEnabled();
    }

    public void selectNode(TelemetryNode node) {
        telemetrySelector.selectNode(node);
    }

    @Override
    protected void configure() {
        super.configure();

        telemetrySelector = new TelemetrySelector();
        // Value changes made while isUpdating is set, as during setData, are not reported as user
        // selections. The intersection cast makes the lambda Serializable.
        telemetrySelector.addValueChangeListener((HasValue.ValueChangeListener & Serializable) e -> {
            if (!isUpdating()) {
                fireSelectionChanged();
            }
        });

        timeRangeLayout = new HorizontalLayout();
    }

    @Override
    protected void addSectionIndexes(List<Integer> values) {
        super.addSectionIndexes(values);
        // Registers both the compact breakpoint and the zoom limit as section boundaries.
        values.add(COMPACT_ROW_COUNT);
        values.add(getZoomLimit());
    }

    @Override
    protected int getCompactBreakpoint() {
        return telemetrySelector.isVisible() ? COMPACT_ROW_COUNT : super.getCompactBreakpoint();
    }

    protected int getZoomLimit() {
        return 400;
    }

    @Override
    protected void addStartComponents(NavigationBarSection section) {
        boolean compact = isCompact(section);
        // A section before the zoom limit (400) counts as zoomed out.
        boolean zoomout = section.isBeforeIndex(getZoomLimit());

        // Order matters: normally the dropdown layout precedes the inherited start components, but
        // when zoomed out it is added after them and after the section is rebuilt.
        if (!zoomout) {
            updateTimeRangeLayout(section, compact);
        }

        super.addStartComponents(section);

        if (zoomout) {
            section.rebuild();
            updateTimeRangeLayout(section, compact);
        }

        // In non-compact sections that are not zoomed out, addEndComponents places the buttons
        // instead.
        if (compact || zoomout) {
            addZoomButtons(section);
        }
    }

    @Override
    protected void createTimeRangeComponents() {
        super.createTimeRangeComponents();

        zoomInButton = UiUtils.createButton("Zoom in", IconSet.ZOOMIN, "zoom-in", ZOOM_IN_ID);
        // setZoomInEnabled, setZoomOutEnabled and the isZoom*Enabled getters use these fields, so
        // this method must have run before them.
        zoomInButton.addClickListener((Button.ClickListener & Serializable) e -> zoomIn());

        zoomOutButton = UiUtils.createButton("Zoom out", IconSet.ZOOMOUT, "zoom-out", ZOOM_OUT_ID);
        zoomOutButton.addClickListener((Button.ClickListener & Serializable) e -> zoomOut());
    }

    @Override
    protected void addEndComponents(NavigationBarSection section) {
        super.addEndComponents(section);

        if (!isCompact(section)) {
            addZoomButtons(section);
        }
    }

    private void addZoomButtons(NavigationBarSection section) {
        section.addComponentTo(zoomInButton);
        section.addComponentTo(zoomOutButton);
    }

    protected void updateTimeRangeLayout(NavigationBarSection section, boolean compact) {
        // Cleared first because this runs for each section layout, and components would otherwise
        // accumulate.
        timeRangeLayout.removeAllComponents();
        // The text label is dropped in compact sections or when a subclass returns false from
        // isTelemetryLabelShown.
        if (!compact && isTelemetryLabelShown()) {
            UiUtils.addCentered(new Label("Telemetry:"), timeRangeLayout);
        }
        UiUtils.addCentered(telemetrySelector, timeRangeLayout);
        UiUtils.addCentered(new Label(), timeRangeLayout);

        section.addComponentTo(timeRangeLayout);
    }

    protected boolean isTelemetryLabelShown() {
        return true;
    }

    public TelemetryNode getSelectedNode() {
        return telemetrySelector.getValue();
    }

    public void setData(TelemetryData data) {
        runUpdating(() -> {
            // clearItems records the current selection's description, and addNode reselects the
            // node whose description matches it, so the user's choice survives a refill.
            telemetrySelector.clearItems();
            telemetrySelector.setSelectedItem(null);
            addNodes(data.getRootNode(), 0);
            telemetrySelector.refresh();

            // A tree with at most one described node hides the dropdown.
            setTimeRangeVisible(telemetrySelector.getItemCount() > 1);

            setPreviousDataAvailable(!data.isNoPreviousData());
        });
    }

    protected void setTimeRangeVisible(boolean visible) {
        timeRangeLayout.setVisible(visible);
        telemetrySelector.setVisible(visible);
    }

    /**
     * Pre-order walk. Depth grows only for nodes with a description, so an undescribed root leaves
     * its described child at depth 0 and that child's children at depth 1. Because index is passed
     * by value, siblings share one depth.
     */
    private void addNodes(TelemetryNode node, int index) {
        String description = node.getDescription();
        if (description != null && !description.isEmpty()) {
            telemetrySelector.addNode(node, index);

            index++;
        }

        for (TelemetryNode childNode : node.getChildren()) {
            addNodes(childNode, index);
        }
    }

    @Override
    protected int getSectionCount() {
        return 4;
    }

    public void applyRange(SparkLineRange range) {
        // Navigation is reset before the new interval is set, and the zoom buttons are updated
        // afterwards so their enabled state matches it; listeners are notified last.
        resetNavigation();

        setInterval(toInterval(range));

        updateZoomButtons();

        fireIntervalChanged();
    }

    private TelemetryInterval toInterval(SparkLineRange range) {
        // LAST_HOUR maps to EIGHTY_MINUTES and LAST_DAY to ONE_DAY; any other range gives
        // TEN_MINUTES.
        switch (range) {
        case LAST_HOUR:
            return TelemetryInterval.EIGHTY_MINUTES;
        case LAST_DAY:
            return TelemetryInterval.ONE_DAY;
        default:
            return TelemetryInterval.TEN_MINUTES;
        }
    }

    public void selectBySubId(String subId) {
        // Selects the first listed node holding data with the given subId. If nothing matches, the
        // selection is left unchanged.
        for (TelemetryNode node : (Collection<TelemetryNode>) (Collection) telemetrySelector.getListDataProvider().getItems()) {
            for (TelemetryNode.Data data : node.getData()) {
                if (data.getSubId().equals(subId)) {
                    telemetrySelector.setValue(node);
                    return;
                }
            }
        }
    }

}
