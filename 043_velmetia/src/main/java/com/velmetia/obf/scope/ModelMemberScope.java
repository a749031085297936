/*
 * For a Package context, gathers into one ordered set the members of two models obtained through
 * UmlLabUtil, one for the Java primitive types and one for the String type; other contexts are
 * reported and give an empty set.
 */
package com.velmetia.obf.scope;

import com.velmetia.emf.util.UmlLabUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Model;

/**
 * The scope provider for the members of the models that are imported for a
 * package.
 */
public class ModelMemberScope extends AbstractElementScope {

	/**
	 * @see com.velmetia.obf.scope.AbstractElementScope#collect(com.velmetia.obf.scope.ScopeRequest)
	 */
	@Override
	protected Collection<Element> collect(final ScopeRequest request) {
		final Object context = request.getContext();
		if (context instanceof org.eclipse.uml2.uml.Package) {
			final org.eclipse.uml2.uml.Package pkg = (org.eclipse.uml2.uml.Package) context;
			final Collection<Element> result = new LinkedHashSet<Element>();
			// Either helper may return null, in which case that model's members are skipped and
			// the result may be empty.
			final Model primitives = UmlLabUtil.getInstance().importJavaPrimitiveTypes(pkg);
			if (primitives != null)
				result.addAll(primitives.getMembers());
			// Primitive members are added first, so a member that is also in the String model
			// keeps its earlier position in the LinkedHashSet.
			final Model string = UmlLabUtil.getInstance().importStringType((org.eclipse.uml2.uml.Package) context);
			if (string != null)
				result.addAll(string.getMembers());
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
		if ((request.getId() & ScopeRequest.MODEL_MEMBERS) != 0 && request.getContext() instanceof org.eclipse.uml2.uml.Package)
			return true;
		return false;
	}
}
