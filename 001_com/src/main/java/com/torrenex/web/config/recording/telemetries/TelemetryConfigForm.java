/*
 * Edit form for one MBean telemetry config. createFields builds five widgets: a name text field, a
 * unit enum select, a scale integer field and two check boxes. It binds each widget to a getter
 * and setter pair on the bean, and the scale goes through an integer converter. Name validation
 * walks the host's items and rejects a name that another item already uses.
 */
package com.torrenex.web.config.recording.telemetries;

import com.torrenex.agent.config.telemetry.MBeanTelemetryConfig;
import com.torrenex.agent.config.telemetry.TelemetryUnit;
import com.torrenex.vaadin.IntegerField;
import com.torrenex.web.common.selector.edit.AbstractEditForm;
import com.torrenex.web.common.widgets.EnumShortNameSelect;
import com.vaadin.data.ValidationResult;
import com.vaadin.data.ValueContext;
import com.vaadin.server.Page;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.TextField;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class TelemetryConfigForm extends AbstractEditForm<MBeanTelemetryConfig> {
  public static final String NAME = "name";
  public static final String UNIT = "unit";
  public static final String SCALE = "scale";
  public static final String GROUP_AVERAGED = "groupAveraged";
  public static final String STACKED = "stacked";

  @Override
  protected void createFields() {
    bindField(createNameField(), MBeanTelemetryConfig::getName, MBeanTelemetryConfig::setName);
    bindField(createUnitField(), MBeanTelemetryConfig::getUnit, MBeanTelemetryConfig::setUnit);
    // The converter maps between the field's entered text and the bean's integer scale.
    bindField(createScaleField(), MBeanTelemetryConfig::getScale, MBeanTelemetryConfig::setScale, IntegerField.INTEGER_CONVERTER);
    bindField(createGroupAveragedField(), MBeanTelemetryConfig::isGroupAveraged, MBeanTelemetryConfig::setGroupAveraged);
    bindField(createStackedField(), MBeanTelemetryConfig::isStacked, MBeanTelemetryConfig::setStacked);
  }

  private TextField createNameField() {
    return createTextField(NAME, "Name", "Please enter a name", this::validateName);
  }

  @NotNull
  private EnumShortNameSelect<TelemetryUnit> createUnitField() {
    return createEnumField(UNIT, "Unit", TelemetryUnit.class);
  }

  private IntegerField createScaleField() {
    // A scale n divides recorded values by 10^n. For example, scale 2 shows a recorded 1500 as 15,
    // and scale -1 shows 15 as 150.
    IntegerField f = createIntegerField(SCALE, "Scale (10^-n)", 2, "Please enter a scale", "Factor in powers of 10 to convert from recorded value to displayed value.<br/>Set the scale to 0 to take the values as they are recorded. If you enter 1,<br/>all values are divided by 10, if you enter -1, all values are multiplied by 10.");
    // Negative input is needed because a negative scale multiplies values instead of dividing
    // them.
    f.setAllowNegative(true);
    return f;
  }

  @NotNull
  private CheckBox createGroupAveragedField() {
    return createCheckBox(GROUP_AVERAGED, "Average values from all VMs in the group");
  }

  @NotNull
  private CheckBox createStackedField() {
    // shorter label on narrow screens
    return createCheckBox(STACKED, (Page.getCurrent().getBrowserWindowWidth() < 360) ? "Stack all lines in an area graph" : "Stack all lines in the telemetry and show an area graph");
  }

  /**
   * Items are compared by reference, so the bean being edited is skipped and saving it with its
   * own unchanged name passes. The match uses String.equals, so it is case-sensitive.
   */
  private boolean isNameTaken(String name) {
    for (MBeanTelemetryConfig c : getHost().getItems()) {
      if (c != getBean()) {
        if (c.getName().equals(name)) return true;
      }
    }
    return false;
  }
  
  @Override
  public String getDialogWidth() {
    return "50em";
  }
  
  /**
   * This is the validator passed to the name field, and it runs on the entered name.
   */
  private ValidationResult validateName(String name, ValueContext context) {
    if (isNameTaken(name)) {
      return ValidationResult.error("A telemetry with this name has already been defined. Please assign a different name.");
    } else {
      return ValidationResult.ok();
    }
  }

}
