/*
 * Property command that changes which properties a given UML property subsets. Parameters hands
 * the relation, the property's current subsetted-properties list and the requested properties to
 * PropertyArgs. The update itself is inherited from PropertyCommand; this class supplies only the
 * factory, the label and the argument bundle.
 */
package com.velmetia.command;

import org.eclipse.uml2.uml.Property;

public class SubsetPropertiesCommand extends PropertyCommand<SubsetPropertiesCommand.Parameters> {

    public static class Factory extends ModelOperation.OperationFactory<SubsetPropertiesCommand, Parameters> {

        @Override
        public SubsetPropertiesCommand create(Parameters parameters) {
            return new SubsetPropertiesCommand(parameters);
        }
    }

    public SubsetPropertiesCommand(Parameters parameters) {
        super("Subset Properties", parameters); //$NON-NLS-1$
    }

    public static class Parameters extends PropertyCommand.PropertyArgs {

        public final Property property;

        public Property[] subsettedProperties;

        /**
         * Creates a new <code>Parameters</code> instance.
         * 
         * @param property
         *            The property whose subsetted properties are changed
         */
        public Parameters(Property property, PropertyRelation relation, Property... subsettedProperties) {
            // Calls property.getSubsettedProperties() before any field is set, so a null property
            // throws NullPointerException here, during construction.
            super(relation, property.getSubsettedProperties(), subsettedProperties);
            this.property = property;
            this.subsettedProperties = subsettedProperties;
        }
    }

}
