/*
 * Saves a set of EMF resources in three phases. First, inside a synchronous transaction, it
 * applies requested relocations, registers profile resources and runs the pre-save listeners. Next
 * the inherited doExecute runs, and executeOnResource writes a resource together with the
 * resources rooted inside its content tree. Last, under exclusive access, it runs the post-save
 * listeners. When a write fails on dangling references, the resource-less roots that the model
 * reaches are attached to the resource being saved and the write is retried. Relocation and
 * pre-save errors end preparation before anything is written.
 */
package com.velmetia.umllab.operation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.MultiRule;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.DanglingHREFException;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.transaction.RollbackException;
import org.eclipse.uml2.uml.Profile;

import com.velmetia.editing.TransactionUtils;
import com.velmetia.logging.LogMessage;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.umllab.operation.UmlCommand.AccessMode;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandFactory;
import com.velmetia.obf.save.SaveParticipant;
import com.velmetia.emf.util.SafeRunnable;
import com.velmetia.obf.util.ProfileRegistry;
import com.velmetia.obf.problem.ResourceUtils;
import com.velmetia.emf.util.StatusUtils;
import com.velmetia.emf.util.UmlLabAnnotations;

public class SaveResourcesCommand extends ResourceOperation<SaveResourcesCommand.Parameters> {

	/**
	 * Both namespace fields are handed to findOrCreateAnnotation when dangling elements are
	 * attached.
	 */
	@Deprecated
	private static final String legacyNamespaceUri = "http://ixveza-solutions.com/umllab/annotation/dangling-refs";

	private static final String newNamespaceUri = "http://ns.ixveza.de/umllab/dangling-refs";

	/**
	 * Resources written successfully during the current execution, including contained-resource
	 * saves and successful retries; recreated at the start of each doExecute.
	 */
	private List<Resource> savedResources;

	public static class Factory extends UmlCommandFactory<SaveResourcesCommand, Parameters> {

		@Override
		public SaveResourcesCommand create(Parameters parameters) {
			return new SaveResourcesCommand(parameters);
		}
	}

	/**
	 * The list, single-resource and varargs constructors without flags default forceSave to false
	 * and validateRefs to true.
	 */
	public static class Parameters extends ResourceOperation.ResourceData {

		public final boolean forceSave;

		public final boolean validateRefs;

		/**
		 * Public and mutable, so callers fill it after construction to request that a resource
		 * move to a new URI; doExecute prepares with a copy of it, while executeOnResource
		 * consults this original.
		 */
		public final Map<Resource, URI> saveLocations = new HashMap<Resource, URI>();

		public Parameters(List<Resource> resources) {
			this(resources, false, true);
		}

		public Parameters(Resource resource) {
			this(resource, false, true);
		}

		public Parameters(Resource... resources) {
			this(false, true, resources);
		}

		public Parameters(List<Resource> resources, boolean forceSave, boolean validateRefs) {
			super(resources);
			this.forceSave = forceSave;
			this.validateRefs = validateRefs;
		}

		public Parameters(Resource resource, boolean forceSave, boolean validateRefs) {
			super(resource);
			this.forceSave = forceSave;
			this.validateRefs = validateRefs;
		}

		public Parameters(boolean forceSave, boolean validateRefs, Resource... resources) {
			super(resources);
			this.forceSave = forceSave;
			this.validateRefs = validateRefs;
		}
	}

	public SaveResourcesCommand(Parameters parameters) {
		super("Save Resources", parameters);
	}

