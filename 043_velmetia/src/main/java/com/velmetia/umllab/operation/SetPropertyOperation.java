package com.velmetia.umllab.operation;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;

import com.velmetia.uml.messages.UmlLabMessages;

/**
 * An operation for setting a property to a new value. The property and its
 * object are described by a generic property descriptor.
 * 
 */
public class SetPropertyOperation
		extends PropertyOperation<SetPropertyOperation.Data> {

	public static class Factory
		extends UmlCommandFactory<SetPropertyOperation, SetPropertyOperation.Data> {

		@Override
		public SetPropertyOperation
		create(SetPropertyOperation.Data data) {
			return new SetPropertyOperation(data);
		}
	}

	/**
	 * Data for property set operations.
	 * 
	 * 
	 */
	public static class Data
		extends PropertyOperation.Data {

		/**
		 * The value to set on the property.
		 */
		public final Object value;

		public Data(
				final IItemPropertyDescriptor descriptor,
				final Object object,
				final Object value) {
			super(descriptor, object);
			this.value = value;
		}
	}

	public SetPropertyOperation(final SetPropertyOperation.Data data) {
		super(UmlLabMessages.GenericSetPropertyOperation_0, data);
	}

	@Override
	protected IStatus doExecute(
			final IProgressMonitor _monitor,
			final IAdaptable info) {
		
		final IItemPropertyDescriptor descriptor = getData().descriptor;
		// The value is handed to the descriptor unchanged; this class does no type check. Any
		// conversion or validation is left to the descriptor.
		descriptor.setPropertyValue(getData().object, getData().value);
		
		return Status.OK_STATUS;
	}
}
