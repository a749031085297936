package com.velmetia.umllab.operation;

import java.util.List;

import org.eclipse.uml2.uml.Element;

/**
 * Command for changing the redefined properties of a property.
 *
 */
public class SetRedefinedPropertiesCommand extends ListChangeCommand<SetRedefinedPropertiesCommand.Arguments> {

	/**
	 * The factory for the {@link SetRedefinedPropertiesCommand}.
	 *
	 */
	public static class Factory extends UmlCommandFactory<SetRedefinedPropertiesCommand, SetRedefinedPropertiesCommand.Arguments> {
		/**
		 * Constructor of the Factory.
		 */
		public Factory() {
			super();
		}

		@Override
		public SetRedefinedPropertiesCommand create(SetRedefinedPropertiesCommand.Arguments appliedData) {
			return new SetRedefinedPropertiesCommand(appliedData);
		}
	}

	/**
	 * Command arguments for the {@link SetRedefinedPropertiesCommand}.
	 */
	public static class Arguments extends ListChangeCommand.Parameters {
		/**
		 * Constructor of the {@link Arguments}.
		 *
		 * @param mode
		 *            the mode of the change.
		 * @param context
		 *            the list which will be changed.
		 * @param values
		 *            the new features.
		 */
		public Arguments(Mode mode, List<?> context, Element[] values) {
			// The context list is untyped, so nothing here checks that it holds properties or that
			// the values fit its element type. How mode applies the values is decided by
			// ListChangeCommand.
			super(mode, context, values);
		}
	}

	/**
	 * Constructs the {@link SetRedefinedPropertiesCommand}.
	 *
	 * @param config
	 *            the arguments for this command.
	 */
	public SetRedefinedPropertiesCommand(SetRedefinedPropertiesCommand.Arguments config) {
		// All list editing is inherited; this class only supplies the label and the argument type.
		super("Set Redefined Properties", config);
	}

}
