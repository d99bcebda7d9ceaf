/*
 * Wizard-step dialog that edits one MBean attribute through an MBeanValuesForm built from the
 * ValueEditSpec. When validation passes, the form's value goes to the browser's setAttributeValue.
 * An ErrorInfo in return means the write failed: an error dialog appears if the error has a
 * message, and the browser refreshes either way.
 */
package com.torrenex.web.config.common.mbean.attributes;

import com.welneria.framework.events.NameFormatter;
import com.zendeno.mbean.ValueEditSpec;
import com.torrenex.agent.mbean.ErrorInfo;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.dialog.DialogHeader;
import com.torrenex.web.common.form.AbstractFieldWizardStep;
import com.torrenex.web.common.form.AbstractForm;
import com.torrenex.web.config.common.mbean.MBeanBrowser;
import com.torrenex.web.config.common.mbean.MBeanValuesForm;

import javax.management.MBeanAttributeInfo;

/**
 * Dialog for editing an attribute value.
 */
public class EditAttributeDialog extends AbstractFieldWizardStep
{
  private MBeanAttributeInfo attributeInfo;
  private ValueEditSpec valueSpec;
  private MBeanBrowser browser;
  private MBeanValuesForm valuesForm;

  /**
   * Constructor taking the attribute information and the value editing information as well as a reference to the MBean browser.
   */
  public EditAttributeDialog(MBeanAttributeInfo attributeInfo, ValueEditSpec valueSpec, MBeanBrowser browser)
  {
    this.attributeInfo = attributeInfo;
    this.valueSpec = valueSpec;
    this.browser = browser;
    // The fields are assigned first so they are already set when initWindow runs.
    initWindow();
  }

  @Override
  protected DialogHeader getHeader()
  {
    return new DialogHeader("edit.svg", "Edit the value of the selected attribute");
  }

  @Override
  protected String getTitle()
  {
    return "Edit Attribute";
  }

  @Override
  protected AbstractForm createContentField()
  {
    // The form is kept in a field so that onValidated can read the entered value.
    valuesForm = new MBeanValuesForm(valueSpec);
    return valuesForm;
  }

  @Override
  protected void onValidated()
  {
    // change the value of the attribute
    super.onValidated();
    // Only the form's first value is used, because one attribute takes one value. A null ErrorInfo
    // means success and skips the error handling.
    ErrorInfo errorInfo = browser.setAttributeValue(attributeInfo, valuesForm.getValues().get(0));
    if (errorInfo != null)
    {
      String errorMessage = errorInfo.getMessage();
      if (errorMessage != null)
      {
        // The message is HTML-escaped because it is embedded in markup.
        UiUtils.showErrorDialog("Error", "An error occurred while setting the selected attribute. The error message was:<br/><br/><span class=\"value-label\">"
                + NameFormatter.escapeHtml(errorMessage) + "</span>", errorInfo.getStackTrace(), "OK", null);
      }
      // This refresh runs for every non-null ErrorInfo, even one without a message.
      browser.refreshContent();
    }
  }

  @Override
  protected String getDefaultWidth()
  {
    return "45em";
  }
}
