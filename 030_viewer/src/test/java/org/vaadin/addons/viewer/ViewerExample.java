package org.vaadin.addons.viewer;

import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.textfield.IntegerField;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.vaadin.addons.viewer.system.FileViewerSystem;
import org.vaadin.addons.viewer.view.menu.PollingMenuBar;

/** A log file polled by the viewer system, driven through its menu bar. */
public class ViewerExample {

    public static void main(String[] args) throws Exception {
        Path file = Files.createTempFile("viewer", ".log");
        file.toFile().deleteOnExit();
        Files.writeString(file, "started\n");
        FileViewerConfig config = new FileViewerConfig() {
            public int pollingInterval() {
                return 10;
            }

            public boolean pollingEnabled() {
                return true;
            }

            public boolean searchViewVisible() {
                return false;
            }
        };
        long start = System.currentTimeMillis();
        FileViewerSystem system = new FileViewerSystem(config, file, content -> System.out.printf(
                "after %.1f s the file reads: %s%n", (System.currentTimeMillis() - start) / 1000.0,
                content.strip().replace("\n", " | ")));
        PollingMenuBar menu = new PollingMenuBar(system);

        System.out.println("polling every 10 s; setting the interval field to 1");
        ((IntegerField) menu.getItems().get(2).getChildren().findFirst().orElseThrow()).setValue(1);
        Thread.sleep(1500);
        Files.writeString(file, "new line\n", StandardOpenOption.APPEND);
        Thread.sleep(1500);

        System.out.println("unticking 'Follow changes'");
        ((Checkbox) menu.getItems().get(0).getChildren().findFirst().orElseThrow()).setValue(false);
        Files.writeString(file, "unseen line\n", StandardOpenOption.APPEND);
        Thread.sleep(1500);
        system.interruptFilePolling();
        System.out.println("polling stopped");
    }
}
