package org.vaadin.addons.thshsh.progress;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasText;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.server.Command;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/** A reporter counting steps of a task, its messages shown in a span. */
public class ProgressExample {

    @Tag("span")
    static class Text extends Component implements HasText {
    }

    /** Stand-in for a UI with a session: access runs the command at once. */
    static class InlineUI extends UI {
        @Override
        public Future<Void> access(Command command) {
            command.execute();
            return CompletableFuture.completedFuture(null);
        }
    }

    static class StepReporter extends ProgressReporter {
        double value;
        double max;

        StepReporter(UI ui, HasText message) {
            super(ui, message);
        }

        @Override
        public void increment(double value) {
            this.value += value;
        }

        @Override
        public void increment(double value, String message) {
            increment(value);
            message(message);
        }

        @Override
        public void incrementMax(double max) {
            this.max += max;
        }
    }

    public static void main(String[] args) {
        Text text = new Text();
        StepReporter reporter = new StepReporter(new InlineUI(), text);
        reporter.incrementMax(3);
        for (String step : new String[] {"reading", null, "writing"}) {
            reporter.increment(1, step);
            System.out.println(reporter.value + "/" + reporter.max + ": " + text.getText());
        }
    }
}
