package com.torrenex.web.common.selector.treegrid;

import com.torrenex.agent.config.base.Bean;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.selector.Selector;
import com.torrenex.web.common.selector.SelectorModel;
import com.torrenex.web.common.selector.grid.AbstractSelector;
import com.vaadin.data.TreeData;
import com.vaadin.data.provider.DataProviderListener;
import com.vaadin.shared.ui.grid.DropLocation;
import com.vaadin.shared.ui.grid.DropMode;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Notification;
import com.vaadin.ui.components.grid.GridDragSource;
import com.vaadin.ui.components.grid.GridDropEvent;
import com.vaadin.ui.components.grid.GridDropTarget;
import com.vaadin.ui.components.grid.TreeGridDragSource;
import com.vaadin.ui.components.grid.TreeGridDropTarget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * AbstractSelector implementation that allows organizing the beans in a tree structure.
 *
 * @param <T>
 *           the bean type being displayed in each row
 * @param <M>
 *           the {@link SelectorModel} type on which this selector depends
 */
public abstract class TreeGridSelector<T extends Bean, M extends SelectorModel> extends AbstractSelector<T, M> {

	protected TreeGridSelector() {}

	/**
	 * Initializes the given object that represents a row in the grid.
	 *
	 * @param bean
	 *           the bean to initialize
	 */
	protected abstract void loadBean(T bean);

	/**
	 * Invoked when the given bean has been changed or moved in the grid
	 *
	 * @param bean
	 *           the bean that has been changed
	 */
	protected void onBeanChanged(T bean) {}

	@Override
	public void reload() {
		super.reload();
		// Each row is passed to loadBean only after the base class has filled the data table, so
		// subclasses see every item.
		for (Bean bean : getDataContainer().getItems()) {
			loadBean((T) bean);
		}
	}

	/**
	 * A bean added from outside, such as an imported or duplicated one, is initialized like a
	 * loaded row, so that it is placed in the tree.
	 */
	@Override
	public void addBean(T t) {
		super.addBean(t);
		loadBean(t);
		refreshAll();
	}

	/**
	 * Whether the row only groups other rows and is no bean of its own; such rows are left out of
	 * {@link #getBeanList()}, which is what is saved.
	 */
	protected boolean isTypeNode(T bean) {
		return false;
	}

	@Override
	public List<T> getBeanList() {
		List<T> beans = super.getBeanList();
		beans.removeIf(this::isTypeNode);
		return beans;
	}

	protected SelectableTreeGrid<T> createGrid() {
		SelectableTreeGrid<T> grid = new SelectableTreeGrid<>();
		setSelectorComponent(grid);
		configureGrid(grid);
		return grid;
	}

	/**
	 * Invoked by the default implementation of {@link #createGrid()} in order to configure the newly created grid
	 *
	 * @param grid
	 *           the newly created grid
	 */
	protected void configureGrid(SelectableTreeGrid<T> grid) {
		super.initGrid(grid);
		// Manual ordering would be undone by column re-sorting, so sorting is switched off unless
		// the subclass reports it as already disabled.
		if (allowManualOrdering() && !isSortingDisabled()) {
			UiUtils.disableSorting(grid);
		}
	}

	/**
	 * @return true if re-sorting of the grid is disabled
	 */
	protected boolean isSortingDisabled() {
		return false;
	}

	/**
	 * Removes the given item. Also removes any children recursively.
	 *
	 * @param item
	 *           the item to remove
	 */
	@Override
	protected void removeItem(Bean item) {
		// Children are removed depth-first before the item itself, so no subtree is left orphaned
		// in the tree data.
		final List<T> children = getTreeData().getChildren((T) item);
		if (children != null) {
			// The child list is copied first because each recursive removal changes the tree data
			// being iterated.
			Iterator iterator = new ArrayList(children).iterator();
			while (iterator.hasNext()) {
				Bean bean = (Bean) iterator.next();
				removeItem((T) bean);
			}
		}
		super.removeItem((T) item);
	}

	@Override
	public void onItemInserted(T newItem, Selector.SelectorAction o) {
		super.onItemInserted(newItem, o);
		// A root-level item is loaded here; an item that already has a parent is reported through
		// onBeanChanged instead.
		if (getTreeData().getParent(newItem) == null) {
			loadBean(newItem);
			((SelectableTreeGrid) getGrid()).expand(getTreeData().getParent(newItem));
		} else {
			onBeanChanged(newItem);
		}
	}

	protected TreeData<T> getTreeData() {
		return ((SelectableTreeGrid<T>) getGrid()).getHierarchicalDataProvider().getTreeData();
	}

	@Override
	public void onItemUpdated(Bean updatedItem) {
		super.onItemUpdated((T) updatedItem);
		loadBean((T) updatedItem);
		expandAncestors((T) updatedItem);
	}

