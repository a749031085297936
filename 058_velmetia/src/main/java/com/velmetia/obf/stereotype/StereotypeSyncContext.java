package com.velmetia.obf.stereotype;

import com.velmetia.diagrams.Diagram;
import com.velmetia.diagrams.StereotypeTag;
import com.velmetia.features.ClassHandler;
import com.velmetia.obf.logging.DiagramLog;
import com.velmetia.obf.mapping.SyncContext;
import com.velmetia.obf.mapping.SyncBinding;
import com.velmetia.obf.mapping.SyncResult;
import com.velmetia.obf.sync.StereotypeBaseSync;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.uml2.uml.util.UMLUtil;

public class StereotypeSyncContext extends SyncContext {

	public StereotypeSyncContext() {
		super();
	}

	public StereotypeSyncContext(Diagram targetContainer) {
		super(targetContainer);
	}

	@Override
	protected SyncResult findHandler(Object contextProvider,
			Object preferredContext) {
		SyncResult result = super.findHandler(contextProvider, preferredContext);
		// Used only when the base lookup finds no handler: a dynamic EObject with an applied
		// stereotype gets a stereotype handler.
		if (result == null && contextProvider instanceof DynamicEObjectImpl){
			EObject element = (EObject) contextProvider;
			if (UMLUtil.getStereotype(element) != null) {
				result = createStereotypeHandler(element);
			}
		}
		return result;
	}

	/**
	 * Binds the element's class handler to the StereotypeTag handler, adds StereotypeBaseSync and
	 * registers the binding. If a class cannot be loaded, this logs the error and returns null.
	 */
	protected SyncResult createStereotypeHandler(EObject element) {
		SyncBinding result = null;
		ClassHandler targetHandler = null;

		try {
			targetHandler = handlers.getClassHandler(element);
		
			ClassHandler sourceHandler = handlers.getClassHandlerForType(StereotypeTag.class);
		
			result = createBinding(
				true, targetHandler, sourceHandler);
		
		} catch (ClassNotFoundException e) {
			DiagramLog.getLog().error(e);
		}
		
		// Result stays null after a ClassNotFoundException, so nothing is registered then.
		if( result != null) {
			result.getSyncs().add(new StereotypeBaseSync());
			register(targetHandler, result);
		}
		return result;
	}
}
