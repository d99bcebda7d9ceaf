// Stand-in for Vaadin Charts for Vaadin 8 (not served by any registry): a renderer, so this only
// keeps what the code sets so it can be read back and draws nothing.
package com.vaadin.addon.charts.model;

import com.vaadin.addon.charts.model.style.Color;

import java.io.Serializable;

/** Options for how series of one chart type are drawn; the subclasses name the type. */
public abstract class AbstractPlotOptions implements Serializable {

    private Boolean animation;
    private Boolean shadow;
    private Boolean visible;
    private Boolean enableMouseTracking;
    private Boolean showInLegend;
    private Color color;
    private Cursor cursor;
    private Marker marker;
    private DataLabels dataLabels;
    private Stacking stacking;
    private Number pointStart;
    private Number pointInterval;
    private Number pointRange;
    private Number pointPadding;
    private Number groupPadding;
    private Number borderWidth;

    public abstract ChartType getChartType();

    public Boolean getAnimation() {
        return animation;
    }

    public void setAnimation(Boolean animation) {
        this.animation = animation;
    }

    public Boolean getShadow() {
        return shadow;
    }

    public void setShadow(Boolean shadow) {
        this.shadow = shadow;
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public Boolean getEnableMouseTracking() {
        return enableMouseTracking;
    }

    public void setEnableMouseTracking(Boolean enableMouseTracking) {
        this.enableMouseTracking = enableMouseTracking;
    }

    public Boolean getShowInLegend() {
        return showInLegend;
    }

    public void setShowInLegend(Boolean showInLegend) {
        this.showInLegend = showInLegend;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Cursor getCursor() {
        return cursor;
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public DataLabels getDataLabels() {
        return dataLabels;
    }

    public void setDataLabels(DataLabels dataLabels) {
        this.dataLabels = dataLabels;
    }

    public Stacking getStacking() {
        return stacking;
    }

    public void setStacking(Stacking stacking) {
        this.stacking = stacking;
    }

    public Number getPointStart() {
        return pointStart;
    }

    public void setPointStart(Number pointStart) {
        this.pointStart = pointStart;
    }

    public Number getPointInterval() {
        return pointInterval;
    }

    public void setPointInterval(Number pointInterval) {
        this.pointInterval = pointInterval;
    }

    public Number getPointRange() {
        return pointRange;
    }

    public void setPointRange(Number pointRange) {
        this.pointRange = pointRange;
    }

    public Number getPointPadding() {
        return pointPadding;
    }

    public void setPointPadding(Number pointPadding) {
        this.pointPadding = pointPadding;
    }

    public Number getGroupPadding() {
        return groupPadding;
    }

    public void setGroupPadding(Number groupPadding) {
        this.groupPadding = groupPadding;
    }

    public Number getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(Number borderWidth) {
        this.borderWidth = borderWidth;
    }
}
