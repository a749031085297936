/*
 * Extends the mapping contract with removing supertype links from an element for a set of removed
 * source values.
 */
package com.velmetia.uml.handlers;

import java.util.Set;

import org.eclipse.emf.ecore.EObject;

public interface GeneralizationOperation extends MappingOperation {

	public void removeGeneralizations(EObject operand,
			Set<Object> removedSourceValues);

}
