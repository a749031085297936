package com.velmetia.umllab.operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import com.velmetia.emf.util.StatusUtils;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.ecore.resource.Resource;

public class CloseResourcesOperation extends ResourceOperation<CloseResourcesOperation.CloseResourcesData> {

	public static class Factory extends UmlCommandFactory<CloseResourcesOperation, CloseResourcesOperation.CloseResourcesData> {
		@Override
		public CloseResourcesOperation create(CloseResourcesData params) {
			return new CloseResourcesOperation(params);
		}
	}

	public static class CloseResourcesData extends ResourceData {
		/**
		 * Selects what is saved before the resources are unloaded. Null means nothing, Boolean.TRUE
		 * means the resources picked by filterModified, and a list means exactly that list.
		 */
		public final Object value;
		public final boolean saveFlag;

		public CloseResourcesData(List<Resource> resources, boolean save) {
			super(resources);
			this.value = null;
			this.saveFlag = save;
		}

		public CloseResourcesData(List<Resource> resources, boolean unload, boolean save) {
			super(resources);
			this.value = unload ? Boolean.TRUE : null;
			this.saveFlag = save;
		}

		public CloseResourcesData(List<Resource> resources, List<Resource> unloads, boolean save) {
			super(resources);
			// Copied and made read-only so that later changes to the caller's list have no effect
			// here. A null list saves nothing.
			this.value = unloads == null ? null : Collections.unmodifiableList(new ArrayList<Resource>(unloads));
			this.saveFlag = save;
		}
	}

	public CloseResourcesOperation(CloseResourcesData parameters) {
		super("Close Resources", parameters); //$NON-NLS-1$
	}


	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException, CoreException {
		final SubMonitor progress = SubMonitor.convert(monitor, getLabel(), 100);
		CloseResourcesData params = getData();
		IStatus status = null;
		if (params.value != null) {
			List<Resource> toUnload = null;
			if (params.value instanceof Collection<?>) {
				@SuppressWarnings("unchecked")
				List<Resource> unloads = (List<Resource>) params.value;
				toUnload = unloads;
			} else if (Boolean.TRUE.equals(params.value))
				toUnload = filterModified(params.resources);
			if (toUnload != null && !toUnload.isEmpty()) {
				status = closeResources(toUnload, progress.newChild(50));
				// An error from closing stops the operation before the save step; lower severities
				// are kept and merged with the save status.
				if (status != null && status.getSeverity() >= IStatus.ERROR)
					return status;
			}
		}
		// The save step always gets the remaining 50 of 100 ticks, whether or not closing ran.
		progress.setWorkRemaining(50);
		IStatus result = StatusUtils.mergeStatuses(status, saveResources(params.resources, params.saveFlag, progress.newChild(50)));
		// A null merged status is reported as OK.
		return result == null ? Status.OK_STATUS : result;
	}


	/**
	 * Runs UnloadResourceCommand on all resources; the save flag removes them from their set. A scheduling failure is
	 * returned as a status instead of being thrown.
	 */
	private IStatus saveResources(List<Resource> resources, boolean save, SubMonitor progress) {
		IStatus status = null;
		try {
			OperationExecutor.getInstance().executeOperation(new UnloadResourceCommand.Arguments(resources, save), progress);
		} catch (OperationExecutor.OperationException e) {
			status = e.getStatus();
		}
		return status;
	}


	/**
	 * Same pattern as saveResources, using SaveResourcesCommand.
	 */
	private IStatus closeResources(List<Resource> resources, SubMonitor progress) {
		IStatus status = null;
		try {
			OperationExecutor.getInstance().executeOperation(new SaveResourcesCommand.Parameters(resources), progress);
		} catch (OperationExecutor.OperationException e) {
			status = e.getStatus();
		}
		return status;
	}


	/**
	 * all work is done in {@link #doExecute(IProgressMonitor, IAdaptable)}
	 */
	@Override
	protected IStatus executeOnResource(Resource res, IProgressMonitor monitor, IAdaptable info) {
		return null;
	}
}
