/*
 * Attaches a stereotype tag shape to the compartment shape of the stereotyped base element. If
 * that compartment already holds another tag for the same model element, the current entry is
 * queued for removal instead of being attached.
 */
package com.velmetia.obf.sync;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.AttributeCompartment;
import com.velmetia.diagrams.NamedAttribute;
import com.velmetia.diagrams.mapper.Handler;
import com.velmetia.diagrams.mapper.VisualElementAdapter;

import java.util.Iterator;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.util.UMLUtil;

public class StereotypeBaseSync extends Handler {

	@Override
	public void apply(VisualElementAdapter upd) {

		EObject element = upd.getElement();
		NamedAttribute shape = (NamedAttribute) upd.getDiagramItem();

		// bleh!! no type safety!  :(
		DiagramObject b = null;
		// Null when the element has no base element or the base has no AttributeCompartment shape on this
		// diagram.
		Element base = UMLUtil.getBaseElement(element);
		if (base != null) {
			b = upd.getMapping().findVisual(
					base, AttributeCompartment.class);
		}
		AttributeCompartment baseStereotype = null;
		if (b != null) {
			baseStereotype = (AttributeCompartment) b;
		}
		
		// Stays true when there is no base compartment; the tag's item is then set to null if it
		// held anything.
		boolean replaceable = true;
		
		if (baseStereotype != null) {
			// Check to see that we arent duping
			E:
			for (Iterator e = baseStereotype.getAdornments().iterator(); e.hasNext();) {
				NamedAttribute tag = (NamedAttribute) e.next();
				// The tag's own shape is skipped so it does not count as its own duplicate.
				if (tag == shape)
					continue;
				if (tag.getModelElement() == shape.getModelElement()) {
					replaceable = false;
					upd.getMapping().queueEntryRemoval(upd);
					break E;
				}
			}
		}
		
		if ( replaceable && shape.getItem() != baseStereotype) {
			shape.setItem(baseStereotype);
		}
	}
}
