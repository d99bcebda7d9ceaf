/*
 * Collects argument values for one MBean operation, invokes it through the MBeanBrowser and routes
 * the outcome to an error dialog, a notification or a result dialog. The form is built from the
 * ValueEditSpec list, one entry per parameter, and its values are passed to invokeOperation once
 * validation passes. With an empty spec list the window is never shown and the OK path runs
 * directly.
 */
package com.torrenex.web.config.common.mbean.operations;

import com.welneria.framework.events.NameFormatter;
import com.zendeno.mbean.ValueEditSpec;
import com.torrenex.agent.mbean.OperationResult;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.dialog.DialogHeader;
import com.torrenex.web.common.form.AbstractFieldWizardStep;
import com.torrenex.web.common.form.AbstractForm;
import com.torrenex.web.config.common.mbean.MBeanBrowser;
import com.torrenex.web.config.common.mbean.MBeanValuesForm;
import com.vaadin.ui.Notification;

import java.util.List;

import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

public class EditArgumentsDialog extends AbstractFieldWizardStep {

    private OperationWrapper operation;

    private List<ValueEditSpec> specs;

    private MBeanValuesForm parameterTable;

    private MBeanBrowser mbeanConfig;


    public EditArgumentsDialog(OperationWrapper operation, List<ValueEditSpec> specs, MBeanBrowser mbeanConfig) {
        this.operation = operation;
        this.specs = specs;
        this.mbeanConfig = mbeanConfig;
        initWindow();
    }

    @Override
    protected DialogHeader getHeader() {
        return new DialogHeader("edit.svg", "Enter the values of the arguments for the operation", operation.getVerbose());
    }

    @Override
    protected String getTitle() {
        return "Edit Arguments";
    }

    @Override
    protected AbstractForm createContentField() {
        // Kept in a field because onValidated reads the entered values from it.
        parameterTable = new MBeanValuesForm(specs);
        return parameterTable;
    }

    @Override
    public void open() {
        if (specs.size() > 0) {
            super.open();
        }
        else {
            // no dialog if no arguments
            onOk();
        }
    }

    @Override
    protected void onValidated() {
        super.onValidated();
        // Read before the call and compared by identity with SimpleType.VOID below, to tell
        // operations without a return value apart.
        OpenType openType = operation.getReturnOpenType();
        OperationResult result = mbeanConfig.invokeOperation(operation.getOperationInfo(), parameterTable.getValues());
        // A null result ends here without any message to the user.
        if (result == null) {
            return;
        }
        // A non-null message marks a failure and takes precedence over the return type check.
        if (result.getMessage() != null) {
            UiUtils.showErrorDialog("Error", buildErrorMessage(result), result.getStackTrace(), "OK", null);
        }
        else if (openType == SimpleType.VOID) {
            Notification.show("The operation was invoked successfully.");
        }
        else {
            new OperationResultDialog(operation, result).open();
        }
    }

    private String buildErrorMessage(OperationResult result) {
        // The message is escaped because it is placed inside HTML markup.
        return "An error occurred while invoking the selected MBean operation. "
                + "The returned error message was:<br/><br/>"
                + "<span class=\"value-label\">" + NameFormatter.escapeHtml(result.getMessage()) + "</span>";
    }

    @Override
    protected String getDefaultWidth() {
        return "40em";
    }

}
