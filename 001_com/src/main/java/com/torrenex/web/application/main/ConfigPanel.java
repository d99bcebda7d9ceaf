/*
 * Base for modal configuration panels that show Apply and Discard buttons in the header once
 * content is modified. Apply runs createHeader and a confirmed discard runs updateHeaderText; in
 * this class both, like goBack, end in showDataView, and subclasses can override these protected
 * hooks to do the actual apply or discard work.
 */
package com.torrenex.web.application.main;

import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.widgets.IconSet;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;

import java.io.Serializable;

public abstract class ConfigPanel extends ModalPanel
{
    public static final String APPLY_BUTTON_ID = "applyButton";
    public static final String DISCARD_BUTTON_ID = "discardButton";
    private Button applyButton;
    private Button discardButton;

    protected ConfigPanel()
    {   
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();
        applyButton = new Button("Apply Changes");
        applyButton.setId(APPLY_BUTTON_ID);
        // Both buttons start hidden; modified() is what makes them visible.
        applyButton.setVisible(false);
        applyButton.setIcon(IconSet.CHECKMARK_CIRCLE);
        applyButton.addClickListener((Button.ClickListener & Serializable) (Button.ClickEvent e) ->
        {
            createHeader();
        });

        discardButton = new Button("Discard Changes");
        discardButton.setId(DISCARD_BUTTON_ID);
        discardButton.setVisible(false);
        discardButton.setIcon(IconSet.CANCEL_CIRCLE);
        discardButton
                .addClickListener((Button.ClickListener & Serializable) (Button.ClickEvent e) ->
                {
                    // Discarding asks for confirmation first; choosing Cancel leaves the panel as
                    // it is.
                    UiUtils.showConfirmDialog("Discard Changes",
                            "Do you really want to discard all changes in the "
                                    + "configuration?",
                            "Proceed",
                            "Cancel",
                            answer ->
                            {
                                // Focus returns to the discard button whichever answer was chosen.
                                discardButton.focus();
                                // 0 is the "Proceed" answer
                                if (answer == 0)
                                {
                                    updateHeaderText();
                                }
                            });
                });
    }
    
    @Override
    protected void addHeaderButtons(HorizontalLayout headerButtonLayout)
    {
        // Apply and Discard are added ahead of the base class's header buttons.
        addHeaderButton(headerButtonLayout, applyButton);
        addHeaderButton(headerButtonLayout, discardButton);
        super.addHeaderButtons(headerButtonLayout);
    }

    @Override
    protected String getGoBackCaption()
    {
        // While changes are pending, the back action is labelled with the apply caption, "Apply
        // Changes"; otherwise the base caption is used.
        return applyButton.isVisible() ? applyButton.getCaption()
                : super.getGoBackCaption();
    }
    
    @Override
    protected void goBack()
    {
        // Going back takes the same path as a confirmed discard.
        updateHeaderText();
    }
    
    protected void createHeader()
    {
        showDataView();
    }

    protected void updateHeaderText()
    {
        showDataView();
    }
    
    @Override
    public void modified()
    {
        // The buttons are made visible before the base modified() runs.
        applyButton.setVisible(true);
        discardButton.setVisible(true);
        super.modified();
    }
}
