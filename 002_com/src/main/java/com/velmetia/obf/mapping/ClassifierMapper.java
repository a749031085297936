package com.velmetia.obf.mapping;

import com.velmetia.uml.mapping.MemberResolver;

import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Resolves the packages of the model: a package of the bound name in the bound container, created
 * as a nested package when the container has none.
 */
public class ClassifierMapper extends MemberResolver {

	public ClassifierMapper() {
		super(UMLPackage.Literals.PACKAGE);
	}

	/**
	 * The container must be a package; any other namespace throws ClassCastException.
	 */
	@Override
	protected NamedElement lookupMember(final Namespace ns, final String name) {
		return ((org.eclipse.uml2.uml.Package) ns).createNestedPackage(name);
	}
}
