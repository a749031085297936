/*
 * Provides a wizard that creates or opens a UML model, applies the Ecore profile and a code
 * generator setting to it, and optionally creates a class diagram before the inherited GenModel
 * import pages run. One wrapped resource set is shared by the wizard, its new-model page and the
 * importer built by createGenModelConverter, so they all work on the same model resources. A model
 * file comes either from NewModelPage or from getModelFile, and getModelFileSource hides which. On
 * finish the model is changed under the model lock and saved, the diagram is created in a
 * workspace operation, the editor is opened on the UI thread, and only then does the inherited
 * finish run.
 */
package com.velmetia.ecore.wizard;

import com.velmetia.diagrams.classdiagram.editor.ClassDiagramEditor;
import com.velmetia.obf.codegen.CodeGenSettings;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.CreateModelOperation;
import com.velmetia.obf.commands.CreateClassDiagramCommand.CreateClassDiagramParameters;
import com.velmetia.obf.ui.DisplayUtil;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.util.ResourceSetWrapper;
import com.velmetia.obf.util.ResourceUriUtil;
import com.velmetia.obf.environment.EcoreEnvironment;
import com.velmetia.ecore.export.UmlGenModelExporter;
import com.velmetia.ecore.export.UmlGenModelImporter;
import com.velmetia.logging.StatusLog;
import com.velmetia.logging.LogMessage.Severity;
import com.velmetia.obf.wizard.ModelFileCreationPage;
import com.velmetia.obf.wizard.ModelFileCreationPage.ModelFileProvider;
import com.velmetia.obf.wizard.DiagramFilePage;
import com.velmetia.obf.saveables.ModelUiRunner;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.converter.ModelConverter;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PartInitException;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * This wizard creates a new UML model and optionally a class diagram, applies the
 * Ecore profile and the code generator settings to the model.
 */
public class EcoreDiagramWizard extends GenModelImportWizard implements IAdaptable {

	/* The resource set for UML model resources and diagram resources */
	private ResourceSet resourceSet;
	/**
	 * Created only when no model file is known when addPages runs; stays null otherwise, and
	 * getModelFileSource tests it to choose the file source.
	 */
	private ModelFileCreationPage newModelPage;
	private DiagramFilePage selectionPage; // file creation page for diagram file
	
	/**
	 * Initialize this wizard.
	 */
	public EcoreDiagramWizard() {
		super();
		// Wrapping the environment's resource set gives this wizard its own view; the importer
		// later wraps this wrapper again, so resources loaded here are visible to it.
		resourceSet = new ResourceSetWrapper(EcoreEnvironment.getInstance().getResourceSet());
		setWindowTitle("EMF Ecore Diagram (UML Lab)");
	}
	
	@Override
	protected UmlGenModelImporter createGenModelConverter() {
		UmlGenModelImporter result = new UmlGenModelImporter() {
			public ResourceSet createResourceSet() {
				// Wrap the wizard's resource set so the same resource instances are shared
				return new ResourceSetWrapper(resourceSet);
			}
		};
		// The exporter's default options are written into the new importer, so the options page
		// starts from the same defaults that its reset action restores.
		UmlGenModelExporter.applyDefaultOptions(result);
		return result;
	}
	
	/**
	 * Add a page to create a new model file.
	 * 
	 */
	@Override
	public void addPages() {
		// A preset model file makes the new-model page unnecessary; the diagram file page is
		// always added, and the inherited pages follow both.
		if (getModelFile() == null) {
			newModelPage = new NewModelPage(selection);
			addPage(newModelPage);
		}
		selectionPage = new DiagramFilePage(getSelection());
		addPage(selectionPage);

		super.addPages();
	}
	
