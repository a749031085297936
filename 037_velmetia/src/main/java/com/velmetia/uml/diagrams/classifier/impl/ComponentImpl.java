/*
 * Realization model object that adds no state to DiagramImpl2. It only reports REALIZATION as its
 * EClass, which ClassifierFactoryImpl.createRealization relies on when building it.
 */
package com.velmetia.uml.diagrams.classifier.impl;

import com.velmetia.diagrams.impl.DiagramImpl2;
import com.velmetia.uml.diagrams.classifier.ClassifierPackage;
import com.velmetia.uml.diagrams.classifier.Realization;

import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>Diagrams Classifier Component</b></em>'.
 */
public class ComponentImpl extends DiagramImpl2 implements Realization
{
	protected ComponentImpl()
	{
		super();
	}

	@Override
	protected EClass eStaticClass()
	{
		return ClassifierPackage.Literals.REALIZATION;
	}

} // ComponentImpl
