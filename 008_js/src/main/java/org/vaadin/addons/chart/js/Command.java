/*
 * Two command constants, with no data or behavior attached here.
 */
package org.vaadin.addons.chart.js;

public enum Command {
    INIT, LOAD_DATA;
}
