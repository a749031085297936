/*
 * Links the diagram object of a UML association end to the diagram object of its association. That
 * association object is either an association end pair or, for a UML extension, a generalization.
 * The handler stops unless every end type already has a Classifier2 mapping. It then finds or
 * creates the association's mapping on the root diagram and wires the end, source, target, general
 * and extension to the mapped classifiers it looks up through the context. Each end handled looks
 * up the same root-diagram mapping first, so the ends reuse one pair object once it exists.
 */
package com.velmetia.obf.mapping;

import com.velmetia.obf.engine.MappingContext;
import com.velmetia.obf.engine.MappingHandler;
import com.velmetia.obf.engine.MappingTask;
import com.velmetia.uml.diagrams.classifier.AssociationEnd;
import com.velmetia.uml.diagrams.classifier.AssociationEndPair;
import com.velmetia.uml.diagrams.classifier.Classifier2;
import com.velmetia.uml.diagrams.classifier.Extension2;
import com.velmetia.uml.diagrams.classifier.Generalization2;

import java.util.Iterator;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;

public class AssociationMapper2 extends MappingHandler {
	
	@Override
	public void map(MappingTask task) {
		MappingContext context = task.getContext();
		Property asProperty = (Property) task.getElement();
		AssociationEnd asEnd = (AssociationEnd) task.getMappedElement();
		Association a = asProperty.getAssociation();
		// A property outside any association has nothing to link.
		if (a == null) {
			return;
		}
		
		/**
		 * Make sure that elements forming the association for which this handler is invoked have all been mapped.
		 */
		for (Iterator i=a.getEndTypes().iterator();i.hasNext();) {
			Type curEndType = (Type) i.next();
			// One unmapped end type stops the whole task, so no pair or generalization is created
			// while an end would have no classifier to point at.
			Object mappedType = context.getMapped(curEndType, Classifier2.class);
			if (mappedType == null) {
				return;
			}
		}		
		Object mapped = context.findMapping(a, context.getRootDiagram());
		if (mapped == null) {
			mapped = context.createMapping(a, context.getRootDiagram());
		}
		
		if (mapped instanceof AssociationEndPair) {
			AssociationEndPair ep = (AssociationEndPair) mapped;
			EList memberEnds = a.getMemberEnds();		
			if (memberEnds.size() == 0) {
				return;
			}
			Property firstEnd = (Property) memberEnds.get(0);
			// The role is decided by identity with the first member end: that end holds the pair
			// as its association reference, and any other end owns it.
			if (firstEnd == asProperty) {
				asEnd.setAssociationRef(ep);
			} else {
				asEnd.setOwnedEnd(ep);
			}
			Classifier2 mappedTarget = findClassifier(task.getContext(), firstEnd.getType());
			if (ep.getTarget() != mappedTarget) {
				ep.setTarget(mappedTarget);
			}
			// The target follows the first member end's type and the source the second's; for a
			// one-end association the source is left as it was.
			if (memberEnds.size() > 1) {		
				Property secondEnd = (Property) memberEnds.get(1);
				Classifier2 mappedSource = findClassifier(task.getContext(), secondEnd.getType());
				if (ep.getSource() != mappedSource) {
					ep.setSource(mappedSource);
				}
			}
		} else if (mapped instanceof Generalization2) {
			// This cast throws ClassCastException unless the association is a UML Extension.
			org.eclipse.uml2.uml.Extension a2 = (org.eclipse.uml2.uml.Extension) a;
			Generalization2 gen = (Generalization2) mapped;
			Type metaclass = a2.getMetaclass();
			
			gen.setGeneral(findClassifier(task.getContext(), metaclass));
			// The stereotype's Classifier2 mapping is cast to Extension2, so the stereotype must
			// be mapped as one.
			gen.setExtension((Extension2)findClassifier(task.getContext(), a2.getStereotype()));
		}
	}

	/**
	 * Package-visible, so other handlers here can reuse it; it only narrows the context's
	 * Classifier2 lookup to the given type.
	 */
	static Classifier2 findClassifier(MappingContext context, org.eclipse.uml2.uml.Type type) {	
		return (Classifier2) context.getMapped(type, Classifier2.class);
	}
}
