/*
 * Ties one EMF resource to the workbench save machinery. Attached to the resource as an adapter,
 * it turns changes of the resource's modified and loaded flags into dirty, open and close events
 * for a lifecycle listener. The event source is looked up on the resource or its resource set.
 * Saving runs the pre-save listeners, the EMF save and the post-save listeners in that order. The
 * job form of the save holds workspace rules while it runs and, when the resource has an editing
 * domain, routes the save through the operation executor as a command.
 */
package com.velmetia.obf.editor;

import com.velmetia.obf.save.SaveParticipant;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.logging.StatusLog;
import com.velmetia.obf.util.AdapterUtil;
import com.velmetia.obf.problem.ResourceUtils;

import java.io.IOException;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.jobs.MultiRule;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.ui.ISaveablesLifecycleListener;
import org.eclipse.ui.ISaveablesSource;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.Saveable;
import org.eclipse.ui.SaveablesLifecycleEvent;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.eclipse.ui.progress.IJobRunnable;

/**
 * An IWorkbench {@link Saveable} model that wraps a specific EMF
 * resource and is attached to it as an adapter.
 * <p>
 * Changes of the resource's modified and loaded state are reported as
 * saveables lifecycle events.
 * </p>
 */
public class ResourceSaveable extends Saveable implements Adapter {

	/**
	 * Shared by every saveable created without its own listener and built lazily by
	 * getDefaultLifecycleListener.
	 */
	private static SaveablesLifecycleListener defaultLifecycleListener;

	private final Resource resource;
	private final SaveablesLifecycleListener lifecycleListener;

	public static ResourceSaveable forResource(Resource r) {
		// Returns the first attached adapter that answers true for Saveable.class, which for this
		// class is the saveable using the default listener, or null when none is attached.
		return (ResourceSaveable) EcoreUtil.getAdapter(r.eAdapters(), Saveable.class);
	}
	public static SaveablesLifecycleListener getDefaultLifecycleListener() {
		if(defaultLifecycleListener == null) {
			// Fetching this service needs a running workbench, so the first call must come after
			// the workbench starts.
			final ISaveablesLifecycleListener rhlistener = PlatformUI.getWorkbench().getService(ISaveablesLifecycleListener.class);

			defaultLifecycleListener = new SaveablesLifecycleListener() {
				// Events with no saveables source are dropped, and for preClose this means no
				// veto.
				public void postOpen(ISaveablesSource source, Saveable[] saveables) { if (source == null) return;
					rhlistener.handleLifecycleEvent(new SaveablesLifecycleEvent(source, SaveablesLifecycleEvent.POST_OPEN, saveables, false));
				}
				public void dirtyChanged(ISaveablesSource source, Saveable[] saveables) { if (source == null) return;
					rhlistener.handleLifecycleEvent(new SaveablesLifecycleEvent(source, SaveablesLifecycleEvent.DIRTY_CHANGED, saveables, false));
				}
				public boolean preClose(ISaveablesSource source, Saveable[] saveables, boolean cancelable) { if (source == null) return false;
					SaveablesLifecycleEvent event = new SaveablesLifecycleEvent(source, SaveablesLifecycleEvent.PRE_CLOSE, saveables, cancelable);
					rhlistener.handleLifecycleEvent(event);
					// True when a handler vetoed the close, which is possible only when cancelable
					// was passed as true.
					return event.isVeto();
				}
				public void postClose(ISaveablesSource source, Saveable[] saveables) { if (source == null) return;
					rhlistener.handleLifecycleEvent(new SaveablesLifecycleEvent(source, SaveablesLifecycleEvent.POST_CLOSE, saveables, false));
				}
			};
		}
		return defaultLifecycleListener;
	}

	/**
	 * A one-element array holding this saveable, passed as the saveables of every event it fires.
	 */
	private final Saveable[] saveables = new Saveable[] {this};

	public interface SaveablesLifecycleListener {
		public abstract void postOpen(ISaveablesSource source, Saveable[] saveables);
		public abstract boolean preClose(ISaveablesSource source, Saveable[] saveables, boolean cancelable);
		public abstract void postClose(ISaveablesSource source, Saveable[] saveables);
		public abstract void dirtyChanged(ISaveablesSource source, Saveable[] saveables);
	}


	/**
	 * Initializes a {@link Saveable} adapter for the specified {@code resource}.
	 * @param resource the resource
	 * @param lifecycleListener the {@link SaveablesLifecycleListener} to use for sending lifecycle events
	 */
	public ResourceSaveable(SaveablesLifecycleListener lifecycleListener, Resource resource) {

		// A null listener selects the shared default, which also makes this saveable answer for
		// Saveable.class in isAdapterForType.
		this.lifecycleListener = (lifecycleListener != null) ? lifecycleListener : getDefaultLifecycleListener();
		this.resource = resource;
	}

	public SaveablesLifecycleListener getLifecycleListener() {
		return lifecycleListener;
	}

	public Resource getResource() {
		return resource;
	}

