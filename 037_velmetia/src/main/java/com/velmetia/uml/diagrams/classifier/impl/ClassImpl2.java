package com.velmetia.uml.diagrams.classifier.impl;

import com.velmetia.uml.diagrams.classifier.Behavior2;
import com.velmetia.uml.diagrams.classifier.ClassifierPackage;

import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>Behavior2</b></em>'.
 */
public class ClassImpl2 extends ClassImpl implements Behavior2 {
	protected ClassImpl2() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ClassifierPackage.Literals.BEHAVIOR2;
	}


} //ClassImpl2
