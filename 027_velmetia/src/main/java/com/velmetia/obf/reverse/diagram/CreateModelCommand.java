package com.velmetia.obf.reverse.diagram;

import com.velmetia.diagrams.classdiagram.editor.ClassDiagramEditor;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.obf.commands.CreateModelAndClassDiagramOperation;
import com.velmetia.umllab.operation.CreateModelOperation;
import com.velmetia.umllab.operation.SaveResourcesCommand;
import com.velmetia.obf.targetlanguage.ProjectConfigurator;
import com.velmetia.obf.targetlanguage.TargetLanguage;
import com.velmetia.obf.dialogs.RootPackageDialog;
import com.velmetia.obf.ui.DisplayUtil;
import com.velmetia.obf.resource.FileModel;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.reverse.messages.ReverseMessage;
import com.velmetia.codegen.operations.SetTargetLanguagesOperation;
import com.velmetia.codegen.operations.SetCodegenDirectoryOperation;
import com.velmetia.codegen.observed.ObservedFolders;
import com.velmetia.obf.reverseui.ReversePlugin;
import com.velmetia.obf.targetlanguage.TargetLanguageRegistry;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.logging.LogMessage;
import com.velmetia.logging.StatusLog;
import com.velmetia.obf.roundtrip.AbstractRoundTripOperation;
import com.velmetia.obf.roundtrip.ModelRoundTripOperation;
import com.velmetia.obf.roundtrip.RoundTripResult;
import com.velmetia.obf.selection.TypeSelection;
import com.velmetia.obf.settings.DiagramSettings;
import com.velmetia.obf.types.TypeCollector;
import com.velmetia.obf.ui.UiRunner;
import com.velmetia.emf.util.BundleJob;
import com.velmetia.umllab.validation.ValidationScheduler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Package;

/**
 * Creates a model by reverse engineering and saves it or puts the result
 * into a Class Diagram depending on the {@link ReverseMode}.
 *
 *
 */
@SuppressWarnings("restriction")
public class CreateModelCommand extends UmlCommand<CreateModelCommand.Config> {

	/**
	 * The factory for this command type.
	 *
	 *
	 */
	public static class Factory extends UmlCommand.UmlCommandFactory<CreateModelCommand, Config> {

		/**
		 * Creates new {@link CreateModelCommand} instances.
		 */
		@Override
		public CreateModelCommand create(Config config) {
			return new CreateModelCommand(config);
		}
	}

	/**
	 * The different modes to run reverse engineering.
	 */
	public enum ReverseMode {

		/**
		 * Use no mode. The created model is only saved.
		 */
		NONE,

		/**
		 * Use single mode. The reverse engineered elements are added
		 * to the Class Diagram editor of the model.
		 */
		SINGLE,

		/**
		 * Use per diagram mode. The created model is passed on to
		 * {@link ClassDiagramCreator} together with the output path.
		 */
		PER_DIAGRAM;
	}

	/**
	 * Input configuration for {@link CreateModelCommand}.
	 *
	 */
	public static class Config extends CreateModelAndClassDiagramOperation.Parameters {

		public final ReverseMode mode;

		public final IPath outputPath;

		public final List<FileModel> includedTypes;

		public final List<FileModel> excludedTypes;

		public final boolean observeFolders;

		public Config(
				IFile modelFile,
				IFile diagramFile,
				boolean observeFolders) {
			this(modelFile,
					ReverseMode.SINGLE,
					null,
					diagramFile,
					Collections.<FileModel> emptyList(),
					Collections.<FileModel> emptyList(),
					observeFolders);
		}

		public Config(
				IFile modelFile,
				ReverseMode mode,
				IPath outputPath,
				IFile diagramFile,
				List<FileModel> includedTypes,
				List<FileModel> excludedTypes,
				boolean observeFolders) {
			super(modelFile, diagramFile);
			this.mode = mode;
			this.outputPath = outputPath;
			this.includedTypes = includedTypes;
			this.excludedTypes = excludedTypes;
			this.observeFolders = observeFolders;
		}
	}

