package com.velmetia.diagrams.impl;

import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.diagrams.EdgeElement;
import com.velmetia.diagrams.EdgeGeometry;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * An implementation of the model object '<em><b>BendpointVisual</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.velmetia.diagrams.impl.EdgeGeometryImpl#getEdge <em>Edge</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.EdgeGeometryImpl#getSourceX <em>Source X</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.EdgeGeometryImpl#getSourceY <em>Source Y</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.EdgeGeometryImpl#getTargetX <em>Target X</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.EdgeGeometryImpl#getTargetY <em>Target Y</em>}</li>
 * </ul>
 */
public class EdgeGeometryImpl extends AbstractModelReferenceImpl implements EdgeGeometry {
	protected static final int SOURCE_X_EDEFAULT = 0;

	protected int sourceX = SOURCE_X_EDEFAULT;

	protected static final int SOURCE_Y_EDEFAULT = 0;

	protected int sourceY = SOURCE_Y_EDEFAULT;

	protected static final int TARGET_X_EDEFAULT = 0;

	protected int targetX = TARGET_X_EDEFAULT;

	protected static final int TARGET_Y_EDEFAULT = 0;

	protected int targetY = TARGET_Y_EDEFAULT;

	protected EdgeGeometryImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return DiagramsPackage.Classifiers.DiagramClassRef;
	}

	@Override
	public EdgeElement getEdge() {
		if (eContainerFeatureID() != 6) return null;
		return (EdgeElement)eInternalContainer();
	}

	public NotificationChain basicSetEdge(EdgeElement newEdge, NotificationChain msgs) {
		return eBasicSetContainer((InternalEObject)newEdge, 6, msgs);
	}

	@Override
	public void setEdge(EdgeElement newEdge) {
		if (newEdge != eInternalContainer() || (eContainerFeatureID() != 6 && newEdge != null)) {
			if (EcoreUtil.isAncestor(this, newEdge))
				throw new IllegalArgumentException("Recursive containment not allowed for " + toString());
			NotificationChain msgs = null;
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			if (newEdge != null)
				msgs = ((InternalEObject)newEdge).eInverseAdd(this, 6, EdgeElement.class, msgs);
			msgs = basicSetEdge(newEdge, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 6, newEdge, newEdge));
	}

	@Override
	public int getSourceX() {
		return sourceX;
	}

	@Override
	public void setSourceX(int newSourceX) {
		int oldSourceX = sourceX;
		sourceX = newSourceX;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 7, oldSourceX, sourceX));
	}

	@Override
	public int getSourceY() {
		return sourceY;
	}

	@Override
	public void setSourceY(int newSourceY) {
		int oldSourceY = sourceY;
		sourceY = newSourceY;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 8, oldSourceY, sourceY));
	}

	@Override
	public int getTargetX() {
		return targetX;
	}

	@Override
	public void setTargetX(int newTargetX) {
		int oldTargetX = targetX;
		targetX = newTargetX;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 9, oldTargetX, targetX));
	}

	@Override
	public int getTargetY() {
		return targetY;
	}

	@Override
	public void setTargetY(int newTargetY) {
		int oldTargetY = targetY;
		targetY = newTargetY;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 10, oldTargetY, targetY));
	}

	@SuppressWarnings("unchecked")
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 6:
				if (eInternalContainer() != null)
					msgs = eBasicRemoveFromContainer(msgs);
				return basicSetEdge((EdgeElement)otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 6:
				return basicSetEdge(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eBasicRemoveFromContainerFeature(NotificationChain msgs) {
		switch (eContainerFeatureID()) {
			case 6:
				return eInternalContainer().eInverseRemove(this, 6, EdgeElement.class, msgs);
		}
		return super.eBasicRemoveFromContainerFeature(msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 6:
				return getEdge();
			case 7:
				return getSourceX();
			case 8:
				return getSourceY();
			case 9:
				return getTargetX();
			case 10:
				return getTargetY();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 6:
				setEdge((EdgeElement)newValue);
				return;
			case 7:
				setSourceX((Integer)newValue);
				return;
			case 8:
				setSourceY((Integer)newValue);
				return;
			case 9:
				setTargetX((Integer)newValue);
				return;
			case 10:
				setTargetY((Integer)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 6:
				setEdge((EdgeElement)null);
				return;
			case 7:
				setSourceX(SOURCE_X_EDEFAULT);
				return;
			case 8:
				setSourceY(SOURCE_Y_EDEFAULT);
				return;
			case 9:
				setTargetX(TARGET_X_EDEFAULT);
				return;
			case 10:
				setTargetY(TARGET_Y_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 6:
				return getEdge() != null;
			case 7:
				return sourceX != SOURCE_X_EDEFAULT;
			case 8:
				return sourceY != SOURCE_Y_EDEFAULT;
			case 9:
				return targetX != TARGET_X_EDEFAULT;
			case 10:
				return targetY != TARGET_Y_EDEFAULT;
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (sourceX: ");
		result.append(sourceX);
		result.append(", sourceY: ");
		result.append(sourceY);
		result.append(", targetX: ");
		result.append(targetX);
		result.append(", targetY: ");
		result.append(targetY);
		result.append(')');
		return result.toString();
	}

} //EdgeGeometryImpl
