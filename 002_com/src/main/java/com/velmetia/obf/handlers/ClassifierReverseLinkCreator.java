/*
 * Links or unlinks two UML classifiers like the forward creator, but with roles swapped: stereo is
 * the specific side, realizing an interface or generalizing toward t.
 */
package com.velmetia.obf.handlers;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.InterfaceRealization;

/**
 * Special creator for Generalizations, when reversed.
 *
 */
public class ClassifierReverseLinkCreator extends AbstractClassifierHandler implements EObjectVisitor,SetHandler {

	@Override
	protected void linkClassifiers(Classifier stereo, Classifier t) {
		// With create-on-demand set to true, an existing realization or generalization is returned
		// and only a missing one is created.
		if (!(stereo instanceof Interface) && t instanceof Interface)
			((org.eclipse.uml2.uml.Class)stereo).getInterfaceRealization(null, (Interface) t, false, true);
		else
			stereo.getGeneralization(t, true);
	}

	@Override
	protected void addClassifierRelation(Classifier stereo, Classifier stereotyped) {
		// The generalization owned by stereo is checked first; the realization is destroyed only
		// when stereo is a class and no generalization exists.
		Generalization general = stereo.getGeneralization(stereotyped);
		if (general != null) {
			general.destroy();
		} else if (stereo instanceof org.eclipse.uml2.uml.Class && stereotyped instanceof Interface) {
			InterfaceRealization ire = ((org.eclipse.uml2.uml.Class)stereo).getInterfaceRealization(null, (Interface) stereotyped);
			if (ire != null)
				ire.destroy();
		}
	}

	
}
