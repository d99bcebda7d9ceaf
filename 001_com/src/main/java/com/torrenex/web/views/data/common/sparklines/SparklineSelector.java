/*
 * Shows the telemetry types chosen in the parent dialog as a one-column grid that supports
 * removing entries but not adding or editing them in place; new entries arrive through
 * addSparkline. loadItems builds one wrapper per type selected in the dialog's source, and the
 * item name used in every caption also comes from that source. saveItems stores nothing, so
 * changes reach the dialog through fireChanged, which marks it modified. Removing rows also
 * refreshes the dialog's tree.
 */
package com.torrenex.web.views.data.common.sparklines;

import com.welneria.framework.events.StringUtil;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.web.common.selector.actions.DeleteAction;
import com.torrenex.web.common.selector.grid.DefaultSelector;
import com.torrenex.web.common.selector.grid.SelectorGrid;
import com.torrenex.web.common.widgets.IconSet;
import com.vaadin.ui.Grid;
import com.vaadin.ui.VerticalLayout;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class SparklineSelector extends DefaultSelector<SparklineWrapper> {

    public static final String SPARKLINE_SELECTOR_ID = "sparklineSelector";

    private SparklineSelectDialog parent;

    public SparklineSelector(SparklineSelectDialog parent) {
        // parent must be set before initSelector, because loadItems, getItemName and createActions
        // all read it and may be reached during initialisation.
        this.parent = parent;

        initSelector();
    }

    @Override
    protected Grid.Column<SparklineWrapper, ?> getSortColumn() {
        return null;
    }

    @Override
    public String getSelectorId() {
        return SPARKLINE_SELECTOR_ID;
    }

    @Override
    protected Collection<? extends SparklineWrapper> loadItems() throws RemoteException {
        List<SparklineWrapper> sparklines = new ArrayList<>();
        // One wrapper per selected type, in the order the source returns them; an empty selection
        // yields an empty grid.
        for (TelemetryType type : parent.getSource().getSelected()) {
            sparklines.add(new SparklineWrapper(type));
        }

        return sparklines;
    }

    @Override
    protected void saveItems(List<SparklineWrapper> list) throws RemoteException {

    }

    @Override
    public Class<SparklineWrapper> getItemClass() {
        return SparklineWrapper.class;
    }

    @Override
    public String getItemName(boolean plural) {
        return parent.getSource().getTypeName(plural);
    }

    @Override
    protected boolean isSortable() {
        return true;
    }

    /**
     * Sparklines are added from the dialog's tree through addSparkline.
     */
    @Override
    protected boolean isAddSupported() {
        return false;
    }

    @Override
    protected boolean isEditSupported() {
        return false;

    }

    @Override
    protected void createActions() {
        super.createActions();

        // The inherited delete action is kept but relabelled and given a different icon, with a
        // caption built from the capitalized singular item name.
        DeleteAction removeButton = getDeleteAction();

        removeButton.setCaption("Remove " + StringUtil.capitalize(getItemName(false)));
        removeButton.setIcon(IconSet.ARROW_UP);
    }

    /**
     * The single name column carries the type name in its caption.
     */
    @Override
    protected void configureGrid(SelectorGrid<SparklineWrapper> grid) {
        super.configureGrid(grid);

        // Expand ratio 1 lets this single column take the grid's remaining width.
        grid.addColumn(SparklineWrapper::getName).setCaption(StringUtil.capitalize(getItemName(false)) + " Name").setExpandRatio(1);
    }

    @Override
    protected void decorateTop(VerticalLayout component) {
        super.decorateTop(component);
        // The cast reaches SelectorGrid-specific sizing; the grid gets a fixed height of 25ex and
        // a caption built from the plural item name.
        component.setMargin(false);

        ((SelectorGrid<SparklineWrapper>) getGrid()).setHeight("25ex");

        ((SelectorGrid<SparklineWrapper>) getGrid()).setCaption("Displayed " + getItemName(true) + ":");
    }

    protected boolean isFilterable() {
        return false;
    }

    @Override
    protected void performDelete(Set<SparklineWrapper> items) {
        super.performDelete(items);
        // The dialog's tree re-reads its items after rows are removed here.
        parent.getSelectTree().getDataProvider().refreshAll();
    }

    public void addSparkline(SparklineWrapper sparkline) {
        // Calls super.addBean, not addBean, because the addBean override below delegates back to
        // this method and would recurse without end.
        super.addBean(sparkline);
        SelectorGrid<SparklineWrapper> grid = (SelectorGrid<SparklineWrapper>) getGrid();
        grid.selectExclusively(sparkline);
        // Scrolls to the last row index, where the appended item is expected; with 5 rows this is
        // index 4.
        grid.scrollTo(grid.getSelectorDataProvider().count()-1);
    }

    @Override
    public void fireChanged() {
        super.fireChanged();

        // Every change reported by the selector marks the dialog as modified.
        parent.setModified(true);
    }

    @Override
    public void addBean(SparklineWrapper entity) {
        // Routes generic adds through addSparkline, so each added item is also selected and
        // scrolled into view.
        addSparkline(entity);
    }

}
