package com.velmetia.obf.reverse.diagram;

import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.classdiagram.editor.ClassDiagramEditor;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.dialogs.RootPackageDialog;
import com.velmetia.obf.ui.DisplayUtil;
import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.reverse.messages.ReverseMessage;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.reporting.ErrorStatus;
import com.velmetia.obf.roundtrip.ModelRoundTripOperation;
import com.velmetia.obf.settings.DiagramSettings;
import com.velmetia.obf.ui.UiRunner;
import com.velmetia.emf.util.SafeRunnable;
import com.velmetia.obf.workbench.EditorLookup;
import com.velmetia.umllab.managers.ModelManager;
import com.velmetia.umllab.managers.ModelSet;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.emf.common.util.URI;
import org.eclipse.ui.IEditorPart;
import org.eclipse.uml2.uml.Package;

/**
 * Adds model elements reverse engineered from the given files/elements to an existing model or Class Diagram.
 *
 */
@SuppressWarnings("restriction")
public class AddFilesCommand extends UmlCommand<AddFilesCommand.AddFilesConfig> {

	/**
	 * The factory for this command type.
	 *
	 *
	 */
	public static class Factory extends UmlCommand.UmlCommandFactory<AddFilesCommand, AddFilesConfig> {

		/**
		 * Creates new {@link AddFilesCommand} instances.
		 */
		@Override
		public AddFilesCommand create(AddFilesConfig config) {
			return new AddFilesCommand(config);
		}
	}

	/**
	 * Input configuration for {@link AddFilesCommand}.
	 *
	 */
	public static class AddFilesConfig extends UmlCommand.UmlCommandArguments {

		/**
		 * The {@link IFile} to add to, which must be either a model
		 * or a Class Diagram.
		 */
		final IFile file;

		/**
		 * The list of {@link FileModel} for the elements
		 * to add to the given model/diagram file.
		 */
		final List<FileModel> elements;

		static {
			// Runs when AddFilesConfig is first initialized, which happens before the first
			// constructor call, so creating a config registers this factory with OperationExecutor.
			OperationExecutor.getInstance().addFactory(
					AddFilesConfig.class, new AddFilesCommand.Factory());
		}

		/**
		 * Creates a new {@link AddFilesConfig} with the given parameters.
		 *
		 * @param file The {@link IFile} for the model/diagram.
		 * @param elements The elements to add.
		 */
		public AddFilesConfig(IFile file,
				List<FileModel> elements) {
			this.file = file;
			this.elements = elements;
		}
	}

	/**
	 * Creates a new {@link AddFilesCommand} with the given configuration object.
	 *
	 * @param config The {@link AddFilesConfig}.
	 */
	public AddFilesCommand(AddFilesConfig config) {
		super("Adding files", config); //$NON-NLS-1$
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
			throws CoreException {
		IFile file = getData().file;

		// A model file is reverse engineered by file directly. No model is loaded here and no
		// editor is opened.
		boolean isModel = ModelRoundTripOperation.isUmlModelFile(file);
		if(isModel) {
			ModelRoundTripOperation.RoundTripRequest request =
					new ModelRoundTripOperation.RoundTripRequest(file, getData().elements);
			return OperationExecutor.getInstance().runOperation(request, monitor, getContext());
		}

		// Anything else must have the Class Diagram content type. Other files get an error status
		// and nothing is changed.
		IContentDescription description = file.getContentDescription();
		boolean isClassDiagram = description != null && description.getContentType().getId().equals("com.velmetia.umllab.classdiagram"); //$NON-NLS-1$
		if(!isClassDiagram) {
			return new ErrorStatus(ReverseMessage.INVALID_REVERSE_TARGET);
		}

		// if we didn't add to a model directly (e.g. on an editor),
		// we add to the model of the diagram
		Package model = loadModel(file, isClassDiagram, monitor);

		ModelRoundTripOperation.RoundTripRequest request = new ModelRoundTripOperation.RoundTripRequest(
				model, getData().elements);

		SubMonitor progress = SubMonitor.convert(monitor, 3);
		progress.subTask("Adding files to " + (isModel ? "model" : "Class Diagram"));

		IStatus result = OperationExecutor.getInstance().runOperation(request, progress, getContext());
		// On cancel the editor is not opened. Errors still lead to opening it.
		if(result.getSeverity() == IStatus.CANCEL) {
			return result;
		}

		openEditorForFile(file);

		return result;
	}

	/**
	 * Runs on the UI thread through UiRunner. The diagram resource is loaded first, then the
	 * resource manager is cast to ModelManager to get its package.
	 */
	private Package loadModel(final IFile file,
			boolean isClassDiagram, final IProgressMonitor monitor) {
		SafeRunnable.ResultRunnable<Package> job =
				new SafeRunnable.ResultRunnable<Package>() {

			public Package computeRoot() {
				ModelSet manager = UmlLabPlugin.getInstance().getManagerService();
				DiagramGraph diagramResource = manager.loadDiagram(
						URI.createPlatformResourceURI(file.getFullPath().toString(), true),
						monitor);
				return ((ModelManager) manager).saveModelFor(diagramResource, monitor);
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public Package calculate() {
				return computeRoot();
			}
		};
		UiRunner.run(job, "Loading model/diagram resource");
		return job.getResult();
	}

	private void openEditorForFile(final IFile file) {
		// Runs later on the UI thread. Nothing is shown if no Class Diagram editor is open for the
		// file or if the editor already has diagram settings.
		DisplayUtil.getStandardDisplay().asyncExec(new Runnable() {
			public void run() {
				ClassDiagramEditor editor = null;
				IEditorPart part = EditorLookup.findEditor(file, 
						"com.velmetia.diagrams.classdiagram.gef.editors.Editor");

				if(part instanceof ClassDiagramEditor) {
					editor = (ClassDiagramEditor) part;
				}

				if(editor == null || DiagramSettings.getSettings(editor) != null) {
					return;
				}
				RootPackageDialog dialog = new RootPackageDialog(editor.getSite().getShell(), editor);
				dialog.setBlockOnOpen(true);
				int result = dialog.open();
				// Any result other than 0 (OK) leaves the root package unchanged. Failures when
				// applying the choice are reported, not thrown.
				if(result != 0)
					return;
				try {
					dialog.execute();
				} catch(OperationExecutor.OperationException ex) {
					ErrorReporter.getDefault().report(
							ReverseMessage.FAIL_WRITE_MODEL, ex);
				}
			};
		});
	}

	/**
	 * Outside a transaction: the round trip it runs is a model change that waits for the model
	 * update job's own transactions, and inside a write transaction of this command it would run
	 * in that transaction and wait for them forever.
	 */
	@Override
	protected AccessMode defaultAccessMode() {
		return AccessMode.NONE;
	}
}
