package com.velmetia.obf.engine;

import com.velmetia.diagrams.mapper.VisualElementAdapter;

import org.eclipse.emf.ecore.EObject;

/**
 * One mapping handed to a {@link MappingHandler}: the model element, the diagram element it is
 * mapped to, the parent object under which it is mapped, and the mapper that holds the mapping.
 */
public class MappingTask {

	private final VisualElementAdapter entry;

	public MappingTask(VisualElementAdapter entry) {
		this.entry = entry;
	}

	/**
	 * The mapper's entry of this mapping.
	 */
	public VisualElementAdapter getEntry() {
		return entry;
	}

	public EObject getElement() {
		return entry.getElement();
	}

	public EObject getMappedElement() {
		return entry.getDiagramItem();
	}

	public EObject getParentObject() {
		return entry.getSemanticElement();
	}

	public MappingContext getContext() {
		return entry.getMapping();
	}
}
