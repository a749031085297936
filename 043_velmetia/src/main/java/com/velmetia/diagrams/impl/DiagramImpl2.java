/*
 * Holds a diagram's name and three owned lists (edges, nodes and layout entries) and exposes them
 * to EMF's reflective eGet/eSet/eUnset/eIsSet by feature ID. Each list is created on first access
 * as a containment list with an inverse, so adding an element makes this diagram its container and
 * updates the element's back-reference. For edges that back-reference is feature 11, the container
 * feature EdgeImpl checks. eInverseAdd and eInverseRemove are what the other end calls when it
 * changes containment from its side. They go straight to the lists' basicAdd/basicRemove, so no
 * second round of inverse calls starts.
 */
package com.velmetia.diagrams.impl;

import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.DiagramNode;
import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.diagrams.EdgeElement;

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
 * An implementation of the model object '<em><b>Diagram</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.velmetia.diagrams.impl.DiagramImpl2#getEdges <em>Edges</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.DiagramImpl2#getName <em>Name</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.DiagramImpl2#getNodes <em>Nodes</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.DiagramImpl2#getLayouts <em>Layouts</em>}</li>
 * </ul>
 */
public class DiagramImpl2 extends DiagramContainer implements DiagramGraph {
	protected DiagramImpl2() {
		super();
	}

	/**
	 * The cached value of the '{@link #getEdges() <em>Edges</em>}' containment reference list.
	 * @see #getEdges()
	 */
	protected EList<EdgeElement> edges;

	/**
	 * The default value of the '{@link #getName() <em>Name</em>}' attribute.
	 * @see #getName()
	 */
	protected static final String NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getName() <em>Name</em>}' attribute.
	 * @see #getName()
	 */
	protected String name = NAME_EDEFAULT;

	/**
	 * The cached value of the '{@link #getNodes() <em>Nodes</em>}' containment reference list.
	 * @see #getNodes()
	 */
	protected EList<DiagramNode> nodes;

	/**
	 * The cached value of the '{@link #getLayouts() <em>Layouts</em>}' containment reference list.
	 * @see #getLayouts()
	 */
	protected EList<com.velmetia.diagrams.util.Positioned> labels;

	@Override
	protected EClass eStaticClass() {
		// Reflective feature IDs handled by the superclass are resolved against this DIAGRAM
		// classifier.
		return DiagramsPackage.Classifiers.DIAGRAM;
	}

	@Override
	public EList<EdgeElement> getEdges() {
		// The list stays null until first requested, which lets eIsSet report an untouched list as
		// unset without allocating it. Registered as feature 8 with inverse feature 11 on each
		// edge.
		if (edges == null) {
			edges = new EObjectContainmentWithInverseEList<EdgeElement>(EdgeElement.class, this, 8, 11);
		}
		return edges;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String newName) {
		// The old value is kept so the notification carries both values; there is no equality
		// check, so setting the same name still notifies listeners.
		String oldName = name;
		name = newName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, DiagramsPackage.DIAGRAM__NAME, oldName, name));
	}

	@Override
	public EList<DiagramNode> getNodes() {
		if (nodes == null) {
			// Feature 10 with inverse feature 6 on each node; created lazily like the edges list.
			nodes = new EObjectContainmentWithInverseEList<DiagramNode>(DiagramNode.class, this, 10, 6);
		}
		return nodes;
	}

	@Override
	public EList<com.velmetia.diagrams.util.Positioned> getLayouts() {
		// The layouts list is stored in the field named labels; feature 11 with inverse feature 0
		// on each entry.
		if (labels == null) {
			labels = new EObjectContainmentWithInverseEList<com.velmetia.diagrams.util.Positioned>(com.velmetia.diagrams.util.Positioned.class, this, 11, 0);
		}
		return labels;
	}

	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		// The cast through InternalEList<?> is needed because the element types are not
		// InternalEObject. basicAdd inserts without calling back into otherEnd and appends its
		// notification to msgs for the caller to dispatch.
		switch (featureID) {
			case 8:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getEdges()).basicAdd(otherEnd, msgs);
			case 10:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getNodes()).basicAdd(otherEnd, msgs);
			case 11:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getLayouts()).basicAdd(otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		// Mirrors eInverseAdd: the element is dropped from the matching list without a callback,
		// and unknown IDs fall through to the superclass.
		switch (featureID) {
			case 8:
				return ((InternalEList<?>)getEdges()).basicRemove(otherEnd, msgs);
			case 10:
				return ((InternalEList<?>)getNodes()).basicRemove(otherEnd, msgs);
			case 11:
				return ((InternalEList<?>)getLayouts()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		// resolve and coreType only matter for inherited features, since every case here returns a
		// list or a string.
		switch (featureID) {
			case 8:
				return getEdges();
			case DiagramsPackage.DIAGRAM__NAME:
				return getName();
			case 10:
				return getNodes();
			case 11:
				return getLayouts();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		// List features are replaced by clear followed by addAll. Elements present both before and
		// after are therefore detached and re-added, producing remove and add notifications.
		// newValue must be a Collection of the right element type, or the cast fails with
		// ClassCastException.
		switch (featureID) {
			case 8:
				getEdges().clear();
				getEdges().addAll((Collection<? extends EdgeElement>)newValue);
				return;
			case DiagramsPackage.DIAGRAM__NAME:
				setName((String)newValue);
				return;
			case 10:
				getNodes().clear();
				getNodes().addAll((Collection<? extends DiagramNode>)newValue);
				return;
			case 11:
				getLayouts().clear();
				getLayouts().addAll((Collection<? extends com.velmetia.diagrams.util.Positioned>)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		// Lists are emptied but stay allocated, so eIsSet then reports them unset because they are
		// empty.
		switch (featureID) {
			case 8:
				getEdges().clear();
				return;
			case DiagramsPackage.DIAGRAM__NAME:
				setName(NAME_EDEFAULT);
				return;
			case 10:
				getNodes().clear();
				return;
			case 11:
				getLayouts().clear();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 8:
				return edges != null && !edges.isEmpty();
			case DiagramsPackage.DIAGRAM__NAME:
				// With NAME_EDEFAULT null this reduces to name != null, so an empty string counts
				// as set.
				return NAME_EDEFAULT == null ? name != null : !NAME_EDEFAULT.equals(name);
			case 10:
				return nodes != null && !nodes.isEmpty();
			case 11:
				return labels != null && !labels.isEmpty();
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		// A proxy prints only the superclass form, since its attributes are not loaded; otherwise
		// the output ends with, for example, " (name: null)".
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (name: ");
		result.append(name);
		result.append(')');
		return result.toString();
	}

	@Override
	public void removeYou() {
		// Adds nothing to the inherited removal; it only delegates.
		super.removeYou();
	}

} //DiagramImpl2