	@Override
	public String getName() {
		URI uri = resource.getURI();

		// For example, a URI ending in "My%20Model.uml" gives the name "My Model.uml".
		return (uri == null)
		? "<unnamed resource>" //$NON-NLS-1$
				: URI.decode(uri.lastSegment());
	}

	@Override
	public String getToolTipText() {
		URI uri = resource.getURI();

		// Precedence is: no URI gives the name; a platform resource URI gives its decoded
		// workspace path; a file URI gives its file system path; any other URI gives the decoded
		// full URI.
		return (uri == null)
		? getName()
				: uri.isPlatformResource()
				? uri.toPlatformString(true)
						: uri.isFile()
						? uri.toFileString()
								: URI.decode(uri.toString());

	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		ImageDescriptor result = null;

		URI uri = resource.getURI();
		if(uri != null) {
			// A resource backed by a workspace file takes its icon from the file's workbench
			// adapter, and one outside the workspace is matched in the editor registry by name and
			// content type.
			IFile file = ResourceUtils.getFileOf(resource);

			if(file != null) {
				IWorkbenchAdapter adapter = AdapterUtil.getAdapter(file, IWorkbenchAdapter.class);

				// When the file has no workbench adapter, result stays null and the generic file
				// icon is used below.
				if(adapter != null)
					return adapter.getImageDescriptor(file);
			} else {
				IContentType ct = null;
				try {
					// If reading the content type fails, ct stays null and the lookup uses the
					// file name alone.
					ct = ResourceUtils.getResourceContentType(resource);
				} catch(IOException e) {
					//Fall through without a content type
				}
				result = PlatformUI.getWorkbench().getEditorRegistry().getImageDescriptor(uri.lastSegment(), ct);
			}
		}
		if(result == null) {
			// This fallback covers a null URI and every lookup above that found nothing.
			result = PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_FILE);
		}

