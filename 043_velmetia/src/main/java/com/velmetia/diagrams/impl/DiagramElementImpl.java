package com.velmetia.diagrams.impl;

import com.velmetia.diagrams.AttributeCompartment;
import com.velmetia.diagrams.Dependency;
import com.velmetia.diagrams.DiagramElement;
import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.diagrams.ElementCompartments;
import com.velmetia.diagrams.Keyword;
import com.velmetia.diagrams.KeywordContainer;
import com.velmetia.diagrams.LabeledCompartment;
import com.velmetia.diagrams.NamedAttribute;
import java.util.Collection;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentWithInverseEList;
import org.eclipse.emf.ecore.util.EObjectWithInverseResolvingEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>UMLDiagramItem</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.velmetia.diagrams.impl.DiagramElementImpl#getKeywords <em>Keywords</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.DiagramElementImpl#getAdornments <em>Stereotypes</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.DiagramElementImpl#getHeader <em>Visibility</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.DiagramElementImpl#getIncoming <em>Supplying</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.DiagramElementImpl#getOutgoing <em>Using</em>}</li>
 * </ul>
 */
public abstract class DiagramElementImpl extends DiagramContainer implements DiagramElement {
	protected EList<Keyword> keywords;

	protected EList<NamedAttribute> stereotypes;

	protected LabeledCompartment visibility;

	protected EList<Dependency> supplying;

	protected EList<Dependency> using;

	protected DiagramElementImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return DiagramsPackage.Classifiers.UML_DIAGRAM_ITEM;
	}

	@Override
	public EList<Keyword> getKeywords() {
		if (keywords == null) {
			keywords = new EObjectContainmentWithInverseEList<Keyword>(Keyword.class, this, 8, 14);
		}
		return keywords;
	}

	@Override
	public EList<NamedAttribute> getAdornments() {
		if (stereotypes == null) {
			stereotypes = new EObjectContainmentWithInverseEList<NamedAttribute>(NamedAttribute.class, this, 9, 14);
		}
		return stereotypes;
	}

	@Override
	public LabeledCompartment getHeader() {
		return visibility;
	}

	public NotificationChain basicSetVisibility(LabeledCompartment newVisibility, NotificationChain msgs) {
		LabeledCompartment oldVisibility = visibility;
		visibility = newVisibility;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 10, oldVisibility, newVisibility);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setHeader(LabeledCompartment newVisibility) {
		if (newVisibility != visibility) {
			NotificationChain msgs = null;
			if (visibility != null)
				msgs = ((InternalEObject)visibility).eInverseRemove(this, 14, LabeledCompartment.class, msgs);
			if (newVisibility != null)
				msgs = ((InternalEObject)newVisibility).eInverseAdd(this, 14, LabeledCompartment.class, msgs);
			msgs = basicSetVisibility(newVisibility, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 10, newVisibility, newVisibility));
	}

	@Override
	public EList<Dependency> getIncoming() {
		if (supplying == null) {
			supplying = new EObjectWithInverseResolvingEList<Dependency>(Dependency.class, this, 11, 22);
		}
		return supplying;
	}

	@Override
	public EList<Dependency> getOutgoing() {
		if (using == null) {
			using = new EObjectWithInverseResolvingEList<Dependency>(Dependency.class, this, 12, 21);
		}
		return using;
	}

	@SuppressWarnings("unchecked")
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 8:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getKeywords()).basicAdd(otherEnd, msgs);
			case 9:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getAdornments()).basicAdd(otherEnd, msgs);
			case 10:
				if (visibility != null)
					msgs = ((InternalEObject)visibility).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - 10, null, msgs);
				return basicSetVisibility((LabeledCompartment)otherEnd, msgs);
			case 11:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getIncoming()).basicAdd(otherEnd, msgs);
			case 12:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getOutgoing()).basicAdd(otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 8:
				return ((InternalEList<?>)getKeywords()).basicRemove(otherEnd, msgs);
			case 9:
				return ((InternalEList<?>)getAdornments()).basicRemove(otherEnd, msgs);
			case 10:
				return basicSetVisibility(null, msgs);
			case 11:
				return ((InternalEList<?>)getIncoming()).basicRemove(otherEnd, msgs);
			case 12:
				return ((InternalEList<?>)getOutgoing()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 8:
				return getKeywords();
			case 9:
				return getAdornments();
			case 10:
				return getHeader();
			case 11:
				return getIncoming();
			case 12:
				return getOutgoing();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 8:
				getKeywords().clear();
				getKeywords().addAll((Collection<? extends Keyword>)newValue);
				return;
			case 9:
				getAdornments().clear();
				getAdornments().addAll((Collection<? extends NamedAttribute>)newValue);
				return;
			case 10:
				setHeader((LabeledCompartment)newValue);
				return;
			case 11:
				getIncoming().clear();
				getIncoming().addAll((Collection<? extends Dependency>)newValue);
				return;
			case 12:
				getOutgoing().clear();
				getOutgoing().addAll((Collection<? extends Dependency>)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 8:
				getKeywords().clear();
				return;
			case 9:
				getAdornments().clear();
				return;
			case 10:
				setHeader((LabeledCompartment)null);
				return;
			case 11:
				getIncoming().clear();
				return;
			case 12:
				getOutgoing().clear();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 8:
				return keywords != null && !keywords.isEmpty();
			case 9:
				return stereotypes != null && !stereotypes.isEmpty();
			case 10:
				return visibility != null;
			case 11:
				return supplying != null && !supplying.isEmpty();
			case 12:
				return using != null && !using.isEmpty();
		}
		return super.eIsSet(featureID);
	}

	@Override
	public int eBaseStructuralFeatureID(int derivedFeatureID, Class<?> baseClass) {
		if (baseClass == KeywordContainer.class) {
			switch (derivedFeatureID) {
				case 8: return 6;
				default: return -1;
			}
		}
		if (baseClass == AttributeCompartment.class) {
			switch (derivedFeatureID) {
				case 9: return 6;
				default: return -1;
			}
		}
		if (baseClass == ElementCompartments.class) {
			switch (derivedFeatureID) {
				case 10: return 6;
				default: return -1;
			}
		}
		return super.eBaseStructuralFeatureID(derivedFeatureID, baseClass);
	}

	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class<?> baseClass) {
		if (baseClass == KeywordContainer.class) {
			switch (baseFeatureID) {
				case 6: return 8;
				default: return -1;
			}
		}
		if (baseClass == AttributeCompartment.class) {
			switch (baseFeatureID) {
				case 6: return 9;
				default: return -1;
			}
		}
		if (baseClass == ElementCompartments.class) {
			switch (baseFeatureID) {
				case 6: return 10;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

} //DiagramElementImpl
