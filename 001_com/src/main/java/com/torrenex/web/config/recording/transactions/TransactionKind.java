/*
 * Maps each transaction type to its definition class, the form classes for its filter, naming and
 * policy wizard steps, an icon and a description. addTransactionSelectors builds the ordered
 * wizard steps for one kind: any steps specific to that kind, then filter, naming when a naming
 * class is set, and policies. addFilterSelectors builds a shorter filter-and-override-policies
 * list. Form and definition classes are instantiated reflectively through no-argument
 * constructors, and one filter form instance is handed to the naming and policy steps built with
 * it. Reflection failures are rethrown as unchecked RuntimeExceptions.
 */
package com.torrenex.web.config.recording.transactions;

import com.torrenex.agent.config.transactions.CustomAnnotatedTransactionDef;
import com.torrenex.agent.config.transactions.DevOpsAnnotatedTransactionDef;
import com.torrenex.agent.config.transactions.EjbTransactionDef;
import com.torrenex.agent.config.transactions.PojoTransactionDef;
import com.torrenex.agent.config.transactions.Policy;
import com.torrenex.agent.config.transactions.RmiTransactionDef;
import com.torrenex.agent.config.transactions.SpringTransactionDef;
import com.torrenex.agent.config.transactions.TransactionDef;
import com.torrenex.agent.config.transactions.TransactionNaming;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.config.transactions.WebTransactionDef;
import com.torrenex.web.common.selector.SelectorModel;
import com.torrenex.web.common.selector.wizard.MappedWizardStep;
import com.torrenex.web.common.selector.wizard.SelectorWizardStep;
import com.torrenex.web.common.selector.wizard.WizardStep2;
import com.torrenex.web.common.widgets.IconSet;
import com.torrenex.web.config.recording.transactions.naming.AbstractNamingForm;
import com.torrenex.web.config.recording.transactions.naming.ClassNamingStrategy;
import com.torrenex.web.config.recording.transactions.naming.NamingSelectorItem;
import com.torrenex.web.config.recording.transactions.naming.PojoNamingStrategy;
import com.torrenex.web.config.recording.transactions.naming.RmiNamingStrategy;
import com.torrenex.web.config.recording.transactions.naming.WebNamingForm;
import com.torrenex.web.config.recording.transactions.other.AnnotationForm;
import com.torrenex.web.config.recording.transactions.other.DevOpsGroupForm;
import com.torrenex.web.config.recording.transactions.other.InterceptionTargetForm;
import com.torrenex.web.config.recording.transactions.other.MethodSelectionForm;
import com.torrenex.web.config.recording.transactions.other.PojoMethodInterceptionForm;
import com.torrenex.web.config.recording.transactions.editors.ClassFilterDefaultForm;
import com.torrenex.web.config.recording.transactions.editors.CustomAnnotatedTransactionForm;
import com.torrenex.web.config.recording.transactions.editors.DevOpsAnnotatedTransactionForm;
import com.torrenex.web.config.recording.transactions.editors.DiscardableTransactionForm;
import com.torrenex.web.config.recording.transactions.editors.EjbTransactionForm;
import com.torrenex.web.config.recording.transactions.editors.PojoTransactionForm;
import com.torrenex.web.config.recording.transactions.editors.PolicySubDefForm;
import com.torrenex.web.config.recording.transactions.editors.SpringTransactionForm;
import com.torrenex.web.config.recording.transactions.editors.WebTransactionForm;
import com.torrenex.web.config.recording.transactions.policyeditor.AbstractPolicyForm;
import com.torrenex.web.config.recording.transactions.policyeditor.PolicyForm;
import com.vaadin.server.FontIcon;

import java.util.List;

/**
 * Serves as a SelectorModel whose title is the long description rather than a short name.
 */
public enum TransactionKind implements SelectorModel {

    /**
     * The policy form here is the policyeditor WebTransactionForm, written fully qualified because
     * the editors class of the same simple name is imported and used as the filter form.
     */
    WEB(TransactionType.WEB, WebTransactionDef.class, WebTransactionForm.class, WebNamingForm.class,
            com.torrenex.web.config.recording.transactions.policyeditor.WebTransactionForm.class, IconSet.WORLD, "Monitor web requests that come from outside the JVM"),

    EJB(TransactionType.EJB, EjbTransactionDef.class, EjbTransactionForm.class, ClassNamingStrategy.class,
            PolicyForm.class, IconSet.BEAN, "Monitor EJBs of selected classes."),

    SPRING(TransactionType.SPRING, SpringTransactionDef.class, SpringTransactionForm.class, ClassNamingStrategy.class,
            PolicyForm.class, IconSet.BEAN,"Monitor annotated spring services."),

