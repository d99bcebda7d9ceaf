/*
 * Keeps the items in an ArrayList that getItems returns directly, so any change shows in later
 * fetches.
 */
package com.torrenex.web.common.containers;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class InMemoryListProvider<T> extends AbstractInMemoryProvider<T> implements DataContainer<T> {

  private List<T> items = new ArrayList<>();

  @Override
  public List<T> getItems() {
    return items;
  }

  @Override
  public void removeItem(T item) {
    items.remove(item);
  }

  @Override
  public void addItem(T item) throws UnsupportedOperationException {
    items.add(item);
  }
  
  @Override
  @Nullable
  public T findItem(T item) {
    return items.stream()
        .filter(t -> t.equals(item))
        .findFirst()
        .orElse(null);
  }

  @Override
  public void clear() {
    items.clear();
  }

  @Override
  public boolean contains(T item) {
    return items.contains(item);
  }

  @Override
  public void addFirst(T item) {
    items.add(0, item);
  }

  public void insertAfter(T item, T toInsert) {
    int index = items.indexOf(item);
    if (index < 0) {
      addItem(toInsert);
    } else {
      items.add(index + 1, toInsert);
    }
  }

  public void insertBefore(T item, T toInsert) {
    int index = items.indexOf(item);
    // A missing reference item (index -1) and the first position (index 0) both go through
    // addFirst. A missing reference therefore puts the item at the front, whereas insertAfter
    // appends it at the end.
    if (index <= 0) {
      addFirst(toInsert);
    } else {
      items.add(index, toInsert);
    }
  }

  public int count() {
    return items.size();
  }
}
