/*
 * Checks that the name of a class, interface, enumeration or stereotype starts with an uppercase
 * letter. Behaviors, nodes, components and association classes are exempt, and any other element
 * type passes but is logged.
 */
package com.velmetia.obf.validation;

import com.velmetia.logging.UmlLabLogger;
import com.velmetia.uml.messages.UmlLabMessages;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.validation.AbstractModelConstraint;
import org.eclipse.emf.validation.IValidationContext;
import org.eclipse.uml2.uml.AssociationClass;
import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Component;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.Node;
import org.eclipse.uml2.uml.Stereotype;

/**
 * Validates that the names of classes, interfaces, enumerations and stereotypes
 * start with an uppercase letter. Behaviors, deployment nodes, components and
 * association classes are accepted without a check.
 */
public class ClassifierNameConstraint extends AbstractModelConstraint
{
	@Override
	public IStatus validate(final IValidationContext context)
	{
		final EObject target = context.getTarget();
		// In UML2 these four types are all subtypes of Class, so they must be tested before the
		// Class branch below, or they would be checked too.
		if (target instanceof Behavior || target instanceof Node || target instanceof Component
				|| target instanceof AssociationClass)
		{
			return context.createSuccessStatus();
		}
		if (target instanceof org.eclipse.uml2.uml.Class || target instanceof Interface
				|| target instanceof Enumeration || target instanceof Stereotype)
		{
			final Classifier classifier = (Classifier) target;
			final String name = classifier.getName();
			// Null or empty names pass. As an example, "order" fails and "Order" passes, and
			// "_order" also fails because '_' is not uppercase.
			if (name != null && name.length() > 0 && !Character.isUpperCase(name.charAt(0)))
			{
				return context.createFailureStatus(new Object[0]);
			}
			return context.createSuccessStatus();
		}
		// The new RuntimeException only adds a stack trace to the warning, so the log shows which
		// caller sent the element type that is not handled.
		UmlLabLogger.getInstance().logWarning(UmlLabMessages.ClassifierNameConstraint_0, new RuntimeException(), target.getClass().getSimpleName());
		return context.createSuccessStatus();
	}
}
