package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.ProfilerController;
import com.torrenex.agent.base.config.ConfigKeys;
import com.torrenex.agent.base.trigger.xml.ConfigNode;

/**
 * addBookmark: adds a marker with the description, in the custom color if one is set, dashed if the
 * style is dashed.
 */
public class MarkerAction extends Action {
    private String description;
    private Integer color;
    private boolean dashed;

    public MarkerAction(ConfigNode node) {
        description = node.getAttribute(ConfigKeys.DESCRIPTION, "");
        if (node.getBoolean(ConfigKeys.USE_CUSTOM_COLOR, false)) {
            color = node.getInt(ConfigKeys.CUSTOM_COLOR, 0);
        }
        dashed = ConfigKeys.DASHED_STYLE.equals(node.getAttribute("style", ConfigKeys.SOLID_STYLE));
    }

    @Override
    public void apply(boolean enter) {
        ProfilerController.addColoredMarker(description, color, dashed);
    }
}
