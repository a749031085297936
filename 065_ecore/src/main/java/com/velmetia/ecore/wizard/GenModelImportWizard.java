/*
 * Drives the import of a UML package into an EMF GenModel. It holds the package being converted
 * and sets the GenModel target either from the path stored in the package or from the model file.
 * Its pages come in a fixed order: file location, export options, package selection. On opening,
 * getStartingPage walks these pages and lets each FinishablePage initialize and finish, stopping
 * at the first page that fails or is incomplete, or at the page that an earlier diagnostic points
 * to. Finishing lets the pages finish inside a workspace operation and then runs the base
 * conversion in a guarded task of the Ecore environment. After a fully OK conversion, the GenModel
 * path is written back into the UML package, which is then saved.
 */
package com.velmetia.ecore.wizard;

import com.velmetia.obf.environment.EcoreEnvironment;
import com.velmetia.obf.environment.GuardedTask;
import com.velmetia.ecore.export.UmlGenModelExporter;
import com.velmetia.ecore.export.UmlGenModelImporter;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.logging.LogMessage.Severity;
import com.velmetia.logging.StatusLog;
import com.velmetia.obf.util.ResourceUriUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.ui.dialogs.DiagnosticDialog;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.Monitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.converter.ConverterPlugin;
import org.eclipse.emf.converter.ModelConverter;
import org.eclipse.emf.converter.util.ConverterUIUtil;
import org.eclipse.emf.converter.util.ConverterUtil;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.ui.provider.ExtendedImageRegistry;
import org.eclipse.emf.importer.ImporterPlugin;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;
import org.eclipse.uml2.uml.ecore.importer.ui.UMLImporterWizard;

/**
 * Wizard to import a UML model file and create an EMF GenModel.
 */
public class GenModelImportWizard extends UMLImporterWizard {

    /**
     * Page names that getDiagnosticErrorPage looks up to turn a diagnostic category into the page
     * to open on.
     */
    private static final String PACKAGE_PAGE_ID = "UMLImporterPackagePage";
    private static final String DETAIL_PAGE_ID = "UMLImporterDetailPage";
    private static final String NEW_FILE_PAGE_ID = "NewModelFileCreationPageID";

    /**
     * When true, resolveStartingPage opens on the page chosen for the stored diagnostic, provided
     * the page walk reached it.
     */
    private boolean errorsReported = false;
    private org.eclipse.uml2.uml.Package umlPackage;
    private Diagnostic diagnostic;
    /**
     * Captured in dispose. Once set, resolveGenModelPath returns it instead of the importer's
     * path.
     */
    private IPath genModelPathOverride;
    /**
     * Set when the starting page was asked for before its controls existed. createPageControls
     * then repeats the request.
     */
    private boolean startingPageDeferred = false;
    /**
     * When true, the file page does not reload a GenModel that already exists at the chosen path.
     */
    private boolean suppressReload = false;

    private ExportOptionsPage detailPage;
    private WizardNewFileCreationPage fileCreationPage;
    private PackageImportPage packagePage;

    public GenModelImportWizard() {
        this(null);
    }

    public GenModelImportWizard(String title) {
        if (title != null) {
            setWindowTitle(title);
        }
        setDefaultPageImageDescriptor(ExtendedImageRegistry.INSTANCE
                .getImageDescriptor(ImporterPlugin.INSTANCE
                        .getImage("full/wizban/NewGenModel")));
    }

    @Override
    public void setOriginalGenModelFile(IFile file) {
        String windowTitle = getWindowTitle();
        super.setOriginalGenModelFile(file);
        setWindowTitle(windowTitle);
    }

    protected UmlGenModelImporter createGenModelConverter() {
        return UmlGenModelExporter.createDefaultExporter();
    }

    public void setModelConverter(UmlGenModelImporter modelConverter) {
        // Throws IllegalStateException once a converter is present, so a converter can be injected
        // only while none exists.
        if (this.modelConverter != null) {
            throw new IllegalStateException();
        }
        this.modelConverter = modelConverter;
    }

