// Stand-in for Vaadin Charts for Vaadin 8 (not served by any registry): a renderer, so this only
// keeps what the code sets so it can be read back and draws nothing.
package com.vaadin.addon.charts.model.style;

import java.io.Serializable;

/** Colors and styles for all charts of a UI; the series palette is used in turn. */
public class Theme implements Serializable {

    private Color[] colors = { new SolidColor("#3366cc"), new SolidColor("#dc3912"), new SolidColor("#ff9900"),
            new SolidColor("#109618"), new SolidColor("#990099"), new SolidColor("#0099c6"), new SolidColor("#dd4477"),
            new SolidColor("#66aa00") };
    private final ChartStyle chart = new ChartStyle();
    private final LegendStyle legend = new LegendStyle();
    private final TooltipStyle tooltip = new TooltipStyle();
    private final AxisStyle xAxis = new AxisStyle();
    private final AxisStyle yAxis = new AxisStyle();

    public Color[] getColors() {
        return colors;
    }

    public void setColors(Color... colors) {
        this.colors = colors;
    }

    public ChartStyle getChart() {
        return chart;
    }

    public LegendStyle getLegend() {
        return legend;
    }

    public TooltipStyle getTooltip() {
        return tooltip;
    }

    public AxisStyle getxAxis() {
        return xAxis;
    }

    public AxisStyle getyAxis() {
        return yAxis;
    }
}
