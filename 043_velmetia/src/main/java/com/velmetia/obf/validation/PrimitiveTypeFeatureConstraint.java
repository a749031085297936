/*
 * Fails a primitive type that has any attribute or operation and reports its name; every other
 * target passes.
 */
package com.velmetia.obf.validation;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.validation.AbstractModelConstraint;
import org.eclipse.emf.validation.IValidationContext;
import org.eclipse.uml2.uml.PrimitiveType;

/**
 * A PrimitiveType cannot have attributes and operations
 */
public class PrimitiveTypeFeatureConstraint extends
        AbstractModelConstraint {
    public IStatus validate(IValidationContext ctx) {
        if(ctx.getTarget() instanceof PrimitiveType) 
        {
            PrimitiveType target = (PrimitiveType)ctx.getTarget();
            // The getAll* calls include inherited members, so a primitive type that specializes a
            // type with features also fails.
            if(!target.getAllAttributes().isEmpty() || !target.getAllOperations().isEmpty())
                return ctx.createFailureStatus(new Object[]{target.getName()});
        }

        return ctx.createSuccessStatus();
    }
}
