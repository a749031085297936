package com.velmetia.diagrams.impl;

import com.velmetia.diagrams.ClassifierNode;
import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.DiagramNode;
import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.diagrams.Generalization2;
import java.util.Collection;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectWithInverseResolvingEList;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>UMLDiagramNode</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.velmetia.diagrams.impl.ClassifierNodeImpl#getDiagram <em>Diagram</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.ClassifierNodeImpl#getContainment <em>Containment</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.ClassifierNodeImpl#getContainments <em>Containments</em>}</li>
 * </ul>
 */
public abstract class ClassifierNodeImpl extends DiagramElementImpl implements ClassifierNode {
	protected Generalization2 containment;

	protected EList<Generalization2> containments;

	protected ClassifierNodeImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return DiagramsPackage.Classifiers.UML_DIAGRAM_NODE;
	}

	@Override
	public DiagramGraph getDiagram() {
		if (eContainerFeatureID() != 13) return null;
		return (DiagramGraph)eInternalContainer();
	}

	public NotificationChain basicSetDiagram(DiagramGraph newDiagram, NotificationChain msgs) {
		return eBasicSetContainer((InternalEObject)newDiagram, 13, msgs);
	}

	@Override
	public void setDiagram(DiagramGraph newDiagram) {
		if (newDiagram != eInternalContainer() || (eContainerFeatureID() != 13 && newDiagram != null)) {
			if (EcoreUtil.isAncestor(this, newDiagram))
				throw new IllegalArgumentException("Recursive containment not allowed for " + toString());
			NotificationChain msgs = null;
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			if (newDiagram != null)
				msgs = ((InternalEObject)newDiagram).eInverseAdd(this, 10, DiagramGraph.class, msgs);
			msgs = basicSetDiagram(newDiagram, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 13, newDiagram, newDiagram));
	}

	@Override
	public Generalization2 getContainment() {
		if (containment != null && containment.eIsProxy()) {
			InternalEObject oldContainment = (InternalEObject)containment;
			containment = (Generalization2)eResolveProxy(oldContainment);
			if (containment != oldContainment) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 14, oldContainment, containment));
			}
		}
		return containment;
	}

	public Generalization2 basicGetContainment() {
		return containment;
	}

	public NotificationChain basicSetContainment(Generalization2 newContainment, NotificationChain msgs) {
		Generalization2 oldContainment = containment;
		containment = newContainment;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 14, oldContainment, newContainment);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setContainment(Generalization2 newContainment) {
		if (newContainment != containment) {
			NotificationChain msgs = null;
			if (containment != null)
				msgs = ((InternalEObject)containment).eInverseRemove(this, 20, Generalization2.class, msgs);
			if (newContainment != null)
				msgs = ((InternalEObject)newContainment).eInverseAdd(this, 20, Generalization2.class, msgs);
			msgs = basicSetContainment(newContainment, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 14, newContainment, newContainment));
	}

	@Override
	public EList<Generalization2> getContainments() {
		if (containments == null) {
			containments = new EObjectWithInverseResolvingEList<Generalization2>(Generalization2.class, this, 15, 19);
		}
		return containments;
	}

	@SuppressWarnings("unchecked")
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 13:
				if (eInternalContainer() != null)
					msgs = eBasicRemoveFromContainer(msgs);
				return basicSetDiagram((DiagramGraph)otherEnd, msgs);
			case 14:
				if (containment != null)
					msgs = ((InternalEObject)containment).eInverseRemove(this, 20, Generalization2.class, msgs);
				return basicSetContainment((Generalization2)otherEnd, msgs);
			case 15:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getContainments()).basicAdd(otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 13:
				return basicSetDiagram(null, msgs);
			case 14:
				return basicSetContainment(null, msgs);
			case 15:
				return ((InternalEList<?>)getContainments()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eBasicRemoveFromContainerFeature(NotificationChain msgs) {
		switch (eContainerFeatureID()) {
			case 13:
				return eInternalContainer().eInverseRemove(this, 10, DiagramGraph.class, msgs);
		}
		return super.eBasicRemoveFromContainerFeature(msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 13:
				return getDiagram();
			case 14:
				if (resolve) return getContainment();
				return basicGetContainment();
			case 15:
				return getContainments();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 13:
				setDiagram((DiagramGraph)newValue);
				return;
			case 14:
				setContainment((Generalization2)newValue);
				return;
			case 15:
				getContainments().clear();
				getContainments().addAll((Collection<? extends Generalization2>)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 13:
				setDiagram((DiagramGraph)null);
				return;
			case 14:
				setContainment((Generalization2)null);
				return;
			case 15:
				getContainments().clear();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 13:
				return getDiagram() != null;
			case 14:
				return containment != null;
			case 15:
				return containments != null && !containments.isEmpty();
		}
		return super.eIsSet(featureID);
	}

	@Override
	public int eBaseStructuralFeatureID(int derivedFeatureID, Class<?> baseClass) {
		if (baseClass == DiagramNode.class) {
			switch (derivedFeatureID) {
				case 13: return 6;
				default: return -1;
			}
		}
		return super.eBaseStructuralFeatureID(derivedFeatureID, baseClass);
	}

	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class<?> baseClass) {
		if (baseClass == DiagramNode.class) {
			switch (baseFeatureID) {
				case 6: return 13;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

} //ClassifierNodeImpl
