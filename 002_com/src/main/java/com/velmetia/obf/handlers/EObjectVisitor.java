package com.velmetia.obf.handlers;

import java.util.Set;

import org.eclipse.emf.ecore.EObject;

/**
 * This interface can be used to mark a handler that
 * is notified when an EObject is visited in a pattern.
 *
 */
public interface EObjectVisitor extends ActionHandler {
	/*
	 * This method notifies the handler of an
	 * object being visited.
	 * 
	 * @param visited the object being used in the mapping
	 * @param verified the set provided by the visitor of the current node
	 */
	public void visit(EObject visited, Set<Object> verified);
}
