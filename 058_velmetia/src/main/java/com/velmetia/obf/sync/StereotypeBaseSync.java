package com.velmetia.obf.sync;

import com.velmetia.diagrams.DiagramMarker;
import com.velmetia.diagrams.StereotypeDef;
import com.velmetia.diagrams.StereotypeTag;
import com.velmetia.obf.mapping.BindingOwner;
import com.velmetia.obf.mapping.ChangeNotifier;

import java.util.Iterator;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.util.UMLUtil;

public class StereotypeBaseSync extends BindingOwner {

	@Override
	public void sync(ChangeNotifier upd) {

		EObject element = upd.getElement();
		StereotypeTag shape = (StereotypeTag) upd.getShape();

		// bleh!! no type safety!  :(
		DiagramMarker b = null;
		// Null when the element has no base element or the base has no StereotypeDef shape on this
		// diagram.
		Element base = UMLUtil.getBaseElement(element);
		if (base != null) {
			b = upd.getContext().findShape(
					base, StereotypeDef.class);
		}
		StereotypeDef baseStereotype = null;
		if (b != null) {
			baseStereotype = (StereotypeDef) b;
		}
		
		boolean replaceable = true;
		
		if (baseStereotype != null) {
			// Check to see that we arent duping
			E:
			for (Iterator e = baseStereotype.getTags().iterator(); e.hasNext();) {
				StereotypeTag tag = (StereotypeTag) e.next();
				if (tag == shape)
					continue;
				// Another tag on the same base with the same definition is a duplicate. This
				// update is then discarded and the shape is left unchanged.
				if (tag.getDefinition() == shape.getDefinition()) {
					replaceable = false;
					upd.getContext().discard(upd);
					break E;
				}
			}
		}
		
		// A null baseStereotype is written too.
		if ( replaceable && shape.getStereotypeDef() != baseStereotype) {
			shape.setStereotypeDef(baseStereotype);
		}
	}
}
