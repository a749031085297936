/*
 * Drop listener that turns dropped file-system paths into workspace resources and puts them on the
 * drop request. Each path is looked up both as a file and as a container, and only resources that
 * exist are kept. The protected constructor lets subclasses reuse this handling with another
 * transfer type.
 */
package com.velmetia.obf.dnd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;

public class FileDropListener extends BaseDropListener {

    protected FileDropListener(EditPartViewer viewer, Transfer xfer) {
        super(viewer, xfer);
    }

    public FileDropListener(EditPartViewer viewer) {
        this(viewer, FileTransfer.getInstance());
    }

    @Override
    protected void updateTargetRequest() {
        super.updateTargetRequest();
        // Stays null when nothing matches, so the request then receives null rather than an empty
        // list.
        List<IResource> resources = null;
        final Object data = getCurrentEvent().data;
        if (data instanceof String[]) {
            final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
            for (final String name : (String[]) data) {
                {
                    // Only the first workspace file mapped to the location is used, so a location
                    // linked into several projects yields one entry.
                    final IFile[] files = root.findFilesForLocationURI(new File(name).toURI());
                    if (files.length > 0) {
                        resources = addExistingResource(resources, files[0]);
                    }
                }
                {
                    final IContainer[] files = root.findContainersForLocationURI(new File(name).toURI());
                    if (files.length > 0) {
                        resources = addExistingResource(resources, files[0]);
                    }
                }
            }
        }
        getDropRequest().setObjects(resources);
    }

    /**
     * Creates the list on the first existing resource; a resource that does not exist leaves the
     * list, possibly null, unchanged.
     */
    private List<IResource> addExistingResource(List<IResource> list, final IResource resource) {
        if (resource.exists()) {
            if (list == null) {
                list = new ArrayList<IResource>();
            }
            list.add(resource);
        }
        return list;
    }
}
