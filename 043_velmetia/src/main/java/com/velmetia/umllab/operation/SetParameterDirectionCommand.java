package com.velmetia.umllab.operation;

import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;

/**
 * Command for changing the direction of an {@link Parameter} in a {@link Operation}.
 *
 */
public class SetParameterDirectionCommand extends UmlCommand<SetParameterDirectionCommand.Arguments> {

	/**
	 * Factory for {@link SetParameterDirectionCommand}.
	 *
	 */
	public static class Factory extends UmlCommandFactory<SetParameterDirectionCommand, SetParameterDirectionCommand.Arguments> {
		/**
		 * The factory adds no state of its own and creates one command per argument object.
		 */
		public Factory() {
			super();
		}

		@Override
		public SetParameterDirectionCommand create(SetParameterDirectionCommand.Arguments appliedData) {
			return new SetParameterDirectionCommand(appliedData);
		}
	}

	/**
	 * Command arguments for the {@link SetParameterDirectionCommand}.
	 */
	public static class Arguments extends UmlCommandArguments {
		/**
		 * {@link Parameter} which direction should be changed.
		 */
		public final Parameter parameter;
		/**
		 * new direction to be set for the parameter
		 */
		public final ParameterDirectionKind direction;

		/**
		 * Constructor with the arguments for the command.
		 *
		 * @param parameter
		 *            {@link Parameter} which direction should be changed.
		 * @param direction
		 *            new direction to be set for the parameter
		 */
		public Arguments(Parameter parameter, ParameterDirectionKind direction) {
			this.parameter = parameter;
			this.direction = direction;
		}
	}

	/**
	 * Constructs the {@link SetParameterDirectionCommand}.
	 *
	 * @param config
	 *            the arguments for this command.
	 */
	public SetParameterDirectionCommand(SetParameterDirectionCommand.Arguments config) {
		super("Set Parameter Direction", config);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected IStatus doExecute(IProgressMonitor arg0, IAdaptable arg1) {
		// A null parameter makes the command a no-op that still reports OK.
		if (getData().parameter != null) {
			switch (getData().direction) {
			// In, inout and out only change the flag, and the owned parameters keep their order.
			case IN_LITERAL:
			case INOUT_LITERAL:
			case OUT_LITERAL:
				getData().parameter.setDirection(getData().direction);
				break;
			case RETURN_LITERAL:
				// The old return parameter has to be handled before the direction is set.
				// Otherwise the scan in moveReturnParameter would count this parameter as a return
				// parameter as well.
				Operation operation = getData().parameter.getOperation();
				if (operation != null) {
					moveReturnParameter(operation, getData().parameter);
				}
				// Without an owning operation, the direction is set with no destroy and no
				// reordering.
				getData().parameter.setDirection(getData().direction);
				break;
			default:
				// do nothing
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * Destroys the current return parameter of the operation, if any, and moves the given parameter to the first
	 * position.
	 */
	private void moveReturnParameter(Operation operation, Parameter parameter) {
		// Throws IllegalStateException if two return parameters are found. Example: with
		// parameters [a, r, b] and r the return parameter, making b the return parameter destroys
		// r and moves b to index 0, giving [b, a].
		if (operation != null) {
			List<Parameter> ownedParameters = operation.getOwnedParameters();
			Parameter returnParameter = null;
			for (Parameter ownedParameter : ownedParameters) {
				if (ownedParameter.getDirection() == ParameterDirectionKind.RETURN_LITERAL) {
					if (returnParameter != null) {
						throw new IllegalStateException("An Operation must only have one return parameter");
					}
					returnParameter = ownedParameter;
				}
			}
			// If no other return parameter existed, nothing is destroyed and the parameter keeps its
			// position.
			if (returnParameter != null && returnParameter != parameter) {
				returnParameter.destroy();
				ownedParameters.remove(parameter);
				ownedParameters.add(0, parameter);
			}
		}
	}
}
