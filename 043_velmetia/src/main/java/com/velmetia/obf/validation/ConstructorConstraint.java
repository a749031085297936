package com.velmetia.obf.validation;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.validation.AbstractModelConstraint;
import org.eclipse.emf.validation.IValidationContext;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.DataType;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.Operation;

/**
 * The constructor invariants.
 * <p>
 * Constructors are to be marked with the keyword("create") and
 * have the declaring class as type.
 */
public class ConstructorConstraint extends AbstractModelConstraint
{
	public static final String CREATE_KEYWORD = "create"; //$NON-NLS-1$

	@Override
	public IStatus validate(final IValidationContext context)
	{
		if (context.getTarget() instanceof Operation)
		{
			final Operation operation = (Operation) context.getTarget();
			// An operation named like its owning class, interface or data type must have the
			// create keyword and return that owner.
			if (isConstructorLike(operation))
			{
				if (!operation.hasKeyword(CREATE_KEYWORD))
				{
					return context.createFailureStatus(new Object[]{operation});
				}
				// Identity check against the direct container: the return type must be the owner
				// itself, not another type of the same name.
				if (operation.getType() != operation.eContainer())
				{
					return context.createFailureStatus(new Object[]{operation});
				}
			}
		}
		return context.createSuccessStatus();
	}

	// XXX this might not be accurate if the operation with the same name has no parameters
	private boolean isConstructorLike(final Operation operation)
	{
		final String operationName = operation.getName();
		if (operationName == null || operationName.length() == 0)
		{
			return false;
		}
		final EObject owner = operation.eContainer();
		if (owner instanceof org.eclipse.uml2.uml.Class || owner instanceof Interface || owner instanceof DataType)
		{
			if (operationName.equals(((Classifier) owner).getName()))
			{
				return true;
			}
		}
		return false;
	}

}
