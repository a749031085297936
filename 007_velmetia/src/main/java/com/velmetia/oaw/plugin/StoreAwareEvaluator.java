package com.velmetia.oaw.plugin;

import com.velmetia.codegen.oaw.util.OawUtilityImpl2;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.ElementContainer;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStoreFactory;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.layout.LayoutHandler;
import com.velmetia.obf.layout.LayoutKey;
import com.velmetia.obf.layout.LayoutNode;

import java.util.Collection;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;

/**
 * Evaluates that way that {@link ElementContainer}s are disassembled.
 */
final class StoreAwareEvaluator extends OawUtilityImpl2 {

	/**
	 * A group is looked up by its first element, so an empty group throws from get(0). Returns
	 * null when no handler is registered for that type.
	 */
	public Object evaluate ( EObject coreGeneratorType, LayoutNode<ISyntaxElement> aspectType, LayoutKey<ISyntaxElement> attr ) {
		// a group is looked up by its first element, but handled as a whole
		final EObject lookupType = coreGeneratorType instanceof ElementContainer
				? ((ElementContainer) coreGeneratorType).getObjects().get( 0 )
				: coreGeneratorType;
				
		final LayoutHandler handler = CodegenPlugin.getDefault().getGeneratorFor( lookupType );
		
		return handler == null
				? null
				: handler.computeValue( attr, coreGeneratorType, aspectType );
	}

	/**
	 * Wraps the elements in a new ElementContainer, the type that evaluate unpacks by its first
	 * element.
	 */
	public EObject resolveCollection ( Collection<? extends EObject> elms ) {
		final ElementContainer storage = LayoutStoreFactory.eINSTANCE.createRegion();
		
		storage.getObjects().addAll( elms );
		
		return storage;
	}	
	
}
