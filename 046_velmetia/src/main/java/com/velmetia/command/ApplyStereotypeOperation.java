/*
 * Applies a stereotype to a UML element and keeps the resulting stereotype application as the
 * command's result. If the stereotype is already applied, nothing changes and no result is set.
 * Parameters holds the element and the stereotype, and Factory builds the operation.
 */
package com.velmetia.command;

import com.velmetia.umllab.operation.ResultCommand;
import com.velmetia.umllab.operation.UmlCommand;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Stereotype;

public class ApplyStereotypeOperation extends ResultCommand<ApplyStereotypeOperation.Parameters, EObject> {

	public static class Factory extends UmlCommand.UmlCommandFactory<ApplyStereotypeOperation, ApplyStereotypeOperation.Parameters> {
		@Override
		public ApplyStereotypeOperation create(Parameters params) {
			return new ApplyStereotypeOperation(params);
		}
	}

	public ApplyStereotypeOperation(Parameters parameters) {
		super("Apply stereotype", parameters); //$NON-NLS-1$
	}


	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		// The containment check makes a repeat run a no-op rather than a second application. A
		// caller reading the result must allow for it being unset.
		if (!getData().element.getAppliedStereotypes().contains(getData().stereotype))
			setResult(getData().element.applyStereotype(getData().stereotype));
		return Status.OK_STATUS;
	}


	public static class Parameters extends UmlCommand.UmlCommandArguments {
		public final Element element;
		public final Stereotype stereotype;
		public Parameters(Element element, Stereotype stereotype) {
			this.element = element;
			this.stereotype = stereotype;
		}
	}
}
