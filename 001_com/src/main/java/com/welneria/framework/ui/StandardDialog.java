package com.welneria.framework.ui;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.Nls;

/**
 * A modal dialog with a content area and a row of OK and Cancel buttons. Subclasses call
 * {@link #initialize()} at the end of their constructor.
 */
public abstract class StandardDialog extends JDialog {
    private JButton okButton;
    private JButton cancelButton;

    protected StandardDialog(Window owner) {
        super(owner, ModalityType.APPLICATION_MODAL);
    }

    protected void initialize() {
        createComponents();
        initDialog();
    }

    /**
     * The initial width, or a negative value to keep the packed width.
     */
    protected abstract int getInitialWidth();

    /**
     * The initial height, or a negative value to keep the packed height.
     */
    protected abstract int getInitialHeight();

    @Nls
    protected abstract String getDialogTitle();

    protected abstract JComponent createContent();

    protected void createComponents() {
        okButton = new JButton(MessageBundle.getMessage("ok.action"));
        okButton.addActionListener(e -> dispose());
        cancelButton = new JButton(MessageBundle.getMessage("cancel.action"));
        cancelButton.addActionListener(e -> dispose());
    }

    /**
     * Adds the buttons to the button row, a MigLayout panel whose "tag" constraints place them.
     */
    protected void addControls(JPanel panel) {
        panel.add(okButton, "tag ok");
        panel.add(cancelButton, "tag cancel");
    }

    protected void initDialog() {
        setTitle(getDialogTitle());
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        contentPanel.add(createContent(), BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel(new MigLayout("insets para 0 0 0, fillx"));
        addControls(buttonPanel);
        contentPanel.add(buttonPanel, BorderLayout.SOUTH);
        setContentPane(contentPanel);
        getRootPane().setDefaultButton(okButton);
    }

    public JButton getCancelButton() {
        return cancelButton;
    }

    /**
     * The initial size, where a negative initial width or height keeps the current one, centered
     * on the owner.
     */
    protected Rectangle getInitialBounds() {
        int width = getInitialWidth() < 0 ? getWidth() : getInitialWidth();
        int height = getInitialHeight() < 0 ? getHeight() : getInitialHeight();
        setSize(width, height);
        setLocationRelativeTo(getOwner());
        return new Rectangle(getX(), getY(), width, height);
    }
}
