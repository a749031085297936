/*
 * Implements an EMF model object that adds seven features to EdgeImpl, numbered 12 to 18: four
 * lists, a single header reference and two lists of Dependency. Each list is created lazily by its
 * getter as an EMF list with an inverse, so adding or removing an element also updates the
 * opposite reference on that element. Keywords and adornments are containment lists, and the other
 * lists only reference their elements. The reflective methods and the inverse add and remove hooks
 * switch on the same IDs and pass any other ID to the superclass. The two ID-mapping methods
 * translate these IDs to and from the local IDs of each implemented interface.
 */
package com.velmetia.diagrams.impl;

import com.velmetia.diagrams.AttributeCompartment;
import com.velmetia.diagrams.AttributeOwner;
import com.velmetia.diagrams.Cell;
import com.velmetia.diagrams.Dependency;
import com.velmetia.diagrams.DiagramElement;
import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.diagrams.ElementCompartments;
import com.velmetia.diagrams.Keyword;
import com.velmetia.diagrams.KeywordContainer;
import com.velmetia.diagrams.LabeledCompartment;
import com.velmetia.diagrams.NamedAttribute;
import com.velmetia.diagrams.TextContainer;
import com.velmetia.diagrams.TextElement;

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

public abstract class ContainerBase extends EdgeImpl implements Cell {
	/**
	 * Each list field stays null until its getter first runs; eIsSet reads the fields directly, so
	 * asking about an unused feature does not allocate a list.
	 */
	protected EList<TextElement> attributes;
	protected EList<AttributeOwner> operations;
	protected EList<Keyword> keywords;
	protected EList<NamedAttribute> adornments;
	protected LabeledCompartment header;
	protected EList<Dependency> incoming;
	protected EList<Dependency> outgoing;

