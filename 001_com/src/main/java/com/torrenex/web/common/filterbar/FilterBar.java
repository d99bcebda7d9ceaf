/*
 * Provides a horizontal bar with a filter text field, optional enum selects and an options popup,
 * and turns the typed text into a FilterPatternList. A subclass supplies the settings and the
 * options panel, then calls buildLayout, which creates the text field that every other method
 * reads. Enter, the reset button, a changed select and applying options all end in applyFilter on
 * the FilterApplier. Programmatic changes go through runSilently, which sets the flag the select
 * listeners check.
 */
package com.torrenex.web.common.filterbar;

import com.google.common.base.Splitter;
import com.torrenex.data.user.viewsettings.SearchSettings;
import com.torrenex.vaadin.ResetButtonForTextField;
import com.torrenex.web.common.CustomPopupButton;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.widgets.CaptionedSelect;
import com.torrenex.web.common.widgets.EnumShortNameSelect;
import com.torrenex.web.common.widgets.HtmlLabel;
import com.torrenex.web.common.widgets.IconSet;
import com.vaadin.data.HasValue;
import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.Nullable;

public abstract class FilterBar<S extends SearchSettings> extends HorizontalLayout {
    /**
     * Suffix appended to idPrefix for the text field's id; optionsPopupButtonId does the same for
     * the options button.
     */
    public static final String filterTextFieldId = "filterTextField";
    public static final String optionsPopupButtonId = "optionsPopupButton";

    /**
     * Splits multi-term input on commas, trimming each term and dropping empty ones, so " a, ,b "
     * gives "a" and "b".
     */
    private static final Splitter commaSplitter = Splitter.on(',').trimResults().omitEmptyStrings();
    private FilterApplier applier;
    private String idPrefix;
    private TextField textField;
    /**
     * True only while runSilently runs; select listeners skip triggering the filter while it is
     * set.
     */
    private boolean suppressChanges;
    /**
     * Selects made by createEnumSelect, which clearFilters resets to null.
     */
    private Set<CaptionedSelect<?>> filterComponents = new HashSet<>();
    private Label label;

    protected FilterBar(FilterApplier applier, String idPrefix) {
        this.applier = applier;
        this.idPrefix = idPrefix;
    }

    public abstract S getSettings();

    protected abstract FilterOptionsPanel<S> createOptionsPanel(CustomPopupButton popupButton);

    /**
     * Adds the label, subclass extras, the expanding text panel, optional help and the options
     * button in that order, so anything added in addExtras lands between the label and the text
     * field.
     */
    protected void buildLayout() {
        setWidthFull();

        label = new Label(getLabelText());
        UiUtils.addCentered(label, this);

        addExtras();

        Panel panel = createPanel();
        UiUtils.addCentered(panel, this);
        setExpandRatio(panel, 1);

        String helpHtml = getHelpHtml();
        if (helpHtml != null) {
            UiUtils.addCentered(new HtmlLabel(helpHtml), this);
        }

        UiUtils.addCentered(createOptionsButton(), this);
    }

    public void setLabelText(@Nullable String text) {
        label.setValue(text != null ? text : getLabelText());
    }

    public boolean hasFilterText() {
        return !textField.getValue().isEmpty();
    }

    public void setFilterText(String filterText) {
        // Only sets the text and does not filter; the caller triggers the filter if the new text
        // should take effect.
        runSilently(() -> {
            textField.setValue(filterText);
        });
    }

    protected void addExtras() {
    }

    @Language("HTML")
    protected String getHelpHtml() {
        return null;
    }

    protected String getLabelText() {
        return "Filter:";
    }

    /**
     * Returns the first pattern's matcher, or null when there is no filter; any further terms do
     * not affect the result.
     */
    public Matcher getMatcher() {
        FilterPatternList patternList = buildFilter();
        if (patternList == null) {
            return null;
        }
        return patternList.getPatterns().get(0).getMatcher();
    }

    public FilterPatternList buildFilter() {
        String filterString = textField.getValue().trim();
        if (filterString.isEmpty()) {
            return null;
        }
        SearchSettings settings = getSettings();
        Iterable<String> strings = splitTerms(filterString);
        List<FilterPattern> patterns = new ArrayList<>();
        for (String s : strings) {
            FilterMode mode = FilterMode.INCLUDE;
            // A leading minus marks an exclusion only in multi-term mode; in single-term mode "-x"
            // is searched as written.
            if (isMultiTerm() && s.startsWith("-")) {
                s = s.substring(1);
                mode = FilterMode.EXCLUDE;
            }
            if (!settings.isRegex()) {
                s = Pattern.quote(s);
            }
            // Runs after quoting, so an override sees quoted text; with regex off in multi-term
            // mode, "a.b, -c" gives an include of quoted "a.b" and an exclude of quoted "c".
            s = transformTerm(s);
            patterns.add(new FilterPattern(s, settings.isMatchCase(), mode));
        }
        // Multi-term input made only of commas, such as ",,", yields no terms and therefore no
        // filter.
        if (patterns.size() == 0) {
            return null;
        }
        return new FilterPatternList(patterns);
    }

