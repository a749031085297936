package com.velmetia.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import com.velmetia.obf.problem.StatusMerger;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.ecore.resource.Resource;

public class CloseResourcesOperation extends ResourceCommand<CloseResourcesOperation.Parameters> {

	public static class Factory extends ModelOperation.OperationFactory<CloseResourcesOperation, CloseResourcesOperation.Parameters> {
		@Override
		public CloseResourcesOperation create(Parameters params) {
			return new CloseResourcesOperation(params);
		}
	}

	public static class Parameters extends ResourceArgs {
		/**
		 * Selects what is unloaded before saving. Null means nothing, Boolean.TRUE means the
		 * resources picked by filterModified, and a list means exactly that list.
		 */
		public final Object value;
		public final boolean saveFlag;

		public Parameters(List<Resource> resources, boolean save) {
			super(resources);
			this.value = null;
			this.saveFlag = save;
		}

		public Parameters(List<Resource> resources, boolean unload, boolean save) {
			super(resources);
			this.value = unload ? Boolean.TRUE : null;
			this.saveFlag = save;
		}

		public Parameters(List<Resource> resources, List<Resource> unloads, boolean save) {
			super(resources);
			// Copied and made read-only so that later changes to the caller's list have no effect
			// here.
			this.value = Collections.unmodifiableList(new ArrayList<Resource>(unloads));
			this.saveFlag = save;
		}
	}

	public CloseResourcesOperation(Parameters parameters) {
		super("Close Resources", parameters); //$NON-NLS-1$
	}


	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException, CoreException {
		final SubMonitor progress = SubMonitor.convert(monitor, getLabel(), 100);
		Parameters params = getArguments();
		IStatus status = null;
		if (params.value != null) {
			List<Resource> toUnload = null;
			if (params.value instanceof Collection<?>) {
				@SuppressWarnings("unchecked")
				List<Resource> uC = (List<Resource>) params.value;
				toUnload = uC;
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
		IStatus result = StatusMerger.merge(status, saveResources(params.resources, params.saveFlag, progress.newChild(50)));
		// A null merged status is reported as OK.
		return result == null ? Status.OK_STATUS : result;
	}


	/**
	 * Schedules UnloadResourceCommand on all resources with the save flag. A scheduling failure is
	 * returned as a status instead of being thrown.
	 */
	private IStatus saveResources(List<Resource> resources, boolean save, SubMonitor progress) {
		IStatus status = null;
		try {
			OperationContext.getRunner().scheduleOperation(new UnloadResourceCommand.Parameters(resources, save), progress);
		} catch (OperationContext.OperationException e) {
			status = e.getStatus();
		}
		return status;
	}


	/**
	 * Same pattern as saveResources, using CloseResourceCommand.
	 */
	private IStatus closeResources(List<Resource> resources, SubMonitor progress) {
		IStatus status = null;
		try {
			OperationContext.getRunner().scheduleOperation(new CloseResourceCommand.Parameters(resources), progress);
		} catch (OperationContext.OperationException e) {
			status = e.getStatus();
		}
		return status;
	}


	/**
	 * all work is done in {@link #doExecute(IProgressMonitor, IAdaptable)}
	 */
	@Override
	protected IStatus processResource(Resource res, IProgressMonitor monitor, IAdaptable info) {
		return null;
	}
}
