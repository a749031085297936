package com.velmetia.diagrams.impl;

import com.velmetia.diagrams.Diagram;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.ink.InkGroup;
import com.velmetia.diagrams.util2.VisibilityUtil;
import java.util.Collection;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectWithInverseResolvingEList;
import org.eclipse.emf.ecore.util.EcoreEMap;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>DiagramItem</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.velmetia.diagrams.impl.AbstractModelReferenceImpl#getAbstractModelReference <em>Abstract Model Reference</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.AbstractModelReferenceImpl#getModelElement <em>Model Element</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.AbstractModelReferenceImpl#getVisualAttributeProperties <em>Visual Attribute Properties</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.AbstractModelReferenceImpl#getStyle <em>Visual Properties</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.AbstractModelReferenceImpl#getDisplayedBy <em>Displayed By</em>}</li>
 * </ul>
 */
public class AbstractModelReferenceImpl extends AnnotationImpl implements DiagramObject {
	protected static final String ABSTRACT_MODEL_REFERENCE_EDEFAULT = null;

	protected String abstractModelReference = ABSTRACT_MODEL_REFERENCE_EDEFAULT;

	protected EObject modelElement;

	protected EMap<String, Diagram> visualAttributeProperties;

	protected VisualStyle visualProperties;

	protected EList<InkGroup> displayedBy;

	protected AbstractModelReferenceImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return DiagramsPackage.Classifiers.DIAGRAM_ITEM;
	}

	@Override
	public String getAbstractModelReference() {
		return abstractModelReference;
	}

	@Override
	public void setAbstractModelReference(String newAbstractModelReference) {
		String oldAbstractModelReference = abstractModelReference;
		abstractModelReference = newAbstractModelReference;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1, oldAbstractModelReference, abstractModelReference));
	}

	@Override
	public EObject getModelElement() {
		if (modelElement != null && modelElement.eIsProxy()) {
			InternalEObject oldModelElement = (InternalEObject)modelElement;
			modelElement = eResolveProxy(oldModelElement);
			if (modelElement != oldModelElement) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 2, oldModelElement, modelElement));
			}
		}
		return modelElement;
	}

	public EObject basicGetModelElement() {
		return modelElement;
	}

	@Override
	public void setModelElement(EObject newModelElement) {
		EObject oldModelElement = modelElement;
		modelElement = newModelElement;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2, oldModelElement, modelElement));
	}

	@Override
	public EMap<String, Diagram> getVisualAttributeProperties() {
		if (visualAttributeProperties == null) {
			visualAttributeProperties = new EcoreEMap<String, Diagram>(DiagramsPackage.Classifiers.ATTRIBUTE_NAME_TO_VISUAL_PROPERTIES, AttributeNameToVisualPropertiesImpl.class, this, 3, 2);
		}
		return visualAttributeProperties;
	}

	@Override
	public VisualStyle getStyle() {
		return visualProperties;
	}

	public NotificationChain basicSetVisualProperties(VisualStyle newVisualProperties, NotificationChain msgs) {
		VisualStyle oldVisualProperties = visualProperties;
		visualProperties = newVisualProperties;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 4, oldVisualProperties, newVisualProperties);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setStyle(VisualStyle newVisualProperties) {
		if (newVisualProperties != visualProperties) {
			NotificationChain msgs = null;
			if (visualProperties != null)
				msgs = ((InternalEObject)visualProperties).eInverseRemove(this, 7, VisualStyle.class, msgs);
			if (newVisualProperties != null)
				msgs = ((InternalEObject)newVisualProperties).eInverseAdd(this, 7, VisualStyle.class, msgs);
			msgs = basicSetVisualProperties(newVisualProperties, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 4, newVisualProperties, newVisualProperties));
	}

	@Override
	public EList<InkGroup> getDisplayedBy() {
		if (displayedBy == null) {
			displayedBy = new EObjectWithInverseResolvingEList<InkGroup>(InkGroup.class, this, 5, 9);
		}
		return displayedBy;
	}

	/**
	 * Visible by its own style; an item without style follows its container.
	 */
	@Override
	public boolean isDirected() {
		return VisibilityUtil.isEffectivelyVisible(this);
	}

	@Override
	public boolean baseComputeVisibility() {
		return VisibilityUtil.isNotHidden(this);
	}

	@SuppressWarnings("unchecked")
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 3:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getVisualAttributeProperties()).basicAdd(otherEnd, msgs);
			case 4:
				if (visualProperties != null)
					msgs = ((InternalEObject)visualProperties).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - 4, null, msgs);
				return basicSetVisualProperties((VisualStyle)otherEnd, msgs);
			case 5:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getDisplayedBy()).basicAdd(otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 3:
				return ((InternalEList<?>)getVisualAttributeProperties()).basicRemove(otherEnd, msgs);
			case 4:
				return basicSetVisualProperties(null, msgs);
			case 5:
				return ((InternalEList<?>)getDisplayedBy()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 1:
				return getAbstractModelReference();
			case 2:
				if (resolve) return getModelElement();
				return basicGetModelElement();
			case 3:
				if (coreType) return getVisualAttributeProperties();
				else return getVisualAttributeProperties().map();
			case 4:
				return getStyle();
			case 5:
				return getDisplayedBy();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 1:
				setAbstractModelReference((String)newValue);
				return;
			case 2:
				setModelElement((EObject)newValue);
				return;
			case 3:
				((EStructuralFeature.Setting)getVisualAttributeProperties()).set(newValue);
				return;
			case 4:
				setStyle((VisualStyle)newValue);
				return;
			case 5:
				getDisplayedBy().clear();
				getDisplayedBy().addAll((Collection<? extends InkGroup>)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 1:
				setAbstractModelReference(ABSTRACT_MODEL_REFERENCE_EDEFAULT);
				return;
			case 2:
				setModelElement((EObject)null);
				return;
			case 3:
				getVisualAttributeProperties().clear();
				return;
			case 4:
				setStyle((VisualStyle)null);
				return;
			case 5:
				getDisplayedBy().clear();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 1:
				return ABSTRACT_MODEL_REFERENCE_EDEFAULT == null ? abstractModelReference != null : !ABSTRACT_MODEL_REFERENCE_EDEFAULT.equals(abstractModelReference);
			case 2:
				return modelElement != null;
			case 3:
				return visualAttributeProperties != null && !visualAttributeProperties.isEmpty();
			case 4:
				return visualProperties != null;
			case 5:
				return displayedBy != null && !displayedBy.isEmpty();
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (abstractModelReference: ");
		result.append(abstractModelReference);
		result.append(')');
		return result.toString();
	}

} //AbstractModelReferenceImpl
