/*
 * Callback that is handed a FlipEvent whenever the flipped state changes.
 */
package org.vaadin.addons.matthew.fliplayout;

import java.io.Serializable;

/**
 * Listener for {@link FlipLayout}
 */
@FunctionalInterface
public interface FlipListener extends Serializable {

    void flip(FlipEvent event);
}