	/**
	 * Expands all ancestors of the given item that are not expanded currently.
	 *
	 * @param item
	 *           the item to expand all ancestors for
	 */
	protected void expandAncestors(T item) {
		SelectableTreeGrid grid = (SelectableTreeGrid) getGrid();
		Bean parent = (Bean) grid.getHierarchicalDataProvider().getTreeData().getParent(item);
		// Recursion stops at the first expanded ancestor or at the root; ancestors are expanded
		// from the top down because the parent is expanded only after its own ancestors.
		if (parent != null && !grid.isExpanded(parent)) {
			expandAncestors((T) parent);
			grid.expand(parent);
		}
	}

	/**
	 * Moves the given bean to a new parent. The bean is appended to the current children of its parent, or becomes the first child if
	 * {@link #shouldBeFirstChild(Bean)} returns true for the given bean and {@link #isChildOrderingEnabled()} returns true.
	 *
	 * @param bean
	 *           the bean to reparent
	 * @param newParent
	 *           the new parent
	 */
	protected void reparentItem(T bean, T newParent) {
		final TreeData treeData = getTreeData();
		treeData.setParent(bean, newParent);
		// After setParent the bean is the last child, so moving it after the old first child and
		// then moving that child after it leaves the bean first. Example: with children A, B and
		// bean X, the order goes A, B, X, then A, X, B, then X, A, B.
		if (shouldBeFirstChild(bean) && isChildOrderingEnabled()) {
			final Collection children = treeData.getChildren(newParent);
			if (children != null && children.size() > 0) {
				final Bean topSibling = (Bean) children.iterator().next();
				treeData.moveAfterSibling(bean, topSibling);
				treeData.moveAfterSibling(topSibling, bean);
			}
		}

	}

	/**
	 * Whether a bean moved to a new parent goes before its new siblings; see {@link #reparentItem}.
	 */
	protected boolean shouldBeFirstChild(T bean) {
		return false;
	}

	/**
	 * Whether the order of the children matters, so that a moved bean may be put first.
	 */
	protected boolean isChildOrderingEnabled() {
		return false;
	}

	/**
	 * The rows are moved in the tree by drag and drop; see {@link #onDrop}.
	 */
	@Override
	protected boolean allowManualOrdering() {
		return true;
	}

	@Override
	@NotNull
	protected DropMode getDropMode() {
		return DropMode.ON_TOP_OR_BETWEEN;
	}

	@NotNull
	protected GridDropTarget<T> createDropTarget(SelectableTreeGrid<T> grid, DropMode dropMode) {
		return new TreeGridDropTarget<T>(grid, dropMode);
	}

	@NotNull
	protected GridDragSource<T> createDragSource(SelectableTreeGrid<T> grid) {
		return new TreeGridDragSource<T>(grid);
	}

	/**
	 * Re-arranges the given item within the tree according to the drop location.
	 *
	 * @param bean
	 *           the bean to be moved
	 * @param dropEvent
	 *           the drop event
	 */
	@Override
	protected void onDrop(Bean bean, GridDropEvent dropEvent) {

		((GridDropEvent<T>) dropEvent).getDropTargetRow().ifPresent(dropTarget -> {
			final TreeData treeData = getTreeData();
			// The location is adjusted before the parent is resolved, because ABOVE and BELOW
			// resolve to the target's parent while ON_TOP resolves to the target itself.
			DropLocation location = adjustDropLocation(dropEvent.getDropLocation(), (T) bean, dropTarget);

			T dropTargetParent = resolveDropParent(dropTarget, location);

			// A drop between rows next to a container row is redirected into that container: it
			// becomes ON_TOP when the container is empty, otherwise the container's first child
			// becomes the reference row. dropTargetParent is recomputed for the new location.
			if (canAcceptChildren(dropTarget) && (location == DropLocation.BELOW || location == DropLocation.ABOVE)) {
				final List children = new ArrayList(treeData.getChildren(dropTarget));
				if (children.size() == 0) {
					location = DropLocation.ON_TOP;
				} else {
					dropTarget = (T) children.get(0);
				}
				dropTargetParent = resolveDropParent(dropTarget, location);
			}

			// Every ancestor of the new parent is checked, so a bean can never be dropped into its
			// own subtree.
			if (!isValidDropTarget((T) bean, dropTargetParent)) {
				return;
			}

			switch (location) {
			case ON_TOP:
				treeData.setParent(bean, dropTargetParent);
				expandAncestors((T) bean);
				break;
			case BELOW:
			case ABOVE:
				if (dropTargetParent == null
						&& !allowsRootDrop()) {
					Notification.show("Cannot move a " + getItemName(false) + " to the root level");
					return;
				}
				treeData.setParent(bean, dropTargetParent);
				// ABOVE is turned into "after the previous sibling"; for the first child this
				// gives null, which moveAfterSibling takes as "move to the first position".
				if (location != DropLocation.BELOW) {
					dropTarget = getPreviousSibling(dropTarget);
				}
				treeData.moveAfterSibling(bean, dropTarget);
				break;
			}

			// Both hooks run only after a completed move; the early returns skip them.
			afterDrop((T) bean, dropTargetParent);
			onBeanChanged((T) bean);
		});

	}

