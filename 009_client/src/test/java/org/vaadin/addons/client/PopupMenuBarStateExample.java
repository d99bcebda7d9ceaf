package org.vaadin.addons.client;

import java.util.Collections;

import com.vaadin.server.JsonCodec;

import elemental.json.JsonObject;

/** Example: the item URLs and targets of a PopupMenuBarState as they travel to the client (JSON). */
public class PopupMenuBarStateExample {

    public static void main(String[] args) {
        PopupMenuBarState state = new PopupMenuBarState();
        state.menuItemUrls = Collections.singletonMap(1, "https://example.org/a");
        state.menuItemTargets = Collections.singletonMap(1, "_blank");
        JsonObject json = (JsonObject) JsonCodec.encode(state, null, PopupMenuBarState.class, null).getEncodedValue();
        System.out.println("menuItemUrls: " + json.get("menuItemUrls").toJson());
        System.out.println("menuItemTargets: " + json.get("menuItemTargets").toJson());
    }
}
