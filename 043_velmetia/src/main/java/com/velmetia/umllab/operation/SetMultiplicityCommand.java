/*
 * Sets the lower and upper bounds of either a multiplicity element or an operation. Each Arguments
 * constructor fills one target and sets the other to null. doExecute writes only the bounds that
 * are given and differ from the current ones.
 */
package com.velmetia.umllab.operation;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.MultiplicityElement;
import org.eclipse.uml2.uml.Operation;

/**
 * Command to set the Multiplicity for a {@link MultiplicityElement} or {@link Operation}.
 */
public class SetMultiplicityCommand extends UmlCommand<SetMultiplicityCommand.Arguments> {

	public static class Arguments extends UmlCommand.UmlCommandArguments {
		public final MultiplicityElement multiplicityElement;
		public final Operation operation;
		/**
		 * A null bound means that bound is left unchanged.
		 */
		public final Integer lowerBound;
		public final Integer upperBound;

		public Arguments(MultiplicityElement multiplicityElement, Integer lowerBound, Integer upperBound) {
			this.multiplicityElement = multiplicityElement;
			this.lowerBound = lowerBound;
			this.upperBound = upperBound;
			operation = null;
		}

		public Arguments(Operation operation, Integer lowerBound, Integer upperBound) {
			this.operation = operation;
			this.lowerBound = lowerBound;
			this.upperBound = upperBound;
			multiplicityElement = null;
		}
	}

	public SetMultiplicityCommand(Arguments arguments) {
		super("Set Multiplicity", arguments);
	}

	public static class Factory extends UmlCommandFactory<SetMultiplicityCommand, Arguments> {
		@Override
		public SetMultiplicityCommand create(Arguments arguments) {
			return new SetMultiplicityCommand(arguments);
		}
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		final MultiplicityElement multiplicityElement = getData().multiplicityElement;
		final Operation operation = getData().operation;
		final Integer lb = getData().lowerBound;
		final Integer ub = getData().upperBound;
		// The multiplicity element is checked first, and the operation branch runs only when it is
		// null. If both are null, nothing happens.
		if (multiplicityElement != null) {
			// The int from getLower is boxed for equals, so an lb of 1 against a current lower of
			// 1 skips the setter. Only real changes reach the model.
			if (lb != null && !lb.equals(multiplicityElement.getLower())) {
				multiplicityElement.setLower(lb);
			}
			if (ub != null && !ub.equals(multiplicityElement.getUpper())) {
				multiplicityElement.setUpper(ub);
			}
		} else if (operation != null) {
			if (lb != null && !lb.equals(operation.getLower())) {
				operation.setLower(lb);
			}
			if (ub != null && !ub.equals(operation.getUpper())) {
				operation.setUpper(ub);
			}
		}
		return Status.OK_STATUS;
	}

}
