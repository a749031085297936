package com.velmetia.diagrams.mapper;

/**
 * Value converter that returns the mapped value unchanged.
 */
public class IdentityResolver implements ValueConverter {

	@Override
	public Object convert(DiagramMapper mapper, Object parent, Object mapped) {
		// Returns the third argument unchanged. As a parent resolver, this is the element that
		// AbstractMapper passes as semanticElement.
		return mapped;
	}
}
