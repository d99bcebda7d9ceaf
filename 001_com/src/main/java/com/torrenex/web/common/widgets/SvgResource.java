/*
 * Stream resource serving an SVG string, encoded with the platform default charset each time the
 * stream is opened, under the name plus .svg.
 */
package com.torrenex.web.common.widgets;

import com.vaadin.server.StreamResource;

import java.io.ByteArrayInputStream;
import java.io.Serializable;

public class SvgResource extends StreamResource {
    public SvgResource(String content, String name) {
        super((StreamSource & Serializable) () -> {
            return new ByteArrayInputStream(content.getBytes());
        }, name + ".svg");
        // A null name still becomes null.svg above.
        if (name == null) {
            // Enforce cache invalidation
            setCacheTime(-1);
        }
    }
}
