package com.velmetia.diagrams.impl;

import com.velmetia.diagrams.Diagram;
import com.velmetia.diagrams.DiagramsPackage;
import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>VisualAttributeProperties</b></em>'.
 */
public class DiagramImpl extends VisualStyleImpl implements Diagram {
	protected DiagramImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return DiagramsPackage.Classifiers.VISUAL_ATTRIBUTE_PROPERTIES;
	}

} //DiagramImpl
