package com.velmetia.obf.util;

import java.util.Arrays;

/**
 * A last-in first-out stack of objects on an array that grows when full.
 */
public class ObjectStack {
	private Object[] items;
	private int size;

	/**
	 * A stack with room for the given number of objects before it grows.
	 */
	public ObjectStack(int capacity) {
		items = new Object[Math.max(1, capacity)];
	}

	/**
	 * Puts the object on top.
	 */
	public void append(Object o) {
		if (size == items.length) {
			items = Arrays.copyOf(items, size * 2);
		}
		items[size++] = o;
	}

	/**
	 * Takes the top object off and returns it.
	 *
	 * @throws java.util.EmptyStackException if the stack is empty
	 */
	public Object pop() {
		if (size == 0) {
			throw new java.util.EmptyStackException();
		}
		Object o = items[--size];
		items[size] = null;
		return o;
	}

	public boolean isEmpty() {
		return size == 0;
	}
}
