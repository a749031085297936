package com.velmetia.obf.checks;

import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Property;

/**
 * A property's type after its name: "name : Type". Other elements and untyped properties get nothing.
 */
public class PropertyNameProvider extends Rule {

	@Override
	public void format(NamedElement element, StringBuilder name) {
		if (element instanceof Property && ((Property) element).getType() != null) {
			name.append(" : ").append(((Property) element).getType().getName()); //$NON-NLS-1$
		}
	}
}
