/*
 * Provides a wizard-step dialog for a set selector. It keeps the SetSupport passed at construction
 * and adds a small spacer above the inherited step content. After a cancel, it reloads the
 * selector's set list.
 */
package com.torrenex.web.common.selector.sets;

import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.data.config.sets.AbstractSet;
import com.torrenex.web.common.form.AbstractFieldWizardStep;
import com.torrenex.web.common.widgets.Spacer;
import com.vaadin.ui.VerticalLayout;

/**
 * Dialógus egy halmaz szelektorához.
 */
public abstract class SelectorDialog<T extends AbstractXmlBean, S extends AbstractSet<T>> extends AbstractFieldWizardStep {

    private SetSupport<T, S, ?> selector;

    protected SelectorDialog(SetSupport<T, S, ?> selector) {
        this.selector = selector;
    }

    public SetSupport<T, S, ?> getSelector() {
        return selector;
    }

    @Override
    protected String getDefaultWidth() {
        return "40em";
    }

    @Override
    public void onCancel() {
        super.onCancel();
        // The reload runs only after the superclass cancel handling has finished.
        refreshSelector();
    }

    @Override
    protected void buildContent(VerticalLayout content) {
        // The spacer is added before the superclass builds its content, so it ends up at the top
        // of the layout.
        content.addComponent(new Spacer().asSmallText());
        super.buildContent(content);
    }

    protected void refreshSelector() {
        // This needs the selector given to the constructor to be non-null; a null one fails here.
        getSelector().getSetSelector().reload();
    }

}
