package com.velmetia.umllab.operation;

import java.util.List;

/**
 * Cursor over a list whose elements can be traversed in batches.
 *
 * @param <T>
 *            the type of the elements.
 */
public class ListCursor<T> {

	/**
	 * The data.
	 */
	private final List<T> data;

	/**
	 * {@link #data} array index.
	 */
	private int index;

	/**
	 * Size of the batches in the {@link #data} array.
	 */
	private int batchSize;

	/**
	 * Constructor for a {@link ListCursor} to easy traverse over lists.
	 *
	 * @param data
	 *            Array's elements.
	 */
	public ListCursor(List<T> data) {
		// The list is stored as given, so later changes to it show through the cursor.
		this.data = data;
	}

	/**
	 * Gets the batch size for traversing the elements {@link #data}.
	 *
	 * @return The batch size.
	 */
	public int getBatchSize() {
		return batchSize;
	}

	/**
	 * Sets the batch size for traversing the elements {@link #data}.
	 *
	 * @param batchSize
	 *            New batch size.
	 */
	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	/**
	 * Gets the elements of this cursor.
	 *
	 * @return The elements of this cursor.
	 */
	public List<T> getData() {
		return data;
	}

	/**
	 * Checks if {@link #data} offers a element at the next index.
	 *
	 * @return True if there is a element at the next index, false otherwise.
	 */
	public synchronized boolean hasNext() {
		// This is synchronized together with next, so the check and the advance do not interleave
		// across threads. getIndex and getRemainingBatchCount are not synchronized.
		if (index < data.size()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Gets the index in {@link #data} of the element that the next call of {@link #next()} returns.
	 *
	 * @return Index of {@link #data}.
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * Gets the element at the next index and advances the cursor, or returns <code>null</code> if the end of the list
	 * is reached. In other words <code>hasNext</code> should return true to get the next element.
	 *
	 * @return The next element or null.
	 */
	public synchronized T next() {
		final T element;

		// A null element in the list also comes back as null, so use hasNext to tell it from the
		// end.
		if (this.hasNext()) {
			element = data.get(index);
			index++;
		} else {
			element = null;
		}

		return element;
	}

	/**
	 * Gets the number of remaining batches in the {@link ListCursor}.
	 *
	 * @return The number of remaining batches.
	 */
	public int getRemainingBatchCount() {
		// The cast to double keeps the fraction. With size 10, index 3 and batch size 3 this gives
		// ceil(7 / 3.0) = 3, where integer division would give 2. batchSize starts at 0, so
		// setBatchSize must be given a positive value first.
		return (int) Math.ceil((double) (data.size() - index) / batchSize);
	}
}
