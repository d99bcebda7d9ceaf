/*
 * Grid cell renderer that reads a JSON string describing a sparkline, copies its data array and
 * option keys into a SparklineGWT, then calls redraw so the new settings are painted. Widgets come
 * from GWT deferred binding in createWidget.
 */
package com.torrenex.vaadin.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.vaadin.client.widget.grid.RendererCellReference;

public class SparklineRendererGWT extends AbstractRendererGWT<SparklineGWT> {

    @Override
    public SparklineGWT createWidget() {
        return GWT.create(SparklineGWT.class);
    }

    @Override
    public void render(RendererCellReference cell, String renderData, SparklineGWT sparkline) {
        // renderData must be a JSON object whose "data" is an array of numbers. Any other shape
        // fails the casts below; a cell with no value yet is drawn empty.
        JSONObject obj = (JSONObject) JSONParser.parseStrict(renderData == null ? "{}" : renderData);

        // A missing "data" key yields an empty array, and redraw then returns without painting.
        JSONArray array = obj.get("data") == null ? new JSONArray() : (JSONArray) obj.get("data");
        double[] data = new double[array.size()];
        for (int i = 0; i < data.length; i++) {
            // Each element must be a JSON number, or the cast fails.
            data[i] = ((JSONNumber) array.get(i)).doubleValue();
        }
        sparkline.setData(data);
        sparkline.setGraphHeight(getIntValue("graphHeight", obj));
        sparkline.setGraphWidth(getIntValue("graphWidth", obj));
        sparkline.setDisplayRangeMax(getIntValue("displayRangeMax", obj));
        sparkline.setDisplayRangeMin(getIntValue("displayRangeMin", obj));
        sparkline.setPathWidth(getIntValue("pathWidth", obj));
        
        sparkline.setValueLabelVisible(getBooleanValue("valueLabelVisible", obj));
        sparkline.setValueDotVisible(getBooleanValue("valueDotVisible", obj));
        sparkline.setNormalRangeVisible(getBooleanValue("normalRangeVisible", obj));
        sparkline.setNormalRangeMax(getIntValue("normalRangeMax", obj));
        sparkline.setNormalRangeMin(getIntValue("normalRangeMin", obj));
        sparkline.setAverageVisible(getBooleanValue("averageVisible", obj));
        sparkline.setMinMaxLabelsVisible(getBooleanValue("minMaxLabelsVisible",obj));
        sparkline.setMinMaxDotsVisible(getBooleanValue("minMaxDotsVisible", obj));

        sparkline.setExplicitMinLabelValue(getStringValue("explicitMinLabelValue", obj));
        sparkline.setExplicitMaxLabelValue(getStringValue("explicitMaxLabelValue", obj));
        sparkline.setExplicitCurrentLabelValue(getStringValue("explicitCurrentLabelValue", obj));
        sparkline.setUnitLabel(getStringValue("unitLabel", obj));
        // Order matters: these two run after the visibility settings above and override them; for
        // example, currentValueOnly false makes the min/max labels visible even when
        // minMaxLabelsVisible was false.
        sparkline.setCurrentValueOnly(getBooleanValue("currentValueOnly", obj));
        sparkline.setHideCurrentValue(getBooleanValue("hideCurrentValue", obj));
        
        // Redraw comes last because most setters only store values.
        sparkline.redraw();

    }

}
