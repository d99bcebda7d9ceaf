package com.torrenex.vaadin.client;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;

/**
 * Base of the bar renderers: draws label, fraction, bar style and color of a HorizontalBarState
 * given as JSON.
 */
public abstract class AbstractHorizontalBarRendererGWT<W extends HorizontalBarGWT> extends AbstractRendererGWT<W> {

    /** Applies the common bar keys and returns the parsed object for further keys. */
    protected JSONObject applyHorizontalBarConfig(String renderData, HorizontalBarGWT horizontalBar) {
        JSONObject obj = JSONParser.parseStrict(renderData).isObject();
        horizontalBar.setLabel(getStringValue("label", obj));
        horizontalBar.setFraction(getDoubleValue("fraction", obj));
        horizontalBar.setBarStyleName(getStringValue("barStyleName", obj));
        horizontalBar.setBarColor(getStringValue("backgroundColor", obj));
        return obj;
    }
}