    /**
     * Replaces the converter with a new default one. When an old converter exists, its option map,
     * container, file name, project location, model location, plugin directory, plugin ID, project
     * name and platform-URI flag are copied over. Everything else comes from the new default
     * converter.
     */
    protected void copyConverterSettings() {
        UmlGenModelImporter modelConverter = (UmlGenModelImporter) this.modelConverter;
        UmlGenModelImporter defaultConverter = createGenModelConverter();
        if (modelConverter != null) {
            Map options = modelConverter.getOptions();
            Map options1 = defaultConverter.getOptions();
            // Clearing first means default options that the old converter did not hold do not
            // survive.
            options1.clear();
            options1.putAll(options);
            defaultConverter.setGenModelContainerPath(modelConverter
                    .getGenModelContainerPath());
            defaultConverter.setGenModelFileName(modelConverter
                    .getGenModelFileName());
            defaultConverter.setGenModelProjectLocation(modelConverter
                    .getGenModelProjectLocation());
            defaultConverter.setModelLocation(modelConverter.getModelLocation());
            defaultConverter.setModelPluginDirectory(modelConverter
                    .getModelPluginDirectory());
            defaultConverter.setModelPluginID(modelConverter.getModelPluginID());
            defaultConverter.setModelProjectName(modelConverter
                    .getModelProjectName());
            defaultConverter.setUsePlatformURI(modelConverter.usePlatformURI());
        }
        this.modelConverter = defaultConverter;
    }

    @Override
    public void dispose() {
        // Keeps the path resolved at this point, so a later resolveGenModelPath on this instance
        // returns it and not the importer's path.
        genModelPathOverride = resolveGenModelPath();
        umlPackage = null;
        diagnostic = null;
        super.dispose();
    }

    @Override
    public void addPages() {
        // Opened from File > Import, the wizard imports the UML model file selected in the
        // workbench; the export and the Ecore diagram wizard have given it their package already.
        if (umlPackage == null && selection != null && selection.getFirstElement() instanceof IAdaptable) {
            IFile file = ((IAdaptable) selection.getFirstElement()).getAdapter(IFile.class);
            try {
                if (file != null && ResourceUriUtil.hasUmlContentType(ResourceUriUtil.createUri(file.getFullPath().toString()))) {
                    openPackage(UmlLabPlugin.getInstance().getManagerService().loadPackage(file.getFullPath().toString(),
                            new NullProgressMonitor()));
                }
            } catch (IOException ex) {
                // A failed content-type check is only logged, and the wizard goes on without a
                // package.
                StatusLog.getInstance().logFormattedWithException(Severity.ERROR, "Failed to determine content type of file %s", ex, file.getName());
            }
        }

        // The order of the addPage calls is the order that getNextPage follows in
        // resolveStartingPage and finishPages.
        fileCreationPage = new GenModelFileCreationPage(this,
                NEW_FILE_PAGE_ID, selection);
        addPage(fileCreationPage);

        detailPage = new ExportOptionsPage(this, getModelImporter(),
                DETAIL_PAGE_ID);
        addPage(detailPage);

        packagePage = new PackageImportPage(getModelImporter(), PACKAGE_PAGE_ID);
        packagePage.setShowReferencedGenModels(true);
        addPage(packagePage);
    }

    @Override
    public void createPageControls(Composite composite) {
        super.createPageControls(composite);
        // Page controls exist only after the base call. A deferred starting-page request is
        // repeated here so that the page walk runs now; the page it returns is not needed.
        if (startingPageDeferred) {
            startingPageDeferred = false;
            getStartingPage();
        }
    }

    @Override
    public IWizardPage getStartingPage() {
        // Without an original GenModel, the page walk looks for the base start page; with one, it
        // looks for the page that the stored diagnostic names. Before controls exist, the base
        // page is returned unchanged and the walk is deferred.
        IWizardPage page = getBaseStartingPage();
        if ((page != null) && (page.getControl() != null)) {
            return resolveStartingPage(getOriginalGenModelFile() == null ? page
                    : getDiagnosticErrorPage());
        } else {
            startingPageDeferred = true;
            return page;
        }
    }

    protected IWizardPage getBaseStartingPage() {
        return super.getStartingPage();
    }

