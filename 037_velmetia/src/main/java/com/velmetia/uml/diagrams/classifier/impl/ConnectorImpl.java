package com.velmetia.uml.diagrams.classifier.impl;

import com.velmetia.diagrams.impl.NamedDiagramElement;
import com.velmetia.uml.diagrams.classifier.AssociationEnd;
import com.velmetia.uml.diagrams.classifier.AssociationEndPair;
import com.velmetia.uml.diagrams.classifier.Classifier2;
import com.velmetia.uml.diagrams.classifier.ClassifierPackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>AssociationEndPair</b></em>': a connection between two classifier visuals with an end visual at each side.
 */
public class ConnectorImpl extends NamedDiagramElement implements AssociationEndPair {
	protected Classifier2 source;

	protected Classifier2 target;

	protected AssociationEnd sourceEnd;

	protected AssociationEnd targetEnd;

	protected ConnectorImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ClassifierPackage.Literals.ASSOCIATION_END_PAIR;
	}

	@Override
	public Classifier2 getSource() {
		if (source != null && source.eIsProxy()) {
			InternalEObject oldSource = (InternalEObject)source;
			source = (Classifier2)eResolveProxy(oldSource);
			if (source != oldSource) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 25, oldSource, source));
			}
		}
		return source;
	}

	public Classifier2 basicGetSource() {
		return source;
	}

	public NotificationChain basicSetSource(Classifier2 newSource, NotificationChain msgs) {
		Classifier2 oldSource = source;
		source = newSource;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 25, oldSource, newSource);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setSource(Classifier2 newSource) {
		if (newSource != source) {
			NotificationChain msgs = null;
			if (source != null)
				msgs = ((InternalEObject)source).eInverseRemove(this, 22, Classifier2.class, msgs);
			if (newSource != null)
				msgs = ((InternalEObject)newSource).eInverseAdd(this, 22, Classifier2.class, msgs);
			msgs = basicSetSource(newSource, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 25, newSource, newSource));
	}

	@Override
	public Classifier2 getTarget() {
		if (target != null && target.eIsProxy()) {
			InternalEObject oldTarget = (InternalEObject)target;
			target = (Classifier2)eResolveProxy(oldTarget);
			if (target != oldTarget) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 26, oldTarget, target));
			}
		}
		return target;
	}

	public Classifier2 basicGetTarget() {
		return target;
	}

	public NotificationChain basicSetTarget(Classifier2 newTarget, NotificationChain msgs) {
		Classifier2 oldTarget = target;
		target = newTarget;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 26, oldTarget, newTarget);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setTarget(Classifier2 newTarget) {
		if (newTarget != target) {
			NotificationChain msgs = null;
			if (target != null)
				msgs = ((InternalEObject)target).eInverseRemove(this, 23, Classifier2.class, msgs);
			if (newTarget != null)
				msgs = ((InternalEObject)newTarget).eInverseAdd(this, 23, Classifier2.class, msgs);
			msgs = basicSetTarget(newTarget, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 26, newTarget, newTarget));
	}

	@Override
	public AssociationEnd getSourceEnd() {
		return sourceEnd;
	}

	public NotificationChain basicSetSourceEnd(AssociationEnd newSourceEnd, NotificationChain msgs) {
		AssociationEnd oldSourceEnd = sourceEnd;
		sourceEnd = newSourceEnd;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 27, oldSourceEnd, newSourceEnd);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setSourceEnd(AssociationEnd newSourceEnd) {
		if (newSourceEnd != sourceEnd) {
			NotificationChain msgs = null;
			if (sourceEnd != null)
				msgs = ((InternalEObject)sourceEnd).eInverseRemove(this, 21, AssociationEnd.class, msgs);
			if (newSourceEnd != null)
				msgs = ((InternalEObject)newSourceEnd).eInverseAdd(this, 21, AssociationEnd.class, msgs);
			msgs = basicSetSourceEnd(newSourceEnd, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 27, newSourceEnd, newSourceEnd));
	}

	@Override
	public AssociationEnd getTargetEnd() {
		return targetEnd;
	}

	public NotificationChain basicSetTargetEnd(AssociationEnd newTargetEnd, NotificationChain msgs) {
		AssociationEnd oldTargetEnd = targetEnd;
		targetEnd = newTargetEnd;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 28, oldTargetEnd, newTargetEnd);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setTargetEnd(AssociationEnd newTargetEnd) {
		if (newTargetEnd != targetEnd) {
			NotificationChain msgs = null;
			if (targetEnd != null)
				msgs = ((InternalEObject)targetEnd).eInverseRemove(this, 22, AssociationEnd.class, msgs);
			if (newTargetEnd != null)
				msgs = ((InternalEObject)newTargetEnd).eInverseAdd(this, 22, AssociationEnd.class, msgs);
			msgs = basicSetTargetEnd(newTargetEnd, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 28, newTargetEnd, newTargetEnd));
	}

	/**
	 * The end visuals of this connection are the source and target labels of the base class; its
	 * source and target nodes are read through basicGetSource and basicGetTarget above.
	 */
	@Override
	public com.velmetia.diagrams.AssociationEnd getOwnerLink() {
		return sourceEnd;
	}

	@Override
	public com.velmetia.diagrams.AssociationEnd getTypeLink() {
		return targetEnd;
	}

	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 25:
				if (source != null)
					msgs = ((InternalEObject)source).eInverseRemove(this, 22, Classifier2.class, msgs);
				return basicSetSource((Classifier2)otherEnd, msgs);
			case 26:
				if (target != null)
					msgs = ((InternalEObject)target).eInverseRemove(this, 23, Classifier2.class, msgs);
				return basicSetTarget((Classifier2)otherEnd, msgs);
			case 27:
				if (sourceEnd != null)
					msgs = ((InternalEObject)sourceEnd).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - 27, null, msgs);
				return basicSetSourceEnd((AssociationEnd)otherEnd, msgs);
			case 28:
				if (targetEnd != null)
					msgs = ((InternalEObject)targetEnd).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - 28, null, msgs);
				return basicSetTargetEnd((AssociationEnd)otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 25:
				return basicSetSource(null, msgs);
			case 26:
				return basicSetTarget(null, msgs);
			case 27:
				return basicSetSourceEnd(null, msgs);
			case 28:
				return basicSetTargetEnd(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 25:
				if (resolve) return getSource();
				return basicGetSource();
			case 26:
				if (resolve) return getTarget();
				return basicGetTarget();
			case 27:
				return getSourceEnd();
			case 28:
				return getTargetEnd();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 25:
				setSource((Classifier2)newValue);
				return;
			case 26:
				setTarget((Classifier2)newValue);
				return;
			case 27:
				setSourceEnd((AssociationEnd)newValue);
				return;
			case 28:
				setTargetEnd((AssociationEnd)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 25:
				setSource((Classifier2)null);
				return;
			case 26:
				setTarget((Classifier2)null);
				return;
			case 27:
				setSourceEnd((AssociationEnd)null);
				return;
			case 28:
				setTargetEnd((AssociationEnd)null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 25:
				return source != null;
			case 26:
				return target != null;
			case 27:
				return sourceEnd != null;
			case 28:
				return targetEnd != null;
		}
		return super.eIsSet(featureID);
	}

} //ConnectorImpl
