package com.velmetia.diagrams.impl;

import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.diagrams.Removable;
import com.velmetia.diagrams.util2.ElementDeleter;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>ObjectBase</b></em>'.
 */
public class RemovableImpl extends EObjectImpl implements Removable {
	protected RemovableImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return DiagramsPackage.Classifiers.OBJECT_BASE;
	}

	@Override
	public void removeYou() {
		ElementDeleter.delete(this);
	}

} //RemovableImpl
