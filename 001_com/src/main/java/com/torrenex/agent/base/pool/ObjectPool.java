package com.torrenex.agent.base.pool;

import com.zendeno.annotations.KeepNames;

/**
 * Stack based ObjectPool. Elements are created on demand and reused after they have been popped.
 *
 * Remark: This class is not synchronized and will not shrink automatically.
 */
@KeepNames
public abstract class ObjectPool<E extends Poolable> {

	/** The array buffer into which the components of the pool are stored. */
	private Object[] elementData;

	/** The size of the pool. */
	private int size;

	/** Default initial capacity. */
	private static final int DEFAULT_CAPACITY = 3;

	/**
	 * Constructs an empty pool with an initial capacity of three.
	 */
	public ObjectPool() {
		elementData = new Object[DEFAULT_CAPACITY];
	}

	/**
	 * Returns a new element to be pushed onto the stack.
	 * Must be implemented by subclasses.
	 *
	 * @return a new element
	 */
	public abstract E create();

	/**
	 * Pushes an item onto the top of this stack, reusing a previously created element if there is one.
	 *
	 * @return the element pushed on the stack
	 */
	protected E getPushed() {
		// Grow first so the slot at index size exists before it is read.
		ensureCapacity(size + 1);
		// Slots above size keep elements popped earlier, so a push reuses them instead of
		// allocating; a popped element stays owned by the pool and is overwritten by the next
		// push.
		Poolable e = (Poolable) elementData[size];
		if (e == null) {
			e = create();
			elementData[size] = e;
		}
		size++;
		return (E) e;
	}

	/**
	 * Removes the object at the top of this stack and returns that object as the value of this function.
	 *
	 * @return the object at the top of this stack, or <code>null</code> if empty
	 */
	public E pop() {
		if (size == 0) {
			return null;
		}
		// The slot is not nulled, which is what allows getPushed to reuse the element.
		return (E) elementData[--size];
	}

	/**
	 * Returns the object at the top of this stack without removing it from the stack.
	 *
	 * @return the object at the top of this stack, or <code>null</code> if empty
	 */
	public E peek() {
		if (size == 0) {
			return null;
		}
		return (E) elementData[size - 1];
	}

	/**
	 * Increases the capacity to ensure {@code minCapacity} capacity.
	 */
	private void ensureCapacity(int minCapacity) {
		// Comparing by subtraction keeps the test correct even if minCapacity has wrapped past
		// Integer.MAX_VALUE.
		if (minCapacity - elementData.length > 0) { /* overflow-conscious code */
			int oldCapacity = elementData.length;
			// Grows by half: 3 becomes 4, 4 becomes 6, 6 becomes 9.
			int newCapacity = oldCapacity + (oldCapacity >> 1);
			// Falls back to minCapacity when the half-step is too small or overflowed.
			if (newCapacity - minCapacity < 0) {
				newCapacity = minCapacity;
			}
			Object[] copy = new Object[newCapacity];
			System.arraycopy(elementData, 0, copy, 0, oldCapacity);
			elementData = copy;
		}
	}
}