    ANNOTATED(TransactionType.ANNOTATED, CustomAnnotatedTransactionDef.class,
            CustomAnnotatedTransactionForm.class, ClassNamingStrategy.class, PolicyForm.class, IconSet.COG2,
            "Monitor methods or classes with a specified annotation. With this transaction type you can monitor many frameworks that are not directly supported by torrenex."),

    /**
     * The null naming class makes addTransactionSelectors skip the naming step for this kind.
     */
    DEVOPS(TransactionType.DEVOPS, DevOpsAnnotatedTransactionDef.class, DevOpsAnnotatedTransactionForm.class, null,
            PolicyForm.class, IconSet.COG2, "Monitor methods or classes with torrenex annotations. This transaction type allows developers to define transactions in code."),

    POJO(TransactionType.POJO, PojoTransactionDef.class, PojoTransactionForm.class, PojoNamingStrategy.class,
            PolicyForm.class, IconSet.COG2, "Monitor a selected method of an arbitrary class"),

    /**
     * Uses the shared ClassFilterDefaultForm as its filter form instead of a dedicated form.
     */
    RMI(TransactionType.RMI, RmiTransactionDef.class, ClassFilterDefaultForm.class, RmiNamingStrategy.class,
            PolicyForm.class, IconSet.REMOTE, "Monitor incoming RMI calls");

    /**
     * Step titles reused when building the wizard lists below.
     */
    public final static String FILTER_TITLE = "Filter";
    public static final String NAMING_TITLE = "Naming";
    public static final String POLICIES_TITLE = "Policies";

    /**
     * Set once by the constructor; the class fields must name types with accessible no-argument
     * constructors, since they are created with newInstance.
     */
    private TransactionType transactionType;
    private Class<? extends TransactionDef> defType;
    private FontIcon icon;
    private Class<? extends DiscardableTransactionForm> filterClass;
    private Class<? extends AbstractNamingForm> namingClass;
    private Class<? extends AbstractPolicyForm<?>> policyClass;
    private String description;

    /**
     * Linear scan by identity; returns the first kind with that type, or null when none matches,
     * for example for a null argument.
     */
    public static TransactionKind findByType(TransactionType type) {
        for (TransactionKind kind : TransactionKind.values()) {
            if (kind.transactionType == type) {
                return kind;
            }
        }
        return null;
    }

    /**
     * Matches the exact class by identity, so a subclass of a definition class finds no kind and
     * ends in a RuntimeException carrying the class text; a null argument fails with
     * NullPointerException on toString instead.
     */
    public static TransactionKind findByDefClass(Class<? extends TransactionDef> defClass) {
        for (TransactionKind kind : TransactionKind.values()) {
            if (kind.defType == defClass) {
                return kind;
            }
        }
        throw new RuntimeException(defClass.toString());
    }

    private TransactionKind(TransactionType transactionType, Class<? extends TransactionDef> defType, Class<? extends DiscardableTransactionForm> filterClass,
            Class<? extends AbstractNamingForm> namingClass, Class<? extends AbstractPolicyForm<?>> policyClass, FontIcon icon, String description) {
        this.transactionType = transactionType;
        this.defType = defType;
        this.filterClass = filterClass;
        this.namingClass = namingClass;
        this.policyClass = policyClass;
        this.description = description;
        this.icon = icon;
    }

