package com.velmetia.diagrams.impl;

import com.velmetia.diagrams.Box;
import com.velmetia.diagrams.DiagramsPackage;
import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>RelativeBendpointVisual</b></em>'.
 */
public class BoxImpl extends EdgeGeometryImpl implements Box {
	protected BoxImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return DiagramsPackage.Classifiers.RELATIVE_BENDPOINT_VISUAL;
	}

} //BoxImpl
