package com.torrenex.web.common.form;

import com.welneria.framework.events.ModifiedListener;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.torrenex.vaadin.CustomFormLayout;
import com.torrenex.vaadin.IntegerField;
import com.torrenex.vaadin.RequiredField;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.widgets.CaptionCheckBox;
import com.torrenex.web.common.widgets.ComponentSupplier;
import com.torrenex.web.common.widgets.EnumShortNameSelect;
import com.torrenex.web.common.widgets.ErrorLabel;
import com.torrenex.web.common.widgets.HelpLabel;
import com.torrenex.web.common.widgets.Spacer;
import com.vaadin.data.Binder;
import com.vaadin.data.BinderValidationStatus;
import com.vaadin.data.BindingValidationStatus;
import com.vaadin.data.Converter;
import com.vaadin.data.HasValue;
import com.vaadin.data.Result;
import com.vaadin.data.ValidationException;
import com.vaadin.data.ValidationResult;
import com.vaadin.data.Validator;
import com.vaadin.data.ValueContext;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.Page;
import com.vaadin.server.Setter;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.shared.ui.ErrorLevel;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Slider;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class of a form that edits an object through a {@link Binder}.
 *
 * @param <T> The type of object that this form edits.
 * @param <C> The type of {@link WizardStep2} that this form uses.
 */
public abstract class AbstractForm<T, C extends WizardStep2> extends CustomComponent {
    public static final Converter<Double, Integer> doubleToIntConverter = new Converter<Double, Integer>() {
        @Override
        public Result<Integer> convertToModel(Double fieldValue, ValueContext context) {
            // intValue truncates toward zero: 3.7 becomes 3 and -3.7 becomes -3.
            return Result.ok(fieldValue.intValue());
        }

        @Override
        public Double convertToPresentation(Integer modelValue, ValueContext context) {
            return modelValue.doubleValue();
        }
    };
    private Binder<T> binder;
    private C controller;
    private AbstractOrderedLayout formLayout, rowLayout;
    private VerticalLayout mainLayout, extraLayout;
    private ErrorLabel errorLabel;
    /**
     * Maps a field to an arbitrary number of other components that are shown together with it.
     */
    private Multimap<Component, Component> componentGroups = LinkedListMultimap.create();
    /**
     * Fields whose associated components are added directly after them in the current layout,
     * rather than in a row of their own.
     */
    private Set<Component> inlineComponents = new HashSet<Component>();
    /**
     * Actions that recreate a field's binding when the field is enabled again.
     */
    private Map<com.vaadin.data.HasValue<?>, BindingAction<?, ?>> actionsByField = new HashMap<>();
    private Map<com.vaadin.data.HasValue<?>, Binder.Binding<?, ?>> bindingsByField = new HashMap<>();
    private boolean readingBean;

    protected AbstractForm(C controller) {
        this.controller = controller;
        // With no controller, the layout is built later by setController.
        if (controller != null) {
            buildLayout();
        }
    }

    protected AbstractForm() {
        this(null);
    }

    /**
     * Creates the components of this form.
     */
    protected abstract void createFields();

    /**
     * Provides the values for this form.
     *
     * @return The backing object.
     */
    protected abstract T getBean();

    /**
     * Sets the controller and builds the layout. May only be called once.
     *
     * @param controller The controller.
     */
    public void setController(C controller) {
        // Only one controller may be set. Passing null leaves the form unbuilt, and buildLayout
        // then throws.
        if (this.controller != null) throw new IllegalStateException();
        this.controller = controller;
        buildLayout();
    }

