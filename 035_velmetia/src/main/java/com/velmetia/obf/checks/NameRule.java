package com.velmetia.obf.checks;

import org.eclipse.uml2.uml.NamedElement;

/**
 * The element's own name (nothing for an unnamed element).
 */
public class NameRule extends Rule {

	@Override
	public void format(NamedElement element, StringBuilder name) {
		if (element.getName() != null) {
			name.append(element.getName());
		}
	}
}
