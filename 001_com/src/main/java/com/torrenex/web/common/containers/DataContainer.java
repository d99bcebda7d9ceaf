/*
 * A Vaadin data provider whose items form a mutable list that callers can add to, search and
 * clear.
 */
package com.torrenex.web.common.containers;

import com.vaadin.data.provider.DataProvider;

import java.util.List;

public interface DataContainer<T> extends DataProvider<T, Void> {

  List<T> getItems();

  void removeItem(T t);

  void addItem(T t);

  T findItem(T t);

  void clear();

  boolean contains(T t);

  void addFirst(T t);
}
