/*
 * Keeps a registry of ManagedModel entries contained in feature 0, sits inside a ModelSet through
 * feature 1, and finds or creates entries for a model reference, URI, file or EMF resource. The
 * public lookups funnel into resolveEntry. It first uses a ModelPackage reference's cached entry;
 * otherwise, under a lock, it searches the per-kind view for an entry matching the normalized or
 * original reference, and if none matches it builds and adds a new one. Per-kind views are cached
 * in entriesByKind and write through to the main list, and an adapter empties that cache on every
 * real change to feature 0. The first getModels call also registers each resource already held in
 * the owning ModelSet's resource set.
 */
package com.velmetia.umllab.managers.impl;

import com.velmetia.umllab.managers.ManagedModel;
import com.velmetia.umllab.managers.ManagersFactory;
import com.velmetia.umllab.managers.ManagersPackage;
import com.velmetia.umllab.managers.ModelType;
import com.velmetia.umllab.managers.ModelManager;
import com.velmetia.umllab.managers.ModelPackage;
import com.velmetia.umllab.managers.ModelReference;
import com.velmetia.umllab.managers.ModelRegistry;
import com.velmetia.umllab.managers.ModelSet;

import java.util.ConcurrentModificationException;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.DelegatingEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.util.EObjectContainmentWithInverseEList;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.InternalEList;

public class ModelLibraryImpl extends EObjectImpl implements ModelRegistry {

	/**
	 * List view of the entries of one ModelType. Reads come from kindEntries. Each add or set
	 * first checks the element's kind, then writes to both kindEntries and the full entry list, so
	 * the two stay in step.
	 */
	private final class KindFilteredList extends DelegatingEList<ManagedModel> {

		private final ModelType kind;

		private final EList<ManagedModel> allEntries;

		/*
		 * a.k.a. "delegate"
		 */
		private final BasicEList<ManagedModel> kindEntries;

		private KindFilteredList(ModelType kind, EList<ManagedModel> allEntries, BasicEList<ManagedModel> kindEntries) {
			this.kind = kind;
			this.allEntries = allEntries;
			this.kindEntries = kindEntries;
		}

		@Override
		protected List<ManagedModel> delegateList() {
			// The constructor's adapter empties entriesByKind whenever the entry list changes, so
			// a view no longer registered there is stale and throws instead of returning outdated
			// contents. Since writing through a view also changes feature 0, callers should fetch
			// the view again from getModelsOfKind after any change.
			if (ModelLibraryImpl.this.entriesByKind.get(this.kind) != this) {
				throw new ConcurrentModificationException();
			}
			return this.kindEntries;
		}

		protected void addCheckedAt(int index, ManagedModel element) {
			// A wrong kind raises IllegalArgumentException before either list is touched. The
			// element is inserted at index in this view but appended at the end of the full list.
			if (element.getEntry().getModelKind() != kind) {
				throw new IllegalArgumentException();
			}
			super.delegateAdd(index, element);
			allEntries.add(element);
		}

		protected void addChecked(ManagedModel element) {
			if (element.getEntry().getModelKind() != kind) {
				throw new IllegalArgumentException();
			}
			super.delegateAdd(element);
			allEntries.add(element);
		}

		@Override
		protected void delegateClear() {
			// Removes this kind's entries from the full list before emptying the local copy;
			// clearing kindEntries first would leave nothing to remove.
			allEntries.removeAll(delegateList());
			kindEntries.clear();
		}

		protected ManagedModel setChecked(int index, ManagedModel element) {
			if (element.getEntry().getModelKind() != kind) {
				throw new IllegalArgumentException();
			}
			ManagedModel replaced = super.delegateSet(index, element);
			// The replaced entry is searched in the full list from the end; if it is not found
			// there, only the view changes.
			int idx = allEntries.lastIndexOf(replaced);
			if (idx != -1) {
				allEntries.set(idx, element);
			}
			return replaced;
		}

		@Override
		protected ManagedModel delegateSet(int index, ManagedModel object) {
			return setChecked(index, object);
		}

		@Override
		protected void delegateAdd(ManagedModel object) {
			addChecked(object);
		}

		@Override
		protected void delegateAdd(int index, ManagedModel object) {
			addCheckedAt(index, object);
		}

	}

