package com.velmetia.diagrams.impl;

import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.diagrams.Lifeline;
import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>UsageVisual</b></em>'.
 */
public class LifelineImpl extends PortImpl implements Lifeline {
	protected LifelineImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return DiagramsPackage.Classifiers.USAGE_VISUAL;
	}

} //LifelineImpl
