/*
 * Writes a value to one property of a target object through that property's EMF item property
 * descriptor. SetPropertyValueData adds the value to the descriptor and target pair, and the
 * Factory wraps that data in an operation.
 */
package com.velmetia.command;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;

import com.velmetia.plugin.Messages;

public class SetPropertyValueOperation extends PropertyOperation<SetPropertyValueOperation.SetPropertyValueData> {
	public static class Factory extends
			ModelOperation.OperationFactory<SetPropertyValueOperation, SetPropertyValueData> {
		@Override
		public SetPropertyValueOperation create(SetPropertyValueData data) {
			return new SetPropertyValueOperation(data);
		}
	}

	public static class SetPropertyValueData extends PropertyOperation.PropertyData {
		/**
		 * Passed to the descriptor unchanged, including null.
		 */
		public final Object value;

		public SetPropertyValueData(IItemPropertyDescriptor propertyDescriptor,
				Object target, Object value) {
			super(propertyDescriptor, target);
			this.value = value;
		}
	}

	public SetPropertyValueOperation(SetPropertyValueData data) {
		super(Messages.GenericSetPropertyOperation_0, data);
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		// The descriptor alone decides how the value is applied. OK_STATUS is returned whenever
		// setPropertyValue returns without throwing.
		getArguments().propertyDescriptor.setPropertyValue(getArguments().target, getArguments().value);
		return Status.OK_STATUS;
	}
}
