/*
 * Class filter form for EJB transaction definitions. The superclass adds the class name,
 * comparison type and separator first. This form then starts a new form section with four
 * checkboxes bound to the definition's stateless, stateful, singleton and message-driven flags.
 */
package com.torrenex.web.config.recording.transactions.editors;

import com.torrenex.agent.config.transactions.EjbTransactionDef;
import com.vaadin.ui.CheckBox;

public class EjbTransactionForm extends ClassFilterDefaultForm<EjbTransactionDef> {
  public static final String STATELESS = "stateless";
  public static final String STATEFUL = "stateful";
  public static final String SINGLETON = "singleton";
  public static final String MESSAGE_DRIVEN = "messageDriven";

  @Override
  protected void createFields() {
    // The superclass fields are created first, so the EJB type checkboxes come after them, in the
    // order they are bound here.
    super.createFields();
    restartFormSection();
    bindField(createStatelessCheckBox(), EjbTransactionDef::isStateless, EjbTransactionDef::setStateless);
    bindField(createStatefulCheckBox(), EjbTransactionDef::isStateful, EjbTransactionDef::setStateful);
    bindField(createSingletonCheckBox(), EjbTransactionDef::isSingleton, EjbTransactionDef::setSingleton);
    bindField(createMessageDrivenCheckBox(), EjbTransactionDef::isMessageDriven, EjbTransactionDef::setMessageDriven);
  }

  private CheckBox createStatelessCheckBox() {
    // Only this first checkbox is created with the extra "EJB types" argument; the other three
    // pass just their own caption.
    return createCheckBox(STATELESS, "EJB types", "Stateless EJBs");
  }

  private CheckBox createStatefulCheckBox() {
    return createCheckBox(STATEFUL, "Stateful EJBs");
  }

  private CheckBox createSingletonCheckBox() {
    return createCheckBox(SINGLETON, "Singleton EJBs");
  }

  private CheckBox createMessageDrivenCheckBox() {
    return createCheckBox(MESSAGE_DRIVEN, "Message-driven EJBs");
  }
}