    /**
     * Builds the layout of this form. Requires the controller to be set.
     */
    protected void buildLayout() {
        if (controller == null) throw new IllegalStateException();

        binder = new Binder<T>();
        binder.addValueChangeListener((com.vaadin.data.HasValue.ValueChangeListener<Object> & Serializable) event -> {
            modified = true;
            ModifiedListener session = getModifiedListener();
            if (session != null) session.modified();
        });
        mainLayout = new VerticalLayout();
        mainLayout.setMargin(false);

        formLayout = createFormLayout();
        // Without the default margin, only a bottom margin is kept.
        if (!hasDefaultMargin()) formLayout.setMargin(new MarginInfo(false, false, true, false));

        errorLabel = new ErrorLabel(ErrorLabel.ErrorStyle.FORM);

        // Fields are created and bound first, then refresh() fills them from getBean().
        // createFields must leave a section open, because formLayout is dereferenced on the next
        // line.
        createFields();
        refresh();
        if (formLayout.getComponentCount() > 0) mainLayout.addComponent(formLayout);
        mainLayout.addComponent(errorLabel);

        extraLayout = new VerticalLayout();
        extraLayout.setWidthFull();
        extraLayout.setMargin(false);
        buildExtraContent(extraLayout);
        if (extraLayout.getComponentCount() > 0) {
            boolean fullHeight = isFullHeight();
            if (fullHeight) {
                extraLayout.setHeightFull();
                mainLayout.setSizeFull();
                setSizeFull();
            }
            mainLayout.addComponent(extraLayout);

            // In full-height mode the extra content takes all remaining height below the form.
            if (fullHeight) mainLayout.setExpandRatio(extraLayout, 1);
        }
        setCompositionRoot(mainLayout);
        postConstruct();
    }

    /**
     * Runs once the layout is built, e.g. to add listeners to the fields.
     */
    protected void postConstruct() {
    }

    @NotNull
    private AbstractOrderedLayout createFormLayout() {
        int priority = getPriority();
        // When the browser window is narrower than getPriority() pixels, a plain vertical layout
        // with form-layout style names is used instead. A priority of 0 or less always gives the
        // CustomFormLayout.
        if (priority > 0 && Page.getCurrent().getBrowserWindowWidth() < priority) {
            VerticalLayout layout = new VerticalLayout();
            layout.setMargin(UiUtils.TOP_MARGIN);
            layout.addStyleName("small-margin");
            // Copy various style names from FormLayout
            layout.addStyleName("v-formlayout-contentcell");
            layout.addStyleName("vertical");
            return layout;
        } else {
            return new CustomFormLayout();
        }
    }

    protected int getPriority() {
        return 400;
    }

    protected boolean hasDefaultMargin() {
        return true;
    }

    protected boolean isFullHeight() {
        return false;
    }

    /**
     * Reloads the input field values.
     */
    protected void refresh() {
        // While this flag is set, setFieldEnabled does nothing. The finally block clears it even
        // when readBean throws, so enable changes keep working afterwards.
        readingBean = true;
        try {
            binder.readBean(getBean());
        } finally {
            readingBean = false;
            modified = false;
        }
    }

    public boolean canSave() {
        return true;
    }

    /**
     * Writes the current values of the form to the {@link #getBean()} instance.
     *
     * @return whether the values were written
     */
    public boolean save() {
        return save(false);
    }

    /**
     * Writes the current values of the form to the {@link #getBean()} instance.
     *
     * @param logError whether to print the stack trace of a validation failure
     * @return whether the values were written
     */
    public boolean save(boolean logError) {
        // validate() shows its own error message. writeBean can still fail (for example on
        // bean-level validators), and that failure is reported below.
        if (!validate()) return false;
        try {
            binder.writeBean(getBean());
            onSaved();
            // The error label is cleared only after onSaved returns.
            errorLabel.setValue("");
            return true;
        } catch (ValidationException e) {
            if (logError) e.printStackTrace();
            showError(buildErrorMessage(e.getValidationErrors(), e.getFieldValidationErrors()));
            return false;
        }
    }

    protected void showError(String message) {
        errorLabel.setValue(message);
    }

    public C getController() {
        return controller;
    }

    /**
     * This is in case there's anything that needs to go below this form.  (Such as another form.)
     */
    protected void buildExtraContent(VerticalLayout extra) {
        // Nothing by default.
    }

    public <R extends Component & com.vaadin.data.HasValue<?>> void setFieldVisible(R field, boolean visible) {
        if (!visible) setFieldEnabled(field, false);
        HorizontalLayout horizontalLayout = UiUtils.findAncestor(field, HorizontalLayout.class);
        // Inside a row, the whole row is shown or hidden, including any other fields in it.
        if (horizontalLayout != null) {
            horizontalLayout.setVisible(visible);
        } else {
            // Inline fields have no row of their own, so their associated components are toggled
            // one by one.
            if (inlineComponents.contains(field)) {
                for (Component component : componentGroups.get(field)) {
                    component.setVisible(visible);
                }
            }
            field.setVisible(visible);
        }
        if (visible) setFieldEnabled(field, true);
    }

