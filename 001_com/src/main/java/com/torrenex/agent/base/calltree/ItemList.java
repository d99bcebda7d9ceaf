/*
 * Collects probe events in arrival order in an ArrayList and hands them out through an iterator
 * that refuses removal. copy returns a new empty ItemList, not a list holding these items.
 */
package com.torrenex.agent.base.calltree;

import com.torrenex.agent.base.event.BaseProbeEvent;

import java.util.ArrayList;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public class ItemList extends SampleCollector {
	private final ArrayList<BaseProbeEvent> items = new ArrayList<>();

	@Override
	public void collect(BaseProbeEvent item) {
		items.add(item);
	}

	@NotNull
	public Iterator<BaseProbeEvent> iterator() {
		return new ItemIterator(items.iterator());
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public SampleCollector copy() {
		return new ItemList();
	}

	/**
	 * Raw Iterator wrapper whose next delegates to nextItem, so callers can read typed events
	 * without casting.
	 */
	private static class ItemIterator implements Iterator {
		private Iterator<BaseProbeEvent> delegate;

		protected ItemIterator(Iterator<BaseProbeEvent> delegate) {
			this.delegate = delegate;
		}

		public boolean hasNext() {
			return delegate.hasNext();
		}

		public BaseProbeEvent nextItem() {
			return delegate.next();
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

		public Object next() {
			return nextItem();
		}
	}
}
