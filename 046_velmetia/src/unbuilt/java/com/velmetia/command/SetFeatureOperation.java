/*
 * Sets one structural feature of an EObject to a value through reflective eSet, using the
 * caller-supplied name as the operation label. The Factory wraps SetFeatureData in an operation.
 */
package com.velmetia.command;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public class SetFeatureOperation extends ModelOperation<SetFeatureOperation.SetFeatureData> {
	public static class Factory extends
			ModelOperation.OperationFactory<SetFeatureOperation, SetFeatureData> {
		@Override
		public SetFeatureOperation create(SetFeatureData data) {
			return new SetFeatureOperation(data);
		}
	}

	public static class SetFeatureData extends ModelOperation.Arguments {
		public final String name;

		public final EObject target;

		public final EStructuralFeature feature;

		public final Object value;

		public SetFeatureData(String name, EObject target,
				EStructuralFeature feature, Object value) {
			this.name = name;
			this.target = target;
			this.feature = feature;
			this.value = value;
		}
	}

	public SetFeatureOperation(SetFeatureData data) {
		// The label is read from data.name before the superclass stores the arguments, so data
		// must not be null.
		super(data.name, data);
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException, CoreException {
		SetFeatureData data = getArguments();
		// Neither the feature nor the value is checked here. The target applies them reflectively,
		// and OK_STATUS is returned whenever eSet does not throw.
		data.target.eSet(data.feature, data.value);
		return Status.OK_STATUS;
	}
}
