/*
 * Fails a stereotype when one of its owned attribute names equals an attribute name on a metaclass
 * it extends, directly or through its general stereotypes. The owned names are first gathered into
 * a set. Each extended metaclass's owned attributes are then checked against that set, stopping at
 * the first match.
 */
package com.velmetia.obf.validation;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.validation.AbstractModelConstraint;
import org.eclipse.emf.validation.IValidationContext;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;

public class StereotypeAttributeClashConstraint extends
        AbstractModelConstraint {
    public IStatus validate(IValidationContext ctx) {
        if(ctx.getTarget() instanceof Stereotype && !(ctx.getTarget() instanceof Association)) {
            Stereotype target = (Stereotype)ctx.getTarget();
            Set<String> names = new HashSet<String>();
            for (Iterator<Property> iter = target.getAttributes().iterator(); iter.hasNext();) {
                Property next = iter.next();
                names.add(next.getName());
            }

            // Only each metaclass's own attributes are compared here, not ones it inherits.
            for (Iterator<org.eclipse.uml2.uml.Class> iter = target.getAllExtendedMetaclasses().iterator(); iter.hasNext();) {
                org.eclipse.uml2.uml.Class next = iter.next();
                for (Iterator<Property> iterator = next.getAttributes().iterator(); iterator.hasNext();) {
                    Property next2 = iterator.next();
                    if(names.contains(next2.getName())) {
                        // The message arguments are the clashing attribute name, the metaclass
                        // name and the stereotype name, in that order.
                        return ctx.createFailureStatus(new Object[]{next2.getName(), next.getName(), target.getName()});
                    }
                }
            }
        }

        return ctx.createSuccessStatus();
    }
}
