/*
 * Lists the trigger kinds offered in the trigger selector's add menu. Each kind pairs a
 * TriggerType with a menu icon, an edit form class and a description that serves as its title.
 * fromType maps a stored trigger's type back to its kind. createTrigger asks the type for a new
 * trigger, and createPanel instantiates the form class reflectively.
 */
package com.torrenex.web.config.recording.form;

import com.torrenex.data.config.triggers.Trigger;
import com.torrenex.data.config.triggers.TriggerType;
import com.torrenex.web.common.selector.SelectorModel;
import com.torrenex.web.common.selector.edit.AbstractEditForm;
import com.torrenex.web.common.widgets.IconSet;
import com.vaadin.server.FontIcon;

public enum TriggerKind implements SelectorModel {
    THRESHOLD(TriggerType.THRESHOLD, IconSet.CONSTRUCTION, ThresholdTriggerForm.class, "Execute a list of actions when a configured threshold is violated for a specified number of times."),
    POLICY(TriggerType.POLICY, IconSet.FLAG, PolicyTriggerForm.class, "Execute a list of actions when a policy is violated for a specified number of times."),
    CONNECTION(TriggerType.CONNECTION, IconSet.TREE2, ConnectionTriggerForm.class, "Execute a list of actions when the number of connected VMs drops below a specified threshold."),
    ;

    private TriggerType triggerType;
    /**
     * createPanel calls newInstance on this class, so each form class needs an accessible
     * no-argument constructor.
     */
    private Class<? extends AbstractTriggerEditor> formClass;
    private FontIcon icon;
    private String description;

    /**
     * Linear search over the constants. A type with no matching kind throws a RuntimeException
     * carrying the type's text, and a null type fails with a NullPointerException while that
     * message is built.
     */
    public static TriggerKind fromType(TriggerType type) {
        for (TriggerKind k: values()) {
            if (k.getType() == type) {
                return k;
            }
        }
        throw new RuntimeException(type.toString());
    }
    
    private TriggerKind(TriggerType triggerType, FontIcon icon, Class<? extends AbstractTriggerEditor> formClass, String description) {
        this.triggerType = triggerType;
        this.formClass = formClass;
        this.description = description;
        this.icon = icon;
    }

    public TriggerType getType() {
        return triggerType;
    }

    public Trigger createTrigger() {
        return triggerType.createTrigger();
    }

    public FontIcon getIcon() {
        return icon;
    }

    /**
     * TriggerSelector uses this text as the caption of each add-menu entry.
     */
    @Override
    public String toString() {
        return triggerType.toString();
    }

    public AbstractEditForm<Trigger> createPanel() {
        try {
            // Any reflective failure, such as an abstract class or an inaccessible constructor, is
            // rethrown wrapped in a RuntimeException.
            return asSelector(formClass.newInstance());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returning the raw-typed editor as AbstractEditForm<Trigger> is an unchecked conversion that
     * fixes the generic type in this one place.
     */
    private AbstractEditForm<Trigger> asSelector(AbstractTriggerEditor t) {
        return t;
    }

    @Override
    public String getTitle() {
        return description;
    }

}
