package com.velmetia.obf.mapping;

import com.velmetia.diagrams.mapper.DiagramMapper;

/**
 * The mapper's look-ups in both directions, as {@link MappingHandler}s see them.
 */
public class MappingContext {

	private final DiagramMapper mapper;

	public MappingContext(DiagramMapper mapper) {
		this.mapper = mapper;
	}

	/**
	 * The diagram element the element is mapped to under the parent; when there is none and create
	 * is set, it is created.
	 */
	public Object findDiagramElement(Object element, Object parent, boolean create) {
		return mapper.getMapped(element, parent, create);
	}

	/**
	 * The model element the diagram element shows, or null.
	 */
	public Object findModelElement(Object diagramElement) {
		return mapper.getElementFor(diagramElement);
	}
}
