package org.vaadin.addons.chart.js;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import elemental.json.Json;
import elemental.json.JsonObject;

class ChartJSStateTest {

    @Test
    void lineChartStateEncodesToJson() {
        JsonObject chartData = Json.parse(ChartJSExample.encode(ChartJSExample.lineChartState())).getObject("chartData");

        assertEquals(7, (int) chartData.getNumber("componentID"));
        assertEquals("LINE", chartData.getString("chartType"));
        assertEquals(1, chartData.getObject("lineSeriesDataContainer").getArray("datasets").length());
    }
}
