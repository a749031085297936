/*
 * Variant of ClassImpl that keeps all its state and reflective handling, changing only the EClass
 * it reports, to CLASS.
 */
package com.velmetia.uml.diagrams.classifier.impl;

import com.velmetia.uml.diagrams.classifier.ClassifierPackage;

import org.eclipse.emf.ecore.EClass;

public class InterfaceImpl
extends ClassImpl
implements com.velmetia.uml.diagrams.classifier.Class {
	protected InterfaceImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ClassifierPackage.Literals.CLASS;
	}
	

} //InterfaceImpl
