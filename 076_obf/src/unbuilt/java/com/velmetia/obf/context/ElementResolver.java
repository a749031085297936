/*
 * Maps model content and Mylyn task-context entries onto model elements. collectElements runs a
 * job over a root package and a set of members, then flattens the per-member results into one
 * list. resolveInteractionElement and resolveHandle take a context handle and climb through parent
 * handles until some ancestor resolves. At each level, lookupHandleObject adapts the bridge's
 * object to a ModelElement, or to an accepted workspace file adapted to one.
 */
package com.velmetia.obf.context;

import com.velmetia.obf.elements.ElementJob;
import com.velmetia.obf.elements.ElementJobResult;
import com.velmetia.obf.filter.ResourceFilters;
import com.velmetia.obf.model.ModelElement;
import com.velmetia.obf.common.ProgressHelper;
import com.velmetia.obf.jobs.JobRunner;
import com.velmetia.obf.adapter.AdapterUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.mylyn.context.core.AbstractContextStructureBridge;
import org.eclipse.mylyn.context.core.ContextCore;
import org.eclipse.mylyn.context.core.IInteractionContext;
import org.eclipse.mylyn.context.core.IInteractionElement;
import org.eclipse.uml2.uml.Element;

public class ElementResolver
{
    public static List<Element> collectElements(org.eclipse.uml2.uml.Package rootPackage, Collection<ModelElement> localMembers, IProgressMonitor monitor)
    {
        // The members are copied into a fresh list, so the job does not hold the caller's
        // collection.
        ElementJob job = (ElementJob) JobRunner.getInstance().createJob(new ElementJob.Request(rootPackage, new ArrayList<ModelElement>(localMembers)));
        
        try
        {
            JobRunner.getInstance().run(job, monitor, ProgressHelper.getDefault());
        }
        catch (JobRunner.JobException e)
        {
            // The checked job failure is rethrown unchecked, so callers get no partial list.
            throw new RuntimeException(e);
        }
        
        @SuppressWarnings("unchecked")
        Map<ModelElement, List<Element>> result = ((ElementJobResult) job.getResult()).getElements();
        
        // An element returned for several members appears once, in the order it was first seen.
        Set<Element> elements = new LinkedHashSet<Element>();
        
        for(List<Element> singleResults : result.values())
        {
            elements.addAll(singleResults);
        }
        
        return new ArrayList<Element>(elements);
    }
    
    public static ModelElement resolveInteractionElement(IInteractionElement interactionElement)
    {
        // With no bridge registered for the content type, the element cannot be resolved and null
        // is returned.
        AbstractContextStructureBridge bridge = ContextCore.getStructureBridge(interactionElement.getContentType());

        if (bridge != null) {
            return resolveHandle(interactionElement.getContext(), bridge, interactionElement.getHandleIdentifier());
        }

        return null;
    }
    
    public static ModelElement resolveHandle(IInteractionContext context, AbstractContextStructureBridge bridge, String handle)
    {
        String handleIdentifier = handle;
        AbstractContextStructureBridge currentBridge = bridge;

        // Each pass tries the current handle and then moves to its parent; the loop ends on a
        // match or when the bridge reports no parent.
        while (handleIdentifier != null)
        {
        	ModelElement resource = lookupHandleObject(currentBridge, handleIdentifier);

            if (resource != null) {
                return resource;
            }

            handleIdentifier = currentBridge.getParentHandle(handleIdentifier);

            // Without a context, the same bridge is reused for every parent handle.
            if (handleIdentifier != null && context != null) {
                IInteractionElement parentElement = context.get(handleIdentifier);

                if (parentElement != null) {
                    // A parent already in the context supplies both its own bridge and its
                    // canonical handle for the next pass.
                    currentBridge = ContextCore.getStructureBridge(parentElement);
                    handleIdentifier = parentElement.getHandleIdentifier();
                } else {
                    // Otherwise the bridge is chosen by the declared parent content type, or else
                    // by the content type the current bridge gives the parent handle.
                    String parentContentType = currentBridge.getParentContentType();

                    if (parentContentType == null) {
                        parentContentType = currentBridge.getContentType(handleIdentifier);
                    }

                    currentBridge = ContextCore.getStructureBridge(parentContentType);
                }
            }
        }

        return null;
    }

    /**
     * Tries a direct ModelElement adapter first, then an IFile adapter, then an IResource adapter
     * that happens to be a file.
     */
    private static ModelElement lookupHandleObject(AbstractContextStructureBridge bridge, String handle) {
        Object object = bridge.getObjectForHandle(handle);

        if (object == null) {
            return null;
        }
        
        ModelElement resolvedResource = (ModelElement) AdapterUtil.adapt(object,ModelElement.class);
        if (resolvedResource != null) {
            // A ModelElement rejected by the filter returns null without falling back to the file
            // adapters.
            return ResourceFilters.isAccepted(resolvedResource.getFullPath(), false) ? resolvedResource : null;
        }

        IFile iMarker = (IFile) AdapterUtil.adapt(object, IFile.class);

        if (iMarker == null) {
        	IResource adapted = (IResource) AdapterUtil.adapt(object, IResource.class);
            if (adapted instanceof IFile) {
                iMarker = (IFile) adapted;
            }
        }

        if (iMarker != null && ResourceFilters.isAccepted(iMarker, false)) {
            // The file's own adapter may still be null, which makes the caller try the parent
            // handle.
            resolvedResource = (ModelElement) iMarker.getAdapter(ModelElement.class);

            return resolvedResource;
        }

        return null;
    }
}
