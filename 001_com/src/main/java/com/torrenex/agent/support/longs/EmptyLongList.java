/*
 * A list of length zero with a shared instance EMPTY; since size() is 0, iteration never calls
 * get, and a direct get or set throws IndexOutOfBoundsException.
 */
package com.torrenex.agent.support.longs;

public class EmptyLongList extends AbstractLongList {

	public static final EmptyLongList EMPTY = new EmptyLongList();

	@Override
	public long get(int index) {
		throw new IndexOutOfBoundsException();
	}

	@Override
	public long set(int index, long k) {
		throw new IndexOutOfBoundsException();
	}

	@Override
	public int size() {
		return 0;
	}

}
