package com.velmetia.uml.diagrams.classifier.impl;

import com.velmetia.uml.diagrams.classifier.ClassifierPackage;
import com.velmetia.uml.diagrams.classifier.Stereotype2;

import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>Stereotype2</b></em>'.
 */
public class ConstraintElementImpl extends ClassImpl implements Stereotype2 {
	protected ConstraintElementImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ClassifierPackage.Literals.STEREOTYPE2;
	}


} //ConstraintElementImpl
