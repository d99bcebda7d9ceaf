/*
 * Shows the value returned by an MBean operation as a DescriptorTable built from the operation's
 * descriptor and the result object. EditArgumentsDialog opens it only for operations whose return
 * type is not void and whose result carries no error message.
 */
package com.torrenex.web.config.common.mbean.operations;

import com.torrenex.agent.mbean.OperationResult;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.dialog.ButtonBar;
import com.torrenex.web.common.dialog.ButtonDialog;
import com.torrenex.web.common.dialog.DialogHeader;
import com.vaadin.ui.VerticalLayout;

public class OperationResultDialog extends ButtonDialog {

    private final OperationWrapper operation;
    private final OperationResult result;

    public OperationResultDialog(OperationWrapper operation, OperationResult result) {
        this.operation = operation;
        this.result = result;
        initWindow();
    }

    @Override
    protected void configureButtons(final ButtonBar buttons) {
        super.configureButtons(buttons);
        // Hiding cancel leaves a single button to close the dialog.
        buttons.setCancelVisible(false);
    }

    @Override
    protected void buildContent(VerticalLayout content) {
        content.setSizeFull();
        DescriptorTable table = new DescriptorTable(operation.getOperationInfo().getDescriptor(), result.getResult());
        table.addStyleName("small-margin-top");
        content.addComponent(table);
        // Expand ratio 1 gives the table the height left over in the full-size content.
        content.setExpandRatio(table, 1);
    }

    @Override
    protected String getDefaultWidth() {
        return "50em";
    }

    @Override
    protected String getDefaultHeight() {
        // 30em in small-screenshot mode, otherwise 50em, the same as the width.
        return TorrenexApplication.getInstance().isSmallScreenShot() ? "30em" : "50em";
    }

    @Override
    protected DialogHeader getHeader() {
        return new DialogHeader("result.svg", "The operation has completed successfully");
    }

    @Override
    protected String getTitle() {
        return "Operation Result";
    }
}
