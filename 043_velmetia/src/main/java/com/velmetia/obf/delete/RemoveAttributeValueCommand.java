package com.velmetia.obf.delete;

import com.velmetia.uml.messages.UmlLabMessages;
import com.velmetia.umllab.operation.UmlCommand;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Slot;
import org.eclipse.uml2.uml.ValueSpecification;

/**
 * Removes a value from the values of a slot.
 */
public class RemoveAttributeValueCommand extends UmlCommand<RemoveAttributeValueCommand.Parameters> {
	
	public static class Factory extends UmlCommand.UmlCommandFactory<RemoveAttributeValueCommand, Parameters> {
		
		@Override
		public RemoveAttributeValueCommand create(Parameters parameters) {
			return new RemoveAttributeValueCommand(parameters);
		}

	}
	
	public RemoveAttributeValueCommand(RemoveAttributeValueCommand.Parameters paramaters) {
		super(UmlLabMessages.RemoveAttributAssignmentValue_0, paramaters);
	}
	
	/**
	 * Parameters to remove a value from a slot. 
	 */
	public static class Parameters extends UmlCommand.UmlCommandArguments {

		/** slot to process. */
		private final Slot slot;
		/** slot's value to delete. */		
		private final ValueSpecification value;
		
		/**
		 * Initialisation constructor.
		 * @param slot the slot to process.
		 * @param value the slot's value to delete.
		 */
		public Parameters(Slot slot, ValueSpecification value) {
			// These fields are private, so only the enclosing command reads them.
			this.slot = slot;
			this.value = value;
		}
		
	}
	
	/**
	 * Remove the provided slot's value.
	 */
	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		Parameters parameters = getData();
		// If the value is not among the slot's values, the list stays as it was and OK is still
		// returned.
		parameters.slot.getValues().remove(parameters.value);
		return Status.OK_STATUS;
	}

}
