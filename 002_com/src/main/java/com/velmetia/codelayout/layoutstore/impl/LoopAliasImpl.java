/*
 * Implements the Group model class: a code holder that also owns a list of nested code holders,
 * held in a lazily created containment list. Each reflective method handles only the groups
 * feature and passes every other feature ID, such as the inherited key, to the superclass.
 */
package com.velmetia.codelayout.layoutstore.impl;

import com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeHolder;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStorePackage;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutSequence;

import java.util.Collection;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

public class LoopAliasImpl extends AbstractCodeHolder implements LayoutSequence {
    // feature ID 1; ID 0 is the inherited key
    protected EList<CodeHolder> abstractValueAliases;
    protected LoopAliasImpl() {
        super();
    }
    @Override
	protected EClass eStaticClass() {
        return LayoutStorePackage.Literals.GROUP;
    }
    @Override
    public EList<CodeHolder> getGroups() {
        if (abstractValueAliases == null) {
            // Built on first access; the literal 1 passed here is the list's feature ID and must
            // match the groups feature's ID, per the comment on the field.
            abstractValueAliases = new EObjectContainmentEList(CodeHolder.class, this, 1);
        }
        return abstractValueAliases;
    }
    @Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
        switch (featureID) {
            case LayoutStorePackage.GROUP__GROUPS:
                // Called when a holder contained here is detached, for example when it moves into
                // another container; basicRemove drops it from the list without triggering another
                // inverse update.
                return ((InternalEList)getGroups()).basicRemove(otherEnd, msgs);
        }
        return super.eInverseRemove(otherEnd, featureID, msgs);
    }
    @Override
	public Object eGet(int featureID, boolean resolveProxies, boolean coreType) {
        switch (featureID) {
            case LayoutStorePackage.GROUP__GROUPS:
                return getGroups();
        }
        return super.eGet(featureID, resolveProxies, coreType);
    }
    @Override
    public void eSet(int featureID, Object newValue) {
        switch (featureID) {
            case LayoutStorePackage.GROUP__GROUPS:
                // Replaces the contents: the list is cleared, then every element of the given
                // collection is added, and each becomes contained by this group.
                getGroups().clear();
                getGroups().addAll((Collection)newValue);
                return;
        }
        super.eSet(featureID, newValue);
    }
    @Override
	public void eUnset(int featureID) {
        switch (featureID) {
            case LayoutStorePackage.GROUP__GROUPS:
                getGroups().clear();
                return;
        }
        super.eUnset(featureID);
    }
    @Override
	public boolean eIsSet(int featureID) {
        switch (featureID) {
            case LayoutStorePackage.GROUP__GROUPS:
                // An empty list counts as unset, the same as a list never created, so clearing it
                // through eUnset makes this return false.
                return abstractValueAliases != null && !abstractValueAliases.isEmpty();
        }
        return super.eIsSet(featureID);
    }
}
