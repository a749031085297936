/*
 * Model object whose only content is an EMF list of arbitrary EObjects.
 */
package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface ObjectCollection extends EObject {
	
	EList<EObject> getObjects();

}
