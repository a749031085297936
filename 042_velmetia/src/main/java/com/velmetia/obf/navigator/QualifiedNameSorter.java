package com.velmetia.obf.navigator;

import org.eclipse.uml2.uml.NamedElement;

/**
 * A viewer sorter for qualified model element names.
 */
public class QualifiedNameSorter extends NamedElementSorter {

	/**
	 * Orders by qualified name, so same-named elements in different namespaces sort by their
	 * owners.
	 */
	@Override
	protected String nameOf(NamedElement namedElement) {
		return namedElement.getQualifiedName();
	}

}
