package com.velmetia.obf.mapping;

/**
 * A mapping handler that brings its diagram element up to date through
 * {@link #refreshDiagram(MappingTask)} each time the mapper applies it.
 */
public abstract class MappingHandler extends com.velmetia.obf.engine.MappingHandler {

	public abstract void refreshDiagram(MappingTask info);

	@Override
	public void map(com.velmetia.obf.engine.MappingTask task) {
		refreshDiagram(new MappingTask(task));
	}
}
