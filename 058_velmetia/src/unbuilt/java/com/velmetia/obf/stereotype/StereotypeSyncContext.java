/*
 * Extends the diagram mapper so that a dynamic EMF object carrying a stereotype gets a handler
 * built on demand when the normal lookup finds none. The new handler maps the element's class onto
 * NamedAttribute shapes and carries a StereotypeBaseSync field mapping. It is registered under the
 * element's class handler.
 */
package com.velmetia.obf.stereotype;

import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.NamedAttribute;
import com.velmetia.features.ClassHandler;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagrams.mapper.DiagramMapper;
import com.velmetia.diagrams.mapper.NewInstanceMapper;
import com.velmetia.diagrams.mapper.MappingContext;
import com.velmetia.obf.sync.StereotypeBaseSync;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.uml2.uml.util.UMLUtil;

public class StereotypeSyncContext extends DiagramMapper {

	public StereotypeSyncContext() {
		super();
	}

	public StereotypeSyncContext(DiagramGraph targetContainer) {
		super(targetContainer);
	}

	@Override
	protected MappingContext findHandler(Object contextProvider,
			Object preferredContext) {
		MappingContext result = super.findHandler(contextProvider, preferredContext);
		// Used only when the base lookup fails; non-dynamic objects and elements without a
		// stereotype still yield null.
		if (result == null && contextProvider instanceof DynamicEObjectImpl){
			EObject element = (EObject) contextProvider;
			if (UMLUtil.getStereotype(element) != null) {
				result = createStereotypeHandler(element);
			}
		}
		return result;
	}

	protected MappingContext createStereotypeHandler(EObject element) {
		NewInstanceMapper result = null;
		ClassHandler targetHandler = null;

		try {
			targetHandler = featureAccessModule.getClassHandler(element);
		
			ClassHandler sourceHandler = featureAccessModule.getClassHandlerForType(NamedAttribute.class);
		
			result = addMapping(
				true, targetHandler, sourceHandler);
		
		} catch (ClassNotFoundException e) {
			UmlLabLogger.getInstance().logUnexpected(e);
		}
		
		// A ClassNotFoundException is logged and leaves result null, so nothing is registered and
		// null is returned.
		if( result != null) {
			result.getFieldMappings().add(new StereotypeBaseSync());
			registerHandler(targetHandler, result);
		}
		return result;
	}
}
