package com.velmetia.obf.mapping;

import com.velmetia.uml.mapping.MemberResolver;

import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Resolves the literals of an enumeration: a literal of the bound name in the bound enumeration,
 * created when the enumeration has none.
 */
public class GeneralizationResolver extends MemberResolver {

	public GeneralizationResolver() {
		super(UMLPackage.Literals.ENUMERATION_LITERAL);
	}

	/**
	 * Only enumerations own literals; any other namespace throws.
	 */
	@Override
	protected NamedElement lookupMember(final Namespace ns, final String name) {
		if (ns instanceof Enumeration) {
			return ((Enumeration) ns).createOwnedLiteral(name);
		}
		throw new UnsupportedOperationException("Enumeration required, but got a " + ns);
	}
}
