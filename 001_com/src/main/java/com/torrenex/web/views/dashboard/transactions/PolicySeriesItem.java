package com.torrenex.web.views.dashboard.transactions;

import com.vaadin.addon.charts.model.DataSeriesItem;
import com.vaadin.addon.charts.model.style.SolidColor;

/**
 * Series item acting like a value object with the aspect of being visible or not. I.e. for the legend.
 */
public class PolicySeriesItem extends DataSeriesItem
{
    private boolean visible;

    public PolicySeriesItem(String label, long value, SolidColor color, boolean visible)
    {
        super(label, value, color);
        this.visible = visible;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }
}
