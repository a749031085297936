/*
 * Holds a single non-containment reference to a SymbolNode that is resolved lazily. getOwnedNode
 * swaps a proxy for the loaded object on access, while basicGetLayout returns the stored value as
 * it is. The reflective methods route feature 0 to these accessors and pass other ids to
 * EObjectImpl.
 */
package com.velmetia.layout.model;

import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStorePackage;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.NodeOwner;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.SymbolNode;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object {@link NodeOwner}.
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link AbstractLayoutReference#getOwnedNode <em>Owned Node</em>}</li>
 * </ul>
 * </p>
 *
 */
public abstract class AbstractLayoutReference extends EObjectImpl implements NodeOwner {
	/**
     * The cached value of the '{@link #getOwnedNode() <em>Owned Node</em>}' reference.
     *
     */
	protected SymbolNode layout;

	protected AbstractLayoutReference() {
        super();
    }

	@Override
	protected EClass eStaticClass() {
        return LayoutStorePackage.MetaData.NODE_OWNER;
    }

	@Override
	public SymbolNode getOwnedNode() {
        // A proxy is replaced in the field by the result of eResolveProxy. A RESOLVE notification
        // goes out only when resolution yielded a different object, so an unresolvable proxy stays
        // stored and is returned.
        if (layout != null && layout.eIsProxy()) {
            InternalEObject oldLayout = (InternalEObject)layout;
            layout = (SymbolNode)eResolveProxy(oldLayout);
            if (layout != oldLayout) {
                if (eNotificationRequired())
                    eNotify(new ENotificationImpl(this, Notification.RESOLVE, 0, oldLayout, layout));
            }
        }
        return layout;
    }

	public SymbolNode basicGetLayout() {
        return layout;
    }

	/**
	 * As a plain reference, this needs no inverse calls. A SET notification is sent even when the
	 * value is unchanged.
	 */
	@Override
	public void setOwnedNode(SymbolNode newLayout) {
        SymbolNode oldLayout = layout;
        layout = newLayout;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 0, oldLayout, layout));
    }

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
        switch (featureID) {
			case 0:
				// With resolve false, the caller gets the stored object, which may still be an
				// unresolved proxy.
				if (resolve)
					return getOwnedNode();
				return basicGetLayout();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
        switch (featureID) {
			case 0:
				setOwnedNode((SymbolNode)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
        switch (featureID) {
			case 0:
				setOwnedNode((SymbolNode)null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
        switch (featureID) {
			case 0:
				// Counts as set whenever any value is stored, whether it is a proxy or not.
				return layout != null;
		}
		return super.eIsSet(featureID);
	}

}
