/*
 * Creates a new class diagram file as a UML command. The parameters hold the model and diagram
 * IFiles. doExecute builds initial diagram contents from their workspace paths and writes them
 * into the diagram file. Loading the parameters class registers a factory with OperationExecutor,
 * so the executor can build this command from a parameters object.
 */
package com.velmetia.obf.commands;

import com.velmetia.obf.umlio.DiagramFileUtil;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.uml.diagrams.classifier.ClassifierFactory;

import java.io.InputStream;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

public class CreateClassDiagramCommand extends UmlCommand<CreateClassDiagramCommand.CreateClassDiagramParameters> {

	public CreateClassDiagramCommand(final CreateClassDiagramParameters anObject) {
		super("Create Class Diagram", anObject);
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException, CoreException {
		// Two progress units: one for building the contents, one for creating the file.
		final SubMonitor subMonitor = SubMonitor.convert(monitor, 2);
		try {
			subMonitor.subTask("Creating diagram");
			final String diagramFileName = getData().diagramFile.getFullPath().toString();
			final String modelFileName = getData().modelFile.getFullPath().toString();
			final InputStream contents = DiagramFileUtil.createInitialContents(ClassifierFactory.eINSTANCE.createRealization(), 
					                                 diagramFileName, modelFileName, monitor);
			subMonitor.worked(1);

			// force is false, so creation fails with a CoreException if the file already exists in
			// the workspace.
			getData().diagramFile.create(contents, false, subMonitor.newChild(1));
		} finally {
			// Runs even when building or creating throws, so progress reporting is always closed
			// out.
			subMonitor.done();
		}

		return Status.OK_STATUS;
	}

	@Override
	public ISchedulingRule getSchedulingRule() throws CoreException {
		// Locks the diagram file's parent container, since creating the file adds a member to it.
		return getData().diagramFile.getParent();
	}

	public static class CreateClassDiagramCommandFactory extends UmlCommand.UmlCommandFactory<CreateClassDiagramCommand, CreateClassDiagramParameters> {
		@Override
		public CreateClassDiagramCommand create(final CreateClassDiagramParameters anObject) {
			return new CreateClassDiagramCommand(anObject);
		}
	}

	public static class CreateClassDiagramParameters extends UmlCommand.UmlCommandArguments {
		public final IFile modelFile;
		public final IFile diagramFile;

 		static {
			// Runs once, when the parameters class is first initialized, which is before any
			// parameters object can exist.
			OperationExecutor.getInstance().addFactory(CreateClassDiagramParameters.class, new CreateClassDiagramCommandFactory());
		}

		public CreateClassDiagramParameters(final IFile aModelFile, final IFile aDiagramFile) {
			super();
			modelFile = aModelFile;
			diagramFile = aDiagramFile;
		}
	}
}
