package com.velmetia.diagrams.impl;

import com.velmetia.diagrams.ClassDiagram;
import com.velmetia.diagrams.DiagramContainer;
import com.velmetia.diagrams.DiagramsPackage;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;

/**
 * An implementation of the model object '<em><b>BorderDecorationItem</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.velmetia.diagrams.impl.DiagramContainerImpl#getParentBorderDecorationContainer <em>Parent Border Decoration Container</em>}</li>
 * </ul>
 */
public class DiagramContainerImpl extends AbstractModelReferenceImpl implements DiagramContainer {
	protected DiagramContainerImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return DiagramsPackage.Classifiers.BORDER_DECORATION_ITEM;
	}

	@Override
	public ClassDiagram getParentBorderDecorationContainer() {
		ClassDiagram parentBorderDecorationContainer = basicGetParentBorderDecorationContainer();
		return parentBorderDecorationContainer != null && parentBorderDecorationContainer.eIsProxy() ? (ClassDiagram)eResolveProxy((InternalEObject)parentBorderDecorationContainer) : parentBorderDecorationContainer;
	}

	public ClassDiagram basicGetParentBorderDecorationContainer() {
		return null;
	}

	public boolean isSetParentBorderDecorationContainer() {
		return false;
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 6:
				return getParentBorderDecorationContainer();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 6:
				return isSetParentBorderDecorationContainer();
		}
		return super.eIsSet(featureID);
	}

} //DiagramContainerImpl