    public void addTransactionSelectors(List<WizardStep2<TransactionDef>> list) {
        try {
            // Created first because the kind-specific steps below are wired into this same filter
            // form.
            DiscardableTransactionForm filterForm = filterClass.newInstance();
            // Only ANNOTATED, DEVOPS and POJO add steps before the filter; every other kind falls
            // through to the filter step directly.
            switch (this) {
                case ANNOTATED:
                    list.add(toSelector(new SelectorWizardStep(new AnnotationForm(), "Annotation")));
                    break;
                case DEVOPS:
                    // The group form is also given to the filter form, which depends on the DEVOPS
                    // filter class being DevOpsAnnotatedTransactionForm for the cast.
                    DevOpsGroupForm groupForm = new DevOpsGroupForm();
                    list.add(toSelector(new SelectorWizardStep(groupForm, "Annotation")));
                    ((DevOpsAnnotatedTransactionForm) filterForm).setGroupForm(groupForm);
                break;
                case POJO:
                    // One interception target form is shared by the class and method steps and set
                    // as the filter node, so the four POJO steps run Interception Type, Pojo
                    // Class, Pojo Method, then Filter, all reading the same selection.
                    InterceptionTargetForm interceptionTargetForm = new InterceptionTargetForm();
                    list.add(toSelector(new SelectorWizardStep(interceptionTargetForm, "Interception Type")));
                    list.add(toSelector(new SelectorWizardStep(new PojoMethodInterceptionForm(interceptionTargetForm), "Pojo Class")));
                    list.add(toSelector(new SelectorWizardStep(new MethodSelectionForm(interceptionTargetForm), "Pojo Method")));
                    ((PojoTransactionForm) filterForm).setFilterNode(interceptionTargetForm);
                    break;
            }
            // The filter step always follows any kind-specific steps.
            list.add(toSelector(new SelectorWizardStep(filterForm, FILTER_TITLE)));

            // Only DEVOPS has no naming class, so it is the one kind without a naming step.
            if (namingClass != null) {
                AbstractNamingForm namingStrategy = namingClass.newInstance();
                namingStrategy.setFilterForm(filterForm);
                // The naming step edits the definition's TransactionNaming, reached through
                // getNaming, and receives the active-flag getter and setter plus the filter form.
                list.add(namingSelector(new NamingSelectorItem(namingStrategy, NAMING_TITLE, "Define transaction naming strategy", 
                        TransactionNaming::isActive, TransactionNaming::setActive, filterForm)));
                    
            }
            // Policies always come last, in non-override mode.
            addPolicySelectors(list, filterForm, false);

        } catch (Exception e) {
            // Wraps checked reflection exceptions and any runtime failure alike.
            throw new RuntimeException(e);
        }

    }

    private WizardStep2<TransactionDef> toSelector(SelectorWizardStep<? extends TransactionDef> step) {
        // unchecked: a step for a TransactionDef subtype is stored with the steps for TransactionDef
        return (WizardStep2<TransactionDef>) step;
    }
    
    /**
     * Adapts a step that edits a TransactionNaming so it can be driven with the enclosing
     * TransactionDef.
     */
    private MappedWizardStep<TransactionDef, TransactionNaming> namingSelector(WizardStep2<TransactionNaming> naming) {
        return new MappedWizardStep<>(naming, TransactionDef::getNaming);
    }

    /**
     * Ignores this kind's filter and naming classes: it always uses PolicySubDefForm and
     * override-mode policies, so only the policy form class differs by kind.
     */
    public void addFilterSelectors(List<WizardStep2<TransactionDef>> list) {
        try {
            PolicySubDefForm filterForm = new PolicySubDefForm();
            list.add(toSelector(new SelectorWizardStep(filterForm, FILTER_TITLE)));

            addPolicySelectors(list, filterForm, true);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * In override mode the step gets the title "Override policies" and null description and
     * active-flag accessors; otherwise it uses "Policies", "Define policies" and the Policy active
     * flag.
     */
    private void addPolicySelectors(List<WizardStep2<TransactionDef>> list, DiscardableTransactionForm<?> filterForm, boolean overridePolicies) throws InstantiationException,
            IllegalAccessException {
        AbstractPolicyForm<Policy> policyForm = createPolicyProvider();
        PolicySelectorItem policySelector;
        if (overridePolicies) {
            policySelector = new PolicySelectorItem<>(policyForm, "Override policies", null, null,
                    null, filterForm);
        } else {
            policySelector = new PolicySelectorItem<>(policyForm, POLICIES_TITLE, "Define policies", 
                    Policy::isActive, Policy::setActive, filterForm);
        }
        // The policy step edits the definition's Policy, reached through getPolicy.
        list.add(new MappedWizardStep<TransactionDef, Policy>(policySelector, TransactionDef::getPolicy));
    }

    private AbstractPolicyForm<Policy> createPolicyProvider() throws InstantiationException, IllegalAccessException {
       // Unchecked cast from the wildcard form type to a form over Policy.
       return (AbstractPolicyForm<Policy>) policyClass.newInstance();
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    @Override
    public String toString() {
        // Shows the underlying transaction type rather than the constant name.
        return transactionType.toString();
    }

    /**
     * Creates a bare instance of this kind's definition class and fills it with initDefault before
     * returning it.
     */
    public TransactionDef createDefaultDef() {
        try {
            TransactionDef def = defType.newInstance();
            def.initDefault();
            return def;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public FontIcon getIcon() {
        return icon;
    }

    @Override
    public String getTitle() {
        // Returns the long description as the selector title.
        return description;
    }

    public String getUrlHint() {
        // Only WEB has an input hint; every other kind returns null.
        switch (this) {
            case WEB:
                return "Full URL";
            default:
                return null;
        }
    }

}
