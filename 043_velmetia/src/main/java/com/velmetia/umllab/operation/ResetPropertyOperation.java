/*
 * Resets a property to its default by calling resetPropertyValue on the descriptor with the object
 * from the shared property-operation data, and always reports OK.
 */
package com.velmetia.umllab.operation;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ResetPropertyOperation
extends PropertyOperation<PropertyOperation.Data> {

	public static class Factory
	extends UmlCommandFactory<ResetPropertyOperation, PropertyOperation.Data> {

		@Override
		public ResetPropertyOperation
		create(PropertyOperation.Data data) {
			return new ResetPropertyOperation(data);
		}
	}

	public ResetPropertyOperation(final PropertyOperation.Data data) {
		super("Reset value", data);
	}

	@Override
	protected IStatus doExecute(
			final IProgressMonitor _monitor,
			final IAdaptable info) {
		// What a reset changes is decided by the descriptor's implementation.
		getData().descriptor.resetPropertyValue(getData().object);

		return Status.OK_STATUS;
	}
}
