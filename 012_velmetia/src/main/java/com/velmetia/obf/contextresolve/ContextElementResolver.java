package com.velmetia.obf.contextresolve;

import com.velmetia.obf.analysis.AnalysisJob;
import com.velmetia.obf.analysis.AnalysisResult;
import com.velmetia.obf.mapping.MappedElement;
import com.velmetia.obf.core.JobContext;
import com.velmetia.obf.jobs.JobManager;
import com.velmetia.obf.adapter.AdapterUtil;
import com.velmetia.obf.sync.PackageSyncHelper;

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

public class ContextElementResolver {

	public static List<Element> analyzePackage(org.eclipse.uml2.uml.Package pkg, Collection<MappedElement> executionElements, IProgressMonitor monitor) {
		
		// The job gets its own copy of the execution elements.
		AnalysisJob analysisJob = (AnalysisJob) JobManager.getInstance().create(new AnalysisJob.Builder(pkg, new ArrayList<MappedElement>(executionElements)));
		
		try {
			JobManager.getInstance().run(analysisJob, monitor, JobContext.getDefault());
		} catch (JobManager.JobException e) {
			// Job failures are rethrown unchecked, so callers need no checked handler.
			throw new RuntimeException(e);
		}
		Map<String, List<Element>> reachable = ((AnalysisResult) analysisJob.getResult()).getElementsByKey();
		// Elements listed under several keys are kept once, in first-seen order.
		Set<Element> set = new LinkedHashSet<Element>();
		for (List<Element> list : reachable.values()) {
			set.addAll(list);
		}
		return new ArrayList<Element>(set);
	}

	public static MappedElement resolveElement(IInteractionElement element) {
		AbstractContextStructureBridge bridge = ContextCore.getStructureBridge(element.getContentType());
		if (bridge != null) {
			return resolveHandle(element.getContext(), bridge, element.getHandleIdentifier());
		}
		// Null when no structure bridge is registered for the element's content type.
		return null;
	}

	// Walks up the handle hierarchy until a handle resolves to a mapped element.
	public static MappedElement resolveHandle(IInteractionContext context, AbstractContextStructureBridge bridge,
			String handle) {
		AbstractContextStructureBridge currentBridge = bridge;
		String currentHandle = handle;
		while (currentHandle != null) {
			MappedElement block = resolveObject(currentBridge, currentHandle);
			if (block != null) {
				return block;
			}
			// A null parent handle ends the walk with no result.
			currentHandle = currentBridge.getParentHandle(currentHandle);
			if (currentHandle != null && context != null) {
				// A parent known to the context supplies both the bridge and the handle to use
				// next.
				IInteractionElement parentElement = context.get(currentHandle);
				if (parentElement != null) {
					currentBridge = ContextCore.getStructureBridge(parentElement);
					currentHandle = parentElement.getHandleIdentifier();
				} else {
					// Otherwise the bridge comes from the declared parent content type, falling
					// back to the content type of the parent handle itself.
					String parentContentType = currentBridge.getParentContentType();
					if (parentContentType == null) {
						parentContentType = currentBridge.getContentType(currentHandle);
					}
					currentBridge = ContextCore.getStructureBridge(parentContentType);
				}
			}
		}
		return null;
	}

	private static MappedElement resolveObject(AbstractContextStructureBridge bridge, String handle) {
		Object object = bridge.getObjectForHandle(handle);
		if (object == null) {
			return null;
		}
		MappedElement ob = (MappedElement) AdapterUtil.getAdapter(object, MappedElement.class);
		if (ob != null) {
			// An unsynchronized mapped element gives null without trying the file adapters.
			return (PackageSyncHelper.isSynchronized(ob.getFullPath(), false))? ob : null;
		}
		// A direct file adapter is preferred; a resource adapter counts only when it is a file.
		IFile file = (IFile) AdapterUtil.getAdapter(object, IFile.class);
		if (file == null) {
			IResource resource = (IResource) AdapterUtil.getAdapter(object, IResource.class);
			if (resource instanceof IFile) {
				file = (IFile) resource;
			}
		}
		if (file != null && PackageSyncHelper.isSynchronized(file, false)) {
			return (MappedElement) file.getAdapter(MappedElement.class);
		}
		return null;
	}

}
