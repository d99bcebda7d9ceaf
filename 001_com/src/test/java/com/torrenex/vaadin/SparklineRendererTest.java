package com.torrenex.vaadin;

import com.torrenex.vaadin.shared.SparklineState;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class SparklineRendererTest {

    @Test
    void sendsTheStateAsJsonWithTheKeysTheBrowserReads() {
        SparklineState state = new SparklineState();
        state.data = new double[] {1, 2.5};
        state.unitLabel = "MB";
        String json = new SparklineRenderer().encode(state).asString();
        assertTrue(json.contains("\"data\":[1.0,2.5]"), json);
        assertTrue(json.contains("\"unitLabel\":\"MB\""), json);
    }
}
