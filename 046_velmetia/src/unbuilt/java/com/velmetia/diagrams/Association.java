/*
 * A named namespace holding two lists of association ends, first and second.
 */
package com.velmetia.diagrams;

import org.eclipse.emf.common.util.EList;

public interface Association extends NamedNamespace
{
	EList<AssociationEnd> getFirstEnds();
	EList<AssociationEnd> getSecondEnds();
}