	protected ContainerBase() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return DiagramsPackage.Classifiers.UML_DIAGRAM_EDGE;
	}

	@Override
	public EList<TextElement> getAttributes() {
		if (attributes == null) {
			// Resolving list with inverse: the owner feature is 12 and the opposite feature on
			// each TextElement is 9, so adding an element also sets that element's back reference,
			// and proxies are resolved when read.
			attributes = new EObjectWithInverseResolvingEList<>(TextElement.class, this, 12, 9);
		}
		return attributes;
	}

	@Override
	public EList<AttributeOwner> getOperations() {
		if (operations == null) {
			operations = new EObjectWithInverseResolvingEList<>(AttributeOwner.class, this, 13, 12);
		}
		return operations;
	}

	@Override
	public EList<Keyword> getKeywords() {
		if (keywords == null) {
			// Containment list: adding a Keyword makes this object its container, with feature 14
			// on the Keyword as the inverse side.
			keywords = new EObjectContainmentWithInverseEList<>(Keyword.class, this, 14, 14);
		}
		return keywords;
	}

	@Override
	public EList<NamedAttribute> getAdornments() {
		if (adornments == null) {
			adornments = new EObjectContainmentWithInverseEList<>(NamedAttribute.class, this, 15, 14);
		}
		return adornments;
	}

	@Override
	public LabeledCompartment getHeader() {
		return header;
	}

	/**
	 * Stores the new header without touching the other end and, when listeners exist, appends one
	 * SET notification for feature 16 to msgs, or starts the chain with it when msgs is null; the
	 * caller must dispatch the returned chain.
	 */
	public NotificationChain basicSetHeader(LabeledCompartment newHeader, NotificationChain msgs) {
		NotificationChain msgs3 = msgs;
		LabeledCompartment oldHeader = header;
		header = newHeader;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 16, oldHeader, newHeader);
			if (msgs3 == null)
				msgs3 = notification;
			else
				msgs3.add(notification);
		}
		return msgs3;
	}

	@Override
	public void setHeader(LabeledCompartment newHeader) {
		// Compared by identity: on a change the old header is detached and the new one attached
		// through feature 14 of LabeledCompartment before the field is set, and every resulting
		// notification goes out in one dispatch. Setting the same object again only sends a touch
		// notification whose old and new values are equal.
		if (newHeader != header) {
			NotificationChain msgs = null;
			if (header != null)
				msgs = ((InternalEObject) header).eInverseRemove(this, 14, LabeledCompartment.class, msgs);
			if (newHeader != null)
				msgs = ((InternalEObject) newHeader).eInverseAdd(this, 14, LabeledCompartment.class, msgs);
			msgs = basicSetHeader(newHeader, msgs);
			if (msgs != null)
				msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 16, newHeader, newHeader));
	}

	@Override
	public EList<Dependency> getIncoming() {
		if (incoming == null) {
			incoming = new EObjectWithInverseResolvingEList<>(Dependency.class, this, 17, 22);
		}
		return incoming;
	}

	@Override
	public EList<Dependency> getOutgoing() {
		if (outgoing == null) {
			outgoing = new EObjectWithInverseResolvingEList<>(Dependency.class, this, 18, 21);
		}
		return outgoing;
	}

	@SuppressWarnings("unchecked")
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		// Called by the other end of a bidirectional reference when it links itself here; basicAdd
		// inserts without calling back into the other end, which would otherwise loop between the
		// two objects.
		switch (featureID) {
			case 12:
				return ((InternalEList<InternalEObject>) (InternalEList<?>) getAttributes()).basicAdd(otherEnd, msgs);
			case 13:
				return ((InternalEList<InternalEObject>) (InternalEList<?>) getOperations()).basicAdd(otherEnd, msgs);
			case 14:
				return ((InternalEList<InternalEObject>) (InternalEList<?>) getKeywords()).basicAdd(otherEnd, msgs);
			case 15:
				return ((InternalEList<InternalEObject>) (InternalEList<?>) getAdornments()).basicAdd(otherEnd, msgs);
			// Any previous header is told to drop this object before the field is replaced.
			case 16:
				if (header != null)
					msgs = ((InternalEObject) header).eInverseRemove(this, -17, null, msgs);
				return basicSetHeader((LabeledCompartment) otherEnd, msgs);
			case 17:
				return ((InternalEList<InternalEObject>) (InternalEList<?>) getIncoming()).basicAdd(otherEnd, msgs);
			case 18:
				return ((InternalEList<InternalEObject>) (InternalEList<?>) getOutgoing()).basicAdd(otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		// basicRemove drops the element without notifying it again; for the header the field is
		// simply cleared to null.
		switch (featureID) {
			case 12:
				return ((InternalEList<?>) getAttributes()).basicRemove(otherEnd, msgs);
			case 13:
				return ((InternalEList<?>) getOperations()).basicRemove(otherEnd, msgs);
			case 14:
				return ((InternalEList<?>) getKeywords()).basicRemove(otherEnd, msgs);
			case 15:
				return ((InternalEList<?>) getAdornments()).basicRemove(otherEnd, msgs);
			case 16:
				return basicSetHeader(null, msgs);
			case 17:
				return ((InternalEList<?>) getIncoming()).basicRemove(otherEnd, msgs);
			case 18:
				return ((InternalEList<?>) getOutgoing()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 12:
				return getAttributes();
			case 13:
				return getOperations();
			case 14:
				return getKeywords();
			case 15:
				return getAdornments();
			case 16:
				return getHeader();
			case 17:
				return getIncoming();
			case 18:
				return getOutgoing();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 12:
				getAttributes().clear();
				getAttributes().addAll((Collection<? extends TextElement>) newValue);
				return;
			case 13:
				getOperations().clear();
				getOperations().addAll((Collection<? extends AttributeOwner>) newValue);
				return;
			case 14:
				getKeywords().clear();
				getKeywords().addAll((Collection<? extends Keyword>) newValue);
				return;
			case 15:
				getAdornments().clear();
				getAdornments().addAll((Collection<? extends NamedAttribute>) newValue);
				return;
			case 16:
				setHeader((LabeledCompartment) newValue);
				return;
			case 17:
				getIncoming().clear();
				getIncoming().addAll((Collection<? extends Dependency>) newValue);
				return;
			case 18:
				getOutgoing().clear();
				getOutgoing().addAll((Collection<? extends Dependency>) newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 12:
				getAttributes().clear();
				return;
			case 13:
				getOperations().clear();
				return;
			case 14:
				getKeywords().clear();
				return;
			case 15:
				getAdornments().clear();
				return;
			case 16:
				setHeader((LabeledCompartment) null);
				return;
			case 17:
				getIncoming().clear();
				return;
			case 18:
				getOutgoing().clear();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 12:
				return attributes != null && !attributes.isEmpty();
			case 13:
				return operations != null && !operations.isEmpty();
			case 14:
				return keywords != null && !keywords.isEmpty();
			case 15:
				return adornments != null && !adornments.isEmpty();
			case 16:
				return header != null;
			case 17:
				return incoming != null && !incoming.isEmpty();
			case 18:
				return outgoing != null && !outgoing.isEmpty();
		}
		return super.eIsSet(featureID);
	}

	@Override
	public int eBaseStructuralFeatureID(int derivedFeatureID, Class<?> baseClass) {
		if (baseClass == TextContainer.class) {
			switch (derivedFeatureID) {
				case 12:
					return 6;
				case 13:
					return 7;
				default:
					return -1;
			}
		}
		if (baseClass == KeywordContainer.class) {
			switch (derivedFeatureID) {
				case 14:
					return 6;
				default:
					return -1;
			}
		}
		if (baseClass == AttributeCompartment.class) {
			switch (derivedFeatureID) {
				case 15:
					return 6;
				default:
					return -1;
			}
		}
		if (baseClass == ElementCompartments.class) {
			switch (derivedFeatureID) {
				case 16:
					return 6;
				default:
					return -1;
			}
		}
		if (baseClass == DiagramElement.class) {
			switch (derivedFeatureID) {
				case 17:
					return 11;
				case 18:
					return 12;
				default:
					return -1;
			}
		}
		return super.eBaseStructuralFeatureID(derivedFeatureID, baseClass);
	}

	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class<?> baseClass) {
		if (baseClass == TextContainer.class) {
			switch (baseFeatureID) {
				case 6:
					return 12;
				case 7:
					return 13;
				default:
					return -1;
			}
		}
		if (baseClass == KeywordContainer.class) {
			switch (baseFeatureID) {
				case 6:
					return 14;
				default:
					return -1;
			}
		}
		if (baseClass == AttributeCompartment.class) {
			switch (baseFeatureID) {
				case 6:
					return 15;
				default:
					return -1;
			}
		}
		if (baseClass == ElementCompartments.class) {
			switch (baseFeatureID) {
				case 6:
					return 16;
				default:
					return -1;
			}
		}
		if (baseClass == DiagramElement.class) {
			switch (baseFeatureID) {
				case 11:
					return 17;
				case 12:
					return 18;
				default:
					return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}
}
