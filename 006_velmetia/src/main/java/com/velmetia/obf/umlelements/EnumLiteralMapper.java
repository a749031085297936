/*
 * Resolver for enumeration literals: it registers the EnumerationLiteral metaclass with
 * MemberResolver and answers each lookup by creating a new owned literal of the requested name on
 * the enumeration.
 */
package com.velmetia.obf.umlelements;

import com.velmetia.uml.mapping.MemberResolver;

import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Maps enum literals.
 * 
 */
public class EnumLiteralMapper extends MemberResolver {

    public EnumLiteralMapper() {
		super(UMLPackage.Literals.ENUMERATION_LITERAL);
    }

	@Override
	protected NamedElement lookupMember(Namespace namespace, String name) {
		// Only an Enumeration can own literals. Any other namespace, and null (which fails
		// instanceof), ends in UnsupportedOperationException naming what was passed.
		if (namespace instanceof Enumeration) {
			return ((Enumeration) namespace).createOwnedLiteral(name);
		} else {
			throw new UnsupportedOperationException("Enumeration required, "
					+ "but got a " + namespace);
		}
	}

}