    /**
     * Follows getNextPage from the base start page and keeps the last page reached. Example: if
     * the file page finishes and is complete but the options page is incomplete, the loop ends
     * with the options page as result.
     */
    protected IWizardPage resolveStartingPage(IWizardPage page) {
        IWizardPage startPage = getBaseStartingPage();
        IWizardPage result = null;
        boolean pageFound = false;
        for (IWizardPage current = startPage; current != null; current = current
                .getNextPage()) {
            result = current;
            if (current == page) {
                pageFound = true;
            }
            if (current instanceof FinishablePage) {
                FinishablePage finishable = (FinishablePage) current;
                // initialize runs first, so each page finishes with freshly computed values rather
                // than stale input.
                finishable.initialize();
                if (!finishable.performFinish()) {
                    break;
                }
            }
            if (!current.isPageComplete()) {
                break;
            }
        }
        // With errors reported, the requested page wins, but only if the walk reached it. Its
        // diagnostic is shown unless the page already has an error message.
        if (getErrorsReported()) {
            if (page != null && pageFound) {
                result = page;
                if (diagnostic != null && page.getErrorMessage() == null) {
                    (new DiagnosticMessageHandler(page))
                            .handleDiagnostic(diagnostic);
                }
            }
        } else if (startPage != result) {
            // Without reported errors, a walk that ran past the start page falls back to it. A
            // package that already records a GenModel path opens on the page after the start page
            // instead, or on the start page if no next page exists.
            result = startPage;
            org.eclipse.uml2.uml.Package p = getUmlPackage();
            if (p != null
                    && UmlGenModelExporter.getGenModelPath(p) != null) {
                IWizardPage nextPage = startPage.getNextPage();
                result = nextPage == null ? startPage : nextPage;
            }
        }
        return result;
    }

    /**
     * An existing GenModel maps to the file page, analysis to the options page and export to the
     * package page. Any other category, or no diagnostic at all, gives null.
     */
    private IWizardPage getDiagnosticErrorPage() {
        Diagnostic diagnostic = getDiagnostic();
        if (diagnostic != null) {
            switch (UmlGenModelExporter.getDiagnosticCategory(diagnostic)) {
            case UmlGenModelExporter.ERROR_CODE_GENMODEL_EXISTS: {
                return getPage(NEW_FILE_PAGE_ID);
            }
            case UmlGenModelExporter.ANALYSIS_CODE: {
                return getPage(DETAIL_PAGE_ID);
            }
            case UmlGenModelExporter.EXPORT_CODE: {
                return getPage(PACKAGE_PAGE_ID);
            }
            }
        }
        return null;
    }

    @Override
    public boolean performFinish() {
        // When the current thread holds no scheduling rule, the pages finish in a
        // WorkspaceModifyOperation on the workspace root, run by the container without forking or
        // cancel. When a rule is already held, the pages finish directly. The one-element array
        // carries the result out of the anonymous class.
        if (Job.getJobManager().currentRule() == null) {
            try {
                final boolean[] finished = new boolean[1];
                WorkspaceModifyOperation o = new WorkspaceModifyOperation(
                        ResourcesPlugin.getWorkspace().getRoot()) {
                    @Override
                    protected void execute(IProgressMonitor monitor)
                            throws CoreException {
                        finished[0] = finishPages();
                    }
                };
                try {
                    getContainer().run(false, false, o);
                    return finished[0];
                } catch (Exception exception) {
                    // A failure is logged and shown in an error dialog, and false keeps the wizard
                    // open.
                    ConverterPlugin.INSTANCE.log(exception);
                    DiagnosticDialog.open(getShell(),
                            ConverterPlugin.INSTANCE
                                    .getString("_UI_DialogError_title"), null, //$NON-NLS-1$
                            ConverterUtil.createErrorDiagnostic(exception,
                                    true));
                    return false;
                }
            } catch (Exception e) {
                ConverterPlugin.INSTANCE.log(e);
                return false;
            }
        } else {
            return finishPages();
        }
    }

