package com.velmetia.obf.engine;

import com.velmetia.diagrams.mapper.Handler;
import com.velmetia.diagrams.mapper.VisualElementAdapter;

/**
 * A field mapping of a {@link com.velmetia.diagrams.mapper.DiagramMapper} that works on one mapped
 * element at a time: each time the mapper applies its fields to an entry, {@link #map(MappingTask)}
 * runs for it, and {@link #unmap(MappingTask)} runs when the entry is removed. Declared as the
 * attribute class of a mapping rule.
 */
public abstract class MappingHandler extends Handler {

	/**
	 * Brings the mapped element of the task up to date with its model element.
	 */
	public abstract void map(MappingTask task);

	/**
	 * Called before the mapping of the task is removed. Does nothing by default.
	 */
	public void unmap(MappingTask task) {
	}

	@Override
	public void apply(VisualElementAdapter adapter) {
		map(new MappingTask(adapter));
	}

	@Override
	public void refresh(VisualElementAdapter adapter) {
		unmap(new MappingTask(adapter));
	}
}
