/*
 * Base class for marker resolutions that act on one model element. It keeps the marker's resource
 * path and URI fragment, locates the element when a subclass calls findElement from its run
 * method, and schedules the subclass's change through executeCommand. Label, description and image
 * are fixed at construction and returned to the workbench unchanged, except that a null
 * description falls back to a generic message.
 */
package com.velmetia.obf.identifierfix;

import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.OperationJobs;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.plugin.Messages;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.managers.ModelSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IMarkerResolution2;

public abstract class ElementQuickFix implements IMarkerResolution2 {

    /**
     * Workspace full path of the model file, compared as a string with each loaded package's file
     * path.
     */
    private final String resourcePath;
    /**
     * Fragment that identifies the element inside its resource.
     */
    private final String uriFragment;
    private final String label;
    private final String description;
    private final Image image;

    public ElementQuickFix(String label, String description, Image image, String resourcePath,
            String uriFragment) {
        super();
        this.label = label;
        this.resourcePath = resourcePath;
        this.uriFragment = uriFragment;
        this.description = description;
        this.image = image;
    }

    /**
     * Creates a command with the given context and executes it with the Change Facility.
     */
    protected final void executeCommand(UmlCommand.UmlCommandArguments context) {
        // The command built from the arguments is tagged with the plugin's undo context before
        // scheduling, so the change joins that context's undo history.
        UmlCommand<?> command = OperationExecutor.getInstance().createOperation(context);
        command.addContext(UmlLabPlugin.getInstance().getUndoContext());
        OperationJobs.scheduleOperation(UmlLabPlugin.getInstance(), command);
    }

    /**
     * Loads the Resource containing the problem element and returns the element.
     */
    protected final EObject findElement() {
        try {
            ModelSet resourceManager = UmlLabPlugin.getInstance().getManagerService();
            Resource resource = null;
            // get the resource matching the marker resource
            for (org.eclipse.uml2.uml.Package p : resourceManager.getPackages()) {
                Resource r = p.eResource();
                IFile markerFile = resourceManager.getModelFile(p);

                if (markerFile == null) {
                    continue;
                }

                IPath markerFilePath = markerFile.getFullPath();
                if (resourcePath.equals(markerFilePath.toString())) {
                    resource = r;
                    break;
                }
            }
            // Load resource if it is not loaded yet.
            if (resource == null) {
                NullProgressMonitor monitor = new NullProgressMonitor();
                resource = resourceManager.loadPackage(resourcePath, monitor).eResource();
            }

            // Returns whatever the resource resolves for the fragment. Any exception during lookup
            // or loading is logged and null is returned; callers check for null or use instanceof
            // before acting.
            return resource.getEObject(uriFragment);
        } catch (Exception ex) {
            UmlLabLogger.getInstance().log(Messages.ElementQuickFix_1, ex);
        }

        return null;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getDescription() {
        return description != null ? description : Messages.ElementQuickFix_0;
    }

    @Override
    public Image getImage() {
        return image;
    }
}
