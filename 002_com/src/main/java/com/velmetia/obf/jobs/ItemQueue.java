package com.velmetia.obf.jobs;

import java.util.List;

/**
 * The entries that the jobs of one run share and work through.
 *
 * @param <E> the type of the entries
 */
public class ItemQueue<E> {

	private final List<E> entries;

	private int position;

	private int workerCount;

	/**
	 * The queue works on the given list itself, not on a copy.
	 */
	public ItemQueue(List<E> entries) {
		this.entries = entries;
	}

	public List<E> getEntries() {
		return entries;
	}

	/**
	 * Hands out each entry once, in order, to whichever job asks first; null when all are taken.
	 */
	public synchronized E next() {
		if (position >= entries.size()) {
			return null;
		}
		return entries.get(position++);
	}

	public synchronized boolean hasRemaining() {
		return position < entries.size();
	}

	public synchronized int getRemainingCount() {
		return entries.size() - position;
	}

	/**
	 * The number of entries handed out so far; the entries before this index are taken.
	 */
	public synchronized int getIndex() {
		return position;
	}

	/**
	 * Sets the number of jobs that take entries from this queue.
	 */
	public synchronized void setWorkerCount(int workerCount) {
		this.workerCount = workerCount;
	}

	/**
	 * The number of taken entries that may still be in work: each worker holds at most one.
	 */
	public synchronized int getActiveCount() {
		return Math.min(workerCount, position);
	}
}