    public <R extends Component & com.vaadin.data.HasValue<?>> void setFieldEnabled(R field, boolean enabled) {
        // Calls made while refresh() reads the bean are ignored, and so are calls on a hidden
        // field. This is why setFieldVisible disables before hiding and enables only after
        // showing.
        if (readingBean || field == null || field.isEnabled() == enabled || !field.isVisible()) return;

        // A disabled field loses its binding so that it is no longer validated or written
        if (!enabled) {
            Binder.Binding<?, ?> binding = bindingsByField.get(field);
            if (binding != null) {
                binding.unbind();
                bindingsByField.remove(field);
                ((HasValue<?>) field).setRequiredIndicatorVisible(false);
                if (field instanceof AbstractField) {
                    ((AbstractField) field).setComponentError(null);
                }
            }
        }

        field.setEnabled(enabled);
        for (Component component : componentGroups.get(field)) {
            // Emphasized help labels stay enabled when the field is disabled.
            if (component instanceof HelpLabel && ((HelpLabel) component).getEmphasized()) continue;
            component.setEnabled(enabled);
        }
        if (enabled) {
            BindingAction<?, ?> action = actionsByField.get(field);
            if (action != null && !bindingsByField.containsKey(field)) action.execute();
        }
    }

    protected void endFormSection() {
        endFormSection(false);
    }

    /**
     * @param floatingHeader true to keep the bottom margin of the finished section.
     */
    public void endFormSection(boolean floatingHeader) {
        if (formLayout == null) throw new IllegalStateException();
        // An empty section is dropped. Without floatingHeader, only the top margin of the section
        // is kept.
        if (formLayout.getComponentCount() > 0) {
            mainLayout.addComponent(formLayout);
            if (!floatingHeader) {
                MarginInfo margin = formLayout.getMargin();
                formLayout.setMargin(new MarginInfo(margin.hasTop(), false, false, false));
            }
        }
        // Until startFormLayout runs, components go straight to mainLayout.
        formLayout = null;
    }

    public void startFormLayout() {
        startFormLayout(false);
    }

    protected void startFormLayout(boolean floatingHeader) {
        // Sections cannot be nested. Only one form layout may be open at a time.
        if (formLayout != null) throw new IllegalStateException();
        formLayout = createFormLayout();
        if (!floatingHeader) formLayout.setMargin(new MarginInfo(false, false, true, false));
        if (indented) formLayout.addStyleName(INDENT_STYLE);
    }

    protected void nextFormSection(boolean floatingNavigationHeader) {
        endFormSection(floatingNavigationHeader);
        startFormLayout();
    }

    protected void restartFormSection() {
        endFormSection();
        startFormLayout();
    }

    protected void runAdaptive(int priority, Runnable runnable) {
        runAdaptive(priority, null, runnable);
    }

    protected void runAdaptive(int priority, String labelKey, Runnable runnable) {
        // Below the given window width in pixels, the components are stacked in the current
        // layout. Otherwise they are grouped into one horizontal row with labelKey as its caption.
        if (Page.getCurrent().getBrowserWindowWidth() < priority) {
            runnable.run();
        } else {
            startRow(labelKey);
            runnable.run();
            endRow();
        }
    }

    protected void startRow() {
        startRow((String) null);
    }

    protected void startRow(String labelKey) {
        // Rows cannot be nested.
        if (rowLayout != null) throw new IllegalStateException();
        rowLayout = new HorizontalLayout();
        rowLayout.setCaption(labelKey);
    }

    protected void endRow() {
        if (rowLayout == null) throw new IllegalStateException();
        AbstractOrderedLayout row = rowLayout;
        // The row is closed before being added to the open section, or to mainLayout when no
        // section is open.
        rowLayout = null;
        getSectionLayout().addComponent(row);
    }

    protected void writeBean(T bean) throws ValidationException {
        binder.writeBean(bean);
    }

    public void addComponent(Component component) {
        getActiveLayout().addComponent(component);
    }

    public Binder<T> getBinder() {
        return binder;
    }

    public <V, F extends HasValue<V> & Component> Binder.Binding<T, V> bindField(F field, ValueProvider<T, V> getter, Setter<T, V> setter) {
        return bindField(field, getter, setter, Converter.identity());
    }

