/*
 * Read-only settings for the polling interval, whether polling is on, and whether the search view
 * shows.
 */
package org.vaadin.addons.viewer;

public interface FileViewerConfig {

    int pollingInterval();

    boolean pollingEnabled();

    boolean searchViewVisible();

}
