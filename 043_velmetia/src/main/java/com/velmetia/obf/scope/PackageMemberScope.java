package com.velmetia.obf.scope;

import com.velmetia.emf.util.UmlLabUtil;

import java.util.Collection;
import java.util.LinkedHashSet;

import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.ParameterableElement;
import org.eclipse.uml2.uml.TemplateableElement;

/**
 * The scope provider for the named members of a package; bound templateable
 * elements and template parameters are excluded.
 */
public class PackageMemberScope extends AbstractElementScope {

	/**
	 * @see com.velmetia.obf.scope.AbstractElementScope#collect(com.velmetia.obf.scope.ScopeRequest)
	 */
	@Override
	protected Collection<Element> collect(final ScopeRequest request) {
		final Collection<Element> result = new LinkedHashSet<Element>();
		final Object context = request.getContext();
		// A Package context is used directly and any other Element is mapped to its package.
		// Anything else leaves pack null.
		org.eclipse.uml2.uml.Package pack = null;
		if (context instanceof org.eclipse.uml2.uml.Package)
			pack = (org.eclipse.uml2.uml.Package) context;
		else if (context instanceof Element)
			pack = UmlLabUtil.getPackageOf((Element) context);
		// A null package returns an empty set without reporting a bad context.
		if (pack != null) {
			// allOwnedElements walks the whole containment tree, not just the direct members.
			for (final Element elem : pack.allOwnedElements()) {

				/*
				 * Filter out bound templateable elements and template
				 * parameters.
				 */
				if ((elem instanceof TemplateableElement && !((TemplateableElement) elem).getTemplateBindings().isEmpty())
						|| (elem instanceof ParameterableElement && ((ParameterableElement) elem).getTemplateParameter() != null))
					continue;

				/* Only named elements within this scope are allowed. */
				if (elem instanceof NamedElement)
					result.add((NamedElement) elem);
			}
			return result;
		}
		return result;
	}

	/**
	 * 
	 * @see com.velmetia.obf.scope.AbstractElementScope#accepts(com.velmetia.obf.scope.ScopeRequest)
	 */
	@Override
	public boolean accepts(final ScopeRequest request) {
		// Only a Package context is accepted here, although collect() also handles other elements.
		if ((request.getId() & ScopeRequest.MODEL) != 0 && request.getContext() instanceof org.eclipse.uml2.uml.Package)
			return true;
		return false;
	}
}