	@Override
	public IWizardPage getStartingPage() {
		// The inherited getStartingPage is still called, but its result is replaced by
		// getBaseStartingPage.
		super.getStartingPage();
		return getBaseStartingPage();
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		super.init(workbench, selection);
		// Only the first selected element is examined; it must adapt to a workspace file with UML
		// content, or nothing is preloaded.
		Object selected = selection.getFirstElement();
		if (selected instanceof IAdaptable) {
			Object adapted = ((IAdaptable) selected).getAdapter(IFile.class);
			if (adapted != null) {
				IFile file = (IFile) adapted;
				URI uri = ResourceUriUtil.createUri(file.getFullPath().toString());
				try {
					if (ResourceUriUtil.hasUmlContentType(uri)) {
						// Loading into the wizard's resource set lets the importer pages see this
						// model; getObjectByType picks the first package found in the resource
						// contents.
						Resource resource = resourceSet.getResource(uri, true);
						openPackage((Package) EcoreUtil.getObjectByType(resource.getContents(), UMLPackage.Literals.PACKAGE));
					}
				} catch (IOException ex) {
					// A failure to detect the content type is only logged, and the wizard opens
					// without a preloaded package.
					StatusLog.getInstance().logFormattedWithException(Severity.ERROR, "Failed to determine content type of file %s", ex, file.getName());
				}
			}
		}
	}
	
	private ModelFileProvider getModelFileSource() {
		if(newModelPage != null) {
			return newModelPage.getModelFileProvider();
		} else {
			// The provider asks getModelFile on each call instead of caching a value, so it
			// follows later changes to the wizard's model file.
			return new ModelFileProvider() {
				
				@Override
				public IFile getFile() {
					return getModelFile();
				}
			};
		}
	}

	@Override
	public boolean performFinish() {
		IFile modelFile = null;
		try {
			final IFile diagramFile = selectionPage.getFile();
			modelFile = getModelFileSource().getFile();
			final IFile umlFile = modelFile;
			// Any exception inside the runnable is wrapped and ends in the catch below, which logs
			// it and returns false, so super.performFinish runs only after this work succeeds.
			ModelUiRunner.runWithProgress(new IRunnableWithProgress() {

				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					// Four units: two inside the model lock, one after saving and one for the
					// diagram step; when no diagram file is chosen, the last unit is never used.
					SubMonitor progress = SubMonitor.convert(monitor, 4);
					try {
						URI modelURI = ResourceUriUtil.createUri(umlFile.getFullPath().toString());
						final Resource umlModelResource = resourceSet.getResource(modelURI, true);
						EcoreEnvironment.runWithModelLock(new Runnable() {
							
							public void run() {
								Package umlModel = (Package)EcoreUtil.getObjectByType(umlModelResource.getContents(), UMLPackage.Literals.PACKAGE);
								Profile ecoreProfile = UmlGenModelExporter.getEcoreProfile();
								// The profile is applied only when it is not already applied, so
								// opening an existing Ecore model does not apply it twice.
								if (!umlModel.getAllAppliedProfiles().contains(ecoreProfile)) {
									umlModel.applyProfile(ecoreProfile);
								}
								progress.worked(1);
								CodeGenSettings.setCodeGenerator(umlModel, "com.velmetia.ecore.ui.codeGenerator");
								progress.worked(1);
							}
						}, "Apply Code Generator Settings");
						// A failed save is logged but not rethrown, so the diagram can still be
						// created from the model file.
						try {
							CreateModelOperation.save(umlModelResource);
						} catch (IOException e) {
							StatusLog.getInstance().logWithException(Severity.ERROR, "Failed to save model " + modelURI, e);
						}
						progress.worked(1);
						if (diagramFile != null) {
							// The diagram is created inside a workspace runnable so its file
							// changes are grouped, and that runnable gets the last progress unit.
							ResourcesPlugin.getWorkspace().run(new IWorkspaceRunnable() {

								public void run(IProgressMonitor monitor) throws CoreException {
									try {
										CreateClassDiagramParameters result = new CreateClassDiagramParameters(umlFile, diagramFile);
										OperationExecutor.getInstance().createOperation(result).execute(monitor, null);
										// The editor opens later on the UI thread, after the
										// diagram operation has finished; a result that is not a
										// ClassDiagramEditor is only logged.
										DisplayUtil.getStandardDisplay().asyncExec(new Runnable() {
											
											@Override
											public void run() {
												if (!(DiagramUtils.openEditorForFile(diagramFile, "com.velmetia.diagrams.classdiagram.gef.editors.Editor") instanceof ClassDiagramEditor)) {
													StatusLog.getInstance().log3(Severity.ERROR, "Unable to open classdiagram editor");
												}
											}
										});
									} catch (ExecutionException e) {
										// The command exception becomes a CoreException so it can
										// leave the workspace runnable; the outer catch then wraps
										// it as InvocationTargetException.
										throw new CoreException(BasicDiagnostic.toIStatus(BasicDiagnostic.toDiagnostic(e)));
									}
								}
							}, progress.newChild(1));
						}
					} catch (Exception e) {
						throw new InvocationTargetException(e);
					}
				}
			});
		} catch (Exception e) {
			StatusLog.getInstance().logWithException(Severity.ERROR, "Unable to save UML Model", e);
			return false;
		}
		
