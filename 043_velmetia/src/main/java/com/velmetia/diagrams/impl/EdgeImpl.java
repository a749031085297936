/*
 * Models a diagram edge with an owned list of geometry entries and two stored Located values, held
 * in fields named sourceAnchor and targetAnchor and exposed as line style and source style. Two
 * more Located values, target style and route style, plus a visibility flag are computed through
 * ShapeBoundsUtil rather than stored. The diagram link is the container side of DiagramImpl2's
 * edges list. setDiagram detaches from the old container, asks the new diagram to add this edge to
 * its feature-8 list, and then records feature 11 as the container feature. All queued
 * notifications are dispatched together at the end. Reflective access handles IDs 6 to 11 here and
 * passes others to the superclass.
 */
package com.velmetia.diagrams.impl;

import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.diagrams.EdgeElement;
import com.velmetia.diagrams.EdgeGeometry;
import com.velmetia.diagrams.util.Located;
import com.velmetia.diagrams.util2.ShapeBoundsUtil;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentWithInverseEList;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>Edge Impl</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.velmetia.diagrams.impl.EdgeImpl#getGeometries <em>Geometries</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.EdgeImpl#getLineStyle <em>Source Anchor</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.EdgeImpl#getSourceStyle <em>Target Anchor</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.EdgeImpl#getTargetStyle <em>From Element</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.EdgeImpl#getRouteStyle <em>To Element</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.EdgeImpl#getDiagram <em>Diagram</em>}</li>
 * </ul>
 */
public class EdgeImpl extends AbstractModelReferenceImpl implements EdgeElement {
	protected EdgeImpl() {
		super();
	}

	/**
	 * The cached value of the '{@link #getGeometries() <em>Geometries</em>}' containment reference list.
	 * @see #getGeometries()
	 */
	protected EList<EdgeGeometry> bendPoints;

