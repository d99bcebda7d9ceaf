/*
 * Edits one MBean-polled telemetry line, its caption, MBean object name and attribute path, by
 * binding three text fields to the getters and setters of an MBeanLineConfig. The caption field
 * rejects a name that another item held by the form's host already uses. The object-name field
 * carries a Select button that opens the MBean browser owned by the TelemetrySelector passed to
 * the constructor. The attribute the user picks there is copied into the name and path fields, and
 * also into the caption when the caption is still empty.
 */
package com.torrenex.web.config.recording.telemetries;

import com.zendeno.mbean.CustomTelemetryPaths;
import com.torrenex.agent.config.telemetry.MBeanLineConfig;
import com.torrenex.web.common.selector.edit.AbstractEditForm;
import com.torrenex.web.common.widgets.IconSet;
import com.vaadin.data.ValidationResult;
import com.vaadin.data.Validator;
import com.vaadin.ui.Button;
import com.vaadin.ui.TextField;

import java.io.Serializable;

/**
 * Form to edit a telemetry line.
 * 
 */
public class TelemetryLineForm extends AbstractEditForm<MBeanLineConfig> {

    public static final String BEAN_NAME = "beanName";
    public static final String ATTRIBUTE_PATH = "attributePath";
    public static final String LINE_NAME = "lineName";
    private TelemetrySelector selector;
    private TextField lineNameField;
    private TextField beanNameField;
    private TextField attributePathField;

    /**
     * Constructs a new {@link TelemetryLineForm}.
     * 
     * @param selector
     *            {@link TelemetrySelector} that provides the MBean chooser
     */
    public TelemetryLineForm(TelemetrySelector selector) {
        this.selector = selector;
    }

    @Override
    protected void createFields() {
        // Each field is stored in a member while it is bound, because fillFromSelection later
        // writes straight into these fields.
        bindField(lineNameField = createLineNameField(), MBeanLineConfig::getLineName, MBeanLineConfig::setLineName);
        bindField(beanNameField = createMBeanNameField(), MBeanLineConfig::getBeanName, MBeanLineConfig::setBeanName);
        bindField(attributePathField = createAttributePathField(), MBeanLineConfig::getAttributePath,
                MBeanLineConfig::setAttributePath);
    }

    private TextField createLineNameField() {
        // The intersection cast makes the validator lambda serializable along with the form.
        return createTextField(LINE_NAME, "Line caption", "Please enter a line caption", (Validator<String> & Serializable) (value, context) -> {
            if (lineNameExists(value)) {
                return ValidationResult.error("A line with this name has already been defined for the current telemetry. Please assign a different name.");
            }
            return ValidationResult.ok();
        });
    }

    /**
     * Compares the value with every host item except the bean being edited, checked by identity,
     * so a line kept under its own name does not count as a clash; for example, with items "Heap"
     * and "Threads", saving "Heap" unchanged compares only against "Threads" and returns false.
     */
    private boolean lineNameExists(java.lang.String value) {
        for (MBeanLineConfig other : getHost().getItems()) {
            if (other != getBean()) {
                if (other.getLineName().equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    private TextField createMBeanNameField() {
        TextField retval = createTextField(BEAN_NAME, "MBean object name", "Please enter an object name");
        Button selectButton = new Button("Select", IconSet.SEARCH);
        // The click handler is made serializable like the validator above and only hands off to
        // fillFromSelection.
        selectButton.addClickListener((Button.ClickListener & Serializable) event -> fillFromSelection());
        addAssociated(retval, selectButton);
        return retval;
    }

    private TextField createAttributePathField() {
        return createTextField(ATTRIBUTE_PATH, "Path to the value", "Please enter a path");
    }

    @Override
    public String getDialogWidth() {
    	return "50em";
    }

    /**
     * The browser calls back with the chosen bean name and attribute path; the caption is derived
     * from the unescaped path only while blank, so a caption the user typed is kept.
     */
    private void fillFromSelection() {
        selector.getSetStore().selectAttribute((beanName, attributePath) -> {
            beanNameField.setValue(beanName);
            attributePathField.setValue(attributePath);
            if (lineNameField.isEmpty()) {
                lineNameField.setValue(CustomTelemetryPaths.unescapeName(attributePath));
            }
        });
    }
}
