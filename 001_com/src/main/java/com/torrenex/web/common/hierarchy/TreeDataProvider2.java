/*
 * Serves an in-memory tree of HierarchyItem nodes to Vaadin hierarchical components, starting from
 * a replaceable FilterCriteria root. Children are read straight off the parent item, or off the
 * root for top-level queries. They are cast to the item type, sorted through a chain of
 * comparators, then paged by the query's offset and limit. Both setRoot and reload trigger a full
 * refresh.
 */
package com.torrenex.web.common.hierarchy;

import com.torrenex.web.common.containers.StatisticsUtil;
import com.vaadin.data.provider.AbstractHierarchicalDataProvider;
import com.vaadin.data.provider.HierarchicalQuery;

import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public class TreeDataProvider2<T extends HierarchyItem> extends AbstractHierarchicalDataProvider<T, Void> {
	/**
	 * An empty criteria tied to this provider until setRoot replaces it.
	 */
	private FilterCriteria root = new FilterCriteria(this);
	private Comparator<T> sortOrder = null;
	private Comparator<T> extraComparator = null;
	// Sortable items are ordered by their sort index, all others compare as equal
	private Comparator<T> defaultComparator = (first, second) -> {
		if (first instanceof SortableItem && second instanceof SortableItem) {
			return ((SortableItem) first).getSortIndex() - ((SortableItem) second).getSortIndex();
		} else if (first instanceof SortableItem) {
			// When only one side is sortable, its index is compared against zero. First with index
			// 3 against a plain item gives 3, placing it after; index -2 gives -2, placing it
			// before.
			return ((SortableItem) first).getSortIndex();
		} else if (second instanceof SortableItem) {
			return -((SortableItem) second).getSortIndex();
		}
		return 0;
	};
	/**
	 * nextId hands out values starting at 1, increasing by one per call.
	 */
	private int idCounter = 1;
	private Class<T> itemType;

	public TreeDataProvider2(Class<T> itemType) {
		this.itemType = itemType;
	}

	public Class<T> getItemType() {
		return itemType;
	}

	public int nextId() {
		return idCounter++;
	}

	public void setSortOrder(Comparator<T> sortOrder) {
		this.sortOrder = sortOrder;
	}

	public void setExtraComparator(Comparator<T> comparator) {
		this.extraComparator = comparator;
	}

	@Override
	public int getChildCount(HierarchicalQuery<T, Void> query) {
		return resolveParent(query).childCount();
	}

	@Override
	public Stream<T> fetchChildren(HierarchicalQuery<T, Void> query) {
		// Sorting happens before skip and limit, so each page is a slice of the fully sorted child
		// list.
		return sortedStream(resolveParent(query).getChildren(), query).skip(query.getOffset()).limit(query.getLimit());
	}

	public boolean isMatching(T item) {
		return item.matchesFilter();
	}

	@Override
	public boolean isInMemory() {
		return true;
	}

	public void setRoot(FilterCriteria root) {
		this.root = root;
		refreshAll();
	}

	public FilterCriteria getRoot() {
		return root;
	}

	public void reload() {
		refreshAll();
	}

	@SuppressWarnings("unchecked")
	public T findById(int id) {
		// The visitor yields an item only when its handle equals id, and null otherwise.
		return root.findValue(itemType, new HierarchyItem.ValueTreeVisitor<T, T>() {
			@Override
			public T visit(T item) {
				if (item.getHandle() == id) {
					return item;
				}
				return null;
			}
		});
	}

	private HierarchyItem resolveParent(HierarchicalQuery<T, Void> query) {
		HierarchyItem parent = query.getParent();
		// A null parent marks a top-level query, which is answered from the root.
		if (parent != null) {
			return parent;
		} else {
			return root;
		}
	}

	private Stream<T> sortedStream(List<HierarchyItem> list, HierarchicalQuery<T, Void> query) {
		// Sort index comes first, then sortOrder, then the query's in-memory sorting, then
		// extraComparator; each later one only breaks ties.
		Comparator<T> comparator = combineComparators(defaultComparator, sortOrder, query.getInMemorySorting(),
				extraComparator);
		return list.stream().map(itemType::cast).sorted(comparator);
	}

	@SafeVarargs
	private @NotNull final Comparator<T> combineComparators(@NotNull Comparator<T> comparator,
			Comparator<T>... comparators) {
		Comparator<T> combined = comparator;
		for (Comparator<T> next : comparators) {
			// Unset comparators are skipped, so they add no tie-breaking.
			if (next != null) {
				combined = combined.thenComparing(next);
			}
		}
		return combined;
	}

	protected long sumLongs(List<HierarchyItem> list, Function<T, Long> function) {
		return StatisticsUtil.sumLongs(list, itemType, function);
	}

	@Override
	public boolean hasChildren(T item) {
		// Expandability follows matchesFilter alone, not whether the item actually has children.
		return isMatching(item);
	}
}
