/*
 * Collects changed, added and removed resources in three separate collections. applyChange chooses
 * the collection by ChangeKind and then adds the item to it or removes it. Whether the collections
 * can grow depends on the constructor used.
 */
package com.velmetia.codegen.util;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

public class ResourceChangeSet<T> {

	/**
	 * toString gives the heading label of each kind.
	 */
	public enum ChangeKind {
		REMOVED_RESOURCES("Deleted files:"),    //$NON-NLS-1$
		ADDED_RESOURCES("Added files:"),        //$NON-NLS-1$
		CHANGED_RESOURCES("Modified files:");   //$NON-NLS-1$

		private final String message;
		private ChangeKind(String message) {
			this.message = message;
		}

		@Override
		public String toString() {
			return this.message;
		}
	}

	private final Collection<T> changedResources;
	private final Collection<T> addedResources;
	private final Collection<T> removedResources;

	public ResourceChangeSet(boolean track) {

		// With track true each collection is an insertion-ordered set that ignores duplicates.
		// With track false each is an immutable empty list, so applyChange with add true then
		// throws UnsupportedOperationException.
		this(track ? new LinkedHashSet<T>() : Collections.<T>emptyList(),
				track ? new LinkedHashSet<T>() : Collections.<T>emptyList(),
						track ? new LinkedHashSet<T>() : Collections.<T>emptyList());
	}

	/**
	 * The collections are stored as given, without copying, so callers share them.
	 */
	public ResourceChangeSet(Collection<T> changed, Collection<T> added, Collection<T> removed) {

		this.changedResources = changed;
		this.addedResources = added;
		this.removedResources = removed;
	}

	public void applyChange(final Object change, final ChangeKind kind, boolean add) {

		final Collection<T> collection;

		switch (kind) {
		case REMOVED_RESOURCES:
			collection = getRemovedResources();
			break;
		case ADDED_RESOURCES:
			collection = getAddedResources();
			break;
		case CHANGED_RESOURCES:
			collection = getChangedResources();
			break;
		default:
			throw new IllegalArgumentException();
		}

		// The cast is unchecked, so an object of the wrong type is stored here without error.
		if (add)
			collection.add((T) change);
		else
			collection.remove(change);
	}

	public boolean isEmpty() {

		// True only when all three collections are empty.
		return !(!this.changedResources.isEmpty() || !this.removedResources.isEmpty() || !this.addedResources.isEmpty());
	}

	public Collection<T> getChangedResources() {
		return this.changedResources;
	}

	public Collection<T> getAddedResources() {
		return this.addedResources;
	}

	public Collection<T> getRemovedResources() {
		return this.removedResources;
	}
}
