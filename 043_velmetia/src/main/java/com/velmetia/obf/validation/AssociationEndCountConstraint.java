/*
 * Checks that each Association has at least two member ends; any other target element passes
 * without a check.
 */
package com.velmetia.obf.validation;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.validation.AbstractModelConstraint;
import org.eclipse.emf.validation.IValidationContext;
import org.eclipse.uml2.uml.Association;

public class AssociationEndCountConstraint  extends AbstractModelConstraint
{

	public AssociationEndCountConstraint()
	{
	}

	@Override
	public IStatus validate(final IValidationContext context)
	{
		if (context.getTarget() instanceof Association)
		{
			final Association assoc = (Association) context.getTarget();
			// One or zero ends fail, and the association's qualified name goes into the failure
			// message.
			if (assoc.getMemberEnds().size() < 2)
			{
				return context.createFailureStatus(new Object[]{assoc.getQualifiedName()});

			}
		}

		return context.createSuccessStatus();
	}
}
