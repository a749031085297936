/*
 * Shows a UML visibility marker in the header compartment of a shape, creating the header when it
 * is missing. Visibility is read from a NamedElement, PackageImport or ElementImport. Any other
 * element is rejected with an IllegalArgumentException that names its class, or null.
 */
package com.velmetia.obf.sync;

import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.LabeledCompartment;
import com.velmetia.diagrams.ElementCompartments;
import com.velmetia.diagrams.mapper.Handler;
import com.velmetia.diagrams.mapper.VisualElementAdapter;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.ElementImport;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.PackageImport;
import org.eclipse.uml2.uml.VisibilityKind;

public class VisibilitySync extends Handler {
	@Override
	public void apply(VisualElementAdapter upd) {
		VisibilityKind kind = null;
		EObject elem = upd.getElement();
		if (elem instanceof NamedElement) {
			kind = ((NamedElement) elem).getVisibility();
 		} else if (elem instanceof PackageImport) {
			kind = ((PackageImport) elem).getVisibility();
 		} else if (elem instanceof ElementImport) {
 			kind = ((ElementImport) elem).getVisibility();
 		} else {
 			throw new IllegalArgumentException(
 				VisibilitySync.class.getSimpleName() +
 				" supports NamedElement, PackageImport and ElementImport mappings. It can " + //$NON-NLS-1$
 				"not map the visibility for " + //$NON-NLS-1$
 				(elem != null ? elem.getClass().getSimpleName() : "null")); //$NON-NLS-1$
 		}
 		
 	 	ElementCompartments shape = (ElementCompartments) upd.getDiagramItem();

 		LabeledCompartment label = shape.getHeader();
		if (label == null) {
			label = DiagramsFactory.eINSTANCE.createLabeledCompartment();
			shape.setHeader(label);
		}

		String labelString = null;       
		// UML visibility values: 0 public, 1 private, 2 protected, 3 package
 	 	switch (kind.getValue()) {
 			case 0:
 				labelString = "+"; //$NON-NLS-1$
 				break;
 			case 1:
			 	labelString = "-"; //$NON-NLS-1$
				break;
			case 2:
				labelString = "#"; //$NON-NLS-1$
				break;
			case 3:
				labelString = "~";				 //$NON-NLS-1$
				break;
			// Any other value leaves labelString null, which clears the header label below.
			default:
				break;
		}
		// The symbol is written only when it differs; identity covers the case where both are null
		// and equals covers the rest. For example, protected gives "#", which replaces a stale
		// "+".
		if (labelString != label.getLabel() &&
		    (labelString == null || !labelString.equals(label.getLabel()))) {
			label.setLabel(labelString);
		}
	}
}
