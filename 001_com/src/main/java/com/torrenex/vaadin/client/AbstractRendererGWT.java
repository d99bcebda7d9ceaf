package com.torrenex.vaadin.client;

import com.google.gwt.json.client.JSONBoolean;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.Widget;
import com.vaadin.client.renderers.WidgetRenderer;

/**
 * Base of the renderers that get their cell as a JSON object in a string. A key that is missing or
 * of another type reads as 0, false or null.
 */
public abstract class AbstractRendererGWT<W extends Widget> extends WidgetRenderer<String, W> {

    protected int getIntValue(String key, JSONObject obj) {
        return (int) getDoubleValue(key, obj);
    }

    protected double getDoubleValue(String key, JSONObject obj) {
        JSONValue value = obj.get(key);
        JSONNumber number = value == null ? null : value.isNumber();
        return number == null ? 0 : number.doubleValue();
    }

    protected boolean getBooleanValue(String key, JSONObject obj) {
        JSONValue value = obj.get(key);
        JSONBoolean bool = value == null ? null : value.isBoolean();
        return bool != null && bool.booleanValue();
    }

    protected String getStringValue(String key, JSONObject obj) {
        JSONValue value = obj.get(key);
        JSONString string = value == null ? null : value.isString();
        return string == null ? null : string.stringValue();
    }
}
