/*
 * Fails a property or operation whose name starts with an uppercase letter. A leaf property is
 * exempt, and so is an operation named exactly like its owning class, interface or data type. The
 * checks run in order, and the first exemption that applies returns success.
 */
package com.velmetia.obf.validation;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.validation.AbstractModelConstraint;
import org.eclipse.emf.validation.IValidationContext;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Property;

public class UpperCaseMemberConstraint extends AbstractModelConstraint {
	public IStatus validate(IValidationContext ctx) {
		if (ctx.getTarget() instanceof Property
				|| ctx.getTarget() instanceof Operation) {
			NamedElement target = (NamedElement) ctx.getTarget();

			String name = target.getName();
			// Null, empty and lowercase-first names pass at once; for example "count" stops here,
			// while "Count" goes on to the exemptions.
			if (null == name || name.length() <= 0
					|| !Character.isUpperCase(name.charAt(0)))
				return ctx.createSuccessStatus();

			// A leaf property may keep an uppercase first letter.
			if (target instanceof Property && ((Property) target).isLeaf())
				return ctx.createSuccessStatus();

			else if (target instanceof Operation) {
				Operation op = (Operation) target;
				if (null != op.getClass_()
						&& name.equals(op.getClass_().getName())) // Constructor
					return ctx.createSuccessStatus();
				else if (null != op.getInterface()
						&& name.equals(op.getInterface().getName())) // Constructor
					return ctx.createSuccessStatus();
				else if (null != op.getDatatype()
						&& name.equals(op.getDatatype().getName())) // Constructor
					return ctx.createSuccessStatus();
			}

			// This failure carries no message arguments.
			return ctx.createFailureStatus(new Object[0]);
		}

		return ctx.createSuccessStatus();
	}
}
