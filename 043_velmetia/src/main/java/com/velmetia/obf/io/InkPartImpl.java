/*
 * Single ink stroke part. It owns a containment list of Located points (feature 6) and lives
 * inside an ink group. The group (feature 7) is not a field; it is read from the EMF container
 * whenever the container feature ID is 7. setGroup and the inverse methods keep this container in
 * step with the group's parts list in AbstractInkElement, so either side can be changed and the
 * other follows.
 */
package com.velmetia.obf.io;

import com.velmetia.diagrams.ink.InkGroup;
import com.velmetia.diagrams.ink.InkPackage;
import com.velmetia.diagrams.ink.InkPart;
import com.velmetia.diagrams.util.Located;
import com.velmetia.diagrams.impl.AbstractModelReferenceImpl;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * Part of an ink group.
 */
public class InkPartImpl extends AbstractModelReferenceImpl implements InkPart {
	/**
	 * The cached value of the '{@link #getPoints() <em>Cells</em>}' containment reference list.
	 * @see #getPoints()
	 */
	protected EList<Located> cells;

	/**
	 * Instances are created by the factory.
	 */
	protected InkPartImpl() {
	}

	@Override
	protected EClass eStaticClass() {
		return InkPackage.Literals.INK_CLASS;
	}

	@Override
	public EList<Located> getPoints() {
		if (cells == null) {
			// Plain containment with no inverse: each added point gets this part as its container,
			// and nothing is called back on the point.
			cells = new EObjectContainmentEList<Located>(Located.class, this, 6);
		}
		return cells;
	}

	@Override
	public InkGroup getGroup() {
		// Returns null when the part has no container or is held through some other feature.
		if (eContainerFeatureID() != 7) return null;
		return (InkGroup)eInternalContainer();
	}

	public NotificationChain basicSetContainer(InkGroup newGroup,
			NotificationChain msgs) {
		return eBasicSetContainer((InternalEObject)newGroup,
				7, msgs);
	}

	@Override
	public void setGroup(InkGroup newGroup) {
		// A change is needed when the group differs, or when the container is the same object but
		// holds this part through another feature.
		if (newGroup != eInternalContainer()
				|| (eContainerFeatureID() != 7 && newGroup != null)) {
			// isAncestor is true when this part is the new group or contains it, so a cycle is
			// rejected before anything is detached.
			if (EcoreUtil.isAncestor(this, newGroup))
				throw new IllegalArgumentException(
						"Recursive containment not allowed for "
								+ toString());
			NotificationChain msgs = null;
			// Leaving the old container goes through eBasicRemoveFromContainerFeature, which
			// removes this part from the old group's parts list.
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			// The new group's feature 7 reaches AbstractInkElement.eInverseAdd, which inserts this
			// part into its parts list without calling back.
			if (newGroup != null)
				msgs = ((InternalEObject)newGroup).eInverseAdd(this,
						7, InkGroup.class, msgs);
			msgs = basicSetContainer(newGroup, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					7, newGroup, newGroup));
	}

	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
		case 7:
			// Reached when a group's parts list adds this part. Any previous container is left
			// first, so the part is never in two groups.
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			return basicSetContainer((InkGroup)otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
		case 6:
			return ((InternalEList<?>)getPoints()).basicRemove(otherEnd, msgs);
		case 7:
			return basicSetContainer(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eBasicRemoveFromContainerFeature(
			NotificationChain msgs) {
		switch (eContainerFeatureID()) {
		// Tells the group to drop this part from its parts list through the group's feature 7.
		case 7:
			return eInternalContainer().eInverseRemove(this,
					7, InkGroup.class, msgs);
		}
		return super.eBasicRemoveFromContainerFeature(msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case 6:
			return getPoints();
		case 7:
			return getGroup();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case 6:
			// Clearing detaches all current points before the new collection is contained.
			getPoints().clear();
			getPoints().addAll((Collection<? extends Located>)newValue);
			return;
		case 7:
			setGroup((InkGroup)newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case 6:
			getPoints().clear();
			return;
		case 7:
			setGroup((InkGroup)null);
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case 6:
			return cells != null && !cells.isEmpty();
		case 7:
			// Computed through getGroup, so it is true only while the container holds this part
			// through feature 7.
			return getGroup() != null;
		}
		return super.eIsSet(featureID);
	}
} // InkPartImpl
