/*
 * Gathers the attributes and operations of a Classifier given as the request context, plus the
 * nested classifiers of a class or an interface; any other context is logged as bad and yields an
 * empty set.
 */
package com.velmetia.obf.scope;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Interface;

/**
 * Provides the members of a {@link Classifier} (e.g., attributes, operations).
 * 
 * @see AbstractElementScope
 */
public class ClassifierMemberScope extends AbstractElementScope {

	/**
	 * @see com.velmetia.obf.scope.AbstractElementScope#collect(com.velmetia.obf.scope.ScopeRequest)
	 */
	@Override
	public Collection<Element> collect(final ScopeRequest request) {
		final Object context = request.getContext();
		if (context instanceof Classifier) {
			final Classifier classifier = (Classifier) context;
			// The LinkedHashSet puts attributes before operations before nested classifiers and
			// holds each element only once; it is also the mutable collection that elements()
			// culls.
			final Collection<Element> result = new LinkedHashSet<Element>();
			result.addAll(classifier.getAttributes());
			result.addAll(classifier.getOperations());
			// Only Class and Interface contribute nested classifiers; other classifier kinds get
			// their attributes and operations alone.
			if (classifier instanceof org.eclipse.uml2.uml.Class)
				result.addAll(((org.eclipse.uml2.uml.Class) classifier).getNestedClassifiers());
			else if (classifier instanceof Interface)
				result.addAll(((Interface) classifier).getNestedClassifiers());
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
		if ((request.getId() & ScopeRequest.CLASSIFIER) != 0 && request.getContext() instanceof Classifier)
			return true;
		return false;
	}
}
