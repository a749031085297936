/*
 * Creates root-diagram mappings for those relationships of the task's element that reach at least
 * one other element already shown as a DiagramNode. Relationships whose other related elements are
 * all unmapped get no mapping.
 */
package com.velmetia.obf.mapping;

import com.velmetia.diagrams.DiagramNode;
import com.velmetia.obf.engine.MappingContext;
import com.velmetia.obf.engine.MappingHandler;
import com.velmetia.obf.engine.MappingTask;

import java.util.Iterator;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Relationship;

public class RelationshipCleaner extends MappingHandler {

	@Override
	public void map(MappingTask task) {
		MappingContext context = task.getContext();
		Element element = (Element) task.getElement();
		
		EList relationships = element.getRelationships();
		for (Iterator rIt = relationships.iterator();rIt.hasNext();) {
			Relationship cur = (Relationship) rIt.next();
			
			EList related = cur.getRelatedElements();
			boolean foundVisible = false;
			for (Iterator relatedIt = related.iterator();relatedIt.hasNext();) {
				Element curRelated = (Element) relatedIt.next();
				
				// The element itself is skipped, so a relationship linking only the element to
				// itself never counts as visible.
				if (curRelated == element) {
					continue;
				}
				
				if (context.getMapped(curRelated, DiagramNode.class) != null) {
					foundVisible = true;
					break;
				}
			}
			
			// One visible partner is enough: a relationship from this element to two others, one
			// of them on the diagram, is mapped.
			if (foundVisible)
				context.createMapping(cur, context.getRootDiagram());
		}
	}
	
}
