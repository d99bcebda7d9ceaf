package org.vaadin.addons.webcam;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class WebcamTest {

    @Test
    void capturedImageBecomesTheFieldsValueFromTheClient() throws Exception {
        Webcam field = new Webcam();
        List<String> events = new ArrayList<>();
        field.addValueChangeListener(e -> events.add(e.getValue() + " " + e.isFromClient()));

        WebcamExample.capture(field.webcam, "data:image/png;base64,AAAA");

        assertEquals("data:image/png;base64,AAAA", field.getValue());
        assertEquals(List.of("data:image/png;base64,AAAA true"), events);
    }
}