    /**
     * Starts at the page the user is on, not at the first page. The first finishable page that
     * fails is shown again, and the base finish is skipped.
     */
    private boolean finishPages() {
        IWizardPage currentPage = getContainer().getCurrentPage();
        while (currentPage != null) {
            if (currentPage instanceof FinishablePage) {
                if (!((FinishablePage) currentPage).performFinish()) {
                    getContainer().showPage(currentPage);
                    return false;
                }
            }
            currentPage = getNextPage(currentPage);
        }
        return super.performFinish();
    }

    @Override
    public void setModelFile(final IFile file) {
        // A null file clears both the model file and the package. The current file again is
        // ignored, so nothing is reloaded. A new file is loaded and the GenModel location
        // recomputed.
        if (file == null) {
            applyModelFile(null);
            umlPackage = null;
        } else if (!file.equals(modelFile)) {
            applyModelFile(file);
            setUmlPackage(loadModelFromFile(file));
            updateGenModelLocation();
        }
    }

    @Override
    protected Diagnostic doPerformFinish(Monitor monitor) throws Exception {
        EcoreEnvironment.execute(new Runnable(){
        	@Override
        	public void run() {
        		// A proxy package is resolved in the shared resource set, inside the Ecore
        		// environment, before the conversion starts.
        		if(umlPackage.eIsProxy()) {
                    umlPackage = (org.eclipse.uml2.uml.Package)EcoreUtil.resolve(umlPackage, getResourceSet2());
                }
        	}
        });
        // The importer adds the GenModel to resources of the shared models' resource set, which
        // takes changes only in a write transaction.
        final Diagnostic[] finished = new Diagnostic[1];
        final Exception[] failure = new Exception[1];
        EcoreEnvironment.runGuarded(new GuardedTask(e -> failure[0] = e) {
            @Override
            protected void runTask() throws Exception {
                finished[0] = GenModelImportWizard.super.doPerformFinish(monitor);
            }
        }, "Export to Ecore");
        // The handler stores any exception raised by the guarded task, and it is thrown again here
        // so callers see it as coming from this method.
        if (failure[0] != null) {
            throw failure[0];
        }
        Diagnostic diagnostic = finished[0];
        // Only the shared OK instance, compared by identity, writes the GenModel path into the UML
        // package and saves its resource. Any other diagnostic leaves the package untouched.
        if (diagnostic == Diagnostic.OK_INSTANCE) {
            UmlGenModelImporter modelConverter = (UmlGenModelImporter) getModelConverter();
            UmlGenModelExporter.updateGenModelPathAnnotation(umlPackage,
                    modelConverter.getGenModelPath(), getResourceSet2());
            umlPackage.eResource().save(null);
        }
        return diagnostic;
    }

    protected void openEditor(IFile file) throws PartInitException {
    }

    /**
     * The path saved in dispose comes first; before that, the importer's current GenModel path is
     * returned.
     */
    public IPath resolveGenModelPath() {
        if (genModelPathOverride != null) {
            return genModelPathOverride;
        }
        return getModelImporter().getGenModelPath();
    }

    private void applyModelFile(IFile file) {
        // Calls the base setter directly and skips the package loading done in setModelFile.
        super.setModelFile(file);
    }