	@Override
	protected IStatus doExecute(final IProgressMonitor monitor, final IAdaptable adaptable) throws ExecutionException, CoreException {
		// prepare data

		this.savedResources = new ArrayList<Resource>();
		final List<Resource> selected = selectResources(getData().resources);
		// Of the 100 ticks, prepareAndSave and finishSave each receive a 25-tick child.
		final SubMonitor subMonitor = SubMonitor.convert(monitor, getLabel(), 100);
		// A copy, so setSaveLocations can drop entries for relocations that change nothing without
		// altering the caller's map.
		final HashMap<Resource, URI> locations = new HashMap<Resource, URI>(getData().saveLocations);

		IStatus status = null;

		try {
			// Preparation runs synchronously inside a transaction; any non-OK status, including
			// cancellation from setSaveLocations, returns before any resource is written.
			status = TransactionUtils.executeSyncResult(new SafeRunnable.ResultRunnable<IStatus>() {

				@Override
				public IStatus calculate() {
					return prepareAndSave(selected, locations, subMonitor.newChild(25), adaptable);
				}
			}, getLabel());

			if(!status.isOK()) {
				return status;
			}

		} catch (InterruptedException e) {
			return Status.CANCEL_STATUS;
		} catch (RollbackException e) {
			// A rolled-back transaction is reported through its cause when there is one, so the
			// underlying failure rather than the rollback wrapper reaches the caller.
			final Throwable cause = e.getCause();
			if(cause != null) {
				throw new ExecutionException(cause.getMessage(), cause);
			} else {
				throw new ExecutionException(e.getMessage(), e);
			}
		}
		// Writing happens only after preparation has finished with an OK status.
		IStatus superStatus = super.doExecute(monitor, adaptable);
		status = superStatus;

		try {
			// Post-save listeners run under exclusive access; their status replaces an OK write
			// status and is merged into a non-OK one, so write problems stay visible.
			final IStatus finishSaveStatus = TransactionUtils.runExclusiveDefault(new SafeRunnable.ResultRunnable<IStatus>() {

				@Override
				public IStatus calculate() {
					return finishSave(selected, subMonitor.newChild(25), adaptable);
				}
			});
			status = superStatus.isOK() ? finishSaveStatus : StatusUtils.mergeStatuses(superStatus, finishSaveStatus);
		} catch (InterruptedException e) {
			// An interruption here is only logged, and the status from the write phase is
			// returned.
			getContext().logWithException(LogMessage.Severity.WARNING, "Interrupted during save notification", e);
		}

		return status;
	}