	/**
	 * Per-kind views, filled lazily by getModelsOfKind and emptied by the constructor's adapter.
	 */
	protected final Map<ModelType, EList<ManagedModel>> entriesByKind = new EnumMap<ModelType, EList<ManagedModel>>(ModelType.class);

	private static IContentType uml2ProfileType;

	private static IContentType umlType;

	private static IContentType omgProfileType;

	private static IContentType omgUmlType;

	private static IContentType diagramType;

	/**
	 * Get content type for UML2 profiles.
	 */
	public static IContentType getUml2ProfileType() {
		// The first getter that finds its field null looks up all five content types at once. If
		// the platform registers no type under an id, that field stays null and the lookup repeats
		// on each call.
		if (uml2ProfileType == null)
			initContentTypes();
		return uml2ProfileType;
	}

	/**
	 * Retrieve content type for OMG profile
	 */
	public static IContentType getOmgProfileType() {
		if (omgProfileType == null)
			initContentTypes();
		return omgProfileType;
	}

	/**
	 * Get content type for UML2 UML files.
	 */
	public static IContentType getUmlType() {
		if (umlType == null)
			initContentTypes();
		return umlType;
	}

	/**
	 * Get content type for OMG UML files.
	 */
	public static IContentType getOmgUmlType() {
		if (omgUmlType == null)
			initContentTypes();
		return omgUmlType;
	}

	public static IContentType getDiagramType() {
		if (diagramType == null)
			initContentTypes();
		return diagramType;
	}

	private static void initContentTypes() {
		IContentTypeManager ctMgr = Platform.getContentTypeManager();
		uml2ProfileType = ctMgr.getContentType("com.velmetia.umllab.uml2.profile");
		omgProfileType = ctMgr.getContentType("com.velmetia.umllab.omg.profile");
		umlType = ctMgr.getContentType("org.eclipse.uml2.uml");
		omgUmlType = ctMgr.getContentType("org.omg.uml");
		diagramType = ctMgr.getContentType("com.velmetia.umllab.diagram");
		
	}

	/**
	 * Containment list of entries, null until ensureModelEntries first runs.
	 */
	protected EList<ManagedModel> modelEntries;

	protected ModelLibraryImpl() {
		super();
		eAdapters().add(new AdapterImpl() {
			@Override
			public void notifyChanged(Notification notification) {
				// Touch notifications change nothing, so only real changes to feature 0, the entry
				// list, drop the cached per-kind views; they are rebuilt on the next request.
				if (!notification.isTouch()) {
					int featureID = notification.getFeatureID(null);
					if (featureID == 0) {
						entriesByKind.clear();
					}
				}
			}
		});
	}

	@Override
	protected EClass eStaticClass() {
		return ManagersPackage.Literals.MODEL_LIBRARY;
	}

	@Override
	public EList<ManagedModel> getModels() {
		// The list is created before loaded resources are scanned, because registering each
		// resource reaches getModels again through findExistingEntry and buildKindList, and it
		// must find the list already present rather than recurse.
		if (modelEntries == null) {
			EList<ManagedModel> result = ensureModelEntries();
			loadExistingResources();
			return result;
		}
		return ensureModelEntries();
	}

	private void loadExistingResources() {
		final ResourceSet resourceSet = getResourceSet();
		// Requires this library to sit in a ModelSet that yields a non-null resource set;
		// otherwise the assertion fails.
		Assert.isNotNull(resourceSet);
		for (Iterator i = resourceSet.getResources().iterator(); i.hasNext(); ) {
			Resource resource = (Resource) i.next();
			getModelForResource(resource, true);
		}
	}

	protected EList<ManagedModel> ensureModelEntries() {
		if (modelEntries == null) {
			// Entries are contained at feature 0, and each entry's inverse feature 1 points back
			// to this library.
			modelEntries = new EObjectContainmentWithInverseEList<ManagedModel>(
					ManagedModel.class, this,
					0,
					1);
		}
		return modelEntries;
	}

	@Override
	public ModelSet getModelSet() {
		// Returns a container only when it holds this library through feature 1. eContainer may
		// resolve a proxy container, whereas getInternalContainer returns the raw one.
		if (eContainerFeatureID() != 1)
			return null;
		return (ModelSet) eContainer();
	}

