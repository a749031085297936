package com.velmetia.umllab.operation;

import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.emf.util.StatusUtils;
import com.velmetia.obf.problem.ResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.MultiRule;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * 
 * Abstract command for performing operations on the resources included as its arguments.
 * 
 * Its scheduling rule locks the Eclipse resources of those resources.
 * 
 */
public abstract class ResourceOperation<P extends ResourceOperation.ResourceData> extends UmlCommand<P> {

    public static class ResourceData extends UmlCommandArguments {

        public final List<Resource> resources;

        public ResourceData(List<Resource> resources) {
            // Copies the list into an unmodifiable one, so later changes to the caller's list are
            // not seen.
            this.resources = Collections.unmodifiableList(new ArrayList<Resource>(resources));
        }

        public ResourceData(Resource r) {
            this.resources = Collections.unmodifiableList(Collections.singletonList(r));
        }

        /**
         * Arrays.asList is backed by the array, so later writes to the caller's array show
         * through.
         */
        public ResourceData(Resource... rs) {
            this.resources = Collections.unmodifiableList(Arrays.asList(rs));
        }

    }

    protected ResourceOperation(String label, P parameters) {
        super(label, parameters);
    }

    @Override
    protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException,
            CoreException {
        ResourceData args = getData();

        // Work starts at the argument count. It is reset after selectResources, whose result may
        // be shorter.
        SubMonitor pm = SubMonitor.convert(monitor, getLabel(), args.resources.size());

        List<Resource> resources = selectResources(args.resources);
        pm.setWorkRemaining(resources.size());

        IStatus status = null;
        for (Resource next : resources) {
            // Cancelling stops the loop and merges a CANCEL status with any earlier errors.
            if (pm.isCanceled()) {
                status = StatusUtils.mergeStatuses(status, Status.CANCEL_STATUS);
                break;
            }

            IStatus status2 = executeOnResource(next, pm.newChild(1), info);
            // Null and OK results from processResource are dropped; only problems are merged.
            if (status2 != null && !status2.isOK()) {
                status = StatusUtils.mergeStatuses(status, status2);
            }
        }

        // With no problems at all, the shared OK_STATUS is returned.
        return (status == null) || status.isOK() ? Status.OK_STATUS : status;
    }

    /**
     * This method allows the ResourceOperation class to do any custom filtering on resources before
     * the commands are executed.
     */
    protected List<Resource> selectResources(List<Resource> resources) {
        return resources;
    }

    protected abstract IStatus executeOnResource(Resource resource, IProgressMonitor monitor, IAdaptable info);

    protected List<Resource> filterModified(List<Resource> resources) {
        List<Resource> list = new ArrayList<Resource>();
        for (Resource next : resources) {
            if (next.isModified()) {
                list.add(next);
            }
        }
        return list;
    }

    protected List<Resource> filterUnmodified(List<Resource> resources) {
        List<Resource> list = new ArrayList<Resource>();
        for (Resource next : resources) {
            if (!next.isModified()) {
                list.add(next);
            }
        }
        return list;
    }

    protected List<Resource> filterLoaded(List<Resource> resources) {
        List<Resource> list = new ArrayList<Resource>();
        for (Resource next : resources) {
            if (next.isLoaded()) {
                list.add(next);
            }
        }
        return list;
    }

    protected List<Resource> filterNotLoaded(List<Resource> resources) {
        List<Resource> list = new ArrayList<Resource>();
        for (Resource next : resources) {
            if (!next.isLoaded()) {
                list.add(next);
            }
        }
        return list;
    }

    @Override
    public ISchedulingRule getSchedulingRule() throws CoreException {
        List<IResource> list = collectResources(getData().resources);

        // No files means no rule. A single file is its own rule, and several are combined.
        switch (list.size()) {
        case 0:
            return null;
        case 1:
            return list.get(0);
        default:
            return MultiRule.combine(list.toArray(new ISchedulingRule[list.size()]));
        }

    }

    protected List<IResource> collectResources(List<Resource> resources) {
        List<IResource> result = new ArrayList<IResource>();

        // Get all of the Eclipse resources that belong to the EMF resources
        addResources(result, ResourcesPlugin.getWorkspace().getRoot(), resources, true);

        return result;
    }

    protected List<IResource> collectResourcesNoCreate(List<Resource> resources) {
        List<IResource> result = new ArrayList<IResource>();

        addResources(result, ResourcesPlugin.getWorkspace().getRoot(), resources, false);

        return result;
    }

    protected void addResources(List<IResource> result, IWorkspaceRoot wsroot,
            List<Resource> resources, boolean create) {
        for (Resource next : resources) {
            IFile eclipseFile = ResourceUtils.getFileOf(next);

            // Resources without a workspace file add nothing to the rule.
            if (eclipseFile == null) {
                continue;
            }

            // With create set, a missing file locks its nearest existing ancestor, the folder
            // under which it would be created. Without create, the missing file itself is added.
            if (!eclipseFile.exists() && create) {
                for (IResource container = eclipseFile.getParent(); container != null; container = container
                        .getParent()) {
                    if (container.exists()) {
                        // Locking the root covers everything, so earlier entries are dropped and
                        // the remaining resources are skipped.
                        if (container == wsroot) {
                            // only the workspace root exists, so lock the whole workspace
                            result.clear();
                            result.add(wsroot);
                            return;
                        }

                        result.add(container);
                        break;
                    }
                }
            } else {
                result.add(eclipseFile);
            }
        }
    }

    /**
     * Returns the first top-level object that is a UML package or a diagram, or null if there is
     * none.
     */
    protected EObject findRootElement(Resource resource) {
        return findFirstInstance(resource, UMLPackage.Literals.PACKAGE,
                DiagramsPackage.Classifiers.DIAGRAM);
    }

    protected EObject findFirstInstance(Resource resource, EClass... eClasses) {
        // Resource contents order is checked before eClasses order, so the earliest matching root
        // wins.
        for (EObject next : resource.getContents()) {
            for (int i = 0; i < eClasses.length; i++) {
                if (eClasses[i].isInstance(next)) {
                    return next;
                }
            }
        }

        return null;
    }

}
