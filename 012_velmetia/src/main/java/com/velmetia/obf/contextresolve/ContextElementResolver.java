/*
 * Turns Mylyn interaction-context elements into FileModel objects, and gathers the UML elements
 * that a round-trip analysis reaches from a package. analyzePackage builds a round-trip operation
 * from the OperationExecutor singleton, runs it and merges the per-resource results into one list.
 * resolveElement picks a structure bridge by content type and hands off to resolveHandle.
 * resolveHandle climbs parent handles, swapping bridges as it goes, until resolveObject adapts the
 * object behind a handle to a FileModel that ResourceFilter accepts.
 */
package com.velmetia.obf.contextresolve;

import com.velmetia.logging.StatusLog;
import com.velmetia.obf.constraints.ResourceFilter;
import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.roundtrip.ModelRoundTripOperation;
import com.velmetia.obf.roundtrip.RoundTripResult;
import com.velmetia.obf.util.AdapterUtil;
import com.velmetia.umllab.operation.OperationExecutor;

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

	public static List<Element> analyzePackage(org.eclipse.uml2.uml.Package pkg, Collection<FileModel> executionElements, IProgressMonitor monitor) {
		
		ModelRoundTripOperation analysisJob = (ModelRoundTripOperation) OperationExecutor.getInstance().createOperation(new ModelRoundTripOperation.RoundTripRequest(pkg, new ArrayList<FileModel>(executionElements)));
		
		try {
			// A failed run is rethrown unchecked, so callers get a RuntimeException and no partial
			// result.
			OperationExecutor.getInstance().runOperation(analysisJob, monitor, StatusLog.getInstance());
		} catch (OperationExecutor.OperationException e) {
			throw new RuntimeException(e);
		}
		Map<FileModel, List<Element>> reachable = analysisJob.getResult().getElementsByResource();
		// The LinkedHashSet drops elements listed under more than one resource and keeps
		// first-seen order, so the lists [a, b] and [b, c] give [a, b, c].
		Set<Element> set = new LinkedHashSet<Element>();
		for (List<Element> list : reachable.values()) {
			set.addAll(list);
		}
		return new ArrayList<Element>(set);
	}

	public static FileModel resolveElement(IInteractionElement element) {
		AbstractContextStructureBridge bridge = ContextCore.getStructureBridge(element.getContentType());
		if (bridge != null) {
			return resolveHandle(element.getContext(), bridge, element.getHandleIdentifier());
		}
		// Returns null when no bridge is registered for the element's content type.
		return null;
	}

	// Walks up the handle hierarchy until a handle resolves to a mapped element.
	public static FileModel resolveHandle(IInteractionContext context, AbstractContextStructureBridge bridge,
			String handle) {
		AbstractContextStructureBridge currentBridge = bridge;
		String currentHandle = handle;
		// The loop ends on the first handle that resolves, or returns null once getParentHandle
		// reports no further parent.
		while (currentHandle != null) {
			FileModel block = resolveObject(currentBridge, currentHandle);
			if (block != null) {
				return block;
			}
			currentHandle = currentBridge.getParentHandle(currentHandle);
			// A parent element found in the context supplies both the next bridge and its handle.
			// Otherwise the bridge is picked by the parent content type, falling back to the
			// handle's own type. With a null context the current bridge is reused.
			if (currentHandle != null && context != null) {
				IInteractionElement parentElement = context.get(currentHandle);
				if (parentElement != null) {
					currentBridge = ContextCore.getStructureBridge(parentElement);
					currentHandle = parentElement.getHandleIdentifier();
				} else {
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

	private static FileModel resolveObject(AbstractContextStructureBridge bridge, String handle) {
		Object object = bridge.getObjectForHandle(handle);
		if (object == null) {
			return null;
		}
		// A FileModel adapter is tried first, and if its path is filtered out the result is null
		// without trying the IFile route.
		FileModel ob = AdapterUtil.getAdapter(object, FileModel.class);
		if (ob != null) {
			return (ResourceFilter.matchesPath(ob.getFullPath(), false))? ob : null;
		}
		// Falls back to an IResource adapter when there is no direct IFile adapter, and keeps it
		// only if it is an IFile.
		IFile file = AdapterUtil.getAdapter(object, IFile.class);
		if (file == null) {
			IResource resource = AdapterUtil.getAdapter(object, IResource.class);
			if (resource instanceof IFile) {
				file = (IFile) resource;
			}
		}
		if (file != null && ResourceFilter.matchesFile(file, false)) {
			return file.getAdapter(FileModel.class);
		}
		return null;
	}

}
