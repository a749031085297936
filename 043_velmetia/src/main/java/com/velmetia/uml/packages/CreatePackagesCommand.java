/*
 * Walks a "::"-separated package path and creates each nested package that does not exist yet. The
 * walk starts from a given package, or from a loaded model found by the first name.
 * resolvePackages finds the levels that already exist and leaves the rest null.
 * createMissingPackages fills those gaps in order by running CreatePackageCommand through the
 * shared OperationExecutor, and each new package becomes the owner of the next. doExecute returns
 * the deepest package, or an error status when that level was not produced.
 */
package com.velmetia.uml.packages;

import com.velmetia.umllab.operation.ResultCommand;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandFactory;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.emf.util.NameUtils;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.uml.messages.UmlLabPlugin;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.uml2.uml.Package;

/**
 * Creates a package hierarchy given a package path name, e.g. Team1::Package1::Package2
 */
public class CreatePackagesCommand extends ResultCommand<CreatePackagesCommand.Config, Package> {
	public static class Factory extends
			UmlCommandFactory<CreatePackagesCommand,  CreatePackagesCommand.Config> {
		@Override
		public CreatePackagesCommand create(final CreatePackagesCommand.Config config) {
			return new CreatePackagesCommand( config);
		}
	}

	protected CreatePackagesCommand(final CreatePackagesCommand.Config config) {
		super("Create one or multiple packages", config);
	}

	/**
	 * Holds parameters for {@link CreatePackagesCommand} operation
	 */
	public static class Config extends UmlCommandArguments{
		/**
		 * Path such as Team1::Package1; null or empty makes the command return parentPackage
		 * unchanged.
		 */
		public final String path;
		/**
		 * Starting package; when it is null, the first path segment must name a loaded model.
		 */
		public final Package parentPackage;

		public Config(final String path) {
			this.path = path;
			this.parentPackage = null;
		}
		
		public Config(final String path, final Package parentPackage ) {
			this.path = path;
			this.parentPackage = parentPackage;
		}
	}


	@Override
	protected IStatus doExecute(final IProgressMonitor monitor, final IAdaptable info) throws CoreException {
		final String path = getData().path;
		final String PATH_SEPARATOR = "::";

		// When parentPackage is set, createMissingPackages inserts its name at the front of the
		// split list, so that list must allow insertion.
		if (path != null && !(path.equals(""))) {
			final Package[] results = createMissingPackages( NameUtils.split(path, PATH_SEPARATOR), getData().parentPackage,  monitor);
			// The last array entry is the deepest level. It is null when creation stopped early,
			// and that case gives the error status.
			if (results != null && results.length != 0 && results[results.length - 1] != null) {
				setResult(results[results.length - 1]);
				return Status.OK_STATUS;
			} else {
				return new Status(IStatus.ERROR, "com.velmetia.umllab", "Error while creating packages for package String \""+path+"\"");
			}
		} else {
			// With no path, the result is parentPackage itself, which is null for a Config built
			// from the path alone.
			setResult(getData().parentPackage);
			return Status.OK_STATUS;
		}

	}

	/**
	 * Only resolves and creates nothing; entries after the first missing level stay null.
	 */
	public static Package[] findPackages(final List<String> names) {
		return resolvePackages(names, null);
	}

	/**
	 * result[i] belongs to names.get(i), and names must hold at least one entry. For names [M, A,
	 * B], where model M holds A but A has no B, the result is [M, A, null]. The loop stops at the
	 * first missing level, so all later entries stay null.
	 */
	protected static Package[] resolvePackages(final List<String> names, Package parentPackage) {
		final Package[] result = new Package[names.size()];
		Package currentPackage = parentPackage;
		if (currentPackage == null) {
			// without a parent, the first name selects one of the loaded models
			for (final org.eclipse.uml2.uml.Package pkg : UmlLabPlugin.getInstance()
					.getManagerService().getPackages()) {
				if (pkg.getName().equals(names.get(0))) {
					currentPackage = pkg;
					break;
				}
			}
		}
		if (currentPackage == null) {
			throw new RuntimeException("Model \"" + names.get(0)
					+ "\" not found");
		}
		result[0] = currentPackage;
		for (int i = 1; i < names.size(); i++) {
			final Package nested = currentPackage.getNestedPackage(names.get(i));
			if (nested == null) {
				break;
			}
			result[i] = nested;
			currentPackage = result[i];
		}
		return result;
	}

	/**
	 * Creates a whole path under a loaded model. The first name must match a model, and that model
	 * itself is never created.
	 */
	public static Package[] createPackages(final List<String> names, final IProgressMonitor monitor) throws CoreException  {
		return createMissingPackages(names, null,   monitor);
	}

	/**
	 * With a parent P and names [A, B], names becomes [P's name, A, B] and resolvePackages starts
	 * at P, so result[0] is P. The loop then creates A under P, then B under the new A.
	 */
	private static Package[] createMissingPackages(final List<String> names, final Package parent, final IProgressMonitor monitor) throws CoreException  {
		final SubMonitor convert = SubMonitor.convert(monitor, 100);
		if (parent != null) {
			names.add(0, parent.getName());
		}
		final Package[] result = resolvePackages(names, parent);
		// Resolving counts for 10 of the 100 units and creation for the other 90, split into one
		// unit per path level.
		convert.worked(10);
		final SubMonitor sub = SubMonitor.convert(convert.newChild(90), result.length);
		for (int i = 1; i < result.length; i++) {
			if (result[i] == null) {
				final Package contextPackage = result[i - 1];
				final String packageName = names.get(i);
				final CreatePackageCommand operation = OperationExecutor.getInstance().executeOperation(new CreatePackageCommand.Config(packageName, contextPackage), sub.newChild(1));
				Package createdPackage = operation.getResult();
				// The new package is looked up again by name in its owner. If that lookup does not
				// return the created package, the mismatch is logged and the partial array is
				// returned with its later entries still null.
				result[i] = contextPackage.getNestedPackage(packageName);
				if (createdPackage != result[i] || result[i] == null) {
					UmlLabLogger.getInstance().log("Unexpected package creation result: %s",  new RuntimeException(), createdPackage);
					return result;
				}
			}
		}
		return result;
	}

}
