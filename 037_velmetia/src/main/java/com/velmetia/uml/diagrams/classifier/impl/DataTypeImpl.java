package com.velmetia.uml.diagrams.classifier.impl;

import com.velmetia.uml.diagrams.classifier.Annotation;
import com.velmetia.uml.diagrams.classifier.ClassifierPackage;

import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>Annotation</b></em>'.
 */
public class DataTypeImpl extends ConstrainedElementImpl implements Annotation {
	protected DataTypeImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ClassifierPackage.Literals.ANNOTATION;
	}


} //DataTypeImpl