	/**
	 * Creates a new {@link CreateModelCommand} with the given configuration object.
	 *
	 * @param config The {@link Config} instance.
	 */
	public CreateModelCommand(Config config) {
		super("Create Model and Class Diagram", config); //$NON-NLS-1$
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException, CoreException {
		OperationExecutor executor = OperationExecutor.getInstance();
		// Progress total of 100 split among the steps below: 10 for preparing the model, 1 each
		// for the location and model-name steps, 80 for reverse engineering and 10 for the final
		// mode step.
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		MultiStatus status = new MultiStatus("com.velmetia.codegen.reverse.ui", IStatus.OK, getLabel(), null);

		// create model
		CreateModelAndClassDiagramOperation.Result modelFileResult = prepareModel(status, progress.newChild(10));
		// Only a canceled preparation stops here. Errors are kept in the status and the run
		// continues to the null-model check below.
		if(status.getSeverity() == IStatus.CANCEL) {
			return status;
		}

		Package model = modelFileResult.getModel();
		if(model == null) {
			status.merge(new Status(IStatus.ERROR, "com.velmetia.codegen.reverse.ui", "Error creating the model. The model is null."));
			return status;
		}

		// SINGLE mode writes into the Class Diagram editor. prepareModel passes a diagram file
		// only in this mode, so only this mode needs an editor.
		if(getData().mode == ReverseMode.SINGLE && modelFileResult.getDiagramEditor() == null) {
			status.merge(new Status(IStatus.ERROR, "com.velmetia.codegen.reverse.ui", "Editor is null."));
			return status;
		}

		// Every return after this point goes through the finally block, so end(model) always pairs
		// with this begin.
		ValidationScheduler.lockPackage(model);

		try {
			Collection<TargetLanguage> registered =
					TargetLanguageRegistry.getAllTargetLanguages().values();
			// Only the first contribution whose filter yields a non-null location is used. Null
			// skips the location step.
			IPath location = findFirstPath(registered);

			if(location != null) {
				IStatus result = executor.runOperation(new SetCodegenDirectoryOperation.SetCodegenDirectoryParameters(model, location), progress.newChild(1), getContext());
				status.merge(result);
				if(result.getSeverity() == IStatus.CANCEL) {
					return status;
				}
			}

			// Skipped when no filter reports a name.
			List<String> modelNames = collectModelNames(registered);

			if(!modelNames.isEmpty()) {
				IStatus result = executor.runOperation(new SetTargetLanguagesOperation.SetTargetLanguagesParameters(model, modelNames), progress.newChild(1), getContext());
				status.merge(result);
				if(result.getSeverity() == IStatus.CANCEL) {
					return status;
				}
			}

			// Folders are registered on the UI thread, then the model resource is saved. A save
			// IOException is recorded as an error but does not stop the run. A missing resource
			// does stop it.
			if(getData().observeFolders) {
				final List<IPath> observed = collectObservedFolders(registered);
				UiRunner.run(new Runnable() {
					public void run() {
						for(IPath p : observed) {
							ObservedFolders.addObservedFolder(p.toString(), model);
						}
					}
				}, "Add observed Folder");

				try {
					Resource resource = model.eResource();
					if(resource == null) {
						status.merge(new Status(IStatus.ERROR, "com.velmetia.codegen.reverse.ui",
								"Error creating the model. The created model has no resource."));
						return status;
					}

					CreateModelOperation.save(resource);
				} catch (IOException ex) {
					status.merge(new Status(IStatus.ERROR, "com.velmetia.diagrams.classdiagram.gef", //$NON-NLS-1$
							"Error saving model " + model.getName() + ": " + ex.getMessage(), ex)); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}

			// run reverse engineering on the selected types
			RoundTripResult results = runReverseEngineering(model, status, progress.newChild(80));

			// stop if reverse engineering failed or was canceled
			if(results == null || status.getSeverity() == IStatus.CANCEL) {
				// A null result means the reverse engineering command was canceled. An empty
				// result, from no selected types, still continues to the mode step.
				return status;
			}

			switch (getData().mode) {
			// NONE only saves the model resource. No diagram is touched.
			case NONE:
				Resource resource = model.eResource();
				if(resource == null) {
					status.merge(new Status(IStatus.ERROR, "com.velmetia.codegen.reverse.ui",
							"Error creating the model. The created model has no resource."));
					return status;
				}

				status.merge(executor.runOperation(new SaveResourcesCommand.Parameters(true, true, new Resource[] { resource }),
						progress.newChild(10),
						getContext()));

				break;
			case SINGLE:
				writeResults(modelFileResult, results, status, progress.newChild(10), getContext());
				break;
			case PER_DIAGRAM:
				// PER_DIAGRAM hands the model and the configured output path to ClassDiagramCreator.
				status.merge(ClassDiagramCreator.createDiagrams(getData().getModelFile(),
						model, getData().outputPath, null, getContext()));
				break;
			default:
				throw new UnsupportedOperationException("Unsupported Reverse Engineering mode: " + getData().mode);
			}

			return status;
		} finally {
			ValidationScheduler.releasePackage(model);
		}
	}

	/**
	 * Returns an empty RoundTripResult without running the command when no types remain after
	 * include/exclude resolution. Returns null on cancel, otherwise the command's result. Errors
	 * are merged into status and do not turn the result into null.
	 */
	private RoundTripResult runReverseEngineering(Package model,
			MultiStatus status,
			SubMonitor alreadyInvertedMonitor) throws OperationExecutor.OperationException {
		Collection<FileModel> types =
				TypeSelection.resolveTypes(
						getData().includedTypes, getData().excludedTypes);

		if(types.isEmpty()) {
			return new RoundTripResult();
		}

		// request a new round trip-engineering command
		ModelRoundTripOperation.RoundTripRequest request = new ModelRoundTripOperation.RoundTripRequest(model, types);
		OperationExecutor executor = OperationExecutor.getInstance();
		ModelRoundTripOperation cmd =
				(ModelRoundTripOperation) executor.createOperation(request);
		IStatus result = executor.runOperation(cmd, alreadyInvertedMonitor, getContext());

		status.merge(result);
		if(result.getSeverity() == IStatus.CANCEL) {
			return null;
		}
		return cmd.getResult();
	}

	/**
	 * The diagram file is passed only in SINGLE mode, so the returned editor is expected only
	 * then. The producer's status is merged into the caller's status and the result is returned
	 * regardless of that status.
	 */
	public CreateModelAndClassDiagramOperation.Result prepareModel(MultiStatus status, IProgressMonitor monitor) throws OperationExecutor.OperationException {
		IFile diagramFile = null;
		if(getData().mode == ReverseMode.SINGLE) {
			diagramFile = getData().getDiagramFile();
		}

		IFile modelFile = getData().getModelFile();
		CreateModelAndClassDiagramOperation.Parameters operation = new CreateModelAndClassDiagramOperation.Parameters(modelFile, diagramFile);

		CreateModelAndClassDiagramOperation producer =
				(CreateModelAndClassDiagramOperation) OperationExecutor.getInstance().createOperation(operation);

		status.merge(OperationExecutor.getInstance().runOperation(producer, monitor, getContext()));

		return producer.getResult();
	}

	/**
	 * Adds the reverse engineered elements to the Class Diagram editor of the model.
	 */
	private void writeResults(CreateModelAndClassDiagramOperation.Result modelFileResult, RoundTripResult reverseResults,
			MultiStatus status, SubMonitor monitor, StatusLog reporter) throws OperationExecutor.OperationException {

		// are specific files/packages given for reverse-engineering?
		List<FileModel> containers = getData().includedTypes;
		// Stays false unless the large-diagram question is asked and answered with yes.
		boolean cancel = false;
		ClassDiagramEditor editor = modelFileResult.getDiagramEditor();
		Package model = modelFileResult.getModel();
		// Elements are looked up per included container. The LinkedHashSet drops elements reported
		// under several containers while keeping first-seen order. Containers with no entry are
		// skipped.
		if (containers.size() != 0) {
			Set<Element> typesToRoundTripping = new LinkedHashSet<Element>();

			for (FileModel container : containers) {
				List<Element> types = reverseResults.getElementsByResource().get(container);
				if (types == null) {
					continue;
				}
				typesToRoundTripping.addAll(types);
			}

			// the number of selected elements for reverse engineering is too high, show a warning message
			Collection<Element> filteredTypes =
					TypeCollector.collect(typesToRoundTripping, false);
			// Strictly greater: 75 filtered types are added directly, 76 trigger the question.
			if (filteredTypes.size() > RoundTripCommand.MAX_DIAGRAM_ELEMENTS) {
				cancel = DiagramDialogs.confirmLargeDiagram(editor.getSite().getShell(), filteredTypes.size());
			}

			// Yes means the user prefers to configure the diagram, so nothing is inserted and only
			// the root package dialog is offered.
			if (cancel) {
				promptRootPackage(model, editor);
			} else {
				DiagramUtils.insertElementsIntoDiagram(
						filteredTypes, editor, null, false, monitor);
				status.merge(setRootPackage(model, editor));
			}
		} else {
			// no elements to round trip - open root package dialogue if there are
			// reverse engineered elements
			if (!reverseResults.getElementsByResource().isEmpty()) {
				// No included types means nothing is inserted. The dialog appears only if reverse
				// engineering produced any elements.
				promptRootPackage(model, editor);
			}
		}
	}

	/**
	 * Opens a dialog to choose a custom root package or the default root package
	 * for the given {@link ClassDiagramEditor}.
	 *
	 * @param model The {@link Package} to choose element from.
	 * @param editor The {@link ClassDiagramEditor}.
	 */
	private void promptRootPackage(final Package model, final ClassDiagramEditor editor) {
		// The shell is read on the calling thread. The dialog itself runs later through asyncExec,
		// so this method returns before the user answers.
		Shell shell = editor.getSite().getShell();
		DisplayUtil.getStandardDisplay().asyncExec(new Runnable() {

			public void run() {
				// An editor that already has diagram settings gets no dialog.
				if (DiagramSettings.getSettings(editor) != null) {
					return;
				}
				RootPackageDialog dialog = new RootPackageDialog(shell, editor);
				dialog.setBlockOnOpen(true);
				int result = dialog.open();
				// Any result other than 0 (OK) leaves the root package unchanged.
				if (result != 0)
					return;
				try {
					dialog.execute();
					// The root package is set in a background job, and setRootPackage itself
					// switches back to the UI thread for the diagram change.
					BundleJob job =
							new BundleJob(ReversePlugin.getDefault(), "Setting Root Package.") {

						@Override
						protected IStatus run(IProgressMonitor monitor) {
							return setRootPackage(model, editor);
						}
					};
					job.schedule();
				} catch(OperationExecutor.OperationException ex) {
					ErrorReporter.getDefault().report(
							ReverseMessage.FAIL_WRITE_MODEL, ex);
				}
			};
		});
	}

	/**
	 * Sets the default root package of the given {@link Package} in the given {@link ClassDiagramEditor}.
	 *
	 * @param model The {@link Package} with default root package.
	 * @param editor The {@link ClassDiagramEditor}.
	 *
	 * @return The {@link IStatus}.
	 */
	private IStatus setRootPackage(final Package model, final ClassDiagramEditor editor) {
		// Runs on the UI thread and returns the runner's status. Without a default root package
		// the diagram is left as is.
		return UiRunner.run(new Runnable() {
			public void run() {
				Package rootPackage =
						AbstractRoundTripOperation.findCommonRootPackage(model);
				if (rootPackage != null)
					editor.getDiagram().setModelElement(rootPackage);
			}
		}, "Setting Root Package.").getStatus();
	}

	/**
	 * Collects all model names based on the configuration.
	 */
	private List<String> collectModelNames(Collection<TargetLanguage> registered) {
		// Contributions without a filter, or whose filter returns null, are skipped. A filter that
		// throws is logged and the remaining contributions are still asked.
		List<String> names = new ArrayList<String>();
		for(TargetLanguage contribution : registered) {
			ProjectConfigurator filter = contribution.getProjectConfigurator();
			if(filter == null) {
				continue;
			}
			try {
				String name = filter.getOutputFolderName(getData().getModelFile().getProject());
				if(name == null) {
					continue;
				}

				names.add(name);
			} catch(Exception ex) {
				getContext().logWithException(LogMessage.Severity.ERROR,
						"Internal Error: " + ex.getMessage(), ex);
			}
		}
		return names;
	}

	/**
	 * Collects all observed paths based on the given configuration.
	 */
	private List<IPath> collectObservedFolders(Collection<TargetLanguage> registered) {
		// Same skip and log rules as collectModelNames. All non-null folder lists are concatenated
		// in registry order.
		List<IPath> paths = new ArrayList<IPath>();
		for(TargetLanguage contribution : registered) {
			ProjectConfigurator filter = contribution.getProjectConfigurator();
			if(filter == null) {
				continue;
			}
			try {
				List<IPath> locations = filter.getSourcePaths(getData().getModelFile().getProject());
				if(locations == null) {
					continue;
				}

				paths.addAll(locations);
			} catch(Exception ex) {
				getContext().logWithException(LogMessage.Severity.ERROR, "Internal Error: " + ex.getMessage(), ex);
			}
		}
		return paths;
	}

	/**
	 * Find the first returned path based on the given configuration.
	 */
	private IPath findFirstPath(Collection<TargetLanguage> registered) {
		// First non-null location wins. A failing filter is logged and the next one is tried.
		// Returns null when none yields a location.
		for(TargetLanguage contribution : registered) {
			ProjectConfigurator filter = contribution.getProjectConfigurator();
			if(filter == null) {
				continue;
			}
			try {
				IPath location = filter.getPrimaryPath(getData().getModelFile().getProject());
				if(location == null) {
					continue;
				}

				return location;
			} catch(Exception ex) {
				getContext().logWithException(LogMessage.Severity.ERROR,
						"Internal Error", ex);
			}
		}
		return null;
	}

	@Override
	protected AccessMode defaultAccessMode() {
		return AccessMode.WRITE;
	}
}
