package com.velmetia.obf.mapping;

import org.eclipse.emf.ecore.EObject;

/**
 * The mapper's task as {@link MappingHandler}s see it: the diagram element is the mapped element,
 * the lookup container the parent object under which it is mapped.
 */
public class MappingTask extends com.velmetia.obf.engine.MappingTask {

	public MappingTask(com.velmetia.obf.engine.MappingTask task) {
		super(task.getEntry());
	}

	public EObject getDiagramElement() {
		return getMappedElement();
	}

	public EObject getLookupContainer() {
		return getParentObject();
	}

	public MappingContext getMappingContext() {
		return new MappingContext(getEntry().getMapping());
	}
}
