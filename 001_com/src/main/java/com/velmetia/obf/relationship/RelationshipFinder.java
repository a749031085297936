/*
 * Contract for finding, for a UML element of type S, its neighbours mapped to the relationships
 * linking them, split into inverse, outgoing and related queries.
 */
package com.velmetia.obf.relationship;

import com.velmetia.editor.DiagramEditor;

import java.util.Map;
import java.util.Set;

import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Relationship;

public interface RelationshipFinder<S extends Element> {

	Map<Element, Set<Relationship>> getInverseRelationships(DiagramEditor editor, S element);

	Map<Element, Set<Relationship>> getOutgoingRelationships(DiagramEditor editor, S element);

	Map<Element, Set<Relationship>> getRelatedRelationships(DiagramEditor editor, S element);

}
