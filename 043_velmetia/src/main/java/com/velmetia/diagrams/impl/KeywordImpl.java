package com.velmetia.diagrams.impl;

import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.diagrams.Keyword;
import com.velmetia.diagrams.KeywordContainer;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * An implementation of the model object '<em><b>KeywordVisual</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.velmetia.diagrams.impl.KeywordImpl#getKeyword <em>Keyword</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.KeywordImpl#getDiagramItem <em>Diagram Item</em>}</li>
 * </ul>
 */
public class KeywordImpl extends DiagramElementImpl implements Keyword {
	protected static final String KEYWORD_EDEFAULT = null;

	protected String keyword = KEYWORD_EDEFAULT;

	protected KeywordImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return DiagramsPackage.Classifiers.KEYWORD_VISUAL;
	}

	@Override
	public String getKeyword() {
		return keyword;
	}

	@Override
	public void setKeyword(String newKeyword) {
		String oldKeyword = keyword;
		keyword = newKeyword;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 13, oldKeyword, keyword));
	}

	@Override
	public KeywordContainer getDiagramItem() {
		if (eContainerFeatureID() != 14) return null;
		return (KeywordContainer)eInternalContainer();
	}

	public NotificationChain basicSetDiagramItem(KeywordContainer newDiagramItem, NotificationChain msgs) {
		return eBasicSetContainer((InternalEObject)newDiagramItem, 14, msgs);
	}

	@Override
	public void setDiagramItem(KeywordContainer newDiagramItem) {
		if (newDiagramItem != eInternalContainer() || (eContainerFeatureID() != 14 && newDiagramItem != null)) {
			if (EcoreUtil.isAncestor(this, newDiagramItem))
				throw new IllegalArgumentException("Recursive containment not allowed for " + toString());
			NotificationChain msgs = null;
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			if (newDiagramItem != null)
				msgs = ((InternalEObject)newDiagramItem).eInverseAdd(this, 6, KeywordContainer.class, msgs);
			msgs = basicSetDiagramItem(newDiagramItem, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 14, newDiagramItem, newDiagramItem));
	}

	@SuppressWarnings("unchecked")
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 14:
				if (eInternalContainer() != null)
					msgs = eBasicRemoveFromContainer(msgs);
				return basicSetDiagramItem((KeywordContainer)otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 14:
				return basicSetDiagramItem(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eBasicRemoveFromContainerFeature(NotificationChain msgs) {
		switch (eContainerFeatureID()) {
			case 14:
				return eInternalContainer().eInverseRemove(this, 6, KeywordContainer.class, msgs);
		}
		return super.eBasicRemoveFromContainerFeature(msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 13:
				return getKeyword();
			case 14:
				return getDiagramItem();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 13:
				setKeyword((String)newValue);
				return;
			case 14:
				setDiagramItem((KeywordContainer)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 13:
				setKeyword(KEYWORD_EDEFAULT);
				return;
			case 14:
				setDiagramItem((KeywordContainer)null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 13:
				return KEYWORD_EDEFAULT == null ? keyword != null : !KEYWORD_EDEFAULT.equals(keyword);
			case 14:
				return getDiagramItem() != null;
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (keyword: ");
		result.append(keyword);
		result.append(')');
		return result.toString();
	}

} //KeywordImpl
