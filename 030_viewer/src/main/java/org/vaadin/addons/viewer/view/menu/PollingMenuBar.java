/*
 * Menu bar that lets the user switch change-following and polling on or off and set the polling
 * interval in seconds. Each change goes straight to the shared FileViewerSystem.
 */
package org.vaadin.addons.viewer.view.menu;

import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Unit;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.textfield.IntegerField;

import org.vaadin.addons.viewer.system.FileViewerSystem;

public class PollingMenuBar extends MenuBar {

    public PollingMenuBar(FileViewerSystem system) {
        addItem(new Checkbox("Follow changes", true, (HasValue.ValueChangeListener) e
                -> system.setFollowChanges((Boolean) e.getValue())));

        IntegerField pollingIntervalField = new IntegerField();
        pollingIntervalField.setMin(1);
        pollingIntervalField.setMax(30);
        // Limited to 1 to 30 seconds, and starts from the configured interval.
        pollingIntervalField.setValue(system.getConfig().pollingInterval());
        pollingIntervalField.setWidth(60.0F, Unit.PIXELS);
        // Reads the interval field when toggled, so enabling uses the interval shown at that
        // moment.
        Checkbox pollingEnabled = new Checkbox("Polling [s]", true, (HasValue.ValueChangeListener) e
                -> system.enablePolling((Boolean) e.getValue(), pollingIntervalField.getValue()));
        addItem(pollingEnabled);
        addItem(pollingIntervalField);
        pollingIntervalField.addValueChangeListener((HasValue.ValueChangeListener) e -> {
            // Stops the current poll before restarting with the new interval, keeping the enabled
            // state from the checkbox.
            system.interruptFilePolling();
            system.enablePolling(pollingEnabled.getValue(), (Integer) e.getValue());
        });
    }
}
