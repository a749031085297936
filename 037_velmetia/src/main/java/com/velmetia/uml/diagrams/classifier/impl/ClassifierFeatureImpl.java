/*
 * Model object whose metaclass is reported as the Attribute class of ClassifierPackage; all other
 * state and behaviour come from AttributeImpl.
 */
package com.velmetia.uml.diagrams.classifier.impl;

import com.velmetia.uml.diagrams.classifier.Attribute;
import com.velmetia.uml.diagrams.classifier.ClassifierPackage;

import org.eclipse.emf.ecore.EClass;

public class ClassifierFeatureImpl extends AttributeImpl implements Attribute {
	protected ClassifierFeatureImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ClassifierPackage.Literals.ATTRIBUTE;
	}

}
