/*
 * Base for the rows of the sampled call tree. Each row holds a time and a sample count. Rows get
 * their time from the constructor, and summary rows can add children into their totals through
 * accumulate. The owner must be a SampleTimeTracker, whose total time scales each row's horizontal
 * bar.
 */
package com.torrenex.web.views.data.calltree;

import com.torrenex.vaadin.shared.HorizontalBarState;
import com.torrenex.web.common.containers.HtmlUtils;
import com.torrenex.web.common.hierarchy.TreeItemActions;
import com.torrenex.web.common.hierarchy.HierarchyItem;
import com.torrenex.web.common.hierarchy.TreeDataProvider2;
import com.torrenex.web.views.data.sample.SampleTimeTracker;
import com.torrenex.web.views.widgets.NumberFormatter;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractSampleTreeItem extends HierarchyItem implements TreeItemActions {

    private long time;

    /**
     * Starts at zero and grows only through accumulate, so leaf rows that don't override
     * getSamples report 0.
     */
    private long samples;

    protected AbstractSampleTreeItem(long time) {
        this.time = time;
    }

    @Override
    protected boolean isDefaultExpanded() {
        return false;
    }

    /**
     * Adds the child's getTime and getSamples, so an override of getSamples in the child is what
     * gets summed.
     */
    public void accumulate(AbstractSampleTreeItem child) {
        this.time += child.getTime();
        this.samples += child.getSamples();
    }

    /**
     * Resets both totals so a copied summary row can re-sum only the children added to it.
     */
    protected void clearTotals() {
        time = 0;
        samples = 0;
    }

    public long getTime() {
        return time;
    }

    public long getSamples() {
        return samples;
    }

    @NotNull
    public String getHtmlLabel() {
    	return HtmlUtils.cellHtmlWithActions(getName(), false, this);
    }

    @NotNull
    public HorizontalBarState getBarState() {
        // The fraction is this row's time over the tree total: 250 of 1000 gives 0.25; a total of
        // 0 gives 0 instead of dividing by zero.
        long backTraceTotal = getSampleTree().getTime();
        HorizontalBarState state = new HorizontalBarState();
        state.label = NumberFormatter.formatDuration(time);
        state.fraction = backTraceTotal > 0 ? 1f * time  / backTraceTotal : 0;
        return state;
    }

    @Override
    public TreeDataProvider2 getOwner() {
        return (getSampleTree());
    }

    @Override
    public void addTreeItemActions(StringBuilder html) {
        // no actions
    }

    public SampleTimeTracker getSampleTree() {
    	// Casts the owner, so this row must belong to a SampleTimeTracker or a ClassCastException
    	// follows.
    	return (SampleTimeTracker) super.getOwner();
    }

    @Override
    public String toString() {
        return "SampleTreeItem{" + 
                getName() + 
                ", time=" + time + 
                '}';
    }

}
