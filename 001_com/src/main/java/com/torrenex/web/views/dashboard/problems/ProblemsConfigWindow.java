/*
 * Dialog that edits the problem thresholds: one line of controls per policy event type, with a
 * checkbox, an absolute threshold and a percentage threshold, plus a choice of primary measure.
 * Each line has its own Binder, kept in an EnumMap keyed by event type, which reads the matching
 * config from the dashboard settings when the content is built. On OK every binder is validated
 * before any is written, so one invalid line blocks all changes. The configs and then the primary
 * measure are stored in the settings, and the component is asked to refresh.
 */
package com.torrenex.web.views.dashboard.problems;

import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.data.user.viewsettings.DashboardSettings;
import com.torrenex.data.user.viewsettings.ProblemPolicyEventConfig;
import com.torrenex.data.user.viewsettings.ProblemPolicyPrimaryMeasure;
import com.torrenex.vaadin.IntegerField;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.dialog.ButtonDialog;
import com.torrenex.web.common.dialog.DialogHeader;
import com.torrenex.web.common.widgets.ErrorLabel;
import com.vaadin.data.Binder;
import com.vaadin.data.BinderValidationStatus;
import com.vaadin.data.HasValue;
import com.vaadin.data.ValueProvider;
import com.vaadin.data.validator.IntegerRangeValidator;
import com.vaadin.server.Page;
import com.vaadin.server.Setter;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.RadioButtonGroup;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ProblemsConfigWindow extends ButtonDialog {

  private ProblemsComponent component;
  /**
   * EnumMap iterates in enum declaration order, which fixes the order in which lines are validated
   * and written.
   */
  private EnumMap<PolicyEventType, Binder<ProblemPolicyEventConfig>> binders = new EnumMap<>(PolicyEventType.class);
  private RadioButtonGroup<ProblemPolicyPrimaryMeasure> primaryMeasureGroup;
  private ErrorLabel statusFooter;

  public ProblemsConfigWindow(ProblemsComponent component) {
    this.component = component;
    initWindow();
  }

  @Override
  protected void buildContent(VerticalLayout content) {
    GridLayout gridLayout = new GridLayout();
    gridLayout.setMargin(UiUtils.TOP_MARGIN);
    // Windows narrower than 500 pixels put the checkbox on its own row spanning four columns and
    // the other four components on the next row, hence four columns and twice the rows; wider
    // windows fit all five components in one row.
    boolean verySmall = Page.getCurrent().getBrowserWindowWidth()<500;
    gridLayout.setColumns(verySmall ? 4 : 5);
    gridLayout.setSpacing(true);
    gridLayout.setRows(ProblemPolicyEventConfig.ALL_POLICY_TYPES.size() * (verySmall ? 2 : 1));
    for(PolicyEventType eventType : ProblemPolicyEventConfig.ALL_POLICY_TYPES) {
      Binder<ProblemPolicyEventConfig> binder = new Binder<>();
      binders.put(eventType, binder);

      CheckBox selectBox = new CheckBox(eventType.toString()+", more than");
      binder
          .forField(selectBox)
          .bind((Serializable & ValueProvider<ProblemPolicyEventConfig, Boolean>) ProblemPolicyEventConfig::isSelected,
                (Serializable & Setter<ProblemPolicyEventConfig, Boolean>) ProblemPolicyEventConfig::setSelected);
      if (verySmall) {
        // Spanning columns 0 to 3 of the current row fills it, so the next addComponent lands on
        // the following row.
        gridLayout.addComponent(selectBox, 0, gridLayout.getCursorY(), 3, gridLayout.getCursorY());
      } else {
        addAligned(selectBox, gridLayout);
      }

      // The absolute field is wider (7 columns) than the percentage field (3), which needs at most
      // three digits once validated.
      IntegerField absoluteThreshold = createThresholdField(7);
      binder
          .forField(absoluteThreshold)
          .asRequired("The threshold may not be empty")
          .withConverter(IntegerField.INTEGER_CONVERTER)
          .bind((Serializable & ValueProvider<ProblemPolicyEventConfig, Integer>) ProblemPolicyEventConfig::getAbsoluteThreshold,
                (Serializable & Setter<ProblemPolicyEventConfig, Integer>) (bean,val)->bean.setAbsoluteThreshold(val));
      addAligned(absoluteThreshold, gridLayout);

      addAligned(new Label("and"), gridLayout);

      IntegerField percentageThreshold = createThresholdField(3);
      // The range check accepts 0 to 100 inclusive and runs after conversion to Integer, so a
      // non-numeric entry fails in the converter first.
      binder
          .forField(percentageThreshold)
          .asRequired("The percentage threshold may not be empty")
          .withConverter(IntegerField.INTEGER_CONVERTER)
          .withValidator(new IntegerRangeValidator("The percentage must be less or equal to 100",0,100))
          .bind((Serializable & ValueProvider<ProblemPolicyEventConfig, Integer>) ProblemPolicyEventConfig::getPercentageThreshold,
                (Serializable & Setter<ProblemPolicyEventConfig, Integer>) (bean,val)->bean.setPercentageThreshold(val));
      addAligned(percentageThreshold, gridLayout);

      Label percentageLabel = new Label("% of total count");
      addAligned(percentageLabel, gridLayout);

      selectBox.addValueChangeListener((Serializable & HasValue.ValueChangeListener<Boolean>)
          e->setComponentsEnabled(e.getValue(), absoluteThreshold, percentageThreshold, percentageLabel));

      ProblemPolicyEventConfig bean = getEventConfig(eventType);
      // readBean only copies values into the fields; the config itself stays untouched until onOk
      // writes to it, so cancelling leaves the thresholds as they were.
      binder.readBean(bean);
      // Sets the initial enabled state directly, since the change listener fires only when reading
      // the bean actually changes the checkbox value.
      setComponentsEnabled(selectBox.getValue(), absoluteThreshold, percentageThreshold, percentageLabel);
      // asRequired turns the required indicators on; hide them
      absoluteThreshold.setRequiredIndicatorVisible(false);
      percentageThreshold.setRequiredIndicatorVisible(false);
    }
    content.addComponent(gridLayout);
    // The grid takes the remaining vertical space of the content.
    content.setExpandRatio(gridLayout, 1.0f);

    FormLayout primaryMeasure = new FormLayout();
    primaryMeasure.setMargin(new MarginInfo(true, false, true, false));
    primaryMeasureGroup = new RadioButtonGroup<>("Primary measure", Arrays.asList(ProblemPolicyPrimaryMeasure.values()));
    // Preselects the measure currently stored in the settings.
    primaryMeasureGroup.setValue(getDashboardSettings().getProblemPolicyPrimaryMeasure());
    primaryMeasure.addComponent(primaryMeasureGroup);
    content.addComponent(primaryMeasure);

    statusFooter = new ErrorLabel(ErrorLabel.ErrorStyle.FORM);
    content.addComponent(statusFooter);
  }

  @NotNull
  private IntegerField createThresholdField(int columns) {
    IntegerField percentageThreshold = new IntegerField();
    percentageThreshold.setColumns(columns);
    return percentageThreshold;
  }

  private DashboardSettings getDashboardSettings() {
    return component.getDashboardSettings();
  }

  /**
   * Falls back to a fresh config when the settings hold none for this type, and adds it to the
   * settings so that values written to it are kept.
   */
  private ProblemPolicyEventConfig getEventConfig(PolicyEventType eventType) {
    // Matches on the enum by identity and returns the first match.
    for(ProblemPolicyEventConfig eventConfig : getDashboardSettings().getProblemPolicyEventTypes()) {
      if (eventConfig.getPolicyEventType()==eventType) {
        return eventConfig;
      }
    }
    ProblemPolicyEventConfig eventConfig = createEventConfig(eventType);
    getDashboardSettings().getProblemPolicyEventTypes().add(eventConfig);
    return eventConfig;
  }

  @NotNull
  private ProblemPolicyEventConfig createEventConfig(PolicyEventType eventType) {
    ProblemPolicyEventConfig eventConfig = new ProblemPolicyEventConfig();
    eventConfig.setPolicyEventType(eventType);
    return eventConfig;
  }

  /**
   * Disabling an unchecked line's fields keeps its thresholds visible but not editable.
   */
  private void setComponentsEnabled(boolean enabled, Component... components) {
    for(Component c : components) {
      c.setEnabled(enabled);
    }
  }

  private void addAligned(Component c, GridLayout gridLayout) {
    gridLayout.addComponent(c);
    gridLayout.setComponentAlignment(c, Alignment.MIDDLE_LEFT);
  }

  @Override
  protected DialogHeader getHeader() {
    return new DialogHeader(
        "browse.svg",
        "Select policy violations",
        "Only transactions with the selected policy violations that exceed the configured thresholds are shown as problems");
  }

  @Override
  protected String getTitle() {
    return "Configure Problems";
  }

  @Override
  public void onOk() {
    // All binders are validated first, so writing starts only when every line is valid; the footer
    // shows just the first error of the first failing line in enum order.
    for(Binder<ProblemPolicyEventConfig> binder : binders.values()) {
      BinderValidationStatus<ProblemPolicyEventConfig> status = binder.validate();
      if (!status.isOk()) {
        statusFooter.setValue(status.getValidationErrors().get(0).getErrorMessage());
        return;
      }
    }

    for(Map.Entry<PolicyEventType, Binder<ProblemPolicyEventConfig>> entry : binders.entrySet()) {
      // getEventConfig finds the config already returned for this type while the content was
      // built, so the values land in the settings list.
      entry.getValue().writeBeanIfValid(getEventConfig(entry.getKey()));
    }
    super.onOk();
    getDashboardSettings().setProblemPolicyPrimaryMeasure(primaryMeasureGroup.getValue());
    component.refreshData();
  }

  @Override
  protected void dismiss() {
    // Clears any error message left by a failed OK before the dialog is dismissed.
    statusFooter.setValue("");
    super.dismiss();
  }

  @Override
  protected String getDefaultWidth() {
    return "40em";
  }


}
