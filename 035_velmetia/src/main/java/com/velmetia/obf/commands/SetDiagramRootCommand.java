/*
 * Re-roots a diagram on the package named by a qualified name, and creates the missing packages
 * first when needed. doExecute climbs from the diagram's current model element to its root package
 * through ClassifierUtil. If rootName matches that package's qualified name, the package is used
 * directly. Otherwise a CreatePackagesCommand for the name relative to the root is built through
 * OperationExecutor and run as a child operation. The diagram's model element changes only after a
 * package has been obtained.
 */
package com.velmetia.obf.commands;


import com.velmetia.diagrams.DiagramElement;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.uml.packages.CreatePackagesCommand;
import com.velmetia.obf.util.ClassifierUtil;
import com.velmetia.emf.util.NameUtils;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Points the diagram at the package whose qualified name is rootName. If that is not the current
 * root package, the packages on the way are first created below the root package.
 */
public class SetDiagramRootCommand extends UmlCommand<SetDiagramRootCommand.Input>
{

	public SetDiagramRootCommand(Input input)
	{
		super("Set Diagram Root", input);
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws OperationExecutor.OperationException
	{
		// Two units of work: the matching case reports one directly, and the creating case hands
		// one to the child operation.
		SubMonitor progress = SubMonitor.convert(monitor, 2);
		org.eclipse.uml2.uml.Package rootPackage = (org.eclipse.uml2.uml.Package) getData().diagram.getModelElement();
		rootPackage = ClassifierUtil.getRootPackage(rootPackage);
		org.eclipse.uml2.uml.Package newRoot;
		if (getData().rootName.equals(rootPackage.getQualifiedName()))
		{
			newRoot = rootPackage;
			progress.worked(1);
		}
		else
		{
			String newPackageName = NameUtils.stripPackagePrefix(getData().rootName, rootPackage);
			CreatePackagesCommand.Config createInput = new CreatePackagesCommand.Config(newPackageName, rootPackage);
			CreatePackagesCommand neighborCommand = (CreatePackagesCommand) OperationExecutor.getInstance().createOperation(createInput);
			IStatus result = OperationExecutor.getInstance().runOperation(neighborCommand, progress.newChild(1), null);
			newRoot = neighborCommand.getResult();
			// Returns cancel and leaves the diagram untouched when no package came back or the
			// child run returned CANCEL_STATUS; other statuses from the child fall through to
			// setting the root.
			if (newRoot == null || result.equals(Status.CANCEL_STATUS))
			{
				return Status.CANCEL_STATUS;
			}
		}
		getData().diagram.setModelElement(newRoot);

		return Status.OK_STATUS;
	}

	public static final class Factory extends UmlCommandFactory<SetDiagramRootCommand, Input>
	{

		@Override
		public SetDiagramRootCommand create(Input input)
		{
			return new SetDiagramRootCommand(input);
		}
		
	}

	public static class Input extends UmlCommand.UmlCommandArguments
	{
		public final DiagramElement diagram;
		public final String rootName;

		public Input(DiagramElement diagram2, String string)
		{
			this.diagram = diagram2;
			this.rootName = string;
		}
		
	}
}