	/**
	 * Retrieves the actual drop target. If the row was dropped not on but above or below its target row, the parent of the target row is
	 * returned.
	 *
	 * @param actualTarget
	 *           the actual row that was dropped
	 * @return the returned drop target for {@link GridDropEvent#getDropTargetRow()}
	 */
	private T resolveDropParent(T actualTarget, DropLocation dropLocation) {
		// ABOVE and BELOW place the bean beside the target, so the new parent is the target's
		// parent, which is null for a root row.
		if (dropLocation == DropLocation.ABOVE || dropLocation == DropLocation.BELOW) {
			return getTreeData().getParent(actualTarget);
		} else {
			return actualTarget;
		}
	}

	/**
	 * Returns the previous sibling of the given bean or null if none exists
	 */
	private T getPreviousSibling(T bean) {
		final Bean parent = (Bean) getTreeData().getParent(bean);
		final List children = getTreeData().getChildren((T) parent);
		final int index = children.indexOf(bean);
		// The parent may be null for a root row, in which case the root items are used as the
		// siblings.
		if (index == 0) {
			return null;
		} else {
			return (T) children.get(index - 1);
		}
	}

	/**
	 * Allows adjusting the drop location when the given item is dropped on the given drop target.
	 *
	 * @param dropLocation
	 *           the current drop location as retrieved from the drop event
	 * @param dragged
	 *           the bean being dragged
	 * @param dropTarget
	 *           the bean on which the item is dropped
	 * @return the adjusted drop location. This can for example be used to prevent a drop {@link DropLocation#ON_TOP} a given target row
	 */
	protected DropLocation adjustDropLocation(DropLocation dropLocation, T dragged, T dropTarget) {
		return dropLocation;
	}

	/**
	 * Returning false rejects ABOVE and BELOW drops whose resulting parent is the root; ON_TOP
	 * drops are not affected.
	 */
	protected boolean allowsRootDrop() {
		return true;
	}

	/**
	 * Invoked after the given bean has been dropped. This method can be overridden to perform any actions on the updated model.
	 *
	 * @param dragged
	 *           the dragged bean.
	 * @param dropTarget
	 *           the new parent
	 */
	protected void afterDrop(T dragged, T dropTarget) {}

	/**
	 * Returns if the given bean can accept dropped items on top
	 *
	 * @param dropTarget
	 *           the bean on which the item was dropped
	 * @return true if the bean can accept children, false otherwise
	 */
	protected boolean canAcceptChildren(T dropTarget) {
		return false;
	}

	/**
	 * determines if the target is a valid target for the move.
	 *
	 * @param dragged
	 *           the bean being moved
	 * @param target
	 *           the new parent of the bean
	 * @return true if the move should occur or false to immediately return the dropped item to its original source.
	 */
	private boolean isValidDropTarget(T dragged, T target) {
		while (target != null) {
			if (!isValidMove(dragged, target)) {
				return false;
			}
			target = getTreeData().getParent(target);
		}
		return true;
	}

	/**
	 * Allows preventing a drop. This will be called with the dragged item for its new parent and all further ancestors until the method
	 * returns false.
	 */
	protected boolean isValidMove(T dragged, T target) {
		// Identity comparison is used; the caller reaches this case when the bean is dropped onto
		// itself or onto one of its descendants.
		if (dragged == target) {
			Notification.show("Cannot move a " + getItemName(false) + " into itself");
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void addDataListener(DataProviderListener listener) {
		// Listeners are registered on the data table instead of on this selector.
		getDataContainer().addDataProviderListener(listener);
	}

	@Override
	protected void initGrid(Grid grid) {
		// Grid initialization is routed through configureGrid, so subclass overrides of
		// configureGrid also apply here.
		configureGrid((SelectableTreeGrid) grid);
	}

	@Override
	@NotNull
	protected GridDragSource createDragSource(Grid grid) {
		return createDragSource((SelectableTreeGrid) grid);
	}

	@Override
	@NotNull
	protected GridDropTarget createDropTarget(Grid grid, DropMode dropMode) {
		return createDropTarget((SelectableTreeGrid) grid, dropMode);
	}

	@Override
	protected Component createContent() {
		return createGrid();
	}
}
