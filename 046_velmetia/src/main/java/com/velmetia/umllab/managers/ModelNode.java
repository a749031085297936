/*
 * A descriptor with a settable definition entry, plus lists of names and child objects.
 */
package com.velmetia.umllab.managers;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface ModelNode extends ModelDescriptor
{
	ModelEntry getDefinition();
	void setDefinition(ModelEntry value);

	EList<String> getNames();

	EList<EObject> getChildren();
}
