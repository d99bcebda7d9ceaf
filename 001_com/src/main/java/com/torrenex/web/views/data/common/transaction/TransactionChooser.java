/*
 * Shows a "Choose Transaction" button, an icon and a text label in one row, and displays the
 * transaction picked through a dialog. The subclass supplies that dialog through createTree. It is
 * built on the first click, kept in a field, and reopened on later clicks. setTransaction turns a
 * TransactionInfo and an optional policy event type into the icon and text. The value label takes
 * all width the button and icon leave free.
 */
package com.torrenex.web.views.data.common.transaction;

import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.config.recording.transactions.TransactionKind;
import com.torrenex.web.views.data.common.DataView;
import com.vaadin.server.FontIcon;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import java.io.Serializable;

/**
 * A component allowing the user to select a transaction.
 *
 */
public abstract class TransactionChooser extends HorizontalLayout {
    public static final String CHOOSE_BUTTON_ID = "transactionChooseButton";
	private Button chooseButton;
    private Label iconLabel;
    private Label valueLabel;
    private TransactionChooserTree tree;
    private DataView environment;

    public TransactionChooser(DataView environment) {
		this.environment = environment;
		// The intersection cast with Serializable makes the lambda serializable, so the listener
		// can be serialized along with the component.
		chooseButton = new Button("Choose Transaction", (Button.ClickListener & Serializable) (event -> showChooserTree()));
		chooseButton.setId(CHOOSE_BUTTON_ID);
		iconLabel = new Label();
		valueLabel = new Label();
		valueLabel.setWidthFull();
		setWidthFull();
		UiUtils.addCentered(chooseButton, this);
		UiUtils.addCenteredLabel(iconLabel, this);
		UiUtils.addCentered(valueLabel, this);
		// Only the value label gets an expand ratio, so it absorbs the leftover width of the
		// full-width row.
		setExpandRatio(valueLabel, 1);
	}

    protected abstract TransactionChooserTree createTree();

	public DataView getEnvironment() {
		return environment;
	}
	
	/**
	 * Built lazily and reused, so every click after the first reopens the same dialog instance.
	 */
	private void showChooserTree() {
		if (tree == null) {
			tree = createTree();
		}
		tree.open();
	}

	/**
	 * A null info or a null name both show the no-selection text without an icon. Otherwise the
	 * icon comes from the kind matching info's type, and an unknown kind gives no icon. A non-null
	 * type is prefixed in brackets, so the text reads "[" + type + "] " + name.
	 */
	public void setTransaction(TransactionInfo info, PolicyEventType type) {
		StringBuilder builder = new StringBuilder();
		FontIcon icon;
		if (info == null || info.getName() == null) {
			icon = null;
			builder.append(getNoSelectionText());
		} else {
		    TransactionKind kind = TransactionKind.findByType(info.getType());
            icon = kind == null ? null : kind.getIcon();
            if (type != null) {
				builder.append("[").append(type).append("] ");
			}
			builder.append(info.getName());
		}
		iconLabel.setIcon(icon);
		valueLabel.setValue(builder.toString());
	}

    /**
     * Returns the text to show if no transaction is selected
     */
    protected String getNoSelectionText() {
        return "[no transaction selected]";
    }
}
