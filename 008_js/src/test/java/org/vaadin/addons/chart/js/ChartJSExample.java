package org.vaadin.addons.chart.js;

import java.util.List;

import org.vaadin.addons.chart.js.data.LineSeriesDataContainer;
import org.vaadin.addons.chart.js.data.LineSeriesDataSet;

import com.vaadin.server.JsonCodec;

/**
 * Example: the chart's shared state as the JSON sent to the browser.
 */
public class ChartJSExample {

    static String encode(ChartJSState state) {
        return JsonCodec.encode(state, null, ChartJSState.class, null).getEncodedValue().toJson();
    }

    static ChartJSState lineChartState() {
        LineSeriesDataContainer container = new LineSeriesDataContainer();
        container.setDatasets(List.of(new LineSeriesDataSet()));
        ChartJSState state = new ChartJSState();
        state.chartData = new ChartData();
        state.chartData.componentID = 7;
        state.chartData.chartConfiguration = new ChartConfiguration();
        state.chartData.lineSeriesDataContainer = container;
        return state;
    }

    public static void main(String[] args) {
        System.out.println(encode(lineChartState()));
    }
}