    public <V, W, F extends HasValue<W> & Component> Binder.Binding<T, V> bindField(F field, ValueProvider<T, V> getter, Setter<T, V> setter, @NotNull Converter<W, V> converter) {
        return bindField(field, getter, setter, converter, Validator.alwaysPass());
    }

    public <V, W, F extends HasValue<W> & Component> Binder.Binding<T, V> bindField(F field, ValueProvider<T, V> getter, Setter<T, V> setter, @NotNull Converter<W, V> converter, @NotNull Validator<V> validator) {
        // The binding is built inside a stored action so that setFieldEnabled can recreate it
        // after an unbind. Each run replaces the entry in bindingsByField.
        BindingAction<T, V> action = () -> {
            Binder.BindingBuilder<T, V> builder = binder.forField(field).withConverter(converter);
            // asRequired is applied only when the field is a RequiredField with a non-null
            // required error, and to a text area only when the form requires its text; otherwise
            // an empty value passes this step. A CheckedStringField checks its required text in its own
            // default validator (its unchecked value converts to null, which asRequired would refuse).
            if (field instanceof RequiredField && !(field instanceof CheckedStringField) && (isRequired() || !(field instanceof TextArea))) {
                String requiredError = ((RequiredField) field).getRequiredError();
                if (requiredError != null) builder.asRequired(requiredError);
            }
            Binder.Binding<T, V> binding = builder.withValidator(validator).bind(getter, setter);
            bindingsByField.put(field, binding);
            return binding;
        };
        // The field's associated components and inline mark must already be registered
        // (addAssociated, markInline), because placement reads them here.
        addFieldToLayout(field);
        actionsByField.put(field, action);
        return action.execute();
    }

    public static TextField createTextField(String id, String key) {
        return createTextField(id, key, null);
    }

    /**
     * @param id The id for the field.
     * @param key The caption of the field.
     * @param requiredKey The required error message.
     */
    public static TextField createTextField(String id, String key, @Nullable String requiredKey) {
        return createTextField(id, key, requiredKey, Validator.alwaysPass());
    }

    /**
     * @param id The id for the field.
     * @param key The caption of the field.
     * @param requiredKey The required error message.
     * @param validator The validator for the field's value.
     * @return The new field.
     */
    public static TextField createTextField(String id, String key, @Nullable String requiredKey, @NotNull Validator<String> validator) {
        RequiredTextField field = new RequiredTextField(key, requiredKey, validator);
        field.setId(id);
        return field;
    }

    /**
     * @param id The id for the field.
     * @param key The caption of the field.
     * @param requiredKey The required error message.
     */
    public static TextArea createTextArea(String id, String key, @Nullable String requiredKey) {
        return createTextArea(id, key, requiredKey, Validator.alwaysPass());
    }

    /**
     * @param id The id for the field.
     * @param key The caption of the field.
     * @param requiredKey The required error message.
     * @param validator The validator for the field's value.
     * @return The new field.
     */
    public static TextArea createTextArea(String id, String key, @Nullable String requiredKey, @NotNull Validator<String> validator) {
        RequiredTextArea field = new RequiredTextArea(key, requiredKey, validator);
        field.setId(id);
        return field;
    }

    public static CheckedStringField createSelectField(String id, String key, @Nullable String requiredKey) {
        CheckedStringField field = new CheckedStringField();
        field.setId(id);
        field.setCaption(key);
        field.setWidthFull();
        field.setRequiredError(requiredKey);
        return field;
    }

    public static <E extends Enum<E>> EnumShortNameSelect<E> createEnumField(String id, String key, Class<E> clazz) {
        EnumShortNameSelect<E> field = new EnumShortNameSelect<>(key, clazz);
        field.setId(id);
        return field;
    }

    public static <E extends Enum<E>> EnumShortNameSelect<E> createEnumField(String id, String key, EnumSet<E> values) {
        EnumShortNameSelect<E> field = new EnumShortNameSelect<>(key, values);
        field.setId(id);
        return field;
    }

    public static IntegerField createIntegerField(String id, String key, int maxLengthPlusBuffer, @Nullable String requiredKey, @org.intellij.lang.annotations.Language("HTML") String description) {
        IntegerField field = new IntegerField();
        field.setId(id);
        field.setCaption(key);
        field.setMaxLength(maxLengthPlusBuffer);
        if (description != null) field.setDescription(description, ContentMode.HTML);
        if (requiredKey != null) field.setRequiredError(requiredKey);
        // The width is one em more than the maximum length; a maximum length of 5 gives 6em.
        field.setWidth(maxLengthPlusBuffer + 1, Sizeable.Unit.EM);
        return field;
    }

