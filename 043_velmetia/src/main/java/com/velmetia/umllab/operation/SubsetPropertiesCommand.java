package com.velmetia.umllab.operation;

import org.eclipse.uml2.uml.Property;

/**
 * Command for changing the subsetted properties of a {@link Property}.
 *
 */
public class SubsetPropertiesCommand extends ListChangeCommand<SubsetPropertiesCommand.Arguments> {

	/**
	 * The {@link UmlCommandFactory} for the {@link SubsetPropertiesCommand}.
	 */
	public static class Factory extends UmlCommandFactory<SubsetPropertiesCommand, SubsetPropertiesCommand.Arguments> {
		public Factory() {
			super();
		}

		@Override
		public SubsetPropertiesCommand create(SubsetPropertiesCommand.Arguments appliedData) {
			return new SubsetPropertiesCommand(appliedData);
		}
	}

	/**
	 * Command arguments for the {@link SubsetPropertiesCommand}.
	 */
	public static class Arguments extends ListChangeCommand.Parameters {
		/**
		 * {@link Property} whose subsetted properties should be changed.
		 */
		public final Property property;

		/**
		 * The properties to change in the subsetted-list of the {@link #property}.
		 */
		public Property[] properties;

		/**
		 * Constructor of {@link SubsetPropertiesCommand.Arguments}.
		 *
		 * @param property
		 *            {@link Property} whose subsetted properties should be changed.
		 * @param mode
		 *            The mode of the change.
		 * @param properties
		 *            The properties to change in the subsetted-list of the {@link #property}.
		 */
		public Arguments(Property property, Mode mode, Property... properties) {
			// property is dereferenced before it is stored, so a null property throws
			// NullPointerException here. The list handed to ListChangeCommand is the one the
			// property returns, not a copy made here.
			super(mode, property.getSubsettedProperties(), properties);
			this.property = property;
			// The values are also kept in properties, a public field that is not final.
			this.properties = properties;
		}
	}

	/**
	 * Creates a {@link SubsetPropertiesCommand}.
	 *
	 * @param config
	 *            the arguments for this command.
	 */
	public SubsetPropertiesCommand(SubsetPropertiesCommand.Arguments config) {
		super("Subset Properties", config);
	}
}
