package com.velmetia.editing;

import com.velmetia.diagrams.util.DiagramsResource2;
import com.velmetia.logging.StatusLog;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.managers.impl.ResourceCloser;
import com.velmetia.emf.util.BundleJob;
import com.velmetia.emf.util.UmlLabUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.transaction.RollbackException;
import org.eclipse.emf.workspace.util.WorkspaceSynchronizer;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.resource.UMLResource;

/**
 * Workspace synchronization delegate that closes deleted UML and diagram resources
 * and reloads UML resources whose underlying files have changed.
 * 
 */
public final class ResourceWatcher implements WorkspaceSynchronizer.Delegate {

			/**
			 * Asks the URI converter for only the timeStamp attribute of the file.
			 */
			private static final Map<String, Set<String>> timeStampOptions = Collections
			.singletonMap("requestedAttributes", //$NON-NLS-1$
					Collections.singleton("timeStamp")); //$NON-NLS-1$
	
	public interface ReloadFilter {
    	
    	/**
    	 * Answers whether the <tt>resource</tt> should be reloaded following a change
    	 * in the underlying file.
    	 * 
    	 * @param resource the resource that is about to be reloaded
    	 * 
    	 * @return <code>true</code> if the resource can be reloaded; <code>false</code>, otherwise
    	 */
    	boolean shouldReload(Resource resource);
    }		
	
    
    
	/**
	 * Collects resources into a batch, which is scheduled once after a short delay and then
	 * drained by the job.
	 */
	private static abstract class PendingResourceJob extends BundleJob.BundleWorkspaceJob {
		
		PendingResourceJob(String name) {
			super(UmlLabPlugin.getInstance(), name);    			
		}

		/**
		 * The job is scheduled only when the pending list was null, meaning this is the first
		 * resource since the last takePending. Later additions join the waiting batch. Duplicates
		 * are ignored, and the method always returns true.
		 */
		public synchronized boolean add(Resource resource) {
			boolean wasEmpty;

			if (resources == null) {
				resources = new java.util.ArrayList<Resource>();
				wasEmpty = true;
			} else {
				wasEmpty = false;
			}

			if (!resources.contains(resource)) {
				resources.add(resource);
			}

			if (wasEmpty) {
				// schedule with a short delay on the first pending resource
				schedule(400L);
			}

			return true;
		}


		/**
		 * Hands over the current batch and resets it to null, so the next add schedules the job
		 * again.
		 */
		synchronized List<Resource> takePending() {
			List<Resource> result = resources;
			resources = null;

			return result;
		}

		synchronized boolean hasPending() {
			return (resources != null)
					&& !resources.isEmpty();
		}

		@Override
		public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
			if (monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}

			if (!hasPending()) {
				return Status.OK_STATUS;
			}

			return flushResources(takePending());
		}

		protected IStatus flushResources(List<Resource> pending) {
			try {
				TransactionUtils.executeSyncRunnable(
						new Runnable() {
							public void run() {
								// Drains resources queued while earlier batches were processed,
								// all within the same runnable. The loop ends when takePending
								// returns null.
								for (List<Resource> next = pending; next != null; next = takePending()) {
									processResources(next);
								}
							}
						},
						getName());
			} catch (InterruptedException e) {
				return Status.CANCEL_STATUS;
			} catch (RollbackException e) {
				StatusLog.getCurrent().logMessageWithArgsAndException(
    					RollbackMessage.OPERATION_ROLLBACK, e, new Object[] { getName() });
				return Status.CANCEL_STATUS;
			}

			return Status.OK_STATUS;
		}
		
		protected abstract void processResources(List<Resource> pending);

		@Override
		public boolean shouldRun() {
			// The job does not run when nothing is pending.
			return super.shouldRun()
				&& hasPending();
		}
		
		@Override
		public boolean shouldSchedule() {
			// The job does not schedule when nothing is pending.
			return super.shouldSchedule()
				&& hasPending();
		}

