/*
 * Fails a typed element or operation whose type carries the stereotype with qualified name
 * UMLLabProfile::UnresolvedElement, and reports the type's name. getTypeOf picks the type to
 * check, and checkUnresolvedStereotype scans that type's applied stereotypes.
 */
package com.velmetia.obf.validation;

import java.util.Iterator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.validation.AbstractModelConstraint;
import org.eclipse.emf.validation.IValidationContext;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.TypedElement;

public class UnresolvedTypeConstraint extends AbstractModelConstraint {

	public IStatus validate(IValidationContext ctx) {
		Type type = getTypeOf(ctx.getTarget());
        // A target with no type, or of any other kind, passes.
        if(null != type)
            return checkUnresolvedStereotype(type, ctx);

        return ctx.createSuccessStatus();
	}

    private IStatus checkUnresolvedStereotype(Type type, IValidationContext ctx) {
        if(null == type) return ctx.createSuccessStatus();

        for (Iterator iter = type.getAppliedStereotypes().iterator(); iter.hasNext();) {
            // The match is an exact qualified-name string, so a stereotype of the same simple name
            // in a differently named profile does not count.
            if("UMLLabProfile::UnresolvedElement".equals(((Stereotype)iter.next()).getQualifiedName()))
                return ctx.createFailureStatus(new Object[]{type.getName()});
        }
        return ctx.createSuccessStatus();
    }

    static public Type getTypeOf(EObject o) {
		// Operation is handled in a separate branch because in UML it is not a TypedElement.
		if( o instanceof TypedElement ) return ((TypedElement)o).getType();
		if( o instanceof Operation ) return ((Operation)o).getType();
		return null;
	}
}