    /**
     * Loads the package through the container's progress runner, without forking or cancel. On
     * failure the diagnostic goes to handleConvertDiagnostic and null is returned. For an
     * InvocationTargetException, its cause is what gets reported.
     */
    private org.eclipse.uml2.uml.Package loadModelFromFile(IFile file) {
        try {
            final org.eclipse.uml2.uml.Package[] packages = new org.eclipse.uml2.uml.Package[1];
            final String fullPath = file.getFullPath().toString();
            getContainer().run(false, false, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor)
                        throws InvocationTargetException, InterruptedException {
                    packages[0] = UmlLabPlugin.getInstance().getManagerService().loadPackage(fullPath,monitor);
                }
            });
            return packages[0];
        } catch (InvocationTargetException e) {
            handleConvertDiagnostic(ConverterUtil.createErrorDiagnostic(
                    e.getCause(), true));
        } catch (InterruptedException e) {
            handleConvertDiagnostic(ConverterUtil.createErrorDiagnostic(e, true));
        }
        return null;
    }

    private void setUmlPackage(org.eclipse.uml2.uml.Package umlPackage) {
        this.umlPackage = umlPackage;
    }

    public void openPackage(org.eclipse.uml2.uml.Package umlPackage) {
        // A platform resource URI becomes the model file. Example: platform:/resource/p/m.uml
        // gives the workspace file /p/m.uml. Any other URI is set as the importer's model
        // location.
        URI uri = umlPackage.eResource().getURI();
        if (uri.isPlatformResource()) {
            Path path = new Path(uri.toPlatformString(true));
            applyModelFile(ResourcesPlugin.getWorkspace().getRoot()
                    .getFile(path));
        } else {
            getModelImporter().setModelLocation(uri.toString());
        }
        setUmlPackage(umlPackage);
        updateGenModelLocation();
    }

    public org.eclipse.uml2.uml.Package getUmlPackage() {
        return umlPackage;
    }

    /**
     * The GenModel path stored in the package comes first. Without one, the path is derived from
     * the model file after the importer's container path is cleared. Any result is pushed into the
     * wizard, the options page and the file page. With neither a package path nor a model file,
     * nothing changes.
     */
    private void updateGenModelLocation() {
        IPath path = umlPackage == null ? null : UmlGenModelExporter
                .getGenModelPath(umlPackage);
        if (path == null) {
            IPath path1 = null;
            IFile modelFile = getModelFile();
            if (modelFile != null) {
                path1 = modelFile.getFullPath();
            }
            if (path1 != null) {
                getModelImporter().setGenModelContainerPath(null);
                path = UmlGenModelExporter.resolveGenModelPath(
                        getModelImporter(), path1);
            }
        }
        if (path != null) {
            IPath path1 = path.removeLastSegments(1);
            String genModelFileName = path.lastSegment();
            setGenModelContainerPath(path1);
            setGenModelFileName(genModelFileName);
            // The pages are null until addPages has run, which is why they are checked.
            if (detailPage != null) {
                detailPage.initialize();
            }
            if (fileCreationPage != null) {
                fileCreationPage.setFileName(genModelFileName);
                fileCreationPage.setContainerFullPath(path1);
            }
        }
    }

    public boolean getErrorsReported() {
        return errorsReported;
    }

    public void setErrorsReported(boolean errorsReported) {
        this.errorsReported = errorsReported;
    }

    public void setDiagnostic(Diagnostic diagnostic) {
        this.diagnostic = diagnostic;
    }

    public Diagnostic getDiagnostic() {
        return diagnostic;
    }

    public void setSuppressReload(boolean suppressReload) {
        this.suppressReload = suppressReload;
    }

    public boolean getSuppressReload() {
        return suppressReload;
    }

    /**
     * The Ecore environment's shared resource set, used both to resolve the package proxy and to
     * write the GenModel path annotation.
     */
    public ResourceSet getResourceSet2(){
    	return EcoreEnvironment.getInstance().getResourceSet();
    }
    
    /**
     * Sends the base wizard's converter creation to the same default exporter that
     * copyConverterSettings uses.
     */
    protected ModelConverter createModelConverter() {
        return createGenModelConverter();
    }

    /**
     * Puts diagnostic messages onto a wizard page: doMessages returns true, and each setter
     * forwards to the page. The constructor casts its argument, so the page must be a WizardPage.
     */
    public static class DiagnosticMessageHandler extends
            ConverterUIUtil.DiagnosticHandler {

        private final WizardPage wizardPage;

        public DiagnosticMessageHandler(IWizardPage page) {
            this.wizardPage = (WizardPage) page;
        }

        @Override
        protected boolean doMessages() {
            return true;
        }

        @Override
        protected void setMessage(String message) {
            wizardPage.setMessage(message);
        }

        @Override
        protected void setMessage(String message, int messageType) {
            wizardPage.setMessage(message, messageType);
        }

        @Override
        protected void setErrorMessage(String errorMessage) {
            wizardPage.setErrorMessage(errorMessage);
        }

    }

}
