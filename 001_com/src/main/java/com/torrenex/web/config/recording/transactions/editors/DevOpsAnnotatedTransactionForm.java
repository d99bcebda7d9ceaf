package com.torrenex.web.config.recording.transactions.editors;

import com.torrenex.agent.config.transactions.DevOpsAnnotatedTransactionDef;
import com.torrenex.web.config.recording.transactions.other.DevOpsGroupForm;

import java.util.function.Function;

/**
 * A form for {@link DevOpsAnnotatedTransactionDef} properties.
 */
public class DevOpsAnnotatedTransactionForm extends PackageFilterForm<DevOpsAnnotatedTransactionDef> {
  private DevOpsGroupForm groupForm;

  @Override
  protected void bindFields() {
    super.bindFields();
    addSeparator();
  }

  @Override
  protected String getFieldDescription() {
    return "Only include classes in the selected packages." + "<br/>" +
           "DevOps annotations in other classes are not handled by this transaction definition.";
  }

  @Override
  protected Function<String, String> createNameTransformer() {
    // Until a group form is set, names pass through unchanged; after that they get the group's
    // default name.
    return s -> {
      if (groupForm == null) {
        return s;
      }
      return DevOpsAnnotatedTransactionDef.getDefaultName(groupForm.getGroupField().getCheckedString().getUsedValue(), s);
    };
  }

  public void setGroupForm(DevOpsGroupForm groupForm) {
    this.groupForm = groupForm;
  }
}
