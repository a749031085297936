/*
 * Fails a classifier other than an association when one of its own attributes shares a name with
 * another attribute in its full attribute set, inherited ones included. A first pass over all
 * attributes collects every name seen more than once; a second pass over only the owned attributes
 * reports the first owned attribute whose name is in that set.
 */
package com.velmetia.obf.validation;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.validation.AbstractModelConstraint;
import org.eclipse.emf.validation.IValidationContext;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Property;

/**
 * A Property may not clash with an inherited member of the same name
 */
public class DuplicateAttributeConstraint extends
        AbstractModelConstraint {
    public IStatus validate(IValidationContext ctx) {
        if (ctx.getTarget() instanceof Classifier
                && !(ctx.getTarget() instanceof Association)) {
            Classifier target = (Classifier) ctx
                    .getTarget();
            List<Property> allAttrs = target.getAllAttributes();
            Set<String> unfoundDupes = new HashSet<String>();
            Set<String> dupes = new HashSet<String>();
            for (Iterator<Property> iter = allAttrs.iterator(); iter.hasNext();) {
                Property next = iter.next();
                // Example: attributes named a, b, a put "a" into unfoundDupes on the third one. A
                // third "a" changes nothing, since sets hold each name once. Null names are
                // tracked too, so two unnamed attributes count as a duplicate.
                if (dupes.contains(next.getName())) {
                    unfoundDupes.add(next.getName());
                } else {
                    dupes.add(next.getName());
                }
            }

            for (Iterator<Property> iter = target.getAttributes()
                    .iterator(); iter.hasNext();) {
                Property next = iter.next();
                // Only owned attributes can fail, so a clash between two inherited attributes
                // passes for this classifier. The failure arguments are the classifier name, then
                // the attribute name.
                if (unfoundDupes.contains(next.getName())) {
                    return ctx.createFailureStatus(new Object[]{
                            target.getName(), next.getName()});
                }
            }
        }

        return ctx.createSuccessStatus();
    }
}
