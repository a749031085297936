package com.velmetia.command;

import com.velmetia.obf.problem.ModelUtils;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Profile;

/**
 * Applies the profile from the arguments to the argument package.
 */
public class ApplyProfileOperation extends ProfileCommand<ApplyProfileOperation.Parameters> {

	public static class Factory extends ModelOperation.OperationFactory<ApplyProfileOperation, ApplyProfileOperation.Parameters> {
		@Override
		public ApplyProfileOperation create(Parameters params) {
			return new ApplyProfileOperation(params);
		}
	}


	public static class Parameters extends ProfileCommand.ProfileArgs {
		public Parameters(Package pkg, Profile profile) {
			super(pkg, profile);
		}
	}


	public ApplyProfileOperation(Parameters parameters) {
		super("Apply profile", parameters); //$NON-NLS-1$
	}


	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		Profile profile = getArguments().profile;
		// UML2 rejects applying a profile that has no definition, so a missing definition is
		// loaded first.
		if (profile.getDefinition() == null)
			ModelUtils.getInstance().loadDefinition(profile);
		getArguments().pkg.applyProfile(profile);
		return Status.OK_STATUS;
	}
}
