package com.velmetia.obf.mapping;

import com.velmetia.diagrams.mapper.AbstractFilteredMapping;

/**
 * The predicates that mapping rules name as the filter of a mapping.
 */
public final class Predicates {

	private Predicates() {
	}

	/**
	 * Decides whether a model element is mapped under the given owner (the diagram element the
	 * mapping would be created in).
	 */
	public interface Predicate extends AbstractFilteredMapping.Filter {

		boolean matches(Object element, Object owner);

		default boolean accepts(Object element, Object owner) {
			return matches(element, owner);
		}
	}
}
