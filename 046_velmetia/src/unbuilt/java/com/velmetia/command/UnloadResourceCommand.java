/*
 * Resource command that unloads the resources it is given and, by default, removes each one from
 * its resource set. The six Parameters constructors take a list, varargs or a single resource,
 * with or without an explicit flag; the ones without a flag set removeFromResourceSet to true.
 * processResource handles one resource at a time: it unloads it, optionally detaches it, then
 * clears its adapters.
 */
package com.velmetia.command;

import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

import com.velmetia.plugin.Messages;

public class UnloadResourceCommand extends ResourceCommand<UnloadResourceCommand.Parameters> {

    public static class Factory extends OperationFactory<UnloadResourceCommand, Parameters> {

        @Override
        public UnloadResourceCommand create(Parameters parameters) {
            return new UnloadResourceCommand(parameters);
        }
    }

    protected UnloadResourceCommand(Parameters p) {
        super(Messages.UnloadResourceOperation_0, p);
    }

    public static class Parameters extends ResourceCommand.ResourceArgs {
        public final boolean removeFromResourceSet;

        public Parameters(List<Resource> resources, boolean removeFromResourceSet) {
            super(resources);
            this.removeFromResourceSet = removeFromResourceSet;
        }

        /**
         * The flag comes first here because a varargs parameter has to be last in Java.
         */
        public Parameters(boolean removeFromResourceSet, Resource... resources) {
            super(resources);
            this.removeFromResourceSet = removeFromResourceSet;
        }

        public Parameters(Resource resource, boolean removeFromResourceSet) {
            super(resource);
            this.removeFromResourceSet = removeFromResourceSet;
        }

        public Parameters(List<Resource> resources) {
            super(resources);
            this.removeFromResourceSet = true;
        }

        public Parameters(Resource... resources) {
            super(resources);
            this.removeFromResourceSet = true;
        }

        public Parameters(Resource resource) {
            super(resource);
            this.removeFromResourceSet = true;
        }
    }

    @Override
    protected IStatus processResource(Resource resource, IProgressMonitor monitor, IAdaptable info) {
        // Read before anything else; a resource that belongs to no set gives null, and the removal
        // step below is then skipped.
        ResourceSet rset = resource.getResourceSet();
        resource.unload();

        if ((rset != null) && getArguments().removeFromResourceSet) {
            rset.getResources().remove(resource);
        }

        // Cleared last, after unloading and any removal, so the resource is left with no adapters
        // once processed.
        resource.eAdapters().clear();
        // Returns null instead of an IStatus for every resource, whether or not it was removed
        // from its set.
        return null;
    }
}
