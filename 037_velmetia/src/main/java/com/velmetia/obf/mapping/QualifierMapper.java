/*
 * Mirrors a UML property's qualifiers onto its diagram association end. The qualifiers are held by
 * an Association2 attached as the end's association owner, which is created on first need and
 * detached when the property has none. Each qualifier is mapped into that holder. Afterwards, any
 * Property2 left in the holder that this pass did not produce has its mapping removed.
 */
package com.velmetia.obf.mapping;

import com.velmetia.obf.engine.MappingHandler;
import com.velmetia.obf.engine.MappingTask;
import com.velmetia.uml.diagrams.classifier.AssociationEnd;
import com.velmetia.uml.diagrams.classifier.Association2;
import com.velmetia.uml.diagrams.classifier.ClassifierFactory;
import com.velmetia.uml.diagrams.classifier.Property2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.uml2.uml.Property;

public class QualifierMapper extends MappingHandler {
	@Override
	public void map(MappingTask task) {
		Property property = (Property) task.getElement();
		AssociationEnd sourceEnd = (AssociationEnd) task.getMappedElement();
		List mappedQualifiers = new ArrayList();
		Association2 association = null;
		if (!property.getQualifiers().isEmpty()) {
			// An existing owner is reused, so qualifier mappings from earlier passes can be
			// recognised and pruned.
			association = sourceEnd.getAssociationOwner();
			if (association == null) {
				association = ClassifierFactory.eINSTANCE.createAssociation2();
				sourceEnd.setAssociationOwner(association);
			}
			for (Iterator i = property.getQualifiers().iterator();i.hasNext();) {
				Property curQualifier = (Property) i.next();
				Property2 mapped = (Property2) task.getContext().getMapped(curQualifier,
						association, true);
				
				association.getQualifiers().add(mapped);
				mappedQualifiers.add(mapped);				
			}
		} else { // This end has no qualifiers. Make sure it does not have an association either.
			if (sourceEnd.getAssociationOwner() != null) {
				sourceEnd.setAssociationOwner(null);
			}
		}
		
		if (association != null) { // Remove the mappings of qualifiers that are no longer on this end.
			// Stale entries are collected first and removed afterwards, because removing a mapping
			// while iterating the qualifier list could change that list under the iterator.
			List unmappedMappings = new ArrayList();
			for (Iterator i = association.getQualifiers().iterator();i.hasNext();) {
				Property2 curMapping = (Property2) i.next();				
				if (!mappedQualifiers.contains(curMapping)) {
					unmappedMappings.add(curMapping);
				}
			}			
			if (!unmappedMappings.isEmpty()) {
				for (Iterator i = unmappedMappings.iterator();i.hasNext();) {
					Property2 curMapping = (Property2) i.next();
					task.getContext().removeMapping(curMapping);
				}
			}
		}
	}
}
