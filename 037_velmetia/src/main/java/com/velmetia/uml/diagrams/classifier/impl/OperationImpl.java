package com.velmetia.uml.diagrams.classifier.impl;

import com.velmetia.uml.diagrams.classifier.ClassifierPackage;
import com.velmetia.uml.diagrams.classifier.Comment;

import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>Diagrams Classifier Operation</b></em>'.
 */
public class OperationImpl extends ConstrainedElementImpl implements Comment
{
	/**
	 * Instances come from ClassifierFactoryImpl.createComment, and eStaticClass reports COMMENT to
	 * match.
	 */
	protected OperationImpl()
	{
		super();
	}

	@Override
	protected EClass eStaticClass()
	{
		return ClassifierPackage.Literals.COMMENT;
	}

} // OperationImpl
