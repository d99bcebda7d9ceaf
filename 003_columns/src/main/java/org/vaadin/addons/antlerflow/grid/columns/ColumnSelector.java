package org.vaadin.addons.antlerflow.grid.columns;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Composite;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.CheckboxGroup;
import com.vaadin.flow.component.checkbox.CheckboxGroupVariant;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.function.SerializableConsumer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;

/**
 * Checkbox panel that toggles grid column visibility and reports each user change to a listener as
 * an id-keyed map of every column.
 */
public class ColumnSelector<T> extends Composite<Div> {

    @Getter
    private final CheckboxGroup<Grid.Column<T>> columnCheckboxes = new CheckboxGroup<>();

    @Getter
    private final Button resetButton = new Button("Reset to default");

    /**
     * Holds the first visibility seen for each column id. Only setGrid clears it, so later hides
     * and shows never move the default.
     */
    private final Map<String, Boolean> defaultVisibility = new HashMap<>();

    private final SerializableConsumer<Map<String, Boolean>> changeListener;

    private Grid<T> grid;

    /**
     * Set while refresh rewrites items and value, so those programmatic changes are never treated
     * as a selection.
     */
    private boolean updating;

    /**
     * Creates a new column selector for the provided grid.
     *
     * @param grid the managed grid
     * @param changeListener listener invoked with visibility changes and {@code null} after reset
     */
    public ColumnSelector(final Grid<T> grid, final SerializableConsumer<Map<String, Boolean>> changeListener) {
        this.changeListener = Objects.requireNonNull(changeListener, "changeListener");
        // The grid is set before the checkbox listener is added, so this first refresh cannot
        // trigger applySelection.
        this.setGrid(grid);

        this.columnCheckboxes.setLabel("Columns");
        this.columnCheckboxes.addThemeVariants(CheckboxGroupVariant.LUMO_VERTICAL);
        this.columnCheckboxes.addValueChangeListener(e -> {
            // Only user-driven changes reach the grid; server-side setValue calls in refresh are
            // ignored.
            if (!this.updating && e.isFromClient()) {
                this.applySelection(e.getValue());
            }
        });

        this.resetButton.addClickListener(e -> reset());
        this.resetButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);

        this.getContent().addClassName("af-column-selector");
        this.getContent().getStyle().set("display", "flex").set("flex-direction", "column");
        this.getContent().add(this.columnCheckboxes, this.resetButton);
    }

    /**
     * Replaces the managed grid and clears defaults.
     *
     * @param grid replacement grid
     */
    public void setGrid(final Grid<T> grid) {
        this.grid = Objects.requireNonNull(grid, "grid must not be null");
        this.defaultVisibility.clear();
        this.refresh();
    }

    /** Refreshes checkbox choices to match current columns. */
    public void refresh() {
        final var columns = this.grid.getColumns();
        // Key defaults by the getter id, derived before any label logic so labels
        // can never influence persisted identity.
        for (var i = 0; i < columns.size(); i++) {
            // putIfAbsent keeps the first captured state. A column added later gets its default on
            // the first refresh that sees it.
            this.defaultVisibility.putIfAbsent(ColumnPreferences.columnId(columns.get(i), i), columns.get(i).isVisible());
        }

        this.updating = true;
        try {
            // Each column is rendered by its label and selected by reference, so two
            // columns may share a header text without tripping the checkbox group's
            // unique-value contract.
            this.columnCheckboxes.setItemLabelGenerator(
                    column -> ColumnPreferences.label(column, this.grid.getColumns().indexOf(column)));
            this.columnCheckboxes.setItems(columns);
            this.columnCheckboxes.setValue(this.visibleColumns());
            // Recomputed after setValue; the enabled provider uses this snapshot until the next
            // refresh.
            final var visible = this.visibleColumns();
            // The last visible column cannot be unchecked.
            this.columnCheckboxes.setItemEnabledProvider(column -> visible.size() != 1 || !visible.contains(column));
        } finally {
            this.updating = false;
        }
    }

    /**
     * Applies a persisted visibility map and refreshes selectable columns. A
     * preference that would hide every column is ignored.
     *
     * @param visibility persisted column identities and flags, or {@code null}
     */
    public void applyPreference(final Map<String, Boolean> visibility) {
        // With nothing stored, the grid keeps its current visibility.
        if (visibility == null || visibility.isEmpty()) {
            return;
        }
        // Refreshing first captures defaults before stored visibility changes any column. Without
        // this, reset would restore the persisted state instead of the original one.
        this.refresh();
        final var columns = this.grid.getColumns();
        var anyVisible = false;
        for (var i = 0; i < columns.size(); i++) {
            final var id = ColumnPreferences.columnId(columns.get(i), i);
            // Ids missing from the map count with their current visibility. A stored map that
            // would leave no column visible is dropped as a whole.
            anyVisible |= visibility.getOrDefault(id, columns.get(i).isVisible());
        }
        if (!anyVisible) {
            return;
        }
        for (var i = 0; i < columns.size(); i++) {
            final var visible = visibility.get(ColumnPreferences.columnId(columns.get(i), i));
            if (visible != null) {
                columns.get(i).setVisible(visible);
            }
        }
        this.refresh();
    }

    /**
     * Returns the current visibility map for every column, visible or hidden,
     * keyed by getter ids.
     *
     * @return ordered column visibility
     */
    public Map<String, Boolean> getVisibility() {
        final Map<String, Boolean> visibility = new LinkedHashMap<>();
        final var columns = this.grid.getColumns();
        for (var i = 0; i < columns.size(); i++) {
            visibility.put(ColumnPreferences.columnId(columns.get(i), i), columns.get(i).isVisible());
        }
        return visibility;
    }

    /** Restores captured default visibility and clears persistence. */
    public void reset() {
        final var columns = this.grid.getColumns();
        for (var i = 0; i < columns.size(); i++) {
            final var visible = this.defaultVisibility.get(ColumnPreferences.columnId(columns.get(i), i));
            // A column with no captured default becomes visible.
            columns.get(i).setVisible(visible == null || visible);
        }
        this.refresh();
        // null tells the listener to clear the stored preference rather than save one.
        this.changeListener.accept(null);
    }

    private void applySelection(final Set<Grid.Column<T>> selected) {
        // The client unchecked everything. Re-rendering restores the current checks, the grid is
        // left unchanged and the listener is not called.
        if (selected.isEmpty()) {
            this.refresh();
            return;
        }
        this.grid.getColumns().forEach(column -> column.setVisible(selected.contains(column)));
        this.refresh();
        // The listener gets the full map, hidden columns included, so a later decode can reproduce
        // this exact state.
        this.changeListener.accept(this.getVisibility());
    }

    private Set<Grid.Column<T>> visibleColumns() {
        final Set<Grid.Column<T>> visible = new LinkedHashSet<>();
        this.grid.getColumns().stream().filter(Component::isVisible).forEach(visible::add);
        return visible;
    }
}
