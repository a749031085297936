/*
 * Returns the elements a Namespace context imports when the request carries the IMPORTS flag;
 * other contexts are reported as bad and give an empty set.
 */
package com.velmetia.obf.scope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Namespace;

/**
 * The scope provider for the imported elements of a given namespace (e.g.,
 * package).
 */
public class ImportScope extends AbstractElementScope {

	/**
	 * @see com.velmetia.obf.scope.AbstractElementScope#collect(com.velmetia.obf.scope.ScopeRequest)
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected Collection<Element> collect(final ScopeRequest request) {
		final Object context = request.getContext();
		if (context instanceof Namespace)
			return new ArrayList<Element>((Collection<Element>) (Collection<?>) ((Namespace) context).getImportedElements());
		reportBadContext(context);
		return Collections.emptySet();
	}

	/**
	 * 
	 * @see com.velmetia.obf.scope.AbstractElementScope#accepts(com.velmetia.obf.scope.ScopeRequest)
	 */
	@Override
	public boolean accepts(final ScopeRequest request) {
		if ((request.getId() & ScopeRequest.IMPORTS) != 0 && request.getContext() instanceof Namespace)
			return true;
		return false;
	}
}
