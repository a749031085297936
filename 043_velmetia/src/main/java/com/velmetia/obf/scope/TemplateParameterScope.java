/*
 * Yields the named elements that the template parameters of a Classifier's own template signature
 * stand for, in parameter order; contexts that are not classifiers are reported and give an empty
 * set.
 */
package com.velmetia.obf.scope;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.TemplateParameter;

/**
 * The scope provider for the template parameters of a classifier's owned
 * template signature.
 */
public class TemplateParameterScope extends AbstractElementScope {

	/**
	 * @see com.velmetia.obf.scope.AbstractElementScope#collect(com.velmetia.obf.scope.ScopeRequest)
	 */
	@Override
	protected Collection<Element> collect(final ScopeRequest request) {
		final Object context = request.getContext();
		if (context instanceof Classifier) {
			final Classifier classifier = (Classifier) context;
			final Collection<Element> result = new LinkedHashSet<Element>();
			// A classifier without an owned template signature, such as a plain class that is not
			// a template, returns an empty mutable set.
			if (classifier.getOwnedTemplateSignature() != null) {
				for (final TemplateParameter param : classifier.getOwnedTemplateSignature().getOwnedParameters()) {
					// Parameters whose parametered element is null or not a NamedElement fail the
					// instanceof test and are skipped, so the result can hold fewer entries than
					// the signature has parameters.
					if (param.getParameteredElement() instanceof NamedElement)
						result.add((NamedElement) param.getParameteredElement());
				}
				return result;
			}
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
		if ((request.getId() & ScopeRequest.TEMPLATE_PARAMETERS) != 0 && request.getContext() instanceof Classifier)
			return true;
		return false;
	}
}
