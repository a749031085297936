package com.velmetia.obf.importer.jobs;

import com.velmetia.obf.constraints.ResourceCollector;
import com.velmetia.obf.constraints.ResourceFilter;
import com.velmetia.obf.elements.ElementResolver;
import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.reverseengineering.ReverseEngineerOptions;
import com.velmetia.obf.roundtrip.ModelRoundTripOperation;
import com.velmetia.umllab.operation.OperationExecutor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Package;

/**
 * Imports the source files of a model's code generation folders into the model: the files are
 * reverse engineered by the engine's round trip of the model.
 */
public class ModelImportTask {

    private final Package model;

    private final boolean verify;

    public ModelImportTask(Package model, ReverseEngineerOptions options, boolean verify) {
        this.model = model;
        this.verify = verify;
    }

    public String getName() {
        return "Reverse Engineering " + model.getName();
    }

    /**
     * The folders are refreshed first, so files written outside the workspace are found. A model
     * whose folders hold no source file is left as it is.
     */
    public IStatus run(IProgressMonitor monitor) {
        List<IResource> folders = new ArrayList<IResource>();
        try {
            for (String path : ElementResolver.getSourcePaths(model)) {
                IResource folder = ResourcesPlugin.getWorkspace().getRoot().findMember(path);
                if (folder != null) {
                    folder.refreshLocal(IResource.DEPTH_INFINITE, null);
                    folders.add(folder);
                }
            }
        } catch (CoreException e) {
            return e.getStatus();
        }
        List<FileModel> files = new ArrayList<FileModel>();
        for (FileModel file : ResourceCollector.adaptCollection(folders)) {
            if (ResourceFilter.matchesPath(file.getFullPath(), true)) {
                files.add(file);
            }
        }
        if (files.isEmpty()) {
            return Status.OK_STATUS;
        }
        try {
            return OperationExecutor.getInstance().runOperation(
                    new ModelRoundTripOperation.RoundTripRequest(model, files, verify), monitor, null);
        } catch (OperationExecutor.OperationException e) {
            return e.getStatus();
        }
    }
}