    private Iterable<String> splitTerms(String filterString) {
        Iterable<String> strings;
        if (isMultiTerm()) {
            strings = commaSplitter.split(filterString);
        } else {
            strings = Collections.singleton(filterString);
        }
        return strings;
    }

    protected boolean isMultiTerm() {
        return false;
    }

    protected String transformTerm(String s) {
        return s;
    }

    public void triggerFilter() {
        applier.applyFilter();
    }

    /**
     * Clears the text and every select, and filters once if anything changed.
     */
    public void resetFilters() {
        clearFilters(textField.getValue());
    }

    private void clearFilters(String text) {
        boolean[] haveTriggered = new boolean[1];

        // Selects are cleared silently so each one does not refilter on its own; a single
        // applyFilter follows at the end.
        runSilently(() -> {
            for (CaptionedSelect<?> captionedSelect : filterComponents) {
                if (captionedSelect.getValue() != null) {
                    haveTriggered[0] = true;
                    captionedSelect.setValue(null);
                }
            }
        });

        // Two selects set with empty text: both are cleared and the filter runs once; with nothing
        // set, no filter runs.
        if (!"".equals(text)) {
            haveTriggered[0] = true;
            textField.setValue("");
        }
        if (haveTriggered[0]) {
            applier.applyFilter();
        }
    }

    // Value changes made while running do not trigger the filter
    protected void runSilently(Runnable runnable) {
        suppressChanges = true;
        try {
            runnable.run();
        } finally {
            // The finally block clears the flag even if the runnable throws, so later select
            // changes still trigger the filter.
            suppressChanges = false;
        }
    }

    private Panel createPanel() {
        textField = new TextField();
        textField.setValue("");
        textField.setId(idPrefix + filterTextFieldId);
        textField.setWidthFull();
        // The reset button clears the text and every select through clearFilters, filtering once
        // if anything changed.
        ResetButtonForTextField.extend(textField).addResetButtonClickedListener(this::clearFilters);

        HorizontalLayout horizontalLayout = new HorizontalLayout();
        horizontalLayout.setSpacing(false);
        horizontalLayout.setWidthFull();
        horizontalLayout.addComponent(textField);
        horizontalLayout.setExpandRatio(textField, 1);

        Panel panel = new Panel(horizontalLayout);
        panel.addStyleName("light");
        // Enter pressed inside the panel triggers the filter through EnterAction.
        panel.addAction(new EnterAction());
        return panel;
    }

    private Component createOptionsButton() {
        CustomPopupButton popupButton = new CustomPopupButton(null);
        popupButton.setId(idPrefix + optionsPopupButtonId);
        popupButton.setIcon(IconSet.EQUALIZER);
        popupButton.addStyleName("no-arrow");

        FilterOptionsPanel<S> optionsPanel = createOptionsPanel(popupButton);
        popupButton.setContent(optionsPanel);

        return popupButton;
    }

    protected <E extends Enum<E>> EnumShortNameSelect<E> createEnumSelect(Class<E> cls) {
        EnumShortNameSelect<E> select = EnumShortNameSelect.of(cls);
        // An empty selection, captioned "All", maps to a null value, which clearFilters restores.
        select.setEmptySelectionAllowed(true);
        select.setEmptySelectionCaption("All");
        select.setValue(null);
        // The intersection cast makes the lambda serializable, as Vaadin components must be for
        // session serialization.
        select.addValueChangeListener((HasValue.ValueChangeListener & Serializable) e -> {
            if (!suppressChanges) {
                triggerFilter();
            }
        });

        // Adds the select at the bar's current end, so the call order decides where it appears.
        UiUtils.addCentered(select, this);
        filterComponents.add(select);

        return select;
    }

    private class EnterAction extends ShortcutAction implements Action.Listener {
        private EnterAction() {
            super("", KeyCode.ENTER, null);
        }

        @Override
        public void handleAction(Object sender, Object target) {
            triggerFilter();
        }
    }
}
