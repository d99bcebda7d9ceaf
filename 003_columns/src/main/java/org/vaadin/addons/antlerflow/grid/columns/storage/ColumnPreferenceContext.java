package org.vaadin.addons.antlerflow.grid.columns.storage;

import com.vaadin.flow.component.Component;

import java.io.Serializable;

/**
 * Where a column preference belongs: the component whose element runs the browser storage
 * scripts, and the key that separates one grid's preference from another's.
 *
 * @param component component used by browser storage to run its scripts
 * @param key stable preference key of one grid
 */
public record ColumnPreferenceContext(Component component, String key) implements Serializable {
}
