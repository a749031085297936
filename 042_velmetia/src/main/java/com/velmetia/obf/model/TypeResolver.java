package com.velmetia.obf.model;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.TypedElement;

/**
 * Reads the type of a typed model element.
 */
public class TypeResolver {

    protected TypeResolver() {
        throw new UnsupportedOperationException();
    }

    /**
     * The type of a typed element, or the return type of an operation; null for any other
     * element or when no type is set.
     */
    public static Type resolveType(EObject element) {
        if (element instanceof TypedElement) {
            return ((TypedElement) element).getType();
        }
        if (element instanceof Operation) {
            return ((Operation) element).getType();
        }
        return null;
    }
}
