/*
 * Form for Spring transaction definitions. It keeps all fields of the class-filter form and
 * appends four check boxes, one per Spring stereotype annotation. Each box is bound to the
 * matching boolean on SpringTransactionDef.
 */
package com.torrenex.web.config.recording.transactions.editors;

import com.torrenex.agent.config.transactions.SpringTransactionDef;
import com.vaadin.ui.CheckBox;

public class SpringTransactionForm extends ClassFilterDefaultForm<SpringTransactionDef> {

  /**
   * Property ids for the four annotation boxes.
   */
  public static final String COMPONENT = "component";
  public static final String CONTROLLER = "controller";
  public static final String REPOSITORY = "repository";
  public static final String SERVICE = "service";

  @Override
  protected void createFields() {
    // Parent fields come first, so the spacer and annotation boxes appear below them.
    super.createFields();
    addSpacer();
    bindField(createComponentBox(), SpringTransactionDef::isComponent, (m, v) -> m.setComponent(v));
    bindField(createControllerBox(), SpringTransactionDef::isController, (m, v) -> m.setController(v));
    bindField(createRepositoryBox(), SpringTransactionDef::isRepository, (m, v) -> m.setRepository(v));
    bindField(createServiceBox(), SpringTransactionDef::isService, (m, v) -> m.setService(v));
  }

  private CheckBox createComponentBox() {
    // Only this box gets the extra "Spring annotations" text, so the four boxes read as a single
    // labelled group.
    return createCheckBox(COMPONENT, "Spring annotations", "@Component");
  }

  private CheckBox createControllerBox() {
    return createCheckBox(CONTROLLER, "@Controller");
  }

  private CheckBox createRepositoryBox() {
    return createCheckBox(REPOSITORY, "@Repository");
  }

  private CheckBox createServiceBox() {
    return createCheckBox(SERVICE, "@Service");
  }

}
