/*
 * Creates a model file, runs a text edit on its root package with an identifier built from the
 * file name, saves it, and, when a diagram file is given, creates a class diagram for it and opens
 * that diagram in an editor. doExecute runs each sub-operation through the shared
 * OperationExecutor in turn and merges its status into one MultiStatus, returning early once a
 * sub-operation reports CANCEL. The loaded package is locked for validation while the later steps
 * run, and the finally block releases whatever model the Result holds. The Result is filled in as
 * the steps succeed, so a caller sees how far the work got.
 */
package com.velmetia.obf.commands;


import com.velmetia.diagrams.classdiagram.editor.ClassDiagramEditor;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.CreateModelOperation;
import com.velmetia.umllab.operation.ResultCommand;
import com.velmetia.obf.ui.DisplayUtil;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.logging.LogMessage;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.umllab.managers.ModelManager;
import com.velmetia.umllab.validation.ValidationScheduler;

import java.io.IOException;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.ui.IEditorPart;

public class CreateModelAndClassDiagramOperation extends
		ResultCommand<CreateModelAndClassDiagramOperation.Parameters, CreateModelAndClassDiagramOperation.Result> {

	public static class Parameters extends UmlCommand.UmlCommandArguments {

		static {
			// The Factory is registered when Parameters is first initialized, which lets
			// OperationExecutor.execute build this operation from a Parameters instance.
			OperationExecutor.getInstance().addFactory(Parameters.class, new Factory());
		}

		/**
		 * May be null; doExecute then stops after saving the model and creates no diagram.
		 */
		private final IFile modelFile;
		private final IFile diagramFile;

		public Parameters(IFile modelFile, IFile diagramFile) {
			this.modelFile = modelFile;
			this.diagramFile = diagramFile;
		}

		public IFile getModelFile() {
			return modelFile;
		}

		public IFile getDiagramFile() {
			return diagramFile;
		}
	}

	/**
	 * Stays partly empty on early exits: model is null if loading fails, and diagramEditor is null
	 * when there is no diagram file, a step is cancelled or the opened editor is not a
	 * ClassDiagramEditor.
	 */
	public static class Result {

		private org.eclipse.uml2.uml.Package model;
		private ClassDiagramEditor diagramEditor;

		public org.eclipse.uml2.uml.Package getModel() {
			return model;
		}

		public void setModel(org.eclipse.uml2.uml.Package model) {
			this.model = model;
		}

		public ClassDiagramEditor getDiagramEditor() {
			return diagramEditor;
		}

		public void setDiagramEditor(ClassDiagramEditor classDiagramEditor) {
			this.diagramEditor = classDiagramEditor;
		}
	}

	public static class Factory extends UmlCommand.UmlCommandFactory<CreateModelAndClassDiagramOperation, Parameters> {
		@Override
		public CreateModelAndClassDiagramOperation create(Parameters parameters) {
			return new CreateModelAndClassDiagramOperation(parameters);
		}
	}

	public CreateModelAndClassDiagramOperation(Parameters parameters) {
		super("Create Model and Classdiagram", parameters);
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException, CoreException {
		ModelManager modelManager = (ModelManager) UmlLabPlugin.getInstance().getManagerService();
		OperationExecutor commandManager = OperationExecutor.getInstance();
		IFile modelFile = getData().getModelFile();
		// Ten work units shared by the three sub-operations, which all receive this same
		// SubMonitor.
		SubMonitor theMonitor = SubMonitor.convert(monitor, 10);
		final Result result = new Result();
		// Set before any work, so an early return still hands back the Result with whatever it
		// holds by then.
		setResult(result);
		// The merged severity becomes the worst one seen; a save error makes it ERROR, yet the
		// diagram steps still run.
		MultiStatus status = new MultiStatus("com.velmetia.diagrams.classdiagram", IStatus.OK, getLabel(), null);
		IStatus subCommandStatus;
		org.eclipse.uml2.uml.Package model = null;
		try {
			CreateModelOperation.Data parameters = new CreateModelOperation.Data(modelFile,
					CreateModelOperation.ModelKind.MODEL, null);
			subCommandStatus = commandManager.runOperation(parameters, theMonitor, getContext());
			status.merge(subCommandStatus);
			// Only CANCEL stops here; a sub-operation's ERROR is merged and the following steps
			// still run.
			if (subCommandStatus.getSeverity() == IStatus.CANCEL)
				return status;

			model = modelManager.loadPackage(modelFile.getFullPath().toString(), monitor);
			if (model == null) {
				status.merge(new Status(IStatus.ERROR, "com.velmetia.diagrams.classdiagram", "Model is null."));
				return status;
			}

			// Paired with ValidationScheduler.releasePackage in the finally block, which receives the model stored
			// in the result.
			ValidationScheduler.lockPackage(model);

			result.setModel(model);

			subCommandStatus = commandManager.runOperation(new TextEditCommand.TextEditParams(result.getModel(),
					toJavaIdentifier(modelFile)), theMonitor, getContext());

			status.merge(subCommandStatus);
			if (subCommandStatus.getSeverity() == IStatus.CANCEL)
				return status;

			try {
				CreateModelOperation.save(result.getModel().eResource());
			} catch (IOException e) {
				status.merge(new Status(IStatus.ERROR, "com.velmetia.diagrams.classdiagram.gef",
						"Error saving model " + result.getModel().getName() + ": " + e.getMessage(), e));
			}

			final IFile diagramFile = getData().getDiagramFile();
			if (diagramFile == null)
				return status;

			subCommandStatus = commandManager.runOperation(new CreateClassDiagramCommand.CreateClassDiagramParameters(modelFile,
					diagramFile), theMonitor, getContext());
			status.merge(subCommandStatus);

			if (subCommandStatus.getSeverity() == IStatus.CANCEL)
				return status;

			// syncExec blocks until the editor is opened on the UI thread, so the Result is
			// complete when doExecute returns; a wrong editor kind is only logged and leaves the
			// status unchanged.
			DisplayUtil.getStandardDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					IEditorPart openedEditor = DiagramUtils.openEditorForFile(diagramFile,
							"com.velmetia.diagrams.classdiagram.gef.editors.Editor");
					if (!(openedEditor instanceof ClassDiagramEditor)) {
						getContext().log3(LogMessage.Severity.ERROR, "Unable to open classdiagram editor");
						return;
					}
					ClassDiagramEditor diagramEditor = (ClassDiagramEditor) openedEditor;
					result.setDiagramEditor(diagramEditor);
				}
			});
		} finally {
			theMonitor.done();
			ValidationScheduler.releasePackage(result.getModel());
		}
		return status;
	}

	/**
	 * Drops the extension and its dot, turns each character that cannot be part of a Java
	 * identifier into '_' and puts '_' in front if the first character cannot start one; "2
	 * model.uml" gives "2 model", then "_2_model".
	 */
	private String toJavaIdentifier(IFile modelFile) {
		String name = modelFile.getName();
		String fileName = name.substring(0, name.length() - modelFile.getFileExtension().length() - 1);
		StringBuffer result = new StringBuffer(fileName.length() + 1);

		boolean first = true;
		for (char c : fileName.toCharArray()) {
			// Adds the prefix but still lets the first character through below, so a leading digit
			// is kept after the '_'.
			if (first && !Character.isJavaIdentifierStart(c))
				result.append('_');

			if (!Character.isJavaIdentifierPart(c))
				result.append('_');
			else
				result.append(c);

			first = false;
		}
		return result.toString();
	}

	/**
	 * This operation asks for no access mode of its own; each sub-operation run through the
	 * executor goes its own way.
	 */
	@Override
	protected UmlCommand.AccessMode defaultAccessMode() {
		return UmlCommand.AccessMode.NONE;
	}
}
