/*
 * Lists the sources accepted by ProbeControl.addProbe and replaceProbe; toString returns the
 * lowercase description, e.g. HOTSPOT prints "hotspot".
 */
package com.torrenex.agent.base.api.probe;

public enum ControlSource {

    CONTROL_OBJECT_FROM_ID("control object from id"), CONTROL_OBJECT_FROM_DESCRIPTION("control object from description"), HOTSPOT("hotspot");

    private String description;

    private ControlSource(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return this.description;
    }

}
