/*
 * Resets one property of a target object through that property's EMF item property descriptor. The
 * Factory builds the operation from the descriptor and target pair in PropertyData.
 */
package com.velmetia.command;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ResetPropertyOperation extends PropertyOperation<PropertyOperation.PropertyData> {
	public static class Factory extends
			ModelOperation.OperationFactory<ResetPropertyOperation, PropertyOperation.PropertyData> {
		@Override
		public ResetPropertyOperation create(PropertyOperation.PropertyData data) {
			return new ResetPropertyOperation(data);
		}
	}

	public ResetPropertyOperation(PropertyOperation.PropertyData data) {
		super("Reset value", data); //$NON-NLS-1$
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		// The descriptor performs the reset. OK_STATUS is returned whenever this call returns
		// without throwing.
		getArguments().propertyDescriptor.resetPropertyValue(getArguments().target);
		return Status.OK_STATUS;
	}
}