	/**
	 * The default value of the '{@link #getLineStyle() <em>Source Anchor</em>}' attribute.
	 * @see #getLineStyle()
	 */
	protected static final Located SOURCE_ANCHOR_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getLineStyle() <em>Source Anchor</em>}' attribute.
	 * @see #getLineStyle()
	 */
	protected Located sourceAnchor = SOURCE_ANCHOR_EDEFAULT;

	/**
	 * The default value of the '{@link #getSourceStyle() <em>Target Anchor</em>}' attribute.
	 * @see #getSourceStyle()
	 */
	protected static final Located TARGET_ANCHOR_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getSourceStyle() <em>Target Anchor</em>}' attribute.
	 * @see #getSourceStyle()
	 */
	protected Located targetAnchor = TARGET_ANCHOR_EDEFAULT;

	@Override
	protected EClass eStaticClass() {
		// Reflective features not handled here are looked up against the DIAGRAM_EDGE classifier.
		return DiagramsPackage.Classifiers.DIAGRAM_EDGE;
	}

	@Override
	public EList<EdgeGeometry> getGeometries() {
		if (bendPoints == null) {
			// Created on first access; feature 6 with inverse feature 6 on each geometry, so added
			// geometries get this edge as their container.
			bendPoints = new EObjectContainmentWithInverseEList<EdgeGeometry>(EdgeGeometry.class, this, 6, 6);
		}
		return bendPoints;
	}

	@Override
	public Located getLineStyle() {
		return sourceAnchor;
	}

	@Override
	public void setLineStyle(Located newSourceAnchor) {
		Located oldSourceAnchor = sourceAnchor;
		sourceAnchor = newSourceAnchor;
		// Notifies as feature 7 with no equality check, so re-setting the same value still fires a
		// SET.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 7, oldSourceAnchor, sourceAnchor));
	}

	@Override
	public Located getSourceStyle() {
		return targetAnchor;
	}

	@Override
	public void setSourceStyle(Located newTargetAnchor) {
		Located oldTargetAnchor = targetAnchor;
		targetAnchor = newTargetAnchor;
		// Same pattern as setLineStyle, under feature 8.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 8, oldTargetAnchor, targetAnchor));
	}

	@Override
	public Located getTargetStyle() {
		// Not cached: each call recomputes the value through ShapeBoundsUtil, and eIsSet for
		// feature 9 depends on this result.
		return ShapeBoundsUtil.getLeftBound(this);
	}

	public NotificationChain basicSetSourceAnchor(Located newSourceAnchor, NotificationChain msgs) {
		// Goes through setLineStyle, which may notify immediately under feature 7. It then queues
		// a further SET under feature 9 into msgs rather than sending it, leaving dispatch to the
		// caller. eInverseRemove calls it with null.
		Located oldSourceAnchor = getLineStyle();
		setLineStyle(newSourceAnchor);
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 9, oldSourceAnchor, newSourceAnchor);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setTargetStyle(Located newSourceAnchor) {
		// Writes through ShapeBoundsUtil; no notification is sent from this class.
		ShapeBoundsUtil.setLeftBound(this, newSourceAnchor);
	}

	@Override
	public Located getRouteStyle() {
		// Computed on each call like getTargetStyle, through the right-bound helper.
		return ShapeBoundsUtil.getRightBound(this);
	}

	public NotificationChain basicSetTargetAnchor(Located newTargetAnchor, NotificationChain msgs) {
		// Same pattern as basicSetSourceAnchor: setSourceStyle may notify under feature 8, and a
		// feature-10 SET is queued into msgs for the caller.
		Located oldTargetAnchor = getSourceStyle();
		setSourceStyle(newTargetAnchor);
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 10, oldTargetAnchor, newTargetAnchor);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setRouteStyle(Located newTargetAnchor) {
		ShapeBoundsUtil.setRightBound(this, newTargetAnchor);
	}

	@Override
	public DiagramGraph getDiagram() {
		// Returns the container only if it holds this edge under feature 11. An edge held by some
		// other object through a different feature yields null even though it has a container.
		if (eContainerFeatureID() != 11) return null;
		return (DiagramGraph)eInternalContainer();
	}

	public NotificationChain basicSetDiagram(DiagramGraph newDiagram, NotificationChain msgs) {
		// Records only the container and feature ID; the diagram's edges list is not touched, so
		// callers must update that side themselves.
		return eBasicSetContainer((InternalEObject)newDiagram, 11, msgs);
	}

	@Override
	public void setDiagram(DiagramGraph newDiagram) {
		// Real work happens when the target differs from the current container, or when it is the
		// same non-null object but holds this edge under another feature. Otherwise only a touch
		// notification with equal old and new values is sent.
		if (newDiagram != eInternalContainer() || (eContainerFeatureID() != 11 && newDiagram != null)) {
			// Rejects making an edge's own descendant its container before any state changes, so a
			// failed call leaves both sides as they were.
			if (EcoreUtil.isAncestor(this, newDiagram))
				throw new IllegalArgumentException("Recursive containment not allowed for " + toString());
			NotificationChain msgs = null;
			// Detaching first routes through eBasicRemoveFromContainerFeature, so the old
			// diagram's edges list drops this edge before it joins another.
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			if (newDiagram != null)
				msgs = ((InternalEObject)newDiagram).eInverseAdd(this, 8, DiagramGraph.class, msgs);
			msgs = basicSetDiagram(newDiagram, msgs);
			// Dispatching once after both sides are updated means listeners never see a half-moved
			// edge.
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 11, newDiagram, newDiagram));
	}

	@Override
	public boolean isDirected() {
		// No stored field backs this flag; the value comes from ShapeBoundsUtil on each call.
		return ShapeBoundsUtil.isShapeVisible(this);
	}

	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 6:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getGeometries()).basicAdd(otherEnd, msgs);
			case 11:
				// Reached when a diagram's edges list adds this edge. Any previous container is
				// left first, so the edge is never listed in two containers.
				if (eInternalContainer() != null)
					msgs = eBasicRemoveFromContainer(msgs);
				return basicSetDiagram((DiagramGraph)otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 6:
				return ((InternalEList<?>)getGeometries()).basicRemove(otherEnd, msgs);
			// IDs 9 and 10 are cleared by passing null to the basic setters, which queue their
			// notifications into msgs.
			case 9:
				return basicSetSourceAnchor(null, msgs);
			case 10:
				return basicSetTargetAnchor(null, msgs);
			case 11:
				return basicSetDiagram(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eBasicRemoveFromContainerFeature(NotificationChain msgs) {
		switch (eContainerFeatureID()) {
			case 11:
				// The containing diagram removes this edge from its feature-8 edges list, keeping
				// both sides of the containment in step.
				return eInternalContainer().eInverseRemove(this, 8, DiagramGraph.class, msgs);
		}
		return super.eBasicRemoveFromContainerFeature(msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		// resolve is ignored: none of these features are proxy-resolving references.
		switch (featureID) {
			case 6:
				return getGeometries();
			case 7:
				return getLineStyle();
			case 8:
				return getSourceStyle();
			case 9:
				return getTargetStyle();
			case 10:
				return getRouteStyle();
			case 11:
				return getDiagram();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		// Geometries are replaced by clear then addAll; IDs 9 and 10 write through ShapeBoundsUtil
		// rather than fields.
		switch (featureID) {
			case 6:
				getGeometries().clear();
				getGeometries().addAll((Collection<? extends EdgeGeometry>)newValue);
				return;
			case 7:
				setLineStyle((Located)newValue);
				return;
			case 8:
				setSourceStyle((Located)newValue);
				return;
			case 9:
				setTargetStyle((Located)newValue);
				return;
			case 10:
				setRouteStyle((Located)newValue);
				return;
			case 11:
				setDiagram((DiagramGraph)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 6:
				getGeometries().clear();
				return;
			case 7:
				setLineStyle(SOURCE_ANCHOR_EDEFAULT);
				return;
			case 8:
				setSourceStyle(TARGET_ANCHOR_EDEFAULT);
				return;
			case 9:
				setTargetStyle(null);
				return;
			case 10:
				setRouteStyle(null);
				return;
			case 11:
				// Unsetting the diagram goes through setDiagram, so the edge is also removed from
				// that diagram's edges list.
				setDiagram((DiagramGraph)null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		// IDs 9, 10 and 11 call their getters, so the answer reflects the current computed value.
		// For 7 and 8 the null defaults reduce the test to a non-null check.
		switch (featureID) {
			case 6:
				return bendPoints != null && !bendPoints.isEmpty();
			case 7:
				return SOURCE_ANCHOR_EDEFAULT == null ? sourceAnchor != null : !SOURCE_ANCHOR_EDEFAULT.equals(sourceAnchor);
			case 8:
				return TARGET_ANCHOR_EDEFAULT == null ? targetAnchor != null : !TARGET_ANCHOR_EDEFAULT.equals(targetAnchor);
			case 9:
				return getTargetStyle() != null;
			case 10:
				return getRouteStyle() != null;
			case 11:
				return getDiagram() != null;
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		// Only the two stored anchors are printed; the computed styles are not.
		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (sourceAnchor: ");
		result.append(sourceAnchor);
		result.append(", targetAnchor: ");
		result.append(targetAnchor);
		result.append(')');
		return result.toString();
	}

} //EdgeImpl
