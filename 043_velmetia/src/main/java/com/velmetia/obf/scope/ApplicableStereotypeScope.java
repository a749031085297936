/*
 * Lists the stereotypes that may be applied to a model element, for requests that carry the
 * APPLICABLE_STEREOTYPES flag and have an Element as context.
 */
package com.velmetia.obf.scope;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.eclipse.uml2.uml.Element;

/**
 * The scope provider for applicable stereotypes for an element.
 */
public class ApplicableStereotypeScope extends AbstractElementScope {

	@Override
	protected Collection<Element> collect(final ScopeRequest request) {
		final Object context = request.getContext();
		// The stereotypes are copied into a LinkedHashSet, so culling in elements() removes from
		// this copy rather than from the element's own list, and order is kept with duplicates
		// dropped.
		if (context instanceof Element)
			return new LinkedHashSet<Element>(((Element) context).getApplicableStereotypes());
		else
			reportBadContext(context);
		return Collections.emptySet();
	}

	/**
	 * 
	 * @see com.velmetia.obf.scope.AbstractElementScope#accepts(com.velmetia.obf.scope.ScopeRequest)
	 */
	@Override
	public boolean accepts(final ScopeRequest request) {
		if ((request.getId() & ScopeRequest.APPLICABLE_STEREOTYPES) != 0 && request.getContext() instanceof Element)
			return true;
		return false;
	}
}
