package com.velmetia.obf.saveables;

import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * Makes the factory produce UmlSaveablesAdapter instances.
 */
public class UmlSaveablesAdapterFactory extends ResourceSetSaveablesAdapter.Factory {

	@Override
	protected ResourceSetSaveablesAdapter createSaveablesAdapter(
			SaveableResource.SaveablesListener key, ResourceSet rset) {
		return new UmlSaveablesAdapter(key, rset);
	}
        
}
