package com.velmetia.diagrams.impl;

import com.velmetia.diagrams.AggregationKind;
import com.velmetia.diagrams.AssociationEnd;
import com.velmetia.diagrams.ClassDiagram;
import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.diagrams.OperationNode;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ConnectionLabel</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.velmetia.diagrams.impl.AssociationEndImpl#getAggregationKind <em>Aggregation Kind</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.AssociationEndImpl#isDerived <em>Derived</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.AssociationEndImpl#getName <em>Name</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.AssociationEndImpl#isNavigable <em>Navigable</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.AssociationEndImpl#getSourceOperation <em>Connection Rev Source</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.AssociationEndImpl#getTargetOperation <em>Connection Rev Target</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.AssociationEndImpl#getBorderDecorationContainer <em>Border Decoration Container</em>}</li>
 * </ul>
 */
public class AssociationEndImpl extends RangeElementImpl implements AssociationEnd {
	protected static final AggregationKind AGGREGATION_KIND_EDEFAULT = AggregationKind.NONE;

	protected AggregationKind aggregationKind = AGGREGATION_KIND_EDEFAULT;

	protected static final boolean DERIVED_EDEFAULT = false;

	protected boolean derived = DERIVED_EDEFAULT;

	protected static final String NAME_EDEFAULT = null;

	protected String name = NAME_EDEFAULT;

	protected static final boolean NAVIGABLE_EDEFAULT = false;

	protected boolean navigable = NAVIGABLE_EDEFAULT;

	protected AssociationEndImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return DiagramsPackage.Classifiers.CONNECTION_LABEL;
	}

	@Override
	public AggregationKind getAggregationKind() {
		return aggregationKind;
	}

	@Override
	public void setAggregationKind(AggregationKind newAggregationKind) {
		AggregationKind oldAggregationKind = aggregationKind;
		aggregationKind = newAggregationKind;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 14, oldAggregationKind, aggregationKind));
	}

	@Override
	public boolean isDerived() {
		return derived;
	}

	@Override
	public void setDerived(boolean newDerived) {
		boolean oldDerived = derived;
		derived = newDerived;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 15, oldDerived, derived));
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String newName) {
		String oldName = name;
		name = newName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 16, oldName, name));
	}

	@Override
	public boolean isNavigable() {
		return navigable;
	}

	@Override
	public void setNavigable(boolean newNavigable) {
		boolean oldNavigable = navigable;
		navigable = newNavigable;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 17, oldNavigable, navigable));
	}

	@Override
	public OperationNode getSourceOperation() {
		OperationNode connectionRevSource = basicGetConnectionRevSource();
		return connectionRevSource != null && connectionRevSource.eIsProxy() ? (OperationNode)eResolveProxy((InternalEObject)connectionRevSource) : connectionRevSource;
	}

	/**
	 * A label is the source label of its connection when that connection holds it as its
	 * source label.
	 */
	@Override
	public boolean isSourceLabel() {
		return getSourceOperation() != null;
	}

	public OperationNode basicGetConnectionRevSource() {
		return null;
	}

	public boolean isSetConnectionRevSource() {
		return false;
	}

	@Override
	public OperationNode getTargetOperation() {
		OperationNode connectionRevTarget = basicGetConnectionRevTarget();
		return connectionRevTarget != null && connectionRevTarget.eIsProxy() ? (OperationNode)eResolveProxy((InternalEObject)connectionRevTarget) : connectionRevTarget;
	}

	public OperationNode basicGetConnectionRevTarget() {
		return null;
	}

	public boolean isSetConnectionRevTarget() {
		return false;
	}

	@Override
	public ClassDiagram getBorderDecorationContainer() {
		ClassDiagram borderDecorationContainer = basicGetBorderDecorationContainer();
		return borderDecorationContainer != null && borderDecorationContainer.eIsProxy() ? (ClassDiagram)eResolveProxy((InternalEObject)borderDecorationContainer) : borderDecorationContainer;
	}

	public ClassDiagram basicGetBorderDecorationContainer() {
		return null;
	}

	public boolean isSetBorderDecorationContainer() {
		return false;
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 14:
				return getAggregationKind();
			case 15:
				return isDerived();
			case 16:
				return getName();
			case 17:
				return isNavigable();
			case 18:
				return getSourceOperation();
			case 19:
				return getTargetOperation();
			case 20:
				return getBorderDecorationContainer();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 14:
				setAggregationKind((AggregationKind)newValue);
				return;
			case 15:
				setDerived((Boolean)newValue);
				return;
			case 16:
				setName((String)newValue);
				return;
			case 17:
				setNavigable((Boolean)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 14:
				setAggregationKind(AGGREGATION_KIND_EDEFAULT);
				return;
			case 15:
				setDerived(DERIVED_EDEFAULT);
				return;
			case 16:
				setName(NAME_EDEFAULT);
				return;
			case 17:
				setNavigable(NAVIGABLE_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 14:
				return AGGREGATION_KIND_EDEFAULT == null ? aggregationKind != null : !AGGREGATION_KIND_EDEFAULT.equals(aggregationKind);
			case 15:
				return derived != DERIVED_EDEFAULT;
			case 16:
				return NAME_EDEFAULT == null ? name != null : !NAME_EDEFAULT.equals(name);
			case 17:
				return navigable != NAVIGABLE_EDEFAULT;
			case 18:
				return isSetConnectionRevSource();
			case 19:
				return isSetConnectionRevTarget();
			case 20:
				return isSetBorderDecorationContainer();
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (aggregationKind: ");
		result.append(aggregationKind);
		result.append(", derived: ");
		result.append(derived);
		result.append(", name: ");
		result.append(name);
		result.append(", navigable: ");
		result.append(navigable);
		result.append(')');
		return result.toString();
	}

} //AssociationEndImpl
