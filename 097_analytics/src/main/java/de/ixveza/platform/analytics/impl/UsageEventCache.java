package de.ixveza.platform.analytics.impl;

import de.ixveza.platform.analytics.UsageEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The events not yet sent, in the order they were reported. {@link #lock()} takes the cache's
 * lock and returns the cache, so that a try-with-resources block works on it alone; closing it
 * releases the lock. The cache is written to disk as a whole, the lock is not.
 */
public class UsageEventCache implements Iterable<UsageEvent>, Serializable, AutoCloseable {

	private static final long serialVersionUID = 1L;

	private final List<UsageEvent> events = new ArrayList<UsageEvent>();

	private transient ReentrantLock lock;

	public UsageEventCache lock() {
		getLock().lock();
		return this;
	}

	@Override
	public void close() {
		getLock().unlock();
	}

	private synchronized ReentrantLock getLock() {
		if (this.lock == null) {
			this.lock = new ReentrantLock();
		}
		return this.lock;
	}

	public void add(UsageEvent event) {
		this.events.add(event);
	}

	public void addAll(UsageEventCache other) {
		this.events.addAll(other.events);
	}

	public void removeAll(Collection<UsageEvent> sent) {
		this.events.removeAll(sent);
	}

	public boolean isEmpty() {
		return this.events.isEmpty();
	}

	public int size() {
		return this.events.size();
	}

	@Override
	public Iterator<UsageEvent> iterator() {
		return this.events.iterator();
	}
}
