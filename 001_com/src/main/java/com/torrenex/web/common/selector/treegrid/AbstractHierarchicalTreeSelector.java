/*
 * Fixes every model-dependent hook of the hierarchical tree grid to one choice. Any model gets the
 * same edit form, root bean, help objects and wizard steps, and any bean maps to a null model.
 * Subclasses must supply the root form and root bean. They may override the extra steps and the
 * two help getters; by default these call the superclass help factories with a null model.
 */
package com.torrenex.web.common.selector.treegrid;

import com.torrenex.agent.config.base.Bean;
import com.torrenex.agent.config.base.HierarchicalBean;
import com.torrenex.web.common.selector.SelectorModel;
import com.torrenex.web.common.selector.edit.AbstractEditForm;
import com.torrenex.web.common.selector.edit.SelectorHelp;
import com.torrenex.web.common.selector.wizard.WizardStep2;

import java.util.List;

/**
 * Hierarchikus szelektor, amely a modelltől függő hívásokat egyetlen
 * szerkesztő űrlapra és root bean-re irányítja.
 */
public abstract class AbstractHierarchicalTreeSelector<T extends HierarchicalBean> extends AbstractHierarchicalTreeGrid {

    protected abstract AbstractEditForm<T> createRootForm();

    protected abstract T createRootBean();

    @Override
    protected final AbstractEditForm<T> createEditForm(SelectorModel model) {
        return createRootForm();
    }

    protected final T rootBeanFor(SelectorModel model) {
        return createRootBean();
    }

    protected final SelectorModel modelFor(T bean) {
        // This is always null, so toSelectorKey yields null for every bean.
        return null;
    }

    @Override
    protected final SelectorHelp createHelp(SelectorModel selectorModel) {
        return getRootHandler();
    }

    @Override
    protected final List<WizardStep2<T>> getWizardSteps(SelectorModel selectorModel) {
        return getExtraSteps();
    }

    protected List<WizardStep2<T>> getExtraSteps() {
        // With this default of null, getWizardSteps supplies no step list.
        return null;
    }

    protected SelectorHelp getRootHandler() {
        return super.createHelp((SelectorModel)null);
    }

    @Override
    protected final SelectorHelp createItemHelp(SelectorModel selectorModel) {
        return getLeafHandler();
    }

    protected SelectorHelp getLeafHandler() {
        return super.createItemHelp((SelectorModel)null);
    }

    @Override
    protected SelectorModel toSelectorKey(Bean bean) {
        return modelFor((T)bean);
    }

    @Override
    protected Bean getSelectedItem(SelectorModel model) {
        return rootBeanFor(model);
    }

}