    public static CheckBox createCheckBox(String id, String key) {
        return createCheckBox(id, key, (com.vaadin.data.HasValue.ValueChangeListener<Boolean>) null);
    }

    public static CheckBox createCheckBox(String id, String key, String longKey) {
        return createCheckBox(id, key, longKey, (com.vaadin.data.HasValue.ValueChangeListener<Boolean>) null);
    }

    public static CheckBox createCheckBox(String id, String key, com.vaadin.data.HasValue.ValueChangeListener<Boolean> listener) {
        CheckBox checkBox = new CheckBox(key);
        checkBox.setId(id);
        if (listener != null) checkBox.addValueChangeListener(listener);
        return checkBox;
    }

    public static CheckBox createCheckBox(String id, String key, String longKey, com.vaadin.data.HasValue.ValueChangeListener<Boolean> listener) {
        CaptionCheckBox checkBox = new CaptionCheckBox(key, longKey);
        checkBox.setId(id);
        if (listener != null) checkBox.addValueChangeListener(listener);
        return checkBox;
    }

    public <R extends Component & com.vaadin.data.HasValue<?>> void addAssociated(R field, Component associated) {
        componentGroups.put(field, associated);
    }

    public <R extends Component & com.vaadin.data.HasValue<?>> void markInline(R field) {
        inlineComponents.add(field);
    }

    protected AbstractOrderedLayout getActiveLayout() {
        return rowLayout != null ? rowLayout : getSectionLayout();
    }

    private AbstractOrderedLayout getSectionLayout() {
        return formLayout != null ? formLayout : mainLayout;
    }

    private <W, F extends HasValue<W> & Component> void addFieldToLayout(F field) {
        int i = 0;
        for (Component component : componentGroups.get(field)) {
            // Only components without an id get one, and the index counts every associated
            // component. For a field "port" with two associated components this gives "port_0" and
            // "port_1".
            if (component.getId() == null) component.setId(field.getId() + "_" + i); // Derive an id from the field's id
            i++;
        }
        if (rowLayout != null) {
            placeField(field);
        } else if (componentGroups.get(field).size() > 0 && !inlineComponents.contains(field)) {
            // Put the field and its associated components into a row of their own
            startRow();
            placeField(field);
            endRow();
        } else {
            getSectionLayout().addComponent(unwrapComponent(field));
            addAssociatedComponents(field, false);
        }
    }

    private void placeField(Component component) {
        Component unwrapped = unwrapComponent(component);
        addComponent(unwrapped);
        // A field with 100% width takes all spare width, and the row is then stretched to full
        // width.
        if (component.getWidthUnits() == Sizeable.Unit.PERCENTAGE && component.getWidth() == 100) {
            rowLayout.setExpandRatio(unwrapped, 1);
            rowLayout.setWidthFull();
        }
        if (rowLayout instanceof HorizontalLayout) {
            // The first field placed in a row without a caption gives its caption to the row.
            // Later fields lose theirs, except check boxes, whose caption is their label.
            if (rowLayout.getCaption() == null) {
                rowLayout.setCaption(component.getCaption());
                component.setCaption(null);
            } else if (!(component instanceof com.vaadin.ui.CheckBox)) {
                // The row already has a caption, so only check boxes keep their own.
                component.setCaption(null);
            }
        }
        addAssociatedComponents(component, true);
    }

    private Component unwrapComponent(Component component) {
        // A ComponentSupplier is not added itself. A newly created component is added in its place
        // on each call.
        if (component instanceof ComponentSupplier) return ((ComponentSupplier) component).createComponent();
        else return component;
    }

    private void addAssociatedComponents(Component component, boolean trim) {
        Collection<Component> associated = componentGroups.get(component);
        if (associated != null) {
            for (Component value : associated) {
                // Inside a row, associated components take their natural size
                if (trim) value.setSizeUndefined();
                addComponent(value);
            }
        }
    }

    protected ModifiedListener getModifiedListener() {
        return null;
    }

    public void onSaved() {
        // Nothing by default.
    }

