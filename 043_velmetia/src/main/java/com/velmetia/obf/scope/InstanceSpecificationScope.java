/*
 * Scope provider chosen by the INSTANCE_SPECIFICATION flag (value 512); collect() checks the
 * request context and reports any context that is not an InstanceSpecification before returning an
 * empty set.
 */
package com.velmetia.obf.scope;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.InstanceSpecification;

/**
 * The scope provider for features of an {@link InstanceSpecification}.
 */
public class InstanceSpecificationScope extends AbstractElementScope {

	/**
	 * @see com.velmetia.obf.scope.AbstractElementScope#collect(com.velmetia.obf.scope.ScopeRequest)
	 */
	@Override
	protected Collection<Element> collect(final ScopeRequest request) {
		final Collection<Element> result = new LinkedHashSet<Element>();
		final Object context = request.getContext();
		if (context instanceof InstanceSpecification) {
			final InstanceSpecification iSpec = (InstanceSpecification) context;
			return result;
		}
		reportBadContext(context);
		return Collections.emptySet();
	}

	/**
	 * 
	 * @see com.velmetia.obf.scope.AbstractElementScope#accepts(com.velmetia.obf.scope.ScopeRequest)
	 */
	@Override
	public boolean accepts(final ScopeRequest request) {
		// Acceptance tests only for a non-null request and the flag, not the context type; for
		// example id 520 (512 | 8) is accepted whatever the context, which leaves collect() to
		// report a wrong context.
		if (request != null && (request.getId() & ScopeRequest.INSTANCE_SPECIFICATION) != 0)
			return true;
		return false;
	}
}
