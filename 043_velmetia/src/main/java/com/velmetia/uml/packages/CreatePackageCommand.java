/*
 * Creates one empty UML package, names it, appends it to the owner's packaged elements and returns
 * it as the command result.
 */
package com.velmetia.uml.packages;

import com.velmetia.umllab.operation.ResultCommand;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandFactory;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.UMLFactory;

/**
 * Creates a package in the specified parent package
 */
public class CreatePackageCommand extends ResultCommand<CreatePackageCommand.Config, Package> {
	/**
	 * Builds this command from a Config; CreatePackagesCommand submits such a Config for each
	 * missing level of a path.
	 */
	public static class Factory extends UmlCommandFactory<CreatePackageCommand, CreatePackageCommand.Config> {
		@Override
		public CreatePackageCommand create(CreatePackageCommand.Config config) {
			return new CreatePackageCommand(config);
		}
	}

	public CreatePackageCommand(CreatePackageCommand.Config config) {
		super("Create Package", config); 
	} 


	public static class Config extends UmlCommandArguments {
		public final String name;
		/**
		 * Must be non-null, because doExecute adds the new package to it without a check.
		 */
		public final Package owner;

		public Config(final String name, final Package owner) {
			this.name = name;
			this.owner = owner;
		}
	}

	@Override
	protected IStatus doExecute(final IProgressMonitor monitor, final IAdaptable info) {
		final Package p = UMLFactory.eINSTANCE.createPackage();
		// A null name is stored as the empty string, so the package gets a non-null name.
		p.setName(getData().name == null ? "" : getData().name);
		getData().owner.getPackagedElements().add(p);
		setResult(p);
		return Status.OK_STATUS;
	}
}
