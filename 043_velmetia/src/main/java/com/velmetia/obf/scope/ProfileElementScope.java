/*
 * Collects the named elements directly owned by each profile applied to a Package context;
 * contexts that are not packages are reported as bad and give an empty set.
 */
package com.velmetia.obf.scope;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Profile;

/**
 * Provides access to the {@link NamedElement}s from applied
 * {@link Profile}s.
 */
public class ProfileElementScope extends AbstractElementScope {

	/**
	 * @see com.velmetia.obf.scope.AbstractElementScope#collect(com.velmetia.obf.scope.ScopeRequest)
	 */
	@Override
	protected Collection<Element> collect(final ScopeRequest request) {
		final Object context = request.getContext();
		if (context instanceof org.eclipse.uml2.uml.Package) {
			final Collection<Element> result = new LinkedHashSet<Element>();
			// A package with no applied profiles never enters the loop and returns an empty
			// mutable set.
			final List<Profile> profiles = ((org.eclipse.uml2.uml.Package) context).getAppliedProfiles();
			for (final Profile profile : profiles) {
				// getOwnedElements yields only the profile's direct children, so named elements
				// nested deeper, such as inside a sub-package, are not collected; children that
				// are not named, such as comments, are skipped below.
				final EList<Element> profileElements = profile.getOwnedElements();
				for (final Element elem : profileElements)
					if (elem instanceof NamedElement)
						result.add((NamedElement) elem);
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
		if ((request.getId() & ScopeRequest.PROFILES) != 0 && request.getContext() instanceof org.eclipse.uml2.uml.Package)
			return true;
		return false;
	}
}
