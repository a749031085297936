package com.velmetia.oaw.plugin;

import com.velmetia.codegen.oaw.util.StoreEvaluator;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.ElementGroup;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStoreFactory;
import com.velmetia.obf.element.ElementHandler;
import com.velmetia.obf.element.ElementScope;
import com.velmetia.obf.element.Resource;
import com.velmetia.obf.handler.HandlerRegistry;

import java.util.Collection;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;

/**
 * Evaluates that way that {@link ElementGroup}s are disassembled.
 */
final class StoreAwareEvaluator extends StoreEvaluator {

	/**
	 * A group is looked up by its first element, so an empty group throws from get(0). Returns
	 * null when no handler is registered for that type.
	 */
	public Object evaluate ( EObject coreGeneratorType, ElementScope<ISyntaxElement> aspectType, Resource<ISyntaxElement> attr ) {
		// a group is looked up by its first element, but handled as a whole
		final EObject lookupType = coreGeneratorType instanceof ElementGroup
				? (EObject) ((ElementGroup) coreGeneratorType).getElements().get( 0 )
				: coreGeneratorType;
				
		final ElementHandler handler = HandlerRegistry.getInstance().getHandler( lookupType );
		
		return handler == null
				? null
				: handler.handle( attr, coreGeneratorType, aspectType );
	}

	/**
	 * Wraps the elements in a new ElementGroup, the type that evaluate unpacks by its first
	 * element.
	 */
	public EObject createStore ( Collection<? extends EObject> elms ) {
		final ElementGroup storage = LayoutStoreFactory.eINSTANCE.createElementGroup();
		
		storage.getElements().addAll( elms );
		
		return storage;
	}	
	
}
