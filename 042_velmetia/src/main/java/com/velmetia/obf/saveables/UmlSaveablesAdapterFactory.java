/*
 * Factory variant that builds UmlSaveablesAdapter instances, so resource sets adapted through it
 * report only UML and diagram resources as saveables.
 */
package com.velmetia.obf.saveables;

import com.velmetia.obf.editor.ResourceSaveable;

import org.eclipse.emf.ecore.resource.ResourceSet;

public class UmlSaveablesAdapterFactory extends ResourceSetSaveablesAdapter.Factory {

	@Override
	protected ResourceSetSaveablesAdapter createSaveablesAdapter(
			ResourceSaveable.SaveablesLifecycleListener key, ResourceSet rset) {
		return new UmlSaveablesAdapter(key, rset);
	}
        
}
