package org.vaadin.addons.thshsh.progress;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.server.Command;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class ProgressReporterTest {

    @Test
    void messageGoesThroughUiAccessAndNullIsIgnored() {
        List<Command> queued = new ArrayList<>();
        UI ui = new UI() {
            @Override
            public Future<Void> access(Command command) {
                queued.add(command);
                return null;
            }
        };
        ProgressExample.Text text = new ProgressExample.Text();
        ProgressExample.StepReporter reporter = new ProgressExample.StepReporter(ui, text);

        reporter.message("step 1");
        reporter.message(null);
        assertEquals("", text.getText());

        queued.forEach(Command::execute);
        assertEquals(1, queued.size());
        assertEquals("step 1", text.getText());
    }
}
