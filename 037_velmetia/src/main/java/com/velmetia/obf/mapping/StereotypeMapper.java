/*
 * Syncs a stereotype's diagram Extension2 with the stereotype's owned attributes. Each attribute
 * is looked up under the extension and created when missing. When an attribute belongs to an
 * association whose end types are all mapped as classifiers, that association is mapped on the
 * root diagram. It is then wired either as an association end pair or as a generalization to the
 * extension. Attribute mappings this pass did not produce are removed, and the produced ones are
 * added to the extension's attribute list.
 */
package com.velmetia.obf.mapping;

import com.velmetia.obf.engine.MappingContext;
import com.velmetia.obf.engine.MappingHandler;
import com.velmetia.obf.engine.MappingTask;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.uml.diagrams.classifier.AssociationEnd;
import com.velmetia.uml.diagrams.classifier.AssociationEndPair;
import com.velmetia.uml.diagrams.classifier.Classifier2;
import com.velmetia.uml.diagrams.classifier.Extension2;
import com.velmetia.uml.diagrams.classifier.Generalization2;
import com.velmetia.uml.diagrams.classifier.Property2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.Type;

public class StereotypeMapper extends MappingHandler {

	@Override
	public void map(MappingTask task) {
		MappingContext context = task.getContext();
		Stereotype stereotype = (Stereotype) task.getElement();
		Extension2 mappedExtension = (Extension2) task.getMappedElement();		
		Collection mappedAttributes = new ArrayList();
		for (Iterator i = stereotype.getOwnedAttributes().iterator();
				i.hasNext();) {
			Property curAttribute = (Property) i.next();
			
			boolean newMapping = false;
			// The first lookup passes false, and a second lookup with true runs only when the
			// first returns null, so an attribute keeps the mapping the first lookup finds.
			Property2 mapped = (Property2) context.getMapped(curAttribute, mappedExtension, false);
			if (mapped == null) {
				mapped = (Property2) context.getMapped(curAttribute, mappedExtension, true);
				newMapping = true;
			}
			mappedAttributes.add(mapped);
			
			Association association = curAttribute.getAssociation();
			if (association != null) {
				boolean allTypesMapped = true;
				// This is the same guard as in AssociationMapper2: one unmapped end type stops the
				// association being mapped, while the attribute mapping is still kept.
				for (Iterator i2 = association.getEndTypes().iterator();i2.hasNext();) {
					Type curEndType = (Type) i2.next();
					Object mappedType = context.getMapped(curEndType, Classifier2.class);
					if (mappedType == null) {
						allTypesMapped = false;
						break;
					}
				}				
				if (allTypesMapped) {								
					// The object returned for the association decides which branch wires it.
					Object a = context.createMapping(association, context.getRootDiagram());					
					Property sourceEnd = association.getMemberEnds().get(0);
					Type sourceType = sourceEnd.getType();
					Property targetEnd = association.getMemberEnds().get(1);		
					Type targetType = targetEnd.getType();		
					if (a instanceof AssociationEndPair) {
						AssociationEndPair ep = (AssociationEndPair) a;
						// Each end's mapping is looked up under the pair, not under the root
						// diagram.
						AssociationEnd sourceAssociationEnd = (AssociationEnd) context.findMapping(sourceEnd, ep);
						AssociationEnd targetAssociationEnd = (AssociationEnd) context.findMapping(targetEnd, ep);							
						ep.setSourceEnd(sourceAssociationEnd);
						ep.setTargetEnd(targetAssociationEnd);					
						// As in AssociationMapper2, the target follows the first member end's type
						// and the source the second's.
						ep.setTarget((Classifier2) context.getMapped(sourceType, Classifier2.class));
						ep.setSource((Classifier2) context.getMapped(targetType, Classifier2.class));
					} else if (a instanceof Generalization2) {
						Generalization2 g = (Generalization2) a;
						// For an extension, the general is the second member end's type and the
						// extension is this stereotype's Extension2.
						g.setGeneral((Classifier2) context.getMapped(targetType, Classifier2.class));
						g.setExtension(mappedExtension);
					} else {
						// Any other result is only logged; the attribute mapping is kept.
						UmlLabLogger.getInstance().log("Unexpected relationship type: " + association, null);
					}				
				}
			}
		}
		
		// Removal is deferred to a second list, so the extension's attribute list is not changed
		// while it is being iterated.
		Collection mappingsToRemove = new ArrayList();
		for (Iterator i2 = mappedExtension.getAttributes().iterator();i2.hasNext();) {
			Property2 attribute = (Property2) i2.next();
			if (!mappedAttributes.contains(attribute)) {
				mappingsToRemove.add(attribute);
			}
		}
		for (Iterator j = mappingsToRemove.iterator();j.hasNext();) {
			Property2 cur = (Property2) j.next();
			context.removeMapping(cur);
		}

		// addAll runs after the removals, so it works on a list already cleared of stale attribute
		// mappings.
		mappedExtension.getAttributes().addAll(mappedAttributes);
	}

}
