/*
 * Sets the aggregation kind of a UML property through the UmlCommand framework. The Factory builds
 * the command from an Arguments pair, and doExecute applies the stored kind to the stored
 * property.
 */
package com.velmetia.umllab.operation;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.AggregationKind;
import org.eclipse.uml2.uml.Property;

import com.velmetia.uml.messages.UmlLabMessages;

/**
 * Command to set the {@link AggregationKind} for a {@link Property}
 */
public class SetAggregationKindCommand extends UmlCommand<SetAggregationKindCommand.Arguments> {

	/**
	 * Holds the target property and the kind to apply; doExecute reads them back through
	 * getData().
	 */
	public static class Arguments extends UmlCommand.UmlCommandArguments {

		public final Property property;
		public final AggregationKind aggregationKind;

		public Arguments(Property property, AggregationKind aggregationKind) {
			this.property = property;
			this.aggregationKind = aggregationKind;
		}
	}

	public SetAggregationKindCommand(Arguments arguments) {
		super(UmlLabMessages.SetAggregationKindOperation_0, arguments);
	}

	public static class Factory extends UmlCommandFactory<SetAggregationKindCommand, Arguments> {
		@Override
		public SetAggregationKindCommand create(Arguments arguments) {
			return new SetAggregationKindCommand(arguments);
		}
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		// If either value is null, the change is skipped, and OK is returned in both cases.
		if (getData().property != null && getData().aggregationKind != null) {
			getData().property.setAggregation(getData().aggregationKind);
		}
		return Status.OK_STATUS;
	}

}
