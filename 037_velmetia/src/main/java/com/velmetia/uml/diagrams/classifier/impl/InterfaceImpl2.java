package com.velmetia.uml.diagrams.classifier.impl;

import com.velmetia.uml.diagrams.classifier.ClassifierPackage;
import com.velmetia.uml.diagrams.classifier.Interface2;

import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>Interface2</b></em>'.
 */
public class InterfaceImpl2 extends ClassImpl2 implements Interface2 {
	protected InterfaceImpl2() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ClassifierPackage.Literals.INTERFACE2;
	}


} //InterfaceImpl2
