/*
 * Links or unlinks two UML classifiers, with the second argument as the specific side: a class
 * gets an interface realization toward an interface, and any other pair gets a generalization.
 */
package com.velmetia.obf.handlers;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.InterfaceRealization;

/**
 * Special creator for Generalizations.
 *
 */
public class ClassifierLinkCreator extends AbstractClassifierHandler implements EObjectVisitor,SetHandler {

	@Override
	protected void linkClassifiers(Classifier stereo, Classifier t) {
		// Both calls pass true for create-on-demand, so an existing relation is reused and a new
		// one is made only when none exists.
		if (!(t instanceof Interface) && stereo instanceof Interface)
			((org.eclipse.uml2.uml.Class)t).getInterfaceRealization(null, (Interface) stereo, false, true);
		else
			t.getGeneralization(stereo, true);
	}

	@Override
	protected void addClassifierRelation(Classifier stereo, Classifier stereotyped) {
		// The generalization is tried first; an interface realization is destroyed only when no
		// generalization to stereo exists.
		Generalization general = stereotyped.getGeneralization(stereo);
		if (general != null) {
			general.destroy();
		} else if (stereotyped instanceof org.eclipse.uml2.uml.Class && stereo instanceof Interface) {
			InterfaceRealization ire = ((org.eclipse.uml2.uml.Class)stereotyped).getInterfaceRealization(null, (Interface) stereo);
			if (ire != null)
				ire.destroy();
		}
	}

	
}
