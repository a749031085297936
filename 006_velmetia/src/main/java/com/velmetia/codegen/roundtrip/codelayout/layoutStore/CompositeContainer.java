/*
 * ElementHolder that also keeps an ordered EMF list of further ElementHolders, so holders can
 * nest.
 */
package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

import org.eclipse.emf.common.util.EList;

public interface CompositeContainer extends ElementHolder {

	EList<ElementHolder> getContents();
	
}
