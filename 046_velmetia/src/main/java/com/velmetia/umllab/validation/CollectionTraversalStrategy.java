package com.velmetia.umllab.validation;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.validation.service.AbstractTraversalStrategy;

/**
 * The element count equals the collection size, which sets the progress total.
 */
public final class CollectionTraversalStrategy 
	extends AbstractTraversalStrategy
{
	@Override
	protected int countElements(Collection<? extends EObject> collection) {
			return collection.size();
		
	}

	@Override
	protected Iterator<? extends EObject> createIterator(Collection<? extends EObject> collection) {
			return collection.iterator();
		
	}
}
