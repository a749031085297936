/*
 * EMF adapter that answers for the CodeModelMapping type and lazily creates one cached mapping for
 * the UML package it targets.
 */
package com.velmetia.obf.mapping;

import org.eclipse.emf.common.notify.impl.AdapterImpl;

public class MappingAdapter extends AdapterImpl {
	private CodeModelMapping mapping;
	
	@Override
	public boolean isAdapterForType(Object type) {
		if(type == CodeModelMapping.class) 
			return true;
		return false;
	}
	
	public CodeModelMapping getMapping() {
		if(mapping==null)
			mapping = new CodeModelMapping((org.eclipse.uml2.uml.Package) target);
		return mapping;
	}
}
