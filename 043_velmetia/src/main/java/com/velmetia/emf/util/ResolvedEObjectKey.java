/*
 * A map or set key that wraps an EObject. It hashes on the object resolved from a proxy and
 * matches the original object, the resolved object, or anything equal to the resolved object.
 */
package com.velmetia.emf.util;

import org.eclipse.emf.ecore.EObject;

import com.velmetia.uml.messages.UmlLabPlugin;

public final class ResolvedEObjectKey {
    private final EObject object;
    /**
     * Starts as the target. It is replaced on the first call that finds it is a proxy, while
     * object keeps the original.
     */
    private EObject resolvedObject;

    public ResolvedEObjectKey(EObject target) {
        this.object = target;
        this.resolvedObject = this.object;
    }
    
    public EObject getResolvedObject() {
        if (resolvedObject.eIsProxy()) {
            resolvedObject = UmlLabPlugin.resolve(resolvedObject);
        }
        return resolvedObject;
    }

    /**
     * Hashing based on the resolved object.
     */
    @Override
    public int hashCode() {
        return getResolvedObject().hashCode();
    }

    /**
     * equality based on resolved object or the object passed in
     */
    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        EObject r;

        // Compared by identity first, then by equals on the resolved object.
        if (other == this || other == object || other == (r = getResolvedObject()) || other.equals(r)) {
            return true;
        }
        return false;
    }
}