		return result;
	}


	@Override
	public void doSave(IProgressMonitor monitor) throws CoreException {
		// The 120 ticks are split into three parts of 40: pre-save listeners, the save itself,
		// then post-save listeners.
		SubMonitor progress = SubMonitor.convert(monitor, 120);
		try {
			SaveParticipant.runPreSaveListeners(resource, progress.newChild(40), null);
			// Null options make the resource save with its own defaults.
			resource.save(null);
			progress.worked(40);
			SaveParticipant.runPostSaveListeners(resource, progress.newChild(40), null);
		} catch(IOException e) {
			// Only the IOException from the save is wrapped here, with the saveable's name and the
			// cause's message in the status text.
			throw new CoreException(new Status(
				IStatus.ERROR,
				"com.velmetia.umllab",
				StatusLog.format("Error saving %s: %s", new Object[] {getName(), e.getMessage()}),
				e));
		}
	}

	@Override
	public IJobRunnable doSave(final IProgressMonitor monitor, IShellProvider shellProvider) throws CoreException {
		// Nothing is saved when this method returns; the work happens when the job calls run on
		// the returned runnable.
		return new IJobRunnable() {

			public IStatus run(final IProgressMonitor monitor) {
				final IFile file = ResourceUtils.getFileOf(resource);

				// A resource with no workspace file skips the save and still reports OK.
				if(file != null) {
					IWorkspaceRunnable operation = new IWorkspaceRunnable() {
						public void run(final IProgressMonitor fU) throws CoreException {
							TransactionalEditingDomain dom = TransactionUtil.getEditingDomain(resource);
							// Without a transactional editing domain, the save runs directly
							// instead of through a command.
							if (dom == null) {
								doSave(fU);
							}
							else
							{
								// Runs as the diagram editor's save does: an operation that takes
								// none of the undo contexts that the command stack hands it, so
								// the history keeps no step for the save, and Undo after a save
								// undoes the last edit.
								IStatus status = OperationExecutor.getInstance().runOperation(
										new UmlCommand<UmlCommand.UmlCommandArguments>("Save model", null) {
									@Override
									protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws CoreException {
										doSave(fU);
										return Status.OK_STATUS;
									}

									@Override
									public void addContext(IUndoContext context) {
									}
								}, fU, null);
								// A cancelled command becomes an exception so it leaves ws.run and
								// is reported below as CANCEL_STATUS.
								if (status.getSeverity() == IStatus.CANCEL) {
									throw new OperationCanceledException();
								}
							}
						}
					};

					IWorkspace ws = ResourcesPlugin.getWorkspace();

					try {
						// The rule covers changing the file, or creating it if it does not exist
						// yet, together with every save participant's rules, so no other workspace
						// job can touch them while the save runs.
						ws.run(
							operation,
							MultiRule.combine(
								file.exists() ? ws.getRuleFactory().modifyRule(file) : ws.getRuleFactory().createRule(file),
								SaveParticipant.combineSchedulingRules(resource)),
							0, monitor);
					} catch(CoreException e) {
						// Keeps the severity of the failure and adds the saveable's name to its
						// message.
						IStatus status = e.getStatus();
						return new Status(
							status.getSeverity(),
							"com.velmetia.umllab", //$NON-NLS-1$
							StatusLog.format("Error saving %s: %s", new Object[] {getName(), status.getMessage()}),
							e);
					} catch(OperationCanceledException e) {
						return Status.CANCEL_STATUS;
					}
				}
				return Status.OK_STATUS;
			}
		};
	}

	@Override
	public boolean isDirty() {
		// A modified resource that is not loaded never counts as dirty.
		if (resource.isModified() && resource.isLoaded())
			return true;
		return false;
	}

	@Override
	public int hashCode() {
		// Depends only on the resource, to stay consistent with equals.
		return (resource == null) ? 0 : resource.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}

		if(obj == null) {
			return false;
		}

		if(!(obj instanceof ResourceSaveable)) {
			return false;
		}

		ResourceSaveable other = (ResourceSaveable) obj;

		// Two saveables on the same resource are equal whatever listener each one uses.
		return isSameResource(other) && other.isSameResource(this);
	}

	protected boolean isSameResource(ResourceSaveable other) {
		if(resource == null) {
			if(other.resource != null) {
				return false;
			}
		} else if(!resource.equals(other.resource)) {
			return false;
		}

		return true;
	}

	//
	// Adapter implementation
	//

	public void notifyChanged(Notification notification) {
		// Only changes of the wrapped resource itself are of interest
		if (!notification.isTouch() && notification.getNotifier() == resource) {
			// Resource notifications carry feature IDs. The touch check above drops notifications
			// that set a flag to its existing value, so each event reflects a real change.
			switch (notification.getFeatureID(null)) {

			case Resource.RESOURCE__IS_MODIFIED:
				fireDirtyChanged();
				break;
			case Resource.RESOURCE__IS_LOADED:
				// Loading fires postOpen and unloading fires postClose, both with this saveable
				// only.
				if(notification.getNewBooleanValue()) {
					firePostOpen() ;
				} else { firePostClose(); }
				break;
			}
		}
	}

	private ISaveablesSource getSaveablesSource() {
		// Looks first for a source adapted from the resource itself, then for one on the resource
		// set tied to this saveable's listener, then for any source on the resource set.
		ISaveablesSource result = AdapterUtil.getAdapter(resource, ISaveablesSource.class);
		if(result == null) {
			ResourceSet rs = resource.getResourceSet();
			if(rs != null) {
				result = AdapterUtil.getAdapterFor(rs, lifecycleListener, ISaveablesSource.class);
				if(result == null) {
					result = AdapterUtil.getAdapter(rs, ISaveablesSource.class);
				}
			}
		}

		// May be null, and the default listener then ignores the event.
		return result;
	}

	private void fireDirtyChanged() {
		lifecycleListener.dirtyChanged(getSaveablesSource(), saveables);
	}

	private void firePostClose() {
		lifecycleListener.postClose(getSaveablesSource(), saveables);
	}

	private void firePostOpen() {
		lifecycleListener.postOpen(getSaveablesSource(), saveables);
	}

	public Notifier getTarget() {
		return resource;
	}

	public void setTarget(Notifier newTarget) {
		// Binds the adapter to its own resource: null, which arrives on removal, and the resource
		// itself are accepted, and any other target throws.
		if (newTarget != null && newTarget != resource) {
			throw new IllegalArgumentException();
		}
		// otherwise nothing: old target is resource
	}

	public boolean isAdapterForType(Object type) {
		// A custom listener object acts as a key, so each listener gets its own saveable on a
		// resource, while only the default-listener saveable answers for Saveable.class. This call
		// may create the default listener.
		return type == lifecycleListener || (type == Saveable.class && lifecycleListener == getDefaultLifecycleListener());
	}

	public void dispose() {
		// Once detached, the saveable receives no further notifications and fires no more events.
		resource.eAdapters().remove(this);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Object getAdapter(Class adapter) {
		if(adapter == Resource.class) {
			return resource;
		}

		if(adapter == IFile.class) {
			return ResourceUtils.getFileOf(resource);
		}

		if(adapter == EObject.class) {
			// Returns the first root object, or null when the resource is unloaded or empty.
			return (resource.isLoaded() && !resource.getContents().isEmpty()) ?
					resource.getContents().get(0) :
						null;
		}

		return super.getAdapter(adapter);
	}

	//
	// Nested types
	//

	public static final class NoOpSaveablesLifecycleListener implements SaveablesLifecycleListener {
		/**
		 * Shared instance; the private constructor prevents creating others.
		 */
		public static final NoOpSaveablesLifecycleListener INSTANCE = new NoOpSaveablesLifecycleListener();

		private NoOpSaveablesLifecycleListener() { }

		public void postOpen(ISaveablesSource source, Saveable[] saveables) { }
		/**
		 * Never vetoes a close.
		 */
		public boolean preClose(ISaveablesSource source, Saveable[] saveables, boolean cancelable) { return false; }
		public void postClose(ISaveablesSource source, Saveable[] saveables) { }
		public void dirtyChanged(ISaveablesSource source, Saveable[] saveables) { }
	}
}
