/*
 * Traverses exactly the objects passed in: the count is the collection's size and the iterator is
 * the collection's own, so contained children are not visited as separate elements.
 */
package com.velmetia.umllab.validation;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.emf.validation.service.AbstractTraversalStrategy;

public final class CollectionTraversalStrategy 
	extends AbstractTraversalStrategy
{
	@Override
	@SuppressWarnings("rawtypes")
	protected int countElements(Collection collection) {
			return collection.size();
		
	}

	@Override
	@SuppressWarnings("rawtypes")
	protected Iterator createIterator(Collection collection) {
			return collection.iterator();
		
	}
}
