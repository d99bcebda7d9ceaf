/*
 * Form for an action that records a profiling data snapshot. After the inherited time fields, it
 * adds an HTML explanation of what happens during recording, a separator, and a checkbox for
 * splitting the call tree per transaction. buildExtraContent adds a JVMTI warning label below the
 * fields. That label comes from the public static createWarningLabel, so other code can build the
 * same warning.
 */
package com.torrenex.web.config.recording.actions;

import com.torrenex.agent.config.base.BeanConstructor;
import com.torrenex.data.config.triggers.actions.RecordJpsAction;
import com.torrenex.web.common.widgets.WarningLabel;
import com.torrenex.web.common.widgets.WideLabel;
import com.vaadin.data.HasValue;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.VerticalLayout;

public class RecordJpsForm extends RecordArtifactForm<RecordJpsAction> {

    public static final String SPLIT_TRANSACTIONS = "splitTransactions";

    /**
     * A new label is built on each call, so every caller gets its own component.
     */
    public static WarningLabel createWarningLabel() {
        return new WarningLabel("<b>Warning:</b> "
                + "This action will switch on the <b>JVMTI profiling interface</b> in one of the VMs " +
                "that caused the trigger to fire. " +
                "This carries an inherent stability risk and is only intended for solving immediate problems.",
                ContentMode.HTML);
    }

    /**
     * Used for bean construction and always builds the non-embedded form, which includes the
     * inherited fields.
     */
    @BeanConstructor
    public RecordJpsForm() {
        this(false);
    }

    public RecordJpsForm(boolean embedded) {
        super(embedded);
    }

    @Override
    protected void createFields() {
        super.createFields();
        // This is added after super.createFields, so the explanation follows the inherited time
        // fields.
        addComponent(new WideLabel("During recording:<ul>"
                + "<li>there will be no progress information</li>"
                + "<li>the profiled VM will be specially marked as being profiled</li>"
                + "<li>no data will shown in torrenex for the profiled VM</li></ul>", ContentMode.HTML));
        // Separates the explanation from the option below it.
        addSeparator();
        bindField(createSplitTransactionsBox(), RecordJpsAction::isSplitTransactions, RecordJpsAction::setSplitTransactions);
    }

    private CheckBox createSplitTransactionsBox() {
        CheckBox splitTransactionsBox = createCheckBox(SPLIT_TRANSACTIONS, "Split the call tree for each transaction");
        splitTransactionsBox.setDescription("Enable this option, if you need to see information for each transaction separately. "
                + "This adds additional overhead and may clutter the call tree depending on your transaction definitions.",
                ContentMode.HTML);
        return splitTransactionsBox;
    }

    @Override
    protected void buildExtraContent(VerticalLayout layout) {
        // The parent's content is added first, so the warning is added after it.
        super.buildExtraContent(layout);
        layout.addComponent(createWarningLabel());
    }

    @Override
    public String getTypeName() {
        return "data snapshot";
    }

}