	/**
	 * Unloaded resources are never saved; the relocation check reads the map passed in, which
	 * executeOnResource takes from the parameters.
	 */
	boolean isSaveNeeded(Resource resource, Map<Resource, URI> saveLocations) {
		if(resource.isLoaded() // don't touch unloaded resources
				// save if modified
				&& (resource.isModified()
						// must save if we have a relocation
						|| saveLocations.get(resource) != null
						// otherwise save unless the flag is set or the resource is read-only
						|| !getData().forceSave && !TransactionUtils.getEditingDomain().isReadOnly(resource))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Runs the preparation steps in order on a 50-tick monitor split 20/10/20; a failing
	 * relocation or pre-save step returns its status at once, while the profile refresh reports
	 * nothing.
	 */
	IStatus prepareAndSave(List<Resource> selection, Map<Resource, URI> saveLocations, IProgressMonitor monitor, final IAdaptable adaptable) {
		IStatus status;
		SubMonitor subMonitor;
		SubMonitor monitor1 = SubMonitor.convert(monitor, "Preparing Save", 50);
		// 1: set save locations

		subMonitor = monitor1.newChild(20);
		status = setSaveLocations(selection, saveLocations, subMonitor);
		subMonitor.done();

		if(!status.isOK()) {
			return status;
		}

		// 2: refresh profiles

		subMonitor = monitor1.newChild(10);
		refreshProfiles(selection, subMonitor);
		subMonitor.done();

		// 3: run the pre-save listeners

		subMonitor = monitor1.newChild(20);
		// postSaveAll runs SaveParticipant's pre-save listeners for each selected resource.
		status = postSaveAll(selection, subMonitor, adaptable);
		subMonitor.done();

		if(!status.isOK()) {
			return status;
		}
		return Status.OK_STATUS;
	}

	/**
	 * Runs the post-save listeners through checkResources on a 10-tick monitor; unlike the
	 * pre-save pass, an error from one resource does not stop the others.
	 */
	IStatus finishSave(List<Resource> selection, IProgressMonitor monitor, IAdaptable adaptable) {
		IStatus checkStatus;

		SubMonitor monitor2 = SubMonitor.convert(monitor, "Finalizing Save", 10);
		SubMonitor subMonitor = monitor2.newChild(10);
		checkStatus = checkResources(selection, subMonitor, adaptable);
		subMonitor.done();

		return checkStatus;
	}

	/**
	 * The first status of ERROR or worse is returned at once and the remaining resources are
	 * skipped; lesser statuses are merged and returned only when the merge is not OK, so an empty
	 * selection yields OK.
	 */
	private IStatus postSaveAll(List<Resource> selection, IProgressMonitor monitor, IAdaptable adaptable) {
		IStatus result = null;
		final SubMonitor subMonitor = SubMonitor.convert(monitor, selection.size());

		for(Resource resource : selection) {
			final SubMonitor newChild = subMonitor.newChild(1);
			IStatus saveRunStatus = SaveParticipant.runPreSaveListeners(resource, newChild, adaptable);
			if(saveRunStatus.getSeverity() >= IStatus.ERROR) {
				// stop immediately if an error is flagged
				return saveRunStatus;
			}

			result = StatusUtils.mergeStatuses(result, saveRunStatus);
			// Marks the child's share as fully used even if the listener reported less work.
			newChild.setWorkRemaining(0);
			newChild.done();
		}

		if(result == null || result.isOK()) {
			return Status.OK_STATUS;
		} else {
			return result;
		}
	}

	/**
	 * Registers each selected resource whose root is a Profile and which is an XMLResource.
	 * Skipped resources shrink the monitor instead of using a tick: with three resources and the
	 * first skipped, setWorkRemaining(2) leaves one tick for each of the other two.
	 */
	void refreshProfiles(final List<Resource> selection, IProgressMonitor monitor) {
		int remaining = selection.size();
		final SubMonitor subMonitor = SubMonitor.convert(monitor, remaining);

		Iterator<Resource> iterator = selection.iterator();
		while(iterator.hasNext()) {
			Resource resource = iterator.next();
			remaining--;

			EObject contents = findRootElement(resource);
			if(!(contents instanceof Profile) || !(resource instanceof XMLResource)) {
				subMonitor.setWorkRemaining(remaining);
				continue;
			}
			Profile profile = (Profile) contents;

			ProfileRegistry.getInstance().registerProfile(profile);
			subMonitor.worked(1);
		}
	}

	/**
	 * Merges the post-save listener statuses of all resources and returns OK when every one is OK
	 * or the list is empty.
	 */
	private IStatus checkResources(List<Resource> resources, IProgressMonitor monitor, IAdaptable adaptable) {
		IStatus result = null;
		final SubMonitor subMonitor = SubMonitor.convert(monitor, resources.size());

		for(Resource resource : resources) {
			final SubMonitor newChild = subMonitor.newChild(1);
			IStatus saveRunStatus = SaveParticipant.runPostSaveListeners(resource, newChild, adaptable);
			result = StatusUtils.mergeStatuses(result, saveRunStatus);
			newChild.setWorkRemaining(0);
			newChild.done();
		}

		if(result == null || result.isOK()) {
			return Status.OK_STATUS;
		} else {
			return result;
		}
	}

	/**
	 * Applies each requested relocation before anything is written, checking the incoming monitor
	 * for cancellation before each resource. A CANCEL from relocateResource means the resource
	 * already sits at the target, so its entry is dropped and it is saved in place; any other
	 * non-OK severity aborts preparation.
	 */
	private IStatus setSaveLocations(List<Resource> selection, Map<Resource, URI> saveLocations, IProgressMonitor monitor) {
		final SubMonitor newChild = SubMonitor.convert(monitor, "Setting save locations", selection.size());
		int remaining = selection.size();

		for(Resource resource : selection) {
			if(monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}

			remaining--;

			final URI uri = saveLocations.get(resource);
			if(uri != null) {
				final IStatus relocationStatus = relocateResource(resource, uri);
				newChild.worked(1);

				switch(relocationStatus.getSeverity()) {
				case IStatus.OK:
					break;
				case IStatus.CANCEL:
					// rename doesn't make sense -- remove entry and continue
					saveLocations.remove(resource);
					break;
				default:
					return relocationStatus;
				}
			} else {
				// Resources without a relocation shrink the remaining work instead of using a
				// tick.
				newChild.setWorkRemaining(remaining);
			}
		}
		return Status.OK_STATUS;
	}

	@Override
	protected IStatus executeOnResource(Resource resource, IProgressMonitor monitor, IAdaptable adaptable) {
		if(isSaveNeeded(resource, getData().saveLocations)) {
			final EObject rootElement = findRootElement(resource);
			final IStatus saveStatus = saveResourceOnly(resource, rootElement);
			if(saveStatus == null || saveStatus.getSeverity() < IStatus.ERROR) {
				IStatus containmentStatus = saveContainedResources(resource);
				if(containmentStatus != null && containmentStatus.getSeverity() >= IStatus.WARNING) {
					return StatusUtils.mergeStatuses(containmentStatus, saveStatus);
				}
			}
			return saveStatus;

		} else {
			return Status.OK_STATUS;
		}
	}

	/**
	 * Returns CANCEL when nothing would change, and ERROR when a platform file already exists at
	 * the target, the target is read-only, setting the URI throws, loading fails, or another
	 * resource in the set already owns that URI; OK means the resource now carries the new URI.
	 */
	private IStatus relocateResource(Resource resource, URI uri) {
		URI oldUri = resource.getURI();
		if(uri.equals(oldUri)) {
			return Status.CANCEL_STATUS;
		}

		final ResourceSet resourceSet = resource.getResourceSet();
		// false only looks up a resource already present in the set; nothing is loaded or created.
		Resource other = resourceSet.getResource(uri, false);

		// nothing to do?
		if(other == resource) {
			return Status.CANCEL_STATUS;

			// anything at new location?
		} else if(other == null) {

			// for platform resources, also check file object
			if(uri.isPlatformResource()) {
				IFile file = ResourceUtils.getFile2(uri, resourceSet);
				if(file != null && file.exists()) {
					return new Status(IStatus.ERROR, "com.velmetia.umllab", "File " + file.getFullPath().toString() + " already exists");
				}
			}

			// try to set URI on resource and check read-only state
			try {
				// try it
				resource.setURI(uri);

				// read-only location -- report an error
				if(TransactionUtils.getEditingDomain().isReadOnly(resource)) {
					// The URI is set only for a moment so the editing domain can judge read-only
					// state at the new location; the finally block restores the old URI on every
					// path, this return included.
					return new Status(IStatus.ERROR, "com.velmetia.umllab", "Location " + uri.toString() + " is read-only");
				}
			} catch(Exception e) {
				return new Status(IStatus.ERROR, "com.velmetia.umllab", "Error saving to location " + uri.toString() + ": " + e.getMessage(), e);
			} finally {
				// restore resource URI
				resource.setURI(oldUri);
			}

			// load the resource if it isn't already
			if(!resource.isLoaded()) {
				// Contents are loaded from the old location before the URI changes, since a load
				// afterwards would use the new URI.
				try {
					resource.load(null);
				} catch(IOException e) {
					return new Status(IStatus.ERROR, "com.velmetia.umllab", "Error loading from old location " + oldUri.toString() + ": " + e.getMessage(), e);
				}
			}

			// set resource URI and update map
			resource.setURI(uri);
			// Every URI-map entry that points at this resource is removed, so a lookup by a cached
			// URI no longer returns the moved resource.
			if(resourceSet instanceof ResourceSetImpl) {
				// also remove the resource from the URI map
				Iterator<Resource> iterator = ((ResourceSetImpl) resourceSet).getURIResourceMap().values().iterator();
				while(iterator.hasNext()) {
					if(iterator.next() == resource) {
						iterator.remove();
					}
				}
			}

			// ok
			return Status.OK_STATUS;
		}

		// whoops -- something's in the way
		return new Status(IStatus.ERROR, "com.velmetia.umllab", "Another model already exists at location " + uri.toString());
	}

	/**
	 * Saves each resource whose root object lies within this resource's content tree, found by a
	 * direct resource that differs from the one being saved. Only statuses of WARNING or worse are
	 * merged; null means every contained save succeeded or there were none.
	 */
	private IStatus saveContainedResources(Resource resource) {
		IStatus latest = null;

		TreeIterator<EObject> iter = resource.getAllContents();
		while(iter.hasNext()) {
			EObject contained = iter.next();
			Resource directResource = ((InternalEObject) contained).eDirectResource();
			if(directResource != null && directResource != resource) {
				final IStatus status = saveResourceOnly(directResource, contained);
				if(status != null && status.getSeverity() >= IStatus.WARNING) {
					latest = StatusUtils.mergeStatuses(latest, status);
				}
			}
		}
		return latest;
	}

	/**
	 * Returns null on success and records the resource in savedResources; an IOException goes to
	 * handleSaveFailure, whose result may also be null.
	 */
	private IStatus saveResourceOnly(Resource resource, EObject rootElement) {
		try {
			resource.save(Collections.EMPTY_MAP);
			savedResources.add(resource);
		} catch(IOException e) {
			return handleSaveFailure(resource, e);
		}
		return null;
	}

	/**
	 * Tries recovery through retrySave, which adds a status to log for each repair. If recovery
	 * still fails, an ERROR for the last exception goes first and is combined with the repair log.
	 * If it succeeds, log always holds at least one entry, because retrySave only saves again
	 * after fixDanglingReferences has logged a repair.
	 */
	private IStatus handleSaveFailure(Resource resource, IOException e) {
		List<IStatus> log = new ArrayList<IStatus>();

		// first save attempt failed -- let's figure out why
		try {
			retrySave(resource, e, log);
		} catch(IOException f) {
			log.add(0, new Status(IStatus.ERROR, "com.velmetia.umllab", String.format("Caught exception while saving %s", resource.getURI().lastSegment()), f));
			return UmlLabLogger.getInstance().combine("Error saving %s", log, e, resource.getURI().lastSegment());
		}

		if(!log.isEmpty()) {
			return UmlLabLogger.getInstance().combine("Changes had to be made to resource %s to save it.", log, e, resource.getURI().lastSegment());
		} else {
			return null;
		}
	}

	/**
	 * Walks the exception and its cause chain until fixDanglingReferences makes a repair; if none
	 * does, the exception passed to this call is rethrown. After a repair the save is repeated,
	 * and a new failure starts the same search, so each further round first needs more dangling
	 * elements to attach.
	 */
	private void retrySave(Resource resource, IOException e, List<IStatus> log) throws IOException {
		Throwable recentException = e;

		// try find the root cause of the save failure, and try again if
		// appropriate

		boolean tryAgain = false;
		do {
			tryAgain = fixDanglingReferences(resource, recentException, log);
			recentException = recentException.getCause();
		} while(!tryAgain && recentException != null);

		if(tryAgain) {
			try {
				resource.save(Collections.EMPTY_MAP);
				savedResources.add(resource);
			} catch(IOException e2) {
				// recursively retry save
				retrySave(resource, e2, log);
			}
		} else {
			// didn't change anything -- re-raise
			throw e;
		}
	}

	/**
	 * Only a DanglingHREFException leads to a repair: every resource-less root reachable from the
	 * resource's contents is attached, the warnings are combined into one log entry, and true
	 * tells retrySave to save again. Returns false for any other exception type or when nothing
	 * dangling is found.
	 */
	private boolean fixDanglingReferences(Resource resource, Throwable recentException, List<IStatus> log) {
		if(recentException instanceof DanglingHREFException) {
			List<EObject> roots = resource.getContents();
			Collection<EObject> orphans = collectDanglingElements(roots);
			if(!orphans.isEmpty()) {
				List<IStatus> messages = new ArrayList<IStatus>();

				for(EObject orphan : orphans) {
					IStatus attachStatus = attachResourceless(resource, orphan);
					if(attachStatus != null) {
						messages.add(attachStatus);
					}
				}
				log.add(UmlLabLogger.getInstance().combine("Found dangling references in resource %s", messages, null, resource.getURI().toString()));
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds <code>element</code> to <code>container</code>: to the dangling-references annotation
	 * of its first root if that is a model element, otherwise to its contents.
	 * 
	 * @param container
	 *            The resource being saved.
	 * @param element
	 *            The resource-less element to attach.
	 * @return A warning describing the change.
	 */
	private IStatus attachResourceless(Resource container, EObject element) {
		EList<EObject> parent = container.getContents();
		if(!parent.isEmpty()) {
			final EObject first = parent.get(0);
			if(first instanceof EModelElement) {
				// When the resource has no contents, the element becomes its first root instead.
				parent = UmlLabAnnotations.findOrCreateAnnotation((EModelElement) first, newNamespaceUri, legacyNamespaceUri, true).getContents();
			}
		}
		parent.add(element);
		return new Status(IStatus.WARNING, "com.velmetia.umllab", UmlLabLogger.getInstance().format("Added resourceless element '%s' to resource '%s'", element, container.getURI().toString()), null);
	}

	/**
	 * Collect all resource-less elements among <code>roots</code> and their transitively referenced
	 * elements.
	 * 
	 * @param roots
	 *            The starting point of the analysis.
	 * @return A set of resource-less elements.
	 */
	private Set<EObject> collectDanglingElements(Collection<?> roots) {
		// Insertion-ordered sets make attachment follow discovery order, and visited is shared by
		// every recursion level.
		Set<EObject> danglers = new LinkedHashSet<EObject>();
		Set<EObject> visited = new LinkedHashSet<EObject>();
		findDanglingRoots(roots, danglers, visited);
		return danglers;
	}

	/**
	 * Recursively computes the dangling root elements of <code>roots</code> and everything they
	 * reference, using <code>danglingRoots</code> to remember which roots
	 * have already been detected and <code>visited</code> to guard against circular containment
	 * references.
	 * 
	 * @param roots
	 *            The starting point of the analysis.
	 * @param danglingRoots
	 *            Detected root elements get added directly to this set.
	 * @param visited
	 *            Guard against circular containment -- every visited element
	 *            will get added to this set after having been visited once.
	 */
	private void findDanglingRoots(Collection<?> roots, final Set<EObject> danglingRoots, final Set<EObject> visited) {
		Set<EObject> danglingReferences = new LinkedHashSet<EObject>();
		// Proper contents leave out objects contained across resource boundaries, and false leaves
		// proxies unresolved, so the scan stays inside the given trees.
		for(TreeIterator<EObject> iterator = EcoreUtil.getAllProperContents(roots, false); iterator.hasNext();) {
			EObject next = iterator.next();
			if(!visited.add(next)) {
				// don't follow down if seen before
				iterator.prune();
				continue;
			}

			EList<EReference> allReferences = next.eClass().getEAllReferences();
			for(Iterator<EReference> it = allReferences.iterator(); it.hasNext();) {
				EReference ref = it.next();
				// skip transient, container and containments; we're looking for cross-references
				if(!ref.isTransient() && !ref.isContainer() && !ref.isContainment()) {
					// false keeps proxies unresolved, so targets are collected as they stand
					// without loading other resources.
					Object reference = next.eGet(ref, false);
					if(ref.isMany()) {
						// collect all elements
						danglingReferences.addAll((Collection<EObject>) reference);
					} else if(reference != null) {
						danglingReferences.add((EObject) reference);
					}
				}
			}
		}

		// skip all previously visited elements and already found dangling references
		danglingReferences.removeAll(visited);
		// What remains are targets that have not been scanned or reported yet; an empty remainder
		// ends the recursion.
		danglingReferences.removeAll(danglingRoots);

		if(danglingReferences.isEmpty()) {
			return;
		}

		List<EObject> nextCollection = new ArrayList<EObject>();
		// Each target is lifted to its root container; a root with no resource is dangling, and
		// add returning false filters out roots found earlier. Example: an element in the resource
		// references B, whose root R has no resource; R is recorded and scanned one level down,
		// where a reference from R to an element whose root S has no resource records S in turn.
		for(EObject dr : danglingReferences) {
			// obtain model root, skip resolving
			EObject cur = EcoreUtil.getRootContainer(dr, false);
			// is root dangling and not detected before?
			if(cur.eResource() == null && danglingRoots.add(cur)) {
				nextCollection.add(cur);
			}
		}

		// not empty? -> recursive
		if(!nextCollection.isEmpty()) {
			findDanglingRoots(nextCollection, danglingRoots, visited);
		}
	}

	@Override
	protected AccessMode defaultAccessMode() {
		return AccessMode.WRITE;
	}

	/**
	 * Adds each resource's save participant rules to the inherited rule; MultiRule.combine accepts
	 * a null rule on either side.
	 */
	@Override
	public ISchedulingRule getSchedulingRule() throws CoreException {

		ISchedulingRule rule = super.getSchedulingRule();
		for(Resource resource : getData().resources) {
			rule = MultiRule.combine(rule, SaveParticipant.combineSchedulingRules(resource));
		}
		return rule;
	}
}