		private List<Resource> resources;
	}
	
    private static final class CloseResourcesJob extends PendingResourceJob {
    	
    	CloseResourcesJob() {
    		super("Close resources"); //$NON-NLS-1$
    		setPriority(SHORT);
    		setUser(true);
    	}
    	
    	@Override
		protected IStatus flushResources(List<Resource> pending) {
			for (List<Resource> next = pending; next != null; next = takePending()) {
				processResources(next);
			}
			
			return Status.OK_STATUS;
		}

    	@Override
		protected void processResources(List<Resource> pending) {
			ResourceCloser.closeResources(pending, ResourceCloser.CloseState.DELETED);
			
		}
    }

    private static final class ReloadResourcesJob extends PendingResourceJob {
    	
    	ReloadResourcesJob() {
    		super("Reload model resources"); //$NON-NLS-1$
    		// Using the workspace root as the scheduling rule keeps the reload from running
    		// concurrently with other jobs that hold workspace rules.
    		setRule(ResourcesPlugin.getWorkspace().getRoot());
    		setSystem(true);
    		setPriority(LONG);
    		setUser(false);
    	}
    	
    	@Override
		protected void processResources(List<Resource> pending) {
			UmlLabUtil.getInstance().reloadResources(pending);
		}
    }
    

	private final ReloadResourcesJob reloadJob = new ReloadResourcesJob();
	private final CloseResourcesJob closeJob = new CloseResourcesJob();	
	
	/**
	 * If the <tt>resource</tt> has been deleted on disk and is a UML or diagram
	 * resource, it will be closed.
	 * 
	 * @param resource
	 *            an affected resource
	 * 
	 * @return <code>true</code>
	 */
	public boolean handleResourceDeleted(Resource resource) {
		// Only loaded UML and diagram resources are closed. The method always returns true.
		if (resource.isLoaded() && isManagedResource(resource)) {
			closeJob.add(resource);
		}
		return true;
	}	
	
	public boolean handleResourceChanged(Resource resource) {
		if (resource.isLoaded()
				&& isUmlResource(resource) && !isInSync(resource))
		{
			// if the resource to be reloaded is dirty in the editor, allow the
			// controlling bundle to ask for confirmation 
			if (!resource.isModified() || confirmReload(resource)) {
				// A resource is reloaded at once only while the reload job is idle and the root is
				// not a Profile. Otherwise it is queued, so it is not reloaded alongside a pending
				// batch and profiles are always reloaded by the job.
				if ((reloadJob.getState() == Job.NONE) && !(UmlLabUtil.getRootPackage(resource) instanceof Profile)) {
					reloadResource(resource);
				} else {
					reloadJob.add(resource);
				}
			}
		}
	
		return true;
	}

	/**
	 * The resource is unloaded first and then loaded with its resource set's load options. A load
	 * failure is logged and not rethrown.
	 */
	private void reloadResource(Resource resource) {
		resource.unload();
	
		try {
			resource.load(resource.getResourceSet().getLoadOptions());
		} catch (IOException e) {
			StatusLog.getCurrent().log(new Status(
					IStatus.ERROR, "com.velmetia.umllab", //$NON-NLS-1$
					"Error handling resource change on " + resource.getURI(), //$NON-NLS-1$
					e));
		}
	}
	
	public void dispose() {
		// Nothing to dispose
	}
	
	private boolean isInSync(Resource resource) {
		long actualTimeStamp = resource
				.getTimeStamp();
		long lastTimeStamp = getStoredTimeStamp(resource);
	
		// A file with an unknown time stamp is never in sync, so the resource is reloaded. For
		// example, if both time stamps are 1000, the resource is in sync. If the resource is at
		// 1200 and the file at 1000, it is in sync only while the resource is unmodified. If the
		// file is at 1300 and the resource at 1000, it is out of sync.
		return (lastTimeStamp != URIConverter.NULL_TIME_STAMP)
			&& ((actualTimeStamp == lastTimeStamp) || (actualTimeStamp > lastTimeStamp) && !resource.isModified());
	}
	
	/**
	 * Requires the resource to belong to a resource set. A missing attribute yields NO_TIME_STAMP.
	 */
	private long getStoredTimeStamp(Resource resource) {
		URI uri = resource.getURI();
		URIConverter u = resource.getResourceSet().getURIConverter();
		Object o = u.getAttributes(uri, timeStampOptions)
				.get("timeStamp"); //$NON-NLS-1$
	
		return (o == null) ? URIConverter.NULL_TIME_STAMP : ((Long) o).longValue();
	}

	private boolean isDiagramResource(Resource resource) {
		return resource instanceof DiagramsResource2;		
	}
	
	private boolean isUmlResource(Resource resource) {
		return resource instanceof UMLResource;		
	}
	
	private boolean isManagedResource(Resource resource) {
		if (isUmlResource(resource) || isDiagramResource(resource)) {
			return true;
		}
		return false;
	}

	/**
	 * Queries the controlling bundle to see if the <tt>resource</tt> should be
	 * reloaded, perhaps asking the user to confirm losing the changes.
	 * 
	 * @param resource
	 *            a resource that is about to be reloaded because it has changed
	 *            on disk
	 * 
	 * @return <code>true</code> if the resource should be reloaded (and any
	 *         changes in memory lost); <code>false</code>, otherwise
	 */
	private boolean confirmReload(Resource resource) {
		ReloadFilter f = UmlLabPlugin.getInstance().getSynchronizationDelegateFrontend();
		// With no front end registered, the resource is reloaded without asking.
		return (f == null) || f.shouldReload(resource);
	}

	public boolean handleResourceMoved(Resource resource, URI newURI) {
		// A move only updates the URI. The contents are not reloaded.
		resource.setURI(newURI);
	
		return true;
	}

}
