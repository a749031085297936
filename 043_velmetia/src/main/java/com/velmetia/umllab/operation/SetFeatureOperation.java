/*
 * Sets one structural feature of an EObject to a given value through reflective eSet, and takes
 * the command label from its data.
 */
package com.velmetia.umllab.operation;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public class SetFeatureOperation
extends UmlCommand<SetFeatureOperation.Data> {

	public static class Factory
	extends UmlCommandFactory<SetFeatureOperation, SetFeatureOperation.Data> {

		@Override
		public SetFeatureOperation create(Data data) {
			return new SetFeatureOperation(data);
		}
	}

	public static class Data extends UmlCommandArguments {

		public final String label;

		public final EObject target;

		public final EStructuralFeature feature;

		public final Object value;

		public Data(
				String label,
				EObject target,
				EStructuralFeature feature,
				Object value) {
			this.label = label;
			this.target = target;
			this.feature = feature;
			this.value = value;
		}
	}

	public SetFeatureOperation(Data data) {
		// The data's label becomes the command label, so each instance carries a text chosen by
		// the caller.
		super(data.label, data);
	}

	@Override
	protected IStatus doExecute(
			final IProgressMonitor _monitor,
			final IAdaptable info)
	throws ExecutionException, CoreException {
		final SetFeatureOperation.Data data = getData();

		// For a many-valued feature, eSet replaces the whole list with the value's elements, so
		// the value must then be a collection.
		data.target.eSet(data.feature, data.value);

		return Status.OK_STATUS;
	}
}
