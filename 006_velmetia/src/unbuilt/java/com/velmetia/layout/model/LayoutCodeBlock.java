/*
 * Models a block of code text together with the text ranges it contains, both exposed to EMF
 * reflection: feature 0 is the contained segment list and feature 1 is the code string. The
 * segment list is built on first use and owns its ranges. eInverseRemove therefore routes removals
 * from that list back through it.
 */
package com.velmetia.layout.model;

import com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeFragment;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStorePackage;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.TextRange;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object {@link CodeFragment}.
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link LayoutCodeBlock#getSegments <em>Segments</em>}</li>
 *   <li>{@link LayoutCodeBlock#getCode <em>Code</em>}</li>
 * </ul>
 * </p>
 *
 */
public class LayoutCodeBlock extends AbstractLayoutElement implements CodeFragment {
	/**
     * The cached value of the '{@link #getSegments() <em>Segments</em>}' containment reference list.
     *
     */
	protected EList<TextRange> items;

	/**
     * The default value of the '{@link #getCode() <em>Code</em>}' attribute.
     *
     */
	protected static final String DEFAULT_CODE = null;

	/**
     * The cached value of the '{@link #getCode() <em>Code</em>}' attribute.
     *
     */
	protected String code = DEFAULT_CODE;

	protected LayoutCodeBlock() {
        super();
    }

	@Override
	protected EClass eStaticClass() {
        return LayoutStorePackage.MetaData.CODE_FRAGMENT;
    }

	@Override
	public EList<TextRange> getSegments() {
        if (items == null) {
            // The list is bound to feature id 0 of this object, so adding a range makes this block
            // its container, and moving the range elsewhere removes it here.
            items = new EObjectContainmentEList<TextRange>(TextRange.class, this, 0);
        }
        return items;
    }

	@Override
	public String getCode() {
        return code;
    }

	/**
	 * Null is accepted and equals the default, so eIsSet then reports the code as unset.
	 */
	@Override
	public void setCode(String newCode) {
        String oldCode = code;
        code = newCode;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 1, oldCode, code));
    }

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
        switch (featureID) {
			case 0:
				// Called when a contained range leaves for another container; the range is dropped
				// from the list without a second inverse call.
				return ((InternalEList<?>)getSegments()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
        switch (featureID) {
			case 0:
				return getSegments();
			case 1:
				return getCode();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
        switch (featureID) {
			case 0:
				// Replaces the whole list: it clears first, then adds the given collection in
				// order. A value that is not a Collection fails the cast with ClassCastException.
				getSegments().clear();
				getSegments().addAll((Collection<? extends TextRange>)newValue);
				return;
			case 1:
				setCode((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
        switch (featureID) {
			case 0:
				// Unsetting empties the list rather than discarding it.
				getSegments().clear();
				return;
			case 1:
				setCode(DEFAULT_CODE);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
        switch (featureID) {
			case 0:
				// An empty list counts as unset, whether or not it was created, so calling
				// getSegments alone does not make the feature set.
				return items != null && !items.isEmpty();
			case 1:
				// Because the default is null, this reduces to code != null.
				return DEFAULT_CODE == null ? code != null : !DEFAULT_CODE.equals(code);
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
        // A proxy prints only the base description. Otherwise the code is appended, giving a
        // suffix such as (code: null) when no code is set.
        if (eIsProxy()) return super.toString();

        StringBuffer result = new StringBuffer(super.toString());
        result.append(" (code: ");
        result.append(code);
        result.append(')');
        return result.toString();
    }

}
