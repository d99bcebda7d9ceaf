/*
 * Serves the flat list from getItems as a Vaadin hierarchical data provider in which every item
 * sits at the top level. Queries with a parent get a child count of 0, and hasChildren is false
 * for every item. fetch applies the query's in-memory comparator before offset and limit.
 */
package com.torrenex.web.common.containers;

import com.vaadin.data.provider.AbstractDataProvider;
import com.vaadin.data.provider.HierarchicalDataProvider;
import com.vaadin.data.provider.HierarchicalQuery;
import com.vaadin.data.provider.Query;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

public abstract class AbstractInMemoryProvider<T> extends AbstractDataProvider<T, Void> implements HierarchicalDataProvider<T, Void> {

  @Override
  public boolean isInMemory() {
    return true;
  }

  @Override
  public int size(Query<T, Void> query) {
    return getItems().size();
  }

  @Override
  public Stream<T> fetch(Query<T, Void> query) {
    // Sorting comes first so that offset and limit page through the sorted order. For example,
    // offset 10 with limit 5 yields sorted items 10 to 14.
    return fetchSorted(query).skip(query.getOffset()).limit(query.getLimit());
  }

  public Stream<T> fetchSorted(Query<T, Void> query) {
    Stream<T> stream = getItems().stream();
    Comparator<T> sort = query.getInMemorySorting();
    return sort == null ? stream : stream.sorted(sort);
  }

  protected abstract List<T> getItems();

  @Override
  public int getChildCount(HierarchicalQuery<T, Void> query) {
     if (query.getParent() == null) {
       return size(query);
     } else {
       return 0;
     }
  }

  @Override
  public Stream<T> fetchChildren(HierarchicalQuery<T, Void> query) {
     if (query.getParent() == null) {
       return fetch(query);
     } else {
       return null;
     }
  }

  @Override
  public boolean hasChildren(T item) {
    return false;
  }
}
