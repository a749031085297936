/*
 * Computes two sets lazily on first access, caches them, and moves items between them as the user
 * chooses.
 */
package com.velmetia.obf.association;

import com.velmetia.uml.dialog.ElementSelectionDialog.ElementSource;

import java.util.Collection;
import java.util.Set;

/**
 * Base Class for ElementSource Model
 */
public abstract class SelectionModel<T> implements ElementSource<T> {

	private Set<T> selected;
	private Set<T> available;

	/** compute selected */
	protected abstract Set<T> computeSelected();
	/** compute available */
	protected abstract Set<T> computeAvailable();

	public Set<T> getSelected() {
		if (selected == null) selected = computeSelected();
		return selected;
	}

	@Override
	public Set<T> getAvailable() {
		if (available == null) available = computeAvailable();
		return available;
	}

	/**
	 * Both getters must have run before select or deselect, since these use the cached fields
	 * directly and change those sets in place.
	 */
	public void select(Collection<T> objects) {
		available.removeAll(objects);
		selected.addAll(objects);
	}

	public void deselect(Collection<T> objects) {
		selected.removeAll(objects);
		available.addAll(objects);
	}

}
