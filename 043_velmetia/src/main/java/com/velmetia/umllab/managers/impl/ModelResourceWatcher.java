/*
 * Keeps a ModelRegistry in step with model files in the Eclipse workspace. The single instance
 * first scans the whole workspace in a background job, asking the registry for a model for each
 * file that matches one of three content types. Only after that scan does it listen for
 * post-change events. Each delta is then walked: content changes update a registered model,
 * deletions drop it, and moves rebind it or count as a removal or an addition.
 */
package com.velmetia.umllab.managers.impl;

import com.velmetia.logging.UmlLabLogger;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.managers.ManagedModel;
import com.velmetia.umllab.managers.ModelRegistry;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * A unique instance of this class can be registered as a platform resource
 * listener to keep track of resource events.
 * 
 */
public class ModelResourceWatcher implements IResourceChangeListener,
		IResourceDeltaVisitor, IResourceVisitor {
	/**
	 * Read and set under this watcher's monitor, so the scan job is scheduled at most once.
	 */
	private boolean initialized;
	/**
	 * Never null; the constructor throws NullPointerException for null.
	 */
	private final ModelRegistry modelManager;
	private final IContentType[] contentTypes;
	private static ModelResourceWatcher instance;

	/**
	 * Checks without a lock first; createInstance checks again under the class lock before
	 * building, so concurrent first calls share one watcher.
	 */
	public static ModelResourceWatcher getInstance() {
		if (instance == null) {
			instance = createInstance();
		}
		return instance;
	}
	
	private static synchronized ModelResourceWatcher createInstance()
	{
		if (instance == null) {
			instance = new ModelResourceWatcher(
					UmlLabPlugin.getInstance().getManagerService().getOwner());
			instance.initialize();
		}
		return instance;
	}

	protected ModelResourceWatcher(ModelRegistry modelManager) {
		if (modelManager == null) {
			throw new NullPointerException();
		}
		this.modelManager = modelManager;
		// getContentTypes is called from the constructor, so an override must not rely on fields
		// of its own subclass, which are still unset at that point.
		contentTypes = getContentTypes();
	}

	public void initialize() {
		synchronized (this) {
			if (initialized == true) {
				return;
			}
			initialized = true;
		}
		final IWorkspace workspace = ResourcesPlugin.getWorkspace();
		Job job = new WorkspaceJob("Refreshing workspace models") {
			@Override
			public IStatus runInWorkspace(IProgressMonitor monitor)
					throws CoreException {
				IStatus status = null;
				try {
					// The full scan runs before the listener is added, and the listener is added
					// even when the scan fails; the scan's error status is then returned.
					workspace.getRoot().accept(ModelResourceWatcher.this);
				} catch (CoreException e) {
					status = e.getStatus();
				}

				workspace.addResourceChangeListener(
						ModelResourceWatcher.this,
						IResourceChangeEvent.POST_CHANGE);
				return status == null ? Status.OK_STATUS : status;
			}
		};
		// The workspace root as rule keeps other jobs with workspace rules from running during the
		// scan and registration.
		job.setRule(workspace.getRoot());
		job.setPriority(Job.BUILD);
		job.schedule();
	}

	protected IContentType[] getContentTypes() {
		return new IContentType[] { ModelLibraryImpl.getUmlType(),
				ModelLibraryImpl.getOmgUmlType(), ModelLibraryImpl.getDiagramType() };
	}

	/*
	 * Callback from visiting an IResourceDelta.
	 */
	public boolean visit(IResourceDelta delta) {
		IResource resource = delta.getResource();
		// A removal that carries a moved-to path is skipped here, since the matching ADDED delta
		// with a moved-from path handles the move.
		if (delta.getKind() == IResourceDelta.REMOVED) {
			if (resource.getType() == IResource.FILE
					&& delta.getMovedToPath() == null) {
				IFile file = (IFile) resource;
				if (isModelFile(file)) {
					onFileRemoved(file);
				}
			}
			return true;
		} else if (delta.getKind() == IResourceDelta.CHANGED
				&& (delta.getFlags() & IResourceDelta.CONTENT) != 0) {
			if (resource.getType() == IResource.FILE) {
				IFile file = (IFile) resource;
				if (isModelFile(file)) {
					onFileChanged(file);
				}
			}
			return true;
		} else if (delta.getKind() == IResourceDelta.ADDED) {
			if (delta.getMovedFromPath() != null
					&& resource.getType() == IResource.FILE) {
				IFile file = (IFile) resource;
				IFile movedFromFile = file.getWorkspace().getRoot()
						.getFile(delta.getMovedFromPath());
				// If both old and new names are model files, the model is rebound; if only the old
				// one was, its model is removed; if only the new one is, it is loaded below like
				// an addition; otherwise the delta is ignored.
				if ((delta.getFlags() & IResourceDelta.MOVED_FROM) != 0) {
					boolean movedFromYes = isModelFile(movedFromFile);
					boolean movedToYes = isModelFile(file);
					if (movedFromYes && movedToYes) {
						handleMove(movedFromFile, file);
						return false;
					} else if (movedFromYes) {
						onFileRemoved(movedFromFile);
						return false;
					} else if (movedToYes) {
						// just move along
					} else {
						return false; // outta here
					}
				}
			}
			// For plain additions this loads a matching file, or for an added folder returns true
			// so its child deltas are visited too.
			try {
				return visit(resource);
			} catch (CoreException e) {
				UmlLabLogger.getInstance().log(e.getLocalizedMessage(), e);
			}

		}
		// Other deltas, such as changes without new content, only let the walk go on into
		// children.
		return true;
	}

	/*
	 * Callback from visiting an IResource.
	 */
	public boolean visit(IResource resource) throws CoreException {
		if (resource.getType() == IResource.FILE) {
			IFile file = (IFile) resource;
			if (isModelFile(file)) {
				IContentDescription description = findContentDescription(file);
				if (description != null && isContentHandled(file, description)) {
					loadModel(file, description);
				}
			}
			return false;
		}
		return true;
	}

	protected void handleMove(IFile movedFromFile, IFile movedToFile) {
		try {
			// A model already registered for the old file is given the new file; otherwise the new
			// file is loaded as a fresh addition.
			ManagedModel model = modelManager.getModelForFile(movedFromFile, false);
			if (model != null) {
				model.setFile(movedToFile);
			} else {
				// just load it as if it was a new add
				visit(movedToFile);
			}
		} catch (CoreException e) {
			UmlLabLogger.getInstance().log(e.getLocalizedMessage(), e);
		}
	}

	protected void onFileChanged(IFile file) {
		ManagedModel model = modelManager.getModelForFile(file, false);
		if (model != null) {
			model.update();
		}
	}

	protected void loadModel(IFile file, IContentDescription description) {
		modelManager.getModelForFile(file, true);
	}

	protected void onFileRemoved(IFile file) {
		ManagedModel model = modelManager.getModelForFile(file, false);
		if (model != null) {
			// move it out first
			model.setOwner(null);
			// EcoreUtil.delete removes the model from any container and clears references to it
			// within its resource set, resource or root.
			EcoreUtil.delete(model);
		}
	}

	protected boolean isModelFile(IFile file) {
		String fileName = file.getName();
		String linkedLocationFileName = null;
		// For a linked file, the name at its target location is also tried, so a link whose own
		// name matches no content type can still count as a model file.
		if (file.isLinked()) {
			linkedLocationFileName = file.getLocation().lastSegment();
		}

		for (IContentType type : contentTypes) {
			if (type.isAssociatedWith(fileName)) {
				return true;
			}
			if (linkedLocationFileName != null) {
				if (type.isAssociatedWith(linkedLocationFileName)) {
					return true;
				}
			}
		}
		return false;
	}

	protected boolean isContentHandled(IFile file,
			IContentDescription contentDescription) {
		return true; // all that passes will be loaded
	}

	protected IContentDescription findContentDescription(IFile file) {
		boolean accessible = file.isAccessible();
		if (!accessible) {
			return null;
		}
		IContentDescription contentDescription = null;
		// The description is fetched on each pass while still null; once present, it is returned
		// as soon as its content type is a kind of the current type, meaning the same type or one
		// derived from it.
		for (IContentType type : contentTypes) {
			if (contentDescription == null) {
				try {
					contentDescription = file.getContentDescription();
				} catch (CoreException cex) {
					return null;
				}
			}
			if (contentDescription != null) {
				if (contentDescription.getContentType().isKindOf(type)) {
					return contentDescription;
				}
			}
		}
		return null;
	}

	public void resourceChanged(IResourceChangeEvent event) {
		try {
			// Each POST_CHANGE delta tree is walked with visit(IResourceDelta); a CoreException
			// from the walk is logged, not rethrown.
			event.getDelta().accept(this);
		} catch (CoreException e) {
			UmlLabLogger.getInstance().log(e.getStatus().getMessage(), e);
		}
	}
}
