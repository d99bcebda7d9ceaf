/*
 * Links a source selector to named, saved sets of its items. The constructor registers add and
 * save toolbar actions on the source selector and keeps their enabled state in step with its data.
 * Opening either dialog creates a fresh SetSelector, which containsSet and saveSet then work on.
 * saveSet converts the source items into a new set, and loadSet converts a set's items back and
 * adds them to the source.
 */
package com.torrenex.web.common.selector.sets;

import com.google.common.base.Converter;
import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.agent.config.base.Bean;
import com.torrenex.data.config.sets.AbstractSet;
import com.torrenex.util.BeanChangeSet;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.selector.Selector;
import com.torrenex.web.common.toolbarkit.ToolbarAction;
import com.vaadin.data.provider.DataProviderListener;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class SetSupport<T extends AbstractXmlBean, S extends AbstractSet<T>, I extends Bean> {
  private Selector<I> selector;
  /**
   * Converts source items to stored set items; its reverse turns them back when a set is loaded.
   */
  private Converter<I,T> converter;
  /**
   * Null until showAddDialog or showSaveDialog runs, and replaced on each call.
   */
  private SetSelector<S> setSelector;
  private AddSetAction addAction;
  private SaveSetAction saveAction;

  protected SetSupport(Selector<I> selector1, Converter<I, T> converter) {
    super();
    selector = selector1;
    this.converter = converter;
    registerAction(addAction = new AddSetAction(this));
    registerAction(saveAction = new SaveSetAction(this));
    // Re-evaluates the actions whenever the source's data changes, and once now to set the initial
    // state.
    selector1.addDataListener((DataProviderListener<I> & Serializable)e -> updateActions(selector1));
    updateActions(selector1);
  }

  public abstract Class<S> getSetClass();

  public abstract String getItemName(boolean plural);

  public abstract String getLabel();

  public abstract String getPluralLabel();

  public abstract Collection<? extends S> loadSets() throws RemoteException;
  
  protected abstract S createSet(String name, Collection<T> items);

  public void saveChanges(BeanChangeSet<S> changes) throws RemoteException {
    getApplication().getRemoteService().saveConfigs(changes);
  }
  
  public AddSetAction getAddAction() {
    return addAction;
  }
  
  public SaveSetAction getSaveAction() {
    return saveAction;
  }
  
  public Selector<I> getSelectorSource() {
    return selector;
  }
  
  public SetSelector<S> getSetSelector() {
    return setSelector;
  }

  public void showAddDialog() {
    setSelector = new SetSelector<S>(this, true);
    new AddSetDialog<>(this).open();
  }
  
  public void showSaveDialog() {
    setSelector = new SetSelector<S>(this, false);
    new SaveSetDialog<>(this).open();
  }
  
  public boolean containsSet(String name) {
    // Matches on each set's toString, not on getName.
    for (S set : setSelector.getBeanList()) {
      if (set.toString().equals(name)) {
        return true;
      }
    }
    return false;
  }
  
  public void saveSet(String name) {
    // Loops over a copy so that deleting sets with the same name does not disturb the iteration;
    // every matching set is removed before the new one is added.
    for (S set : new ArrayList<>(setSelector.getBeanList())) {
      if (set.toString().equals(name)) {
        setSelector.deleteBean(set);
      }
    }
    List<T> copy = new ArrayList<>();
    for (I item : selector.getAllBeans()) {
      copy.add(converter.convert(item));
    }
    S set = createSet(name, copy);
    setSelector.addBean(set);
    setSelector.save();
  }
  
  protected TorrenexApplication getApplication() {
    return TorrenexApplication.getInstance();
  }

  public void loadSet(S set) {
    if (set != null) {
      for (T item : set.getItems()) {
        // Items are appended to the source and do not replace what it already holds.
        item.resetModified();
        saveItem(item);
      }
    }
  }
  
  protected void saveItem(T item) {
    selector.addBean(converter.reverse().convert(item));
  }
  
  private void registerAction(ToolbarAction action) {
    selector.registerAction(action);
  }

  private void updateActions(Selector<I> selector) {
    boolean loggedIn = getApplication().isLoggedIn();
    addAction.setEnabled(loggedIn);
    // Saving needs at least one source item; for example, an empty source keeps Save disabled even
    // when the user is logged in.
    saveAction.setEnabled(loggedIn && (selector.getBeanList().size() > 0));
  }
}
