/*
 * Applies a UML profile to a package. If the profile has no definition yet, it is defined first,
 * because UML2 needs a defined profile before applyProfile accepts it. Parameters reuses
 * ProfileArguments for the package and profile pair, and Factory builds the operation from it.
 */
package com.velmetia.command;

import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.umllab.operation.ProfileCommand;
import com.velmetia.umllab.operation.UmlCommand;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Profile;

public class ApplyProfileOperation extends ProfileCommand<ApplyProfileOperation.Parameters> {

	public static class Factory extends UmlCommand.UmlCommandFactory<ApplyProfileOperation, ApplyProfileOperation.Parameters> {
		@Override
		public ApplyProfileOperation create(Parameters params) {
			return new ApplyProfileOperation(params);
		}
	}


	public static class Parameters extends ProfileCommand.ProfileArguments {
		public Parameters(Package pkg, Profile profile) {
			super(pkg, profile);
		}
	}


	public ApplyProfileOperation(Parameters parameters) {
		super("Apply profile", parameters); //$NON-NLS-1$
	}


	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		Profile profile = getData().profile;
		// A null definition means the profile has not been defined; defining it here keeps
		// applyProfile from rejecting it.
		if (profile.getDefinition() == null)
			UmlLabUtil.getInstance().defineProfile(profile);
		getData().umlPackage.applyProfile(profile);
		return Status.OK_STATUS;
	}
}