    public void onCleared() {
        // Nothing by default.
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The active layout is repainted when the new state takes effect, that is when there is no
        // parent or the parent is enabled.
        if (getParent() == null || getParent().isEnabled()) getActiveLayout().markAsDirtyRecursive();
    }

    /**
     * Adds an empty line to the active layout.
     */
    public void addSpacer() {
        getActiveLayout().addComponent(new Spacer());
    }

    /**
     * Adds a horizontal rule to the active layout.
     */
    protected void addSeparator() {
        Label separator = new Label("<hr/>", ContentMode.HTML);
        separator.setWidthFull();
        getActiveLayout().addComponent(separator);
    }

    /**
     * @return the component added last to the active layout
     */
    protected Component getLastComponent() {
        AbstractOrderedLayout layout = getActiveLayout();
        return layout.getComponent(layout.getComponentCount() - 1);
    }

    protected void addFooterNote() {
        getActiveLayout().addComponent(new Spacer().self());
    }

    public Component.Focusable getInitialFocus() {
        return null;
    }

    protected Slider createSlider(String id, String key, int min, int max, String longKey) {
        Slider slider = new Slider(key, min, max);
        slider.setId(id);
        Label label = new Label("0");
        // The label shows the integer part of the slider value and follows every change. For
        // example, 42.9 is shown as "42".
        slider.addValueChangeListener((com.vaadin.data.HasValue.ValueChangeListener<Double> & Serializable) event -> label.setValue(formatValue(event.getValue())));
        label.setValue(formatValue(slider.getValue()));
        // The value label and the optional HTML long label are placed with the slider when it is
        // bound. This means the slider must be bound after createSlider.
        addAssociated(slider, label);
        if (longKey != null) addAssociated(slider, new Label(longKey, ContentMode.HTML));
        return slider;
    }

    private String formatValue(double v) {
        return String.valueOf((int) v);
    }

    public boolean validate() {
        BinderValidationStatus<T> status = binder.validate();
        if (status.isOk()) {
            showError("");
        } else {
            showError(buildErrorMessage(status.getValidationErrors(), status.getFieldValidationStatuses()));
        }

        return status.isOk();
    }

    /**
     * Whether the text areas of this form must be filled; with false, their required errors are
     * not applied.
     */
    public boolean isRequired() {
        return true;
    }

    /**
     * Whether Enter submits the dialog that shows this form.
     */
    public boolean isOkShortcut() {
        return true;
    }

    /**
     * Whether a wizard step shows this form inside a panel.
     */
    public boolean needsPanel() {
        return false;
    }

    /**
     * Drops the edits of the fields by reading the bean again.
     */
    public void discardChanges() {
        refresh();
    }

    public boolean isAutoSave() {
        return false;
    }

    private String buildErrorMessage(List<ValidationResult> validationResults, List<BindingValidationStatus<?>> fieldValidationErrors) {
        int errorCount = validationResults.size();
        // A CRITICAL field error takes precedence over the error count. If no results are given, a
        // generic message is shown.
        String critical = findCriticalMessage(fieldValidationErrors);
        if (critical != null) {
            return critical;
        } else if (errorCount > 1) {
            return "There are multiple validation errors.";
        } else if (errorCount > 0) {
            return validationResults.get(0).getErrorMessage();
        } else {
            return "A validation error has occurred.";
        }
    }

    private String findCriticalMessage(List<BindingValidationStatus<?>> bindingValidationErrors) {
        for (BindingValidationStatus<?> bindingValidationError : bindingValidationErrors) {
            for (ValidationResult result : bindingValidationError.getValidationResults()) {
                // Results without an error level never count as critical. The first critical
                // result in binding order is returned.
                if (result.getErrorLevel().orElse(null) == ErrorLevel.CRITICAL) return result.getErrorMessage();
            }
        }
        return null;
    }

    private static final String INDENT_STYLE = "indented";
    private boolean indented;

    /**
     * Switches the indentation of the following components on or off; they go into a section of
     * their own.
     */
    protected void toggleIndent() {
        indented = !indented;
        restartFormSection();
    }

    private boolean modified;

    /**
     * @return whether a field value changed since the bean was last read
     */
    public boolean isModified() {
        return modified;
    }

    @FunctionalInterface
    private interface BindingAction<T, V> {
        Binder.Binding<T, V> execute();
    }
}