		return super.performFinish();
	}

	/**
	 * The inherited opening step is made to do nothing; performFinish opens a class diagram editor
	 * itself when a diagram file was chosen.
	 */
	protected void openEditor(IFile modelFile) throws PartInitException {
		// Do not call super.openEditor(modelFile);
	}

	@Override
	public boolean getSuppressReload() {
		// Reload is suppressed when the inherited rule asks for it, or when the chosen model file
		// does not exist yet in the workspace.
		if(super.getSuppressReload()) {
			return true;
		}
		ModelFileProvider source = getModelFileSource();
		if(source == null) {
			return true;
		}
		return source.getFile().exists() == false;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class adapter) {
		// Exposes the selection and the model file source to pages that query the wizard through
		// IAdaptable; any other type yields null.
		if(adapter == IStructuredSelection.class) {
			return getSelection();
		} else if(adapter == ModelFileProvider.class) {
			return getModelFileSource();
		} else {
			return null;
		}
	}

	@Override
	public ResourceSet getResourceSet2() {
		return resourceSet;
	}

	@Override
	protected ModelConverter createModelConverter() {
		return createGenModelConverter();
	}

	private final class NewModelPage extends ModelFileCreationPage implements FinishablePage {
		private Resource resource;
		private IFile modelFile;

		private NewModelPage(IStructuredSelection selection) {
			super(selection);
			setTitle("New UML Ecore Model");
			setDescription("Create a new UML Ecore Model");
		}

		public IWizardPage getNextPage() {
			// The model is created or reloaded whenever the user moves past this page, so the
			// following pages see the file currently chosen.
			loadModelFromFile();
			return super.getNextPage();
		}
		
		private void loadModelFromFile() {
			IFile file = getModelFileProvider().getFile();
			// Work happens only when the chosen file differs from the one last loaded, so going
			// back and forth without changing the file creates nothing new.
			if (this.modelFile == null || (this.modelFile != null && !this.modelFile.equals(file))) {
				if (this.resource != null) {
					// The earlier model is unloaded and removed from the shared resource set, so
					// the importer never sees the stale model next to the new one.
					this.resource.unload();
					EcoreDiagramWizard.this.resourceSet.getResources().remove(resource);
					this.resource = null;
				}
				this.modelFile = file;
				if (this.modelFile != null) {

					// The model name is the lowercased file name without its last extension, e.g.
					// "Shop.UML" gives "shop".
					String filename = this.modelFile.getName().toLowerCase();
					int index = filename.lastIndexOf(".");
					String modelname = filename.substring(0, index);
					CreateModelOperation command = OperationExecutor.getInstance().createOperation(new CreateModelOperation.Data(this.modelFile, CreateModelOperation.ModelKind.MODEL, null, resourceSet, false, modelname));
					try {
						command.execute(null, null);
						Package temp = command.getResult();
						this.resource = temp.eResource();
						EcoreDiagramWizard.this.openPackage(temp);
						setErrorMessage(null);
					} catch (ExecutionException e) {
						// A creation failure is shown as the page error and logged; resource stays
						// null, so the next call with the same file does not retry.
						setErrorMessage(e.getMessage());
						StatusLog.getInstance().logWithException(Severity.ERROR, "Error during model creation", e);
					}

				}
			}
		}

		public void initialize() {
		    generateFileName();
			
		}

		/**
		 * An incomplete page is completed by generating a file name and validating again, so
		 * Finish can succeed without the user visiting this page.
		 */
		public boolean performFinish() {
			if (!isPageComplete()) {
				initialize();
				setPageComplete(validatePage());
			}
			
			return isPageComplete();
		}
	}
}
