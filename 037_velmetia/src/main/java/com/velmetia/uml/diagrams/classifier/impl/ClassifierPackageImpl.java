/*
 * Binds an implementation class to the ACTIVITY metaclass literal, inheriting all other behaviour
 * from ClassImpl2 and declaring the Activity interface.
 */
package com.velmetia.uml.diagrams.classifier.impl;

import com.velmetia.uml.diagrams.classifier.Activity;
import com.velmetia.uml.diagrams.classifier.ClassifierPackage;

import org.eclipse.emf.ecore.EClass;

public class ClassifierPackageImpl extends ClassImpl2
		implements Activity {

	protected ClassifierPackageImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ClassifierPackage.Literals.ACTIVITY;
	}

} //ClassifierPackageImpl
