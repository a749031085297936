/*
 * Keeps a compartment shape's adornments in step with the stereotype applications of its UML
 * element. Each application is mapped through the mapper into the compartment. NamedAttribute
 * results are named after the application's EClass and added if absent. Adornments not produced in
 * this pass are removed through the mapper.
 */
package com.velmetia.obf.sync;

import com.velmetia.diagrams.AttributeCompartment;
import com.velmetia.diagrams.NamedAttribute;
import com.velmetia.diagrams.mapper.Handler;
import com.velmetia.diagrams.mapper.VisualElementAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;

public class StereotypeApplicationSync extends Handler {

	@Override
	public void apply(VisualElementAdapter upd) {
		Element element = (Element) upd.getElement();
		AttributeCompartment shape = (AttributeCompartment) upd.getDiagramItem();

		Collection updatedTags = new ArrayList();
		for (Iterator i = element.getStereotypeApplications().iterator(); i
				.hasNext();) {
			Object next = i.next();
			EObject nextEObject = (EObject) next;
			// Results that are not a NamedAttribute are skipped, so the discard pass below removes
			// their tags.
			Object resolved = upd.getMapping()
					.mapElement(nextEObject, shape, true);
			if (resolved instanceof NamedAttribute) {
				NamedAttribute tshape = (NamedAttribute) resolved;
				String name;
				EObject tagDef = nextEObject;
				name = tagDef.eClass().getName();
				// Identity covers the case where both are null and equals covers the rest, so the
				// name is written only when it changed.
				if (name != tshape.getName()
						&& (name == null || !name.equals(tshape.getName()))) {
					tshape.setName(name);
				}
				updatedTags.add(tshape);
				if (!shape.getAdornments().contains(tshape)) {
					shape.getAdornments().add(tshape);
				}
			}
		}
		
		Collection discards = new ArrayList();
		for (Iterator i = shape.getAdornments().iterator(); i.hasNext();) {
			// Every adornment is cast to NamedAttribute, so the compartment must hold only such
			// shapes.
			NamedAttribute tag = (NamedAttribute) i.next();
			if (!updatedTags.contains(tag)) {
				discards.add(tag);
			}
		}
		for (Iterator i = discards.iterator(); i.hasNext();) {
			NamedAttribute tag = (NamedAttribute) i.next();
			upd.getMapping().removeVisual(tag);
		}
	}
}
