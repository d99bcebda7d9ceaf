package com.torrenex.vaadin;

import com.google.gson.Gson;
import com.vaadin.ui.renderers.AbstractRenderer;

import elemental.json.Json;
import elemental.json.JsonValue;

/**
 * Base of the grid renderers whose cell value is a state object: the browser gets the state's
 * fields as a JSON string and draws the cell from it.
 */
abstract class StateRenderer<V> extends AbstractRenderer<Object, V> {

    private static final Gson GSON = new Gson();

    protected StateRenderer(Class<V> stateType) {
        super(stateType, null);
    }

    @Override
    public JsonValue encode(V value) {
        return Json.create(value == null ? "{}" : GSON.toJson(value));
    }
}
