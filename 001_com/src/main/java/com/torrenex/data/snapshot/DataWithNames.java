/*
 * Keeps an id-to-name cache for data whose records refer to names by int id. Subclasses expose
 * their ids through getIdIterator, addNames walks those ids and fills the cache from a
 * NameProvider, and records then resolve names with getNameForId. An id has no name held until
 * addNames or setNameForId has covered it.
 */
package com.torrenex.data.snapshot;

import com.torrenex.agent.base.util.collections.primitive.Cache;
import com.torrenex.agent.base.util.collections.primitive.HashIdMap;
import com.torrenex.agent.base.util.collections.primitive.IntIterator;

import java.sql.SQLException;
import java.util.Iterator;

public abstract class DataWithNames implements StorableData, Cloneable {
	public static interface NameProvider {
		String getName(int id) throws SQLException;
	}
	
	private Cache<String> names = new HashIdMap<String>();
	
	protected String getNameForId(int id) {
		return names.get(id);
	}
	
	public  String setNameForId(int id, String name) {
		return names.put(id, name);
	}
	
	/**
	 * Asks the provider for one name per id, in iteration order; if the provider throws, the loop
	 * stops and names already put stay cached.
	 */
	public void addNames(NameProvider nameProvider) throws SQLException {
		IntIterator it = getIdIterator();
		while (it.hasNext()) {
			int id = it.next();
			names.put(id, nameProvider.getName(id));
		}
	}

	public abstract IdIterator getIdIterator();
	
	/**
	 * Turns an element iterator into ints by passing each element through getId; removal is not
	 * supported.
	 */
	public abstract static class IdIterator<T> implements IntIterator {
		private Iterator<T> iterator;
		protected abstract int getId(T element);
		
		public IdIterator(Iterator<T> iterator) {
			super();
			this.iterator = iterator;
		}

		@Override
		public boolean hasNext() {
			return iterator.hasNext();
		}

		@Override
		public int next() {
			return getId(iterator.next());
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}	
	}
}
