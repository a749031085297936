package com.velmetia.diagrams.impl;

import com.velmetia.diagrams.AttributeOwner;
import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.diagrams.TextContainer;
import com.velmetia.diagrams.TextElement;
import java.util.Collection;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectWithInverseResolvingEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>CommentableItem</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.velmetia.diagrams.impl.DiagramContainer#getAttributes <em>Comments</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.DiagramContainer#getOperations <em>Target Connection Visual</em>}</li>
 * </ul>
 */
public abstract class DiagramContainer extends AbstractModelReferenceImpl implements TextContainer {
	protected EList<TextElement> comments;

	protected EList<AttributeOwner> targetConnectionVisual;

	protected DiagramContainer() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return DiagramsPackage.Classifiers.COMMENTABLE_ITEM;
	}

	@Override
	public EList<TextElement> getAttributes() {
		if (comments == null) {
			comments = new EObjectWithInverseResolvingEList<TextElement>(TextElement.class, this, 6, 9);
		}
		return comments;
	}

	@Override
	public EList<AttributeOwner> getOperations() {
		if (targetConnectionVisual == null) {
			targetConnectionVisual = new EObjectWithInverseResolvingEList<AttributeOwner>(AttributeOwner.class, this, 7, 12);
		}
		return targetConnectionVisual;
	}

	@SuppressWarnings("unchecked")
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 6:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getAttributes()).basicAdd(otherEnd, msgs);
			case 7:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getOperations()).basicAdd(otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 6:
				return ((InternalEList<?>)getAttributes()).basicRemove(otherEnd, msgs);
			case 7:
				return ((InternalEList<?>)getOperations()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 6:
				return getAttributes();
			case 7:
				return getOperations();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 6:
				getAttributes().clear();
				getAttributes().addAll((Collection<? extends TextElement>)newValue);
				return;
			case 7:
				getOperations().clear();
				getOperations().addAll((Collection<? extends AttributeOwner>)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 6:
				getAttributes().clear();
				return;
			case 7:
				getOperations().clear();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 6:
				return comments != null && !comments.isEmpty();
			case 7:
				return targetConnectionVisual != null && !targetConnectionVisual.isEmpty();
		}
		return super.eIsSet(featureID);
	}

} //DiagramContainer
