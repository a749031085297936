/*
 * Shared EMF base for ink elements, holding three features by numeric ID: a containment list of
 * parts (7), a string attribute (8) and a source reference to a DiagramObject (9). The reflective
 * eGet, eSet, eUnset and eIsSet switch on these IDs and pass any other ID to the superclass. Parts
 * and source are two-way links. The inverse-add and inverse-remove methods update this side only
 * when the other end calls in. Setters gather the resulting notifications in one chain and
 * dispatch them once.
 */
package com.velmetia.obf.io;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.ink.InkGroup;
import com.velmetia.diagrams.ink.InkPackage;
import com.velmetia.diagrams.ink.InkPart;
import com.velmetia.diagrams.impl.ContainedReferenceImpl;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentWithInverseEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * Implementation of common traits for ink elements.
 */
public abstract class AbstractInkElement extends ContainedReferenceImpl
implements InkGroup {
	/**
	 * The cached value of the '{@link #getParts() <em>Parts</em>}' containment reference list.
	 * @see #getParts()
	 */
	protected EList<InkPart> parts;

	/**
	 * The default value of the '{@link #getAssociatedPart() <em>Associated Part</em>}' attribute.
	 * @see #getAssociatedPart()
	 */
	protected static final String DEFAULT_ASSOCIATED_PART = null;

	/**
	 * The cached value of the '{@link #getAssociatedPart() <em>Associated Part</em>}' attribute.
	 * @see #getAssociatedPart()
	 */
	protected String associatedPart = DEFAULT_ASSOCIATED_PART;

	/**
	 * The cached value of the '{@link #getSource() <em>Source</em>}' reference.
	 * @see #getSource()
	 */
	protected DiagramObject source;
	
	/**
	 * Constructor for subclasses.
	 */
	protected AbstractInkElement() {
	}

	@Override
	protected EClass eStaticClass() {
		// The feature IDs used by the switches below belong to this class, so any EClass a
		// subclass returns must declare them at the same IDs.
		return InkPackage.Literals.COMPOUND_CLASS;
	}

	@Override
	public EList<InkPart> getParts() {
		if (parts == null) {
			// Created on first access, with feature ID and inverse ID both 7. Adding a part
			// therefore calls the part's eInverseAdd with 7, which sets the part's group container
			// to this.
			parts = new EObjectContainmentWithInverseEList<InkPart>(InkPart.class, this, 7, 7);
		}
		return parts;
	}

	@Override
	public DiagramObject getSource() {
		// A proxy is resolved on read. Only a RESOLVE notification is sent, with no inverse
		// bookkeeping, because the link itself has not changed.
		if (source != null && source.eIsProxy()) {
			InternalEObject oldSource = (InternalEObject)source;
			source = (DiagramObject)eResolveProxy(oldSource);
			if (source != oldSource) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 9, oldSource, source));
			}
		}
		return source;
	}

	/**
	 * Returns the stored value without resolving a proxy. eGet uses it when a reflective read
	 * passes resolve as false.
	 */
	public DiagramObject basicGetSource() {
		return source;
	}

	/**
	 * Only assigns the field and appends a SET notification. The caller must already have updated
	 * the DiagramObject side through feature 5.
	 */
	public NotificationChain basicSetSource(DiagramObject newSource, NotificationChain msgs) {
		DiagramObject oldSource = source;
		source = newSource;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 9, oldSource, newSource);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setSource(DiagramObject newSource) {
		// Compared by identity. Setting the same object again changes nothing but still sends a
		// SET notification with equal old and new values.
		if (newSource != source) {
			NotificationChain msgs = null;
			// The old source drops its feature-5 link to this before the new source adds one, so
			// no DiagramObject is left pointing here.
			if (source != null)
				msgs = ((InternalEObject)source).eInverseRemove(this, 5, DiagramObject.class, msgs);
			if (newSource != null)
				msgs = ((InternalEObject)newSource).eInverseAdd(this, 5, DiagramObject.class, msgs);
			msgs = basicSetSource(newSource, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 9, newSource, newSource));
	}

	@Override
	public String getAssociatedPart() {
		return associatedPart;
	}

	@Override
	public void setAssociatedPart(String newAssociatedPart) {
		String oldAssociatedPart = associatedPart;
		associatedPart = newAssociatedPart;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 8, oldAssociatedPart, associatedPart));
	}

	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
		case 7:
			// Reached from a part's setGroup. basicAdd inserts without calling back into the part,
			// which would otherwise loop.
			return ((InternalEList<InternalEObject>)(InternalEList<?>)getParts()).basicAdd(otherEnd, msgs);
		case 9:
			// Reached when a DiagramObject links itself through its feature 5. Any previous source
			// is detached first, so it does not keep a link to this.
			if (source != null)
				msgs = ((InternalEObject)source).eInverseRemove(this, 5, DiagramObject.class, msgs);
			return basicSetSource((DiagramObject)otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
		case 7:
			return ((InternalEList<?>)getParts()).basicRemove(otherEnd, msgs);
		case 9:
			return basicSetSource(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case 7:
			return getParts();
		case 8:
			return getAssociatedPart();
		case 9:
			if (resolve) return getSource();
			return basicGetSource();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case 7:
			// Clearing first detaches every current part. addAll then attaches each new part
			// through the inverse list.
			getParts().clear();
			getParts().addAll((Collection<? extends InkPart>)newValue);
			return;
		case 8:
			setAssociatedPart((String)newValue);
			return;
		case 9:
			setSource((DiagramObject)newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case 7:
			getParts().clear();
			return;
		case 8:
			setAssociatedPart(DEFAULT_ASSOCIATED_PART);
			return;
		case 9:
			setSource((DiagramObject)null);
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case 7:
			// A list that was never created counts as unset, the same as an empty one.
			return parts != null && !parts.isEmpty();
		case 8:
			// The default is null, so this is true exactly when associatedPart is non-null.
			return DEFAULT_ASSOCIATED_PART == null ? associatedPart != null : !DEFAULT_ASSOCIATED_PART.equals(associatedPart);
		case 9:
			return source != null;
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (associatedPart: ");
		result.append(associatedPart);
		result.append(')');
		return result.toString();
	}
} // AbstractInkElement
