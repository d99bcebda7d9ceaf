/*
 * Edit form for a GroupConfig that also serves as a wizard step. When the form is editable it adds
 * a group name field, and it always adds a group type choice and one checkbox per entry of
 * GroupSelector.COLUMN_DEFINITIONS. Each checkbox is bound to the used flag of the optional bean
 * that its column's provider returns, so checking it makes the group override that category. The
 * name field's validator rejects a name whose identifier, paired with the chosen type, matches
 * another group in the host's items. HierarchyPathConverter maps between the stored full path and
 * the single segment that is shown.
 */
package com.torrenex.web.config.recording;

import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.base.OptionalXmlBean;
import com.torrenex.data.base.AbstractHierarchicalXmlBean;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.util.HierarchyPaths;
import com.torrenex.util.HierarchyUtils;
import com.torrenex.web.common.selector.edit.AbstractEditForm;
import com.torrenex.web.common.widgets.WideLabel;
import com.torrenex.web.common.wizard.StepContent;
import com.torrenex.web.config.recording.GroupSelector.OptionalBeanInfo;
import com.vaadin.data.Converter;
import com.vaadin.data.Result;
import com.vaadin.data.ValidationResult;
import com.vaadin.data.ValueContext;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.Page;
import com.vaadin.server.Setter;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.RadioButtonGroup;
import com.vaadin.ui.TextField;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class GroupSettingsForm extends AbstractEditForm<GroupConfig> implements StepContent {
  public static final String GROUP_TYPE_ID = "groupType";

  private boolean editable;
  /**
   * Keyed by OptionalBeanInfo name and filled in createFields, so it is empty until that method
   * has run.
   */
  private Map<String, CheckBox> checkBoxes = new HashMap<>();

  private RadioButtonGroup<VmType> groupTypeField;

  public GroupSettingsForm(boolean editable) {
    this.editable = editable;
  }

  /**
   * Only valid after createFields has run and for a name from COLUMN_DEFINITIONS; any other name
   * finds no checkbox and throws.
   */
  public boolean isInheritedSetting(String propertyName) {
    return !checkBoxes.get(propertyName).getValue();
  }

  @Override
  protected void createFields() {
    if (editable) {
      // The name field is bound only when editable, so a read-only form never shows the name or
      // changes it.
      bindField(createHierarchyPathField(), AbstractHierarchicalXmlBean::getHierarchyPath, AbstractHierarchicalXmlBean::setHierarchyPath, new HierarchyPathConverter());
      addComponent(new WideLabel("The group name must not contain slashes." + (isNewBean() ? " The group will be added at the selected level." : "")));
    }
    // The field is stored so that the name validator can read the selected type.
    bindField(groupTypeField = createGroupTypeField(), GroupConfig::getGroupType, GroupConfig::setGroupType);
    addComponent(new WideLabel("VM pools allow you to connect any number of exchangeable VMs with the exact same configuration.", ContentMode.HTML));
    addSpacer();
    addComponent(new WideLabel("Override settings for the following categories:", ContentMode.HTML));
    toggleIndent();
    for (OptionalBeanInfo beanInfo : GroupSelector.COLUMN_DEFINITIONS) {
      String beanName = beanInfo.getName();
      CheckBox checkBox = createCheckBox(beanName, beanInfo.getShortCaption());
      checkBoxes.put(beanName, checkBox);
      // The getter and setter resolve the optional bean anew on each call through the column's
      // provider, so the binding follows whatever bean is currently set.
      bindField(checkBox, getOptionalBeanInfoGetter(beanInfo), getOptionalBeanInfoSetter(beanInfo));
    }
    addSpacer();
    restartFormSection();
    addComponent(new WideLabel("Thresholds and triggers operate on data from all recursively contained VMs in this group. These settings are not overridden.", ContentMode.HTML));
    addComponent(new WideLabel("Double click on a table column in order to go directly to the desired step.", ContentMode.HTML));
    restartFormSection();
    toggleIndent();
  }

  @NotNull
  private ValueProvider<GroupConfig, Boolean> getOptionalBeanInfoGetter(OptionalBeanInfo beanInfo) {
    return e -> getOptionalBean(beanInfo, e).isUsed();
  }

  @NotNull
  @SuppressWarnings("unchecked")
  private Setter<GroupConfig, Boolean> getOptionalBeanInfoSetter(OptionalBeanInfo beanInfo) {
    return (e, v) -> getOptionalBean(beanInfo, e).setUsed(v);
  }

  private OptionalXmlBean getOptionalBean(OptionalBeanInfo beanInfo, GroupConfig e) {
    return beanInfo.getProvider().apply(e);
  }

  private TextField createHierarchyPathField() {
    final GroupConfig config = getBean();
    // The lambda reads groupTypeField when it runs, not when it is created, so the type is taken
    // as currently selected.
    TextField field = createTextField("hierarchyPath", "Group name", "Please enter a group name", (n, c) -> {
      VmType type = groupTypeField.getValue();
      return isGroupNameTaken(new VmIdentifier(n, type), config) ? ValidationResult.error("This group already exists. Please edit that group instead.") : ValidationResult.ok();
    });
    // The width depends on the browser window; for example, a 500 px window gives 20em and an 800
    // px window gives 30em.
    field.setWidth((Page.getCurrent().getBrowserWindowWidth() < 550) ? "20em" : "30em");
    return field;
  }

  private RadioButtonGroup<VmType> createGroupTypeField() {
    RadioButtonGroup<VmType> group = new RadioButtonGroup<>("Group type", Arrays.asList(VmType.GROUP, VmType.POOL));
    group.setId(GROUP_TYPE_ID);
    if (!editable) {
      group.setReadOnly(true);
    }
    return group;
  }

  private boolean isGroupNameTaken(VmIdentifier identifier, GroupConfig config) {
    // The name counts as taken only if some other group has an equal identifier, which combines
    // name and type.
    for (GroupConfig group : getHost().getItems()) {
      // Reference comparison skips the bean being edited, so a group never clashes with its own
      // identifier.
      if (group != config) {
        if (group.getGroupIdentifier().equals(identifier)) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public void prepare() {}

  @Override
  public String getTitle() {
    return null;
  }

  @Override
  public boolean isBranchPoint() {
    return true;
  }

  @Override
  public boolean isSkipped() {
    // The root group skips this step.
    return getBean().isRoot();
  }

  private class HierarchyPathConverter implements Converter<String, String> {

    @Override
    public Result<String> convertToModel(String value, ValueContext context) {
      return parseGroupName(value, context);
    }

    public Result<String> parseGroupName(String value, ValueContext context) {
      // Invalid input yields an error Result, so nothing is written to the bean.
      if (!HierarchyPaths.isValidSegment(value)) {
        return Result.error("The group name is invalid. Please read the explanation below the text field.");
      }
      // The model holds the full hierarchy path, so the typed name replaces only the leaf of the
      // bean's current path.
      return Result.ok(HierarchyUtils.replaceLeaf(getBean(), value));
    }

    @Override
    public String convertToPresentation(String value, ValueContext context) {
      return formatGroupName(value, context);
    }

    public String formatGroupName(String value, ValueContext context) {
      // Shows only the last segment, split on the bean's separator character, which mirrors
      // convertToModel.
      return HierarchyUtils.lastSegment(value, getBean().getHierarchySeparatorChar());
    }
  }
}
