/*
 * Tracks whether a bean has changed. Each instance registers itself as the first change listener,
 * so when fireBeanChanged finds a real difference it notifies every listener, and its own
 * beanChanged sets the modified flag. The overloads for boolean and int compare with != before
 * firing. The Object overload treats two nulls as equal, checks reference identity next and only
 * then calls equals. The listener list and the flag are transient, so readObject rebuilds the list
 * after deserialization, and modified comes back false.
 */
package com.torrenex.agent.config.base;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractBean implements Bean, BeanChangeListener, Serializable {

	private transient List<BeanChangeListener> beanChangeListeners;
	private transient boolean modified = false;

	protected AbstractBean() {
		init();
	}

	private void init() {
		beanChangeListeners = new ArrayList<BeanChangeListener>(2);
		// Self-registration is what makes any fired change set modified; removing this instance as
		// a listener stops that.
		beanChangeListeners.add(this);
	}

	@Override
	public void addBeanChangeListener(final BeanChangeListener beanChangeListener) {
		this.beanChangeListeners.add(beanChangeListener);
	}

	@Override
	public void removeBeanChangeListener(final BeanChangeListener beanChangeListener) {
		this.beanChangeListeners.remove(beanChangeListener);
	}

	protected void fireBeanChanged(final @Nullable Object oldValue, final @Nullable Object newValue) {
		// Exactly one side null counts as a change, for example null to "x"; this check also keeps
		// the equals call below from running on a null oldValue.
		if (oldValue == null && newValue != null || oldValue != null && newValue == null) {
			fireBeanChanged();
		} else if (oldValue != newValue && !oldValue.equals(newValue)) {
			fireBeanChanged();
		}
	}

	protected void fireBeanChanged() {
		for (final BeanChangeListener beanChangeListener : this.beanChangeListeners) {
			beanChangeListener.beanChanged();
		}
	}

	protected void fireBeanChanged(final boolean oldValue, final boolean newValue) {
		if (oldValue != newValue) {
			fireBeanChanged();
		}
	}

	protected void fireBeanChanged(final int oldValue, final int newValue) {
		if (oldValue != newValue) {
			fireBeanChanged();
		}
	}

	private void readObject(final ObjectInputStream inputStream) throws IOException, ClassNotFoundException {
		inputStream.defaultReadObject();
		// Without this the transient listener list would be null after deserialization, and the
		// first fire or add would throw.
		init();
	}

	@Override
	public boolean isModified() {
		return this.modified;
	}

	@Override
	public void resetModified() {
		this.modified = false;
	}

	@Override
	public void modified() {
		this.modified = true;
	}

	@Override
	public void beanChanged() {
		modified();
	}
}
