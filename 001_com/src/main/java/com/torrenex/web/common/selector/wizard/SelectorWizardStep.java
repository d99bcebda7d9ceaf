/*
 * Wraps an edit form as a wizard step. The host is handed to the form, and a no-op controller is
 * installed when the form has none. The step name is the form's title when the form is StepContent
 * and null otherwise.
 */
package com.torrenex.web.common.selector.wizard;

import com.torrenex.agent.config.base.Bean;
import com.torrenex.web.common.form.AbstractForm;
import com.torrenex.web.common.form.NoOpWizardStep;
import com.torrenex.web.common.selector.edit.AbstractEditForm;
import com.torrenex.web.common.selector.edit.SelectionHost;
import com.torrenex.web.common.wizard.FormStep;
import com.torrenex.web.common.wizard.StepContent;

public class SelectorWizardStep<T extends Bean> extends FormStep implements WizardStep2<T> {

    private AbstractEditForm<T> editForm;

    public SelectorWizardStep(AbstractEditForm<T> form, String caption) {
        super(form, caption);
        this.editForm = form;
    }

    public SelectorWizardStep(AbstractEditForm<T> form, String caption, SelectionHost<T> handler) {
        this(form, caption);
        // Going through setHost applies the default controller as well.
        setHost(handler);
    }

    public AbstractEditForm<T> getEditForm() {
        return editForm;
    }

    /**
     * The form builds its fields once it has its host, because they are read from the host's bean.
     */
    @Override
    public void setHost(SelectionHost<T> host) {
        editForm.setHost(host);
        // An existing controller is kept; one is filled in only when absent.
        if (editForm.getController() == null) {
            editForm.setController(new NoOpWizardStep());
        }
    }

    @Override
    public String getStepName() {
        // A null name never equals a start step name, so SelectorWizard cannot start on such a
        // step.
        if (editForm instanceof StepContent) {
            return ((StepContent) editForm).getTitle();
        }
        return null;
    }

    public T getBean() {
        return editForm.getBean();
    }

    @Override
    public AbstractForm getForm() {
        return getEditForm();
    }

}
