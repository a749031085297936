/*
 * Moves and renames a packageable element so that its qualified name matches a target such as
 * "a::b::C". The parent package path is created synchronously through CreatePackagesCommand. The
 * move and the rename are then handed to OperationJobs.scheduleRequest as separate requests, each
 * only when needed. getOwningPackage is also public for callers outside the command.
 */
package com.velmetia.command;

import java.util.List;

import com.velmetia.emf.util.NameUtils;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.commands.TextEditCommand;
import com.velmetia.obf.shiftqualifier.MoveElementsCommand;
import com.velmetia.plugin.Messages;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.uml.packages.CreatePackagesCommand;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.OperationJobs;
import com.velmetia.umllab.operation.UmlCommand;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.PackageableElement;

public class AlterQualifiedNameOperation extends UmlCommand<AlterQualifiedNameOperation.Parameters> {

	public static class Factory extends UmlCommand.UmlCommandFactory<AlterQualifiedNameOperation, AlterQualifiedNameOperation.Parameters> {
		@Override
		public AlterQualifiedNameOperation create(Parameters params) {
			return new AlterQualifiedNameOperation(params);
		}
	}

	/**
	 * Protected, so instances come from Factory.
	 */
	protected AlterQualifiedNameOperation(Parameters parameters) {
		super(Messages.AlterQualifiedNameOperation_0, parameters);
	}


	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws CoreException {

		// Three units, but only the package creation reports work here; the two scheduled requests
		// do not use this monitor.
		SubMonitor progress = SubMonitor.convert(monitor, 3);

		// The qualified name must contain "::". Otherwise lastIndexOf returns -1 and substring
		// throws. For "a::b::C" the parent path is "a::b".
		String parentName = getData().qualifiedName.substring(0, getData().qualifiedName.lastIndexOf("::")); //$NON-NLS-1$
		CreatePackagesCommand createPackage = (CreatePackagesCommand) OperationExecutor.getInstance().createOperation(new CreatePackagesCommand.Config(parentName));
		// Runs the package creation in this thread so its result is ready on the next line; the
		// monitor argument is its one unit of work.
		OperationExecutor.getInstance().runOperation(createPackage, progress.newChild(1), null);
		org.eclipse.uml2.uml.Package newParent = createPackage.getResult();

		// If the element already sits in the target package, no move is queued. A null owner from
		// getOwningPackage never equals a created package, so the move is then queued.
		if (getOwningPackage(getData().element) != newParent) {
			OperationJobs.scheduleRequest(UmlLabPlugin.getInstance(), new MoveElementsCommand.Parameters(getData().element, newParent));
		}

		// The last "::" segment is the simple name, "C" for "a::b::C".
		List<String> nameSegments = NameUtils.splitOnDoubleColon(getData().qualifiedName);
		String name = nameSegments.get(nameSegments.size() - 1);

		if (!name.equals(getData().element.getName())) {
			OperationJobs.scheduleRequest(UmlLabPlugin.getInstance(), new TextEditCommand.TextEditParams(getData().element, name));
		}

		// OK covers only the package creation, because the move and the rename are not run by this
		// method.
		return Status.OK_STATUS;
	}


	/**
	 * A classifier's owner is its nearest package, and a package's owner is its nesting package
	 * (null for a root). Any other element kind logs a warning naming its class and yields null. A
	 * null element fails the Assert.
	 */
	public static org.eclipse.uml2.uml.Package getOwningPackage(PackageableElement elem) {
		org.eclipse.uml2.uml.Package p = null;
		Assert.isNotNull(elem);

		if (elem instanceof Classifier) {
			p = elem.getNearestPackage();
		} else if (elem instanceof org.eclipse.uml2.uml.Package) {
			p = ((org.eclipse.uml2.uml.Package) elem).getNestingPackage();
		} else {
			UmlLabLogger.getInstance().logWarning(Messages.AlterQualifiedNameOperation_1, new RuntimeException(), new Object[] { elem.getClass().getName() });
		}

		return p;
	}


	public static class Parameters extends UmlCommand.UmlCommandArguments {
		public final PackageableElement element;
		public final String qualifiedName;

		public Parameters(PackageableElement element, String name) {
			this.element = element;
			this.qualifiedName = name;
		}
	}


}
