// Stand-in for Vaadin Charts for Vaadin 8 (not served by any registry): a renderer, so this only
// keeps what the code sets so it can be read back and draws nothing.
package com.vaadin.addon.charts;

import com.vaadin.addon.charts.model.ChartType;
import com.vaadin.addon.charts.model.Configuration;
import com.vaadin.shared.Registration;
import com.vaadin.ui.CustomComponent;
import com.vaadin.util.ReflectTools;

/**
 * A chart component that holds its Configuration; on the page it is an empty CustomComponent.
 * Click and selection events are fired with fireEvent and reach the listeners added here.
 */
public class Chart extends CustomComponent {

    private Configuration configuration = new Configuration();
    private boolean seriesVisibilityTogglingDisabled;

    public Chart() {
    }

    public Chart(ChartType type) {
        configuration.getChart().setType(type);
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    /** Nothing is drawn; the configuration stays as it is. */
    public void drawChart() {
        markAsDirty();
    }

    public void drawChart(Configuration configuration) {
        this.configuration = configuration;
        drawChart();
    }

    public boolean isSeriesVisibilityTogglingDisabled() {
        return seriesVisibilityTogglingDisabled;
    }

    public void setSeriesVisibilityTogglingDisabled(boolean seriesVisibilityTogglingDisabled) {
        this.seriesVisibilityTogglingDisabled = seriesVisibilityTogglingDisabled;
    }

    public Registration addPointClickListener(PointClickListener listener) {
        return addListener(PointClickEvent.class, listener,
                ReflectTools.findMethod(PointClickListener.class, "onClick", PointClickEvent.class));
    }

    public Registration addChartClickListener(ChartClickListener listener) {
        return addListener(ChartClickEvent.class, listener,
                ReflectTools.findMethod(ChartClickListener.class, "onClick", ChartClickEvent.class));
    }

    public Registration addLegendItemClickListener(LegendItemClickListener listener) {
        return addListener(LegendItemClickEvent.class, listener,
                ReflectTools.findMethod(LegendItemClickListener.class, "onClick", LegendItemClickEvent.class));
    }

    public Registration addChartSelectionListener(ChartSelectionListener listener) {
        return addListener(ChartSelectionEvent.class, listener,
                ReflectTools.findMethod(ChartSelectionListener.class, "onSelection", ChartSelectionEvent.class));
    }
}
