/*
 * Component shared state that carries one ChartData object.
 */
package org.vaadin.addons.chart.js;

import com.vaadin.shared.ui.JavaScriptComponentState;

public class ChartJSState extends JavaScriptComponentState {

    public ChartData chartData;

}
