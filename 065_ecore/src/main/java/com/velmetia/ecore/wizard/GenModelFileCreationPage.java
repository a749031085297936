/*
 * Lets the user choose the folder and name of the generator model file and pushes that choice into
 * the owning import wizard's model importer. Each time the page is shown, initialize fills both
 * fields from a path computed from the wizard's model file. Moving on or finishing runs
 * syncImporterFileSettings. That method forces the .genmodel extension, copies the folder and name
 * into the importer, and holds the step back when an existing GenModel must be reloaded and
 * diagnosed. pathValidity records per path how that diagnosis went. A second attempt on the same
 * path goes through, because the wizard's original GenModel file then matches it.
 */
package com.velmetia.ecore.wizard;

import com.velmetia.ecore.export.UmlGenModelExporter;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.emf.codegen.ecore.genmodel.GenModel;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.importer.ImporterPlugin;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;

/**
 * Wizard page to specify the location of a newly created generator model file.
 */

public final class GenModelFileCreationPage extends WizardNewFileCreationPage implements FinishablePage {

       private final GenModelImportWizard wizard;
       /**
        * Keyed by workspace path: true when the last reload found no GenModel or one at WARNING
        * severity, false when it reached ERROR, and absent when never checked. Only a true entry
        * stops requiresReload from asking again for an existing file.
        */
       private Map<IPath, Boolean> pathValidity = new HashMap<IPath, Boolean>();

       public GenModelFileCreationPage(GenModelImportWizard wizard, String pageName, IStructuredSelection selection) {
              super(pageName, selection);
              this.wizard = wizard;
              // Existing files are allowed so that an earlier .genmodel can be picked and reloaded
              // rather than refused by the base page.
              setAllowExistingResources(true);
              setFileExtension("genmodel");
              setTitle(ImporterPlugin.INSTANCE.getString("_UI_EMFModelWizard_name")); //$NON-NLS-1$
              setDescription(ImporterPlugin.INSTANCE.getString("_UI_CreateGeneratorModel_label")); //$NON-NLS-1$
       }

       @Override
       protected boolean validatePage() {
              boolean valid = super.validatePage();
              // Only a page that the base class accepted with a warning, and no error, has that
              // message replaced by an informational note about the reload.
              if (valid && getErrorMessage() == null && getMessage() != null && getMessageType() == IMessageProvider.WARNING) {
                     IPath path = getContainerFullPath().append(getFileName());
                     if (ResourcesPlugin.getWorkspace().getRoot().getFile(path).exists() && requiresReload(path)) {
                           setMessage(MessageFormat.format("\"{0}\" already exists and will be reloaded", new Object[]{getFileName()}), IMessageProvider.INFORMATION);
                     }
              }
              return valid;
       }

       @Override
       public void setVisible(boolean visible) {
              super.setVisible(visible);
              // Refills the fields each time the page appears, overwriting what the user typed
              // before.
              if (visible) {
                     initialize();
              }
       }

       @Override
       public IWizardPage getNextPage() {
              // Returning null keeps the wizard on this page when syncing started a reload, so the
              // user sees the reloaded settings first.
              if (!syncImporterFileSettings()) {
                     return null;
              } else {
                     return super.getNextPage();
              }
       }
       
private boolean syncImporterFileSettings() {
    IPath containerFullPath = getContainerFullPath();
    String fileName = getFileName();
    IPath filePath = containerFullPath.append(fileName);

    // Example: model.txt becomes model.genmodel, and a bare model also becomes model.genmodel.
    if (!fileName.endsWith(".genmodel")) { //$NON-NLS-1$
        filePath = filePath.removeFileExtension().addFileExtension("genmodel"); //$NON-NLS-1$
        fileName = filePath.lastSegment();
    }

    IPath overridePath = wizard.resolveGenModelPath();
    // A target that differs from the wizard's resolved GenModel path first swaps in a fresh
    // converter carrying the old settings, and only then is the importer updated below.
    if (overridePath != null && !overridePath.equals(filePath)) {
        wizard.copyConverterSettings();
    }

    // The setters run only on a change, so an unchanged target leaves the importer as it is.
    if (!containerFullPath.equals(wizard.getModelImporter().getGenModelContainerPath())) {
        wizard.getModelImporter().setGenModelContainerPath(containerFullPath);
    }

    if (!fileName.equals(wizard.getModelImporter().getGenModelFileName())) {
        wizard.getModelImporter().setGenModelFileName(fileName);
    }

    if (requiresReload(filePath)) {
        return checkGenModelDiagnostics(filePath);
    }
    return true;
}

/**
 * Returns true when the path is already the wizard's original GenModel file, or when a file exists
 * there, reloads are not suppressed and the path was not marked valid.
 */
private boolean requiresReload(IPath path) {
    IFile originalGenModelFile = ((GenModelImportWizard) getWizard()).getOriginalGenModelFile();
    if (originalGenModelFile != null && originalGenModelFile.getFullPath().equals(path)) {
        return true;
    }
    if (ResourcesPlugin.getWorkspace().getRoot().getFile(path).exists() &&
            !wizard.getSuppressReload() &&
            !Boolean.TRUE.equals(pathValidity.get(path))) {
        return true;
    }
    return false;
}

/**
 * Makes the file the wizard's original GenModel, then ranks the importer's original GenModel. OK
 * or INFO returns true at once. Otherwise the result is stored in pathValidity, the converter is
 * replaced, and false is returned so the user reviews the page.
 */
private boolean checkGenModelDiagnostics(IPath path) {
    IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(path);

    IFile originalGenModelFile = wizard.getOriginalGenModelFile();
    if (originalGenModelFile != null) {
        // The path is already the original file, so there is nothing to reload.
        if (originalGenModelFile.getFullPath().equals(path)) {
            return true;
        } else {
            wizard.copyConverterSettings();
        }
    }

    wizard.setOriginalGenModelFile(file);
    GenModel genModel = wizard.getModelImporter().getOriginalGenModel();
    if (genModel != null) {
        Diagnostic diagnostic = genModel.diagnose();
        if (diagnostic.getSeverity() <= Diagnostic.INFO) {
            return true;
        } else if (diagnostic.getSeverity() >= Diagnostic.ERROR) {
            pathValidity.put(path, false);
        } else {
            pathValidity.put(path, true);
        }
    } else {
        pathValidity.put(path, true);
    }

    wizard.copyConverterSettings();

    return false;
}
       
/**
 * Passes the model file's full path, or null without a model file, together with the importer to
 * the exporter's resolver.
 */
private IPath computeGenModelPath() {
       IPath path = null;
       IFile modelFile = wizard.getModelFile();
       if (modelFile != null) {
              path = modelFile.getFullPath();
       }
       return UmlGenModelExporter.resolveGenModelPath(wizard.getModelImporter(), path);
}

@Override
public void initialize() {
       // Example: /proj/model/a.genmodel gives the folder /proj/model and the name a.genmodel. A
       // null path leaves both fields unchanged.
       IPath path = computeGenModelPath();
       if (path != null) {
              IPath containerPath = path.removeLastSegments(1);
              String fileName = path.lastSegment();
              setContainerFullPath(containerPath);
              setFileName(fileName);
       }
}

@Override
public boolean performFinish() {
       // When validation fails, the fields are refilled from the computed path and checked once
       // more. Only a complete page syncs the importer, and the result of that sync decides the
       // finish.
       setPageComplete(validatePage());
       if (!isPageComplete()) {
              initialize();
              setPageComplete(validatePage());
       }
       if (isPageComplete()) {
              return syncImporterFileSettings();
       } else {
              return false;
       }
}
}