	public ModelSet getInternalContainer() {
		if (eContainerFeatureID() != 1)
			return null;
		return (ModelSet) eInternalContainer();
	}

	public NotificationChain basicSetContainer(ModelSet newContainer,
			NotificationChain msgs) {
		msgs = eBasicSetContainer((InternalEObject) newContainer,
				1, msgs);
		return msgs;
	}

	@Override
	public void setModelSet(ModelSet newContainer) {
		// Acts when the container object changes, or when the same object holds this library
		// through another feature. The ancestry check stops the library from being placed inside
		// its own contents.
		if (newContainer != eInternalContainer()
				|| (eContainerFeatureID() != 1 && newContainer != null)) {
			if (EcoreUtil.isAncestor(this, newContainer))
				throw new IllegalArgumentException(
						"Recursive containment not allowed for " + toString()); //$NON-NLS-1$
			NotificationChain msgs = null;
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			if (newContainer != null)
				msgs = ((InternalEObject) newContainer).eInverseAdd(this,
						2,
						ModelSet.class, msgs);
			msgs = basicSetContainer(newContainer, msgs);
			if (msgs != null)
				msgs.dispatch();
		} else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					1, newContainer,
					newContainer));
	}

	@Override
	public ManagedModel getModel(ModelReference modelReference, boolean load) {
		return resolveEntry(modelReference, null, null, load);
	}

	protected ManagedModel resolveEntry(ModelReference modelRef, IFile file,
			Resource resource, boolean allowAutoLoad) {
		// A caller may pass a file or a resource, but not both: getModelForFile passes only the
		// file, getModelForResource only the resource, and getModel and getModelForUri neither.
		if (resource != null && file != null)
			throw new IllegalArgumentException();
		ModelPackage categoryReference = null;
		// Fast path: a ModelPackage reference caches its entry, so a non-null cached category
		// skips both the search and the lock.
		if (ManagersPackage.Literals.MODEL_PACKAGE.isInstance(modelRef)) {
			categoryReference = (ModelPackage) modelRef;
			ManagedModel managedModel = categoryReference.getCategory();
			if (managedModel != null) {
				return managedModel;
			}
		}
		ManagedModel result;
		// Find and add run as one step under this object's monitor, so concurrent resolveEntry
		// calls cannot each miss and each add an entry for the same reference.
		synchronized (this) {
			result = findExistingEntry(modelRef);
			if (result == null) {

				if (resource != null) {
					result = createEntryForResource(modelRef, resource);
				} else {
					// With neither a file nor a resource, file is null here and the entry is built
					// from the reference alone.
					result = createEntryForFile(modelRef, file);
				}
				if (result != null) {
					EList<ManagedModel> models = getModels();
					models.add(result);
				}
			}
		}
		// The found or created entry is cached on a ModelPackage reference, so later lookups take
		// the fast path.
		if (result != null && categoryReference != null) {
			categoryReference.setCategory(result);
		}

		return result;
	}

	protected ManagedModel findExistingEntry(ModelReference ref) {
		// A reference already contained in a ManagedModel belongs to that entry, so no search is
		// needed.
		EObject immediateCategoryContainer = ref.eContainer();
		if (immediateCategoryContainer != null
				&& ManagersPackage.Literals.MANAGED_MODEL
						.isInstance(immediateCategoryContainer)) {
			return (ManagedModel) immediateCategoryContainer;
		}

		ManagedModel result = null;
		// normalizeReference returns ref itself when nothing changes, so the identity test below
		// tells whether a second form of the reference exists. For example, if a loaded resource
		// holds a different URI, entries stored under either URI match.
		ModelReference equivalentRef = normalizeReference(ref);
		ModelType kind = ref.getModelKind();
		// Only entries of the reference's own kind are compared, taken from the cached per-kind
		// view.
		EList<ManagedModel> entriesToSearch = getModelsOfKind(kind);
		// If the reference could be normalized, an entry matches either the
		// normalized or the original reference
		if (equivalentRef != ref) {
			for (ManagedModel nextEntry : entriesToSearch) {
				ModelReference nextEntryRef = nextEntry.getEntry();
				if (nextEntryRef.equalsContent(equivalentRef)
						|| nextEntryRef.equalsContent(ref)) {
					result = nextEntry;
					break;
				}
			}
		} else {
			for (ManagedModel nextEntry : entriesToSearch) {
				ModelReference nextEntryRef = nextEntry.getEntry();
				if (nextEntryRef.equalsContent(equivalentRef)) {
					result = nextEntry;
					break;
				}
			}
		}
		return result;
	}

	private static boolean objectsEqual(Object object1, Object object2) {
		return object1 == object2 || object1 != null
				&& object2 != null
				&& object1.equals(object2);
	}

	protected ManagedModel createEntryForFile(ModelReference ref, IFile file) {
		// A reference without a URI gets a platform resource URI built from the file's workspace
		// path, and the file is then recorded on the entry.
		ManagedModel result = newEntry(withPlatformUri(ref, file));
		if (file != null) {
			result.setFile(file);
		}

		return result;
	}

	protected ManagedModel createEntryForResource(ModelReference ref,
			Resource resource) {
		// The reference is rebased on the resource's URI before the entry is built, and the
		// resource is then attached directly.
		ManagedModel result = newEntry(withUri(ref, resource.getURI()));

		result.setResource(resource);

		return result;
	}

	private Resource findLoadedResource(ModelReference ref) {
		Resource resource = null;
		URI uri = ref.getUri();
		ResourceSet resourceSet = getResourceSet();
		if (resourceSet != null) {
			// Ignore demand-load
			resource = resourceSet.getResource(uri, false);
		}
		return resource;
	}

	private ModelReference withPlatformUri(ModelReference ref, IFile file) {
		ModelReference result = ref;
		URI uri = ref != null ? ref.getUri() : null;
		// A URI already on the reference takes precedence over the file path.
		if (uri == null && file != null) {
			uri = URI.createPlatformResourceURI(file.getFullPath().toString(),
					true);
			result = withUri(ref, uri);
		}
		return result;
	}

	/**
	 * Creates a new entry from the specified reference. The new entry is not
	 * added to the receiver's collection of entries.
	 * 
	 * @param ref
	 *            the transient model entry to use as the source for copying
	 *            values.
	 * @return the new entry
	 */
	protected ManagedModel newEntry(ModelReference ref) {
		ManagedModel result;

		// If a resource for the URI is already loaded, the entry adopts that resource's URI and
		// instance, so it matches what the resource set holds.
		Resource loadedResource = findLoadedResource(ref);
		if (loadedResource != null) {
			ref = withUri(ref, loadedResource.getURI());
		}

		result = ManagersFactory.eINSTANCE.createManagedModel();
		result.setOwner(this);
		result.getEntry().copyValuesFrom(ref);
		if (loadedResource != null) {
			result.setResource(loadedResource);
		}
		return result;
	}

	protected ModelReference normalizeReference(ModelReference ref) {
		// Steps in order: a reference without a URI is returned unchanged; a loaded resource's URI
		// takes precedence; otherwise the URI converter's mapping is used; and when no step
		// changes the URI, the original reference is returned.
		URI uri = ref.getUri();
		if (uri == null) {
			return ref;
		}
		final ResourceSet resourceSet = getResourceSet();
		if (resourceSet != null) {
			// Don't load resource yet
			Resource referencedResource = resourceSet.getResource(uri, false);
			if (referencedResource != null) {
				URI rUri = referencedResource.getURI();
				// Returning ref itself rather than a new reference tells findExistingEntry that no
				// alternate form exists.
				if (uri == rUri || uri.equals(rUri)) {
					return ref;
				}
				return withUri(ref, rUri);
			}
			// Otherwise try to normalize URI
			URIConverter uriConverter = resourceSet.getURIConverter();
			if (uriConverter != null) {
				URI normalizedUri = uriConverter.normalize(uri);
				// An identity test: when the converter returns the same URI object, no mapping was
				// applied.
				if (normalizedUri != uri) {
					return withUri(ref, normalizedUri);
				}
			}
		}
		return ref;
	}

	final protected ModelReference withUri(ModelReference ref, URI uri) {
		// Immediate (fast) check for same-ness
		if (ref.getUri() == uri) {
			return ref;
		}
		// The new URI is set on the reference returned by copyElement, not on the caller's ref.
		ModelReference result = ref.copyElement();
		result.setLocation(uri);
		return result;
	}

	@Override
	public ManagedModel getModelForUri(URI uri, boolean load) {
		ModelReference ref = ModelElementImpl.createWithLocation(uri);
		return resolveEntry(ref, null, null, load);
	}

	@Override
	public ManagedModel getModelForFile(IFile file, boolean load) {
		ModelReference ref = ModelElementImpl.createFromFile(file);
		return resolveEntry(ref, file, null, load);
	}

	@Override
	public ManagedModel getModelForResource(Resource resource, boolean load) {
		ModelReference ref = ModelElementImpl.createWithLocation(resource
				.getURI());
		return resolveEntry(ref, null, resource, load);
	}

	@Override
	public ResourceSet getResourceSet() {
		// Null when the library is not inside a ModelSet; the container is cast to ModelManager,
		// so the ModelSet must also be a ModelManager.
		return getModelSet() == null ? null
				: ((ModelManager) getModelSet()).getResourceSet();
	}

	@Override
	public EList<ManagedModel> getModelsOfKind(ModelType modelKind) {
		// Views are built on demand and stay cached until the next change to the entry list.
		EList<ManagedModel> filteredEntries = entriesByKind.get(modelKind);
		if (filteredEntries == null) {
			filteredEntries = buildKindList(modelKind);
			entriesByKind.put(modelKind, filteredEntries);
		}
		return filteredEntries;
	}

	private EList<ManagedModel> buildKindList(ModelType modelKind) {
		EList<ManagedModel> allEntries = getModels();
		// The initial capacity is three quarters of all entries; for example, 8 entries reserve 6
		// slots, and the list grows if more entries match.
		int estimatedSize = allEntries.size() * 3 / 4;
		BasicEList<ManagedModel> kindEntries = new BasicEList<ManagedModel>(estimatedSize);
		for (Iterator iterator = allEntries.iterator(); iterator.hasNext();) {
			ManagedModel nextEntry = (ManagedModel) iterator.next();
			if (nextEntry.getEntry().getModelKind() == modelKind) {
				kindEntries.add(nextEntry);
			}
		}
		return new KindFilteredList(modelKind, allEntries, kindEntries);
	}

	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID,
			NotificationChain msgs) {
		switch (featureID) {
		// Runs when an entry takes this library as its owner; basicAdd inserts the entry without
		// calling back to it.
		case 0:
			return ((InternalEList<InternalEObject>) (InternalEList<?>) getModels())
					.basicAdd(otherEnd, msgs);
		case 1:
			// The library leaves any current container before adopting the ModelSet, so it is
			// never held by two containers.
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			return basicSetContainer((ModelSet) otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID,
			NotificationChain msgs) {
		switch (featureID) {
		case 0:
			return ((InternalEList<?>) getModels()).basicRemove(otherEnd, msgs);
		case 1:
			return basicSetContainer(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eBasicRemoveFromContainerFeature(NotificationChain msgs) {
		switch (eContainerFeatureID()) {
		case 1:
			// When the library is contained through feature 1, the ModelSet is told to drop it
			// from its feature 2.
			return eInternalContainer().eInverseRemove(this,
					2, ModelSet.class,
					msgs);
		}
		return super.eBasicRemoveFromContainerFeature(msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case 0:
			return getModels();
		case 1:
			if (resolve)
				return getModelSet();
			return getInternalContainer();
		case 2:
			// Feature 2 is derived from the container and is not stored.
			return getResourceSet();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case 1:
			setModelSet((ModelSet) newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case 1:
			setModelSet((ModelSet) null);
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case 0:
			return modelEntries != null && !modelEntries.isEmpty();
		case 1:
			return getInternalContainer() != null;
		case 2:
			// With defaultResourceSet null, feature 2 counts as set whenever a resource set is
			// reachable through the ModelSet.
			return defaultResourceSet == null ? getResourceSet() != null : !defaultResourceSet.equals(getResourceSet());
		}
		return super.eIsSet(featureID);
	}
	protected static final ResourceSet defaultResourceSet = null;
}
