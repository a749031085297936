/*
 * Keeps one registry entry for a model in step with its workspace file, the EMF resource that
 * holds it, and the root object loaded from that resource. While no loaded resource exists, the
 * content description of the file or URI supplies the entry's kind, uid and name; once a resource
 * loads, the first UML profile, UML package or diagram in its contents replaces those values.
 * Changes to the entry's location, name or uid are pushed outward to the resource, the file
 * binding and the root object. The resource is created lazily in the owning registry's resource
 * set from the entry URI, and an adapter on that resource reacts to content, load, time stamp, URI
 * and resource-set changes. When the resource leaves its set, a second adapter watches the set and
 * switches this object over to a newly added resource with a matching URI.
 */
package com.velmetia.umllab.managers.impl;

import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.umllab.managers.ManagedModel;
import com.velmetia.umllab.managers.ManagersPackage;
import com.velmetia.umllab.managers.ModelType;
import com.velmetia.umllab.managers.ModelPackage;
import com.velmetia.umllab.managers.ModelReference;
import com.velmetia.umllab.managers.ModelRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.ENamedElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.EObjectWithInverseResolvingEList;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.InternalEList;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Reflective feature ids used throughout: 0 modification stamp, 1 owner, 2 content description, 3
 * children, 4 entry, 5 resource, 6 references, 7 description, 8 file, 9 resource set, 10 model.
 * The owning ModelRegistry holds this object under its own feature 0.
 */
public class ManagedResourceImpl extends EObjectImpl implements ManagedModel {

	/**
	 * The default value of the '{@link #getModificationStamp() <em>Modification Stamp</em>}' attribute.
	 * @see #getModificationStamp()
	 */
	protected static final long MODIFICATION_STAMP_EDEFAULT = 0L;
	/**
	 * The cached value of the '{@link #getModificationStamp() <em>Modification Stamp</em>}' attribute.
	 * @see #getModificationStamp()
	 */
	protected long modificationStamp = MODIFICATION_STAMP_EDEFAULT;

	/**
	 * The default value of the '{@link #getContentDescription() <em>Content Description</em>}' attribute.
	 * @see #getContentDescription()
	 */
	protected static final IContentDescription CONTENT_DESCRIPTION_EDEFAULT = null;
	/**
	 * The cached value of the '{@link #getContentDescription() <em>Content Description</em>}' attribute.
	 * @see #getContentDescription()
	 */
	protected IContentDescription contentDescription = CONTENT_DESCRIPTION_EDEFAULT;

	/**
	 * The cached value of the '{@link #getChildren() <em>Children</em>}' containment reference list.
	 * @see #getChildren()
	 */
	protected EList<ModelReference> children;

	/**
	 * The cached value of the '{@link #getEntry() <em>Entry</em>}' containment reference.
	 * @see #getEntry()
	 */
	protected final ManagedEntry entry;

	/**
	 * The default value of the '{@link #getResource() <em>Resource</em>}' attribute.
	 * @see #getResource()
	 */
	protected static final Resource RESOURCE_EDEFAULT = null;
	/**
	 * The cached value of the '{@link #getResource() <em>Resource</em>}' attribute.
	 * @see #getResource()
	 */
	protected Resource resource = RESOURCE_EDEFAULT;

	/**
	 * The cached value of the '{@link #getReferences() <em>References</em>}' reference list.
	 * @see #getReferences()
	 */
	protected EList<ModelPackage> references;

	/**
	 * The default value of the '{@link #getDescription() <em>Description</em>}' attribute.
	 * @see #getDescription()
	 */
	protected static final String DESCRIPTION_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getDescription() <em>Description</em>}' attribute.
	 * @see #getDescription()
	 */
	protected String description = DESCRIPTION_EDEFAULT;

	/**
	 * The default value of the '{@link #getFile() <em>File</em>}' attribute.
	 * @see #getFile()
	 */
	protected static final IFile FILE_EDEFAULT = null;
	/**
	 * The cached value of the '{@link #getFile() <em>File</em>}' attribute.
	 * @see #getFile()
	 */
	protected IFile file = FILE_EDEFAULT;

	/**
	 * The default value of the '{@link #getResourceSet() <em>Resource Set</em>}' attribute.
	 * @see #getResourceSet()
	 */
	protected static final ResourceSet RESOURCE_SET_EDEFAULT = null;

	/**
	 * Root object of the resource, possibly still a proxy; changed only through setModelValue or
	 * resolved in place by resolveModel, and null until a resource with a recognized root is
	 * loaded.
	 */
	protected EObject model;
	
	// records where this instance was created
	public final Throwable creationTrace = new Throwable();

	/**
	 * One adapter instance that setResource moves from the previous resource to the current one,
	 * so only the current resource reports to this object through it.
	 */
	protected final Adapter resourceAdapter;

	// options asking the URI converter for the time stamp only
	private static final Map<?, ?> REQUESTED_ATTRIBUTES = Collections.singletonMap("requestedAttributes",
			Collections.singleton("timeStamp"));

	/**
	 * The entry is created here and never replaced; its own constructor attaches it to this
	 * object. createResourceAdapter is an overridable hook, but it runs before any subclass field
	 * initializers.
	 */
	protected ManagedResourceImpl() {
		super();
		this.entry = new ManagedEntry();
		resourceAdapter = createResourceAdapter();
	}

	protected Adapter createResourceAdapter() {
		return new ResourceSetAdapter();
	}

	@Override
	protected EClass eStaticClass() {
		return ManagersPackage.Literals.MANAGED_MODEL;
	}

	@Override
	public long getModificationStamp() {
		return modificationStamp;
	}

	/**
	 * Sends a feature 0 notification on every call, even when the value is unchanged.
	 */
	protected void setModificationStamp(long newModificationStamp) {
		long oldModificationStamp = modificationStamp;
		modificationStamp = newModificationStamp;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0, oldModificationStamp, modificationStamp));
	}

	@Override
	public ModelRegistry getOwner() {
		// Feature 1 is the registry slot; an object held under any other container feature has no
		// owner here, so null is returned.
		if (eContainerFeatureID() != 1) return null;
		return (ModelRegistry)eContainer();
	}
	
	/**
	 * Same test as getOwner, but reads the container without proxy resolution; used by eGet with
	 * resolve false and by eIsSet.
	 */
	public ModelRegistry findContainer() {
		if (eContainerFeatureID() != 1) return null;
		return (ModelRegistry)eInternalContainer();
	}

	/**
	 * Records the container under feature 1 only; the registry's side of the relation must be
	 * handled by the caller.
	 */
	public NotificationChain basicSetOwner(ModelRegistry newOwner, NotificationChain msgs) {
		msgs = eBasicSetContainer((InternalEObject)newOwner, 1, msgs);
		return msgs;
	}

	@Override
	public void setOwner(ModelRegistry newOwner) {
		// The full path runs only when the container really changes or the same object holds this
		// under another feature; otherwise only a touch notification is sent.
		if (newOwner != eInternalContainer() || (eContainerFeatureID() != 1 && newOwner != null)) {
			if (EcoreUtil.isAncestor(this, newOwner))
				throw new IllegalArgumentException("Recursive containment not allowed for " + toString());
			NotificationChain msgs = null;
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			if (newOwner != null)
				msgs = ((InternalEObject)newOwner).eInverseAdd(this, 0, ModelRegistry.class, msgs);
			msgs = basicSetOwner(newOwner, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1, newOwner, newOwner));
	}

	@Override
	public IContentDescription getContentDescription() {
		return contentDescription;
	}

	/**
	 * The entry is refreshed from the description after every call, even when the description is
	 * unchanged.
	 */
	protected void setContentDescription(IContentDescription newContentDescription) {
		IContentDescription oldContentDescription = contentDescription;
		contentDescription = newContentDescription;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2, oldContentDescription, contentDescription));
		
		applyContentDescription();
	}

	/**
	 * Fills the entry from the description only while no resource is loaded, because once a root
	 * exists updateEntryFromModel owns these values. A null description leaves the entry
	 * untouched.
	 */
	protected void applyContentDescription() {
		Resource res = resource;
		if (res == null || !res.isLoaded()) {
			IContentDescription desc = contentDescription;
			if (desc != null) {
				ModelType kind = getKind(desc);
				// getNameProperty reads the uid option and getLabelProperty the model name option,
				// so the values are assigned to uid and name as shown.
				String uid = getNameProperty(desc);
				String name = getLabelProperty(desc);
				
				entry.initModelKind(kind);
				entry.setUid(uid);
				entry.setName(name);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public EList<ModelReference> getChildren() {
		if (children == null) {
			// Created on first access as a proxy-resolving containment list under feature 3.
			children = new EObjectContainmentEList.Resolving<ModelReference>(ModelReference.class, this, 3);
		}
		return children;
	}

	@Override
	public ModelReference getEntry() {
		return entry;
	}

	/**
	 * The entry is fixed: passing the current entry returns msgs unchanged, and anything else,
	 * including null from eInverseRemove, throws.
	 */
	public NotificationChain basicSetEntry(ModelReference newEntry, NotificationChain msgs) {
		if (newEntry != entry)
			throw new UnsupportedOperationException();
		
		return msgs;
	}

	/**
	 * This getter has side effects: on first use it finds or creates a resource and installs it
	 * through setResource, which attaches the adapter, updates the entry location and syncs the
	 * model if the resource is loaded. It can still return null when there is no URI or no
	 * resource set.
	 */
	@Override
	public Resource getResource() {
		Resource result = getLoadedResource();
		
		if (result == null) {
			result = createResourceIfMissing();
			setResource(result);
		}
		
		return result;
	}

	/**
	 * Gets my resource without forcing one to be created.
	 * 
	 * @return my loaded resource, if any
	 */
	protected Resource getLoadedResource() {
		return resource;
	}

	/**
	 * Stores the field and notifies feature 5 without touching adapters or derived state.
	 */
	protected void setResourceGen(Resource newResource) {
		Resource oldResource = resource;
		resource = newResource;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 5, oldResource, resource));
	}
	
	@Override
	public void setResource(Resource res) {
		if (resource != res) {
			if (res != null) {
				// ensure it is within the ResourceSet
				ResourceSet thisRSet = getResourceSet();
				if (thisRSet != null) {
					ResourceSet resRSet = res.getResourceSet();
					if (resRSet != thisRSet) {
						Resource existing = thisRSet.getResource(res.getURI(), false);
						if ((existing == null) && (resRSet == null)) {
							thisRSet.getResources().add(res);
						} else if (existing != res) {
							throw new IllegalArgumentException();
						}
					}
				}
			}
			
			// The adapter leaves the old resource before the field changes and joins the new one
			// afterwards, so a stale resource cannot keep updating this object.
			if (resource != null) {
				resource.eAdapters().remove(resourceAdapter);
			}

			setResourceGen(res);
			
			if (res != null) {
				res.eAdapters().add(resourceAdapter);
			}
			
			syncFromResource();
		} else {
			// Same resource: only a touch notification is sent and nothing is re-synced.
			setResourceGen(res);
		}
	}
	
	/**
	 * Copies the resource URI into the entry; the entry's setLocation may in turn rebind the file
	 * and refresh the stamp.
	 */
	protected void syncFromResource()
	{
		Resource res = resource;
		
		if (res != null) {
			URI uri = res.getURI();
			entry.setLocation(uri);
			
			if (res.isLoaded()) {
				long ts = res.getTimeStamp();
				// A stamp of -1 is skipped so the previous modification stamp is kept.
				if (ts != -1) {
					setModificationStamp(ts);
				}
				setModelValue(findRootObject(res));
			}
		} else if ((model != null) && !model.eIsProxy()) {
			setModelValue(null);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public EList<ModelPackage> getReferences() {
		if (references == null) {
			// Created on first access; feature 6 here is paired with feature 4 on ModelPackage, so
			// adds and removes keep both ends consistent.
			references = new EObjectWithInverseResolvingEList<ModelPackage>(ModelPackage.class, this, 6, 4);
		}
		return references;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String newDescription) {
		String oldDescription = description;
		description = newDescription;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 7, oldDescription, description));
	}

	@Override
	public IFile getFile() {
		return file;
	}

	@Override
	public void setFile(IFile newFile)
	{
		// Only a real change rebinds location, content description and stamp; setting the same
		// file just sends a touch notification.
		if (file != newFile) {
			setFileValue(newFile);
			syncFileBinding();
		} else {
			setFileValue(newFile);
		}
	}

	/**
	 * Points the entry at the file's platform resource URI unless the entry URI already maps to
	 * this file, then reloads the content description. Because the field is already stored, the
	 * entry's setLocation finds this same file and only refreshes the stamp instead of calling
	 * setFile again.
	 */
	protected void syncFileBinding() {
		IFile newFile = file;
		
		if ((newFile != null) && !newFile.equals(findFile())) {
			entry.setLocation(URI.createPlatformResourceURI(newFile.getFullPath().toString(), true));
		}
		
		try {
			setContentDescription(loadContentDescription());
		} catch (CoreException e) {
			// Here a CoreException becomes an unchecked exception, whereas update logs it when no
			// file is bound.
			throw new RuntimeException(e);
		}
		
		Resource res = resource;
		// The stamp is read from storage only when no loaded resource can supply it: a file
		// without a resource, or a resource not yet loaded. With neither file nor resource, the
		// stamp is left alone.
		if (((newFile != null) && (res == null)) || ((res != null) && !res.isLoaded())) {
			setModificationStamp(computeTimeStamp());
		}
	}

	protected void setFileValue(IFile newFile) {
		IFile oldFile = file;
		file = newFile;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 8, oldFile, file));
	}

	/**
	 * Derived from the owner; null when no registry holds this object, which stops resource
	 * creation, URI conversion and normalization elsewhere.
	 */
	@Override
	public ResourceSet getResourceSet() {
		ModelRegistry reg = getOwner();
		return (reg != null) ? reg.getResourceSet() : null;
	}

	@Override
	public EObject getModel() {
		// Forces the resource to exist and load, so this may perform I/O and throw a
		// RuntimeException wrapping an IOException.
		loadResource();
		
		// Falls back to scanning the contents when no root was recorded while loading.
		if (model == null) {
			setModelValue(findRootObject(getResource()));
		}
		
		return resolveModel();
	}

	protected void loadResource() {
		Resource res = getResource();
		if (res != null && !res.isLoaded()) {
			try {
				res.load(null);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Replaces a proxy in place and sends a RESOLVE notification on feature 10 only when
	 * resolution yields a different object; a proxy that cannot be resolved is returned as is.
	 */
	protected EObject resolveModel() {
		if ((model != null) && model.eIsProxy()) {
			InternalEObject oldModel = (InternalEObject)model;
			model = eResolveProxy(oldModel);
			if (model != oldModel) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 10, oldModel, model));
			}
			return model;
		}

		return model;
	}
	
	/**
	 * Returns the field as it stands, possibly a proxy, without loading anything.
	 */
	public EObject getRawModel()
	{
		return model;
	}

	/**
	 * The entry is refreshed only on an actual change: a new root recomputes kind, name and uid
	 * from the object, while clearing falls back to the content description.
	 */
	protected void setModelValue(EObject newModel)
	{
		EObject oldModel = model;
		model = newModel;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 10, oldModel, model));
		
		if (oldModel != newModel)
			if (newModel != null) {
				updateEntryFromModel();
			} else {
				applyContentDescription();
			}
	}

	/**
	 * Reads through getModel, so it also resolves a proxy root. initName is used so that the name
	 * is not written back into the object it was just read from.
	 */
	protected void updateEntryFromModel() {
		EObject mdl = getModel();
		ModelType kind = getKindOf(mdl);
		String modelName = getNameOf(mdl, kind);
		String uid = getObjectId(mdl);

		entry.initModelKind(kind);
		entry.initName(modelName);
		entry.setUid(uid);
	}

	/**
	 * With no file yet, looks one up from the entry URI and binds it with setFile; if none is
	 * found, reads the description straight from the URI and logs a failure instead of throwing.
	 * With a file already bound, the binding is refreshed even though the file has not changed.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void update()
	{
		if (file == null) {
			IFile f = findFile();
			
			if (f != null) {
				setFile(f);
			} else {
				try {
					setContentDescription(loadContentDescription());
				} catch (CoreException e) {
					UmlLabLogger.getInstance().log("Failed reading content description", e);
				}
			}
		} else {
			syncFileBinding();
		}
		
		if (resource == null) {
			getResource(); // lazily create the resource
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void unload() {
		// move my entry to the first position in my children
		EList<ModelReference> list = getChildren();
		int currentPos = indexOfChild(entry);
		
		if (currentPos != -1) {
			list.move(0, currentPos);
		} else {
			list.add(entry.copyElement());
		}
	}

	/**
	 * Position 0 is reserved for the entry and children count from 1: with children [a, b], b
	 * yields 2 and an unknown reference yields -1. The entry test comes first, so a child equal in
	 * content to the entry reports 0.
	 */
	@Override
	public int getPosition(ModelReference child) {
		int result = -1;
		
		if (child == entry || entry.equalsContent(child)) {
			result = 0;
		} else {
			int index = indexOfChild(child);
			result = (index == -1) ? -1 : index + 1;
		}
		
		return result;
	}

	/**
	 * Linear search by identity or equalsContent that returns the first match; -1 when the list
	 * was never created or nothing matches.
	 */
	@Override
	public int indexOfChild(ModelReference child)
	{
		if (children == null) {
			return -1;
		}

		int result = -1;
		int index = 0;
		int n = children.size();
		
		while ((result == -1) && (index < n)) {
			ModelReference next = children.get(index);
			
			if ((next == child) || next.equalsContent(child)) {
				result = index;
			} else {
				index++;
			}
		}
		
		return result;
	}

	/**
	 * Maps a reference back to the element stored at its position, so the result may be a
	 * different but content-equal object; null input gives null.
	 */
	@Override
	public ModelReference getEntryAtPosition(ModelReference child) {
		ModelReference result = null;
		
		if (child != null) {
			int position = getPosition(child);
			
			switch (position) {
			case -1:
				break;
			case 0:
				result = getEntry();
				break;
			default:
				result = getChildren().get(position - 1);
				break;
			}
		}
		
		return result;
	}

	/**
	 * Called when the other end adds this object: for the owner, any old container is left first;
	 * for references, the element is added without calling back to the other end.
	 */
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 1: // owner
				if (eInternalContainer() != null)
					msgs = eBasicRemoveFromContainer(msgs);
				return basicSetOwner((ModelRegistry)otherEnd, msgs);
			case 6: // references
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getReferences()).basicAdd(otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	/**
	 * Removing the entry goes through basicSetEntry with null, which throws, so the entry cannot
	 * be detached this way.
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 1: // owner
				return basicSetOwner(null, msgs);
			case 3: // children
				return ((InternalEList<?>)getChildren()).basicRemove(otherEnd, msgs);
			case 4: // entry
				return basicSetEntry(null, msgs);
			case 6: // references
				return ((InternalEList<?>)getReferences()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * Leaving a registry removes this object from the registry's feature 0 list.
	 */
	@Override
	public NotificationChain eBasicRemoveFromContainerFeature(NotificationChain msgs) {
		switch (eContainerFeatureID()) {
			case 1: // owner
				return eInternalContainer().eInverseRemove(this, 0, ModelRegistry.class, msgs);
		}
		return super.eBasicRemoveFromContainerFeature(msgs);
	}

	/**
	 * The resolve flag chooses between resolving and raw reads for owner and model; reading
	 * feature 5 or resolving feature 10 here can create or load the resource.
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 0: // modification stamp
				return getModificationStamp();
			case 1: // owner
				if (resolve) return getOwner();
				return findContainer();
			case 2: // content description
				return getContentDescription();
			case 3: // children
				return getChildren();
			case 4: // entry
				return getEntry();
			case 5: // resource
				return getResource();
			case 6: // references
				return getReferences();
			case 7: // description
				return getDescription();
			case 8: // file
				return getFile();
			case 9: // resource set
				return getResourceSet();
			case 10: // model
				if (resolve) return getModel();
				return getRawModel();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 1: // owner
				setOwner((ModelRegistry)newValue);
				return;
			case 3: // children
				getChildren().clear();
				getChildren().addAll((Collection<? extends ModelReference>)newValue);
				return;
			case 5: // resource
				setResource((Resource)newValue);
				return;
			case 6: // references
				getReferences().clear();
				getReferences().addAll((Collection<? extends ModelPackage>)newValue);
				return;
			case 7: // description
				setDescription((String)newValue);
				return;
			case 8: // file
				setFile((IFile)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 1: // owner
				setOwner((ModelRegistry)null);
				return;
			case 3: // children
				getChildren().clear();
				return;
			case 5: // resource
				setResource(RESOURCE_EDEFAULT);
				return;
			case 6: // references
				getReferences().clear();
				return;
			case 7: // description
				setDescription(DESCRIPTION_EDEFAULT);
				return;
			case 8: // file
				setFile(FILE_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * Unlike eGet, feature 5 is tested on the field, so this never creates a resource; feature 9
	 * is derived from the owner.
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 0: // modification stamp
				return modificationStamp != MODIFICATION_STAMP_EDEFAULT;
			case 1: // owner
				return findContainer() != null;
			case 2: // content description
				return CONTENT_DESCRIPTION_EDEFAULT == null ? contentDescription != null : !CONTENT_DESCRIPTION_EDEFAULT.equals(contentDescription);
			case 3: // children
				return children != null && !children.isEmpty();
			case 4: // entry
				// The entry is final and set in the constructor, so feature 4 always reports as
				// set.
				return getEntry() != null;
			case 5: // resource
				return RESOURCE_EDEFAULT == null ? resource != null : !RESOURCE_EDEFAULT.equals(resource);
			case 6: // references
				return references != null && !references.isEmpty();
			case 7: // description
				return DESCRIPTION_EDEFAULT == null ? description != null : !DESCRIPTION_EDEFAULT.equals(description);
			case 8: // file
				return FILE_EDEFAULT == null ? file != null : !FILE_EDEFAULT.equals(file);
			case 9: // resource set
				return RESOURCE_SET_EDEFAULT == null ? getResourceSet() != null : !RESOURCE_SET_EDEFAULT.equals(getResourceSet());
			case 10: // model
				return model != null;
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		// A proxy prints only the superclass form, without the attribute values.
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (modificationStamp: ");
		result.append(modificationStamp);
		result.append(", contentDescription: ");
		result.append(contentDescription);
		result.append(", resource: ");
		result.append(resource);
		result.append(", description: ");
		result.append(description);
		result.append(", file: ");
		result.append(file);
		result.append(')');
		return result.toString();
	}

	/**
	 * Prefers the workspace file's local stamp; otherwise asks the resource set's URI converter
	 * for just the time stamp attribute of the entry URI. The result stays -1 when there is no
	 * file, no converter or URI, or the converter reports no stamp.
	 */
	protected long computeTimeStamp() {
		long result = -1;
		IFile file = this.file;
		
		if (file != null) {
			result = file.getLocalTimeStamp();
		} else {
			URIConverter conv = getURIConverter();
			URI uri = entry.getUri();
			
			if ((conv != null) && (uri != null)) {
				Map<?, ?> attrs = conv.getAttributes(uri, REQUESTED_ATTRIBUTES);
				
				if (attrs.get(URIConverter.ATTRIBUTE_TIME_STAMP) == null) {
					result = -1;
				} else {
					result = ((Long)attrs.get(URIConverter.ATTRIBUTE_TIME_STAMP)).longValue();
				}
			}
		}
		
		return result;
	}
	
	protected URIConverter getURIConverter() {
		ResourceSet rs = getResourceSet();
		return (rs == null) ? null : rs.getURIConverter();
	}

	/**
	 * A bound file supplies the description directly; otherwise the entry URI is read through the
	 * resource set's converter. A CoreException from the file path propagates, while an
	 * IOException on the URI path is logged and yields null.
	 */
	protected IContentDescription loadContentDescription() throws CoreException
	{
		IContentDescription result = null;
		IFile file = getFile();
		
		if (file != null) {
			result = file.getContentDescription();
		} else {
			URIConverter conv = getURIConverter();
			// The entry can be null here when this runs during construction.
			URI uri = (entry == null) ? null : entry.getUri();
			
			if ((conv != null) && (uri != null)) {
				try {
					InputStream is = conv.createInputStream(uri);
					// The last segment serves as the file name for extension matching, e.g. m.uml
					// for platform:/resource/p/m.uml.
					String fileName = getUriExtension(uri);
					IContentTypeManager ctMgr = Platform.getContentTypeManager();
					IContentType ct;
					try {
						// Detection consumes the stream, so it is closed and a fresh stream is
						// opened below to read the full description.
						ct = ctMgr.findContentTypeFor(is, fileName);
					} finally {
						is.close();
					}
					
					if (ct != null) {
						is = conv.createInputStream(uri);
						try {
							result = ct.getDescriptionFor(is, IContentDescription.ALL);
						} finally {
							is.close();
						}
					} else {
						result = null;
					}
				} catch (IOException e) {
					UmlLabLogger.getInstance().log(e.getLocalizedMessage(), e);
					result = null;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Reuses a resource the set already has for the entry URI; otherwise creates one in the set,
	 * passing the namespace of the entry's model kind as the content type argument. Returns null
	 * without a URI or a resource set.
	 */
	protected Resource createResourceIfMissing()
	{
		Resource result = findExistingResource();
		
		if (result == null) {
			ModelReference entry = getEntry();
			URI uri = (entry != null) ? entry.getUri() : null;
			ResourceSet rset = getResourceSet();
			
			if ((uri != null) && (rset != null)) {
				String pkgUri = ModelType.getNamespace(entry.getModelKind());
				result = rset.createResource(uri, pkgUri);
			}
		}
		
		return result;
	}

	/**
	 * Lookup only, with load on demand off, so no resource is created or loaded.
	 */
	protected Resource findExistingResource()
	{
		Resource result = null;
		
		ModelReference entry = getEntry();
		URI uri = (entry != null) ? entry.getUri() : null;
		ResourceSet rset = getResourceSet();
		
		if ((uri != null) && (rset != null)) {
			result = rset.getResource(uri, false);
		}
		
		return result;
	}

	/**
	 * 
	 * @return the file to which this model corresponds in the file space
	 */
	protected IFile findFile() {
		// The current file is passed as the context, so when a file URI matches several workspace
		// files the one in the same project wins.
		return findFileForUri(entry.getUri(), getResourceSet(), getFile());
	}
	
	/**
	 * 
	 * @param model the registry model for which to find the file
	 * @return the file to which the model corresponds in the file space
	 */
	protected static IFile findFileFor(ManagedModel model) {
		// Instances of this class use their own findFile; other implementations are resolved by
		// the same rules from their entry URI, resource set and file.
		if (model instanceof ManagedResourceImpl) {
			return ((ManagedResourceImpl)model).findFile();
		} else {
			ModelReference entry = model.getEntry();
			return (entry == null) ? null : findFileForUri(entry.getUri(), model.getResourceSet(), model.getFile());
		}
	}
	
	/**
	 * A null uri yields null. A platform resource URI always yields a workspace handle, whether or
	 * not the file exists. For file URIs only existing files count: one in the context's project
	 * beats any other, and without a context the first existing file wins.
	 */
	protected static IFile findFileForUri(URI uri, ResourceSet rset, IResource context)
	{
		IFile folder = null;
		
		if (uri == null) {
			return null;
		}
		if (uri.isPlatformResource()) {
			Path filePath = new Path(uri.toPlatformString(true));
			IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(filePath);
			
			if (file != null) {
				folder = file;
			}
		} else if(uri.isFile()) {
			try {
				// The EMF URI is converted to a java.net.URI for the workspace location lookup.
				java.net.URI uriLocation = new java.net.URI(uri.toString());
				
				IFile[] files =
					ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(uriLocation, IContainer.INCLUDE_HIDDEN);
				
				for (IFile next : files) {
					if ((next != null) && next.exists()) {
						// we prefer a file in the same project as the input
						// context, if any
						if ((context == null) || (context.getProject() == next.getProject())) {
							folder = next;
							break;
						} else if (folder == null) {
							folder = next;
						}
					}
				}
			} catch (URISyntaxException e) {
				// not a valid URI; fall back to the normalized one below
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		
		if (folder == null) {
			// retry with the normalized URI
			URIConverter conv = (rset != null) ? rset.getURIConverter() : null;
			
			if (conv != null) {
				// The recursive call happens only when normalization changes the URI; e.g. a URI
				// the converter maps to a platform resource URI yields a workspace handle on the
				// second pass.
				URI resolvedURI = conv.normalize(uri);
				
				if ((resolvedURI != uri) && !resolvedURI.equals(uri)) {
					folder = findFileForUri(resolvedURI, rset, context);
				}
			}
		}

		return folder;
	}

	/**
	 * Obtains the last segment of the given URI, used as the file name
	 * when detecting the content type.
	 * 
	 * @param uri a URI
	 * @return its last segment
	 */
	private String getUriExtension(URI uri) {
		return uri.lastSegment();
	}

	/**
	 * Only XML resources carry IDs; a null object or any other resource type gives null.
	 */
	protected String getObjectId(EObject model)
	{
		String result = null;
		
		if (model != null) {
			Resource res = model.eResource();
			if (res instanceof XMLResource) {
				result = ((XMLResource)res).getID(model);
			}
		}
		
		return result;
	}

	protected String getNameProperty(IContentDescription description) {
		return (String)description.getProperty(ModelNameContentHandler.uidOption);
	}

	protected String getLabelProperty(IContentDescription description) {
		return (String)description.getProperty(ModelNameContentHandler.modelNameOption);
	}

	/**
	 * Profile types are tested before plain UML types, so a profile content type that is also a
	 * kind of a UML type counts as PROFILE. Any other content type gives null.
	 */
	protected ModelType getKind(IContentDescription description) {
		IContentType ct = description.getContentType();
		ModelType result = null;
		
		if (ct.isKindOf(ModelLibraryImpl.getUml2ProfileType()) || ct.isKindOf(ModelLibraryImpl.getOmgProfileType())) {
			result = ModelType.PROFILE;
		} else if (ct.isKindOf(ModelLibraryImpl.getUmlType()) || ct.isKindOf(ModelLibraryImpl.getOmgUmlType())) {
			result = ModelType.MODEL;
		} else if (ct.isKindOf(ModelLibraryImpl.getDiagramType())) {
			result = ModelType.DIAGRAM;
		}
			
		return result;
	}

	/**
	 * The kind must not be null, because switching on a null enum throws NullPointerException; the
	 * object is cast according to that kind.
	 */
	protected String getNameOf(EObject model, ModelType kind) {
		String result = null;
		
		switch (kind) {
		case DIAGRAM: {
			DiagramGraph diagram = (DiagramGraph) model;
			result = diagram.getName();
			break;
		}
		case MODEL:
		case PROFILE: {
			org.eclipse.uml2.uml.Package uml = (org.eclipse.uml2.uml.Package) model;
			result = uml.getName();
			break;
		}
		case ECORE: {
			EPackage ecore = (EPackage) model;
			result = ecore.getName();
			break;
		}
		default:
			break;
		}
		
		return result;
	}

	protected void setNameOf(EObject model, ModelType kind, String name) {
		// Returns early when the name already matches, including both being null, so a diagram can
		// be given its current name without the exception below.
		if ((getNameOf(model, kind) == name) || ((name != null) && name.equals(getNameOf(model, kind)))) {
			// nothing to do
			return;
		}
		
		switch (kind) {
		case DIAGRAM: {
			throw new UnsupportedOperationException();
		}
		case MODEL:
		case PROFILE: {
			NamedElement uml = (NamedElement) model;
			uml.setName(name);
			break;
		}
		case ECORE: {
			ENamedElement ecore = (ENamedElement) model;
			ecore.setName(name);
			break;
		}
		// Kinds without their own case fall back to a changeable attribute called name whose type
		// accepts the value; otherwise the change is refused.
		default: {
			EClass eclass = model.eClass();
			EStructuralFeature nameAtt = eclass.getEStructuralFeature("name");
			
			if ((nameAtt == null) || !nameAtt.isChangeable() || !nameAtt.getEType().isInstance(name)) {
				throw new UnsupportedOperationException();
			}
			
			model.eSet(nameAtt, name);
		}
		}
	}
	
	/**
	 * Profile is checked before package because a UML Profile is also a Package: a Profile root
	 * yields PROFILE, a Model yields MODEL.
	 */
	protected ModelType getKindOf(EObject model) {
		return (UMLPackage.Literals.PROFILE.isInstance(model)) ? ModelType.PROFILE
		    		: (UMLPackage.Literals.PACKAGE.isInstance(model)) ? ModelType.MODEL
		    				: (DiagramsPackage.Classifiers.DIAGRAM.isInstance(model)) ? ModelType.DIAGRAM
		    						: null;
	}

	/**
	 * The first content object with a recognized kind becomes the root and later ones are ignored;
	 * null when the resource is null, not loaded or has no such object.
	 */
	private EObject findRootObject(Resource res) {
		EObject result = null;
		
		if ((res != null) && res.isLoaded()) {
			Iterator<EObject> i = res.getContents().iterator();
		 
			while (i.hasNext()) {
				EObject next = i.next();
				if (isRootObject(next)) {
					result = next;
					break;
				}
			}
		}
		
		return result;
	}

	/**
	 * Overridable hook that decides which content objects count as roots.
	 */
	protected boolean isRootObject(EObject model) {
		return getKindOf(model) != null;
	}
	
	/**
	 * Entry bound for life to the enclosing object under container feature -5; its setters store
	 * the value locally, then push real changes out to the resource, file binding and root object.
	 */
	protected class ManagedEntry extends ModelElementImpl.ReadOnlyModelElement {
		
		/**
		 * Uses the superclass form because this class's own three-argument override always throws.
		 */
		protected ManagedEntry() {
			// -5 is the opposite-feature id of the entry containment (feature 4)
			super.eBasicSetContainer(ManagedResourceImpl.this, -5, null);
		}
		
		@Override
		public NotificationChain eBasicRemoveFromContainer(NotificationChain msgs) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public NotificationChain eBasicRemoveFromContainerFeature(NotificationChain msgs) {
			throw new UnsupportedOperationException();
		}
		
		/**
		 * Accepts a first attachment, or re-attachment to the same container, and only under
		 * feature -5; anything else throws.
		 */
		@Override
		protected void eBasicSetContainer(InternalEObject newContainer, int newContainerFeatureID) {
			if ((eContainer != null) && (eContainer != newContainer)) {
				throw new UnsupportedOperationException();
			}
			if (newContainerFeatureID != -5) {
				throw new UnsupportedOperationException();
			}
			super.eBasicSetContainer(newContainer, newContainerFeatureID);
		}
		
		@Override
		public NotificationChain eBasicSetContainer(InternalEObject newContainer, int newContainerFeatureID, NotificationChain msgs) {
			// this feature is initialized and never changed
			throw new UnsupportedOperationException();
		}
		
		protected ManagedModel getOwnerElement()
		{
			if (eContainerFeatureID() != -5) return null;
			return (ManagedModel) eContainer();
		}
		
		/**
		 * Kind changes are only stored; nothing is pushed to the resource or the root object.
		 */
		@Override
		public void setModelKind(ModelType newModelKind) {
			initModelKind(newModelKind);
		}

		@Override
		public void setLocation(URI newLocation) {
			URI oldLocation = location;
			initLocation(newLocation);
	
			// On a real change, getResource may create a resource at the new location before the
			// URI is applied to it.
			if ((oldLocation != newLocation) && ((newLocation == null) || !newLocation.equals(oldLocation))) {
				ManagedResourceImpl model = ManagedResourceImpl.this;
				Resource res = model.getResource();
				
				// propagate the location change to the resource if needed
				if ((res != null) && (res.getURI() != newLocation)) {
					res.setURI(newLocation);
				}
				
				// and to the managed model
				IFile file = model.getFile();
				IFile f = findFileForUri(newLocation, model.getResourceSet(), file);
				
				// Same file: only the stamp is refreshed. A different file, possibly null, goes
				// through setFile, which reloads the content description and stamp.
				if ((f == file) || ((f != null) && f.equals(file))) {
					model.setModificationStamp(model.computeTimeStamp());
				} else {
					model.setFile(f);
				}
			}
		}
	
		@Override
		public void setName(String newName) {
			// initName runs before the write-through, so the entry keeps the new name even if
			// setNameOf throws, e.g. when renaming a diagram root.
			if ((name != newName) && ((newName == null) || !newName.equals(name))) {
				initName(newName);
				ManagedResourceImpl model = ManagedResourceImpl.this;
				EObject object = model.resolveModel();
				if (object != null) {
					model.setNameOf(object, modelKind, newName);
				}
			} else {
				initName(newName);
			}
		}
		
		@Override
		public void setUid(String newUid) {
			// Uses only a resource already held, so no resource is created here. The ID is written
			// when both a root and a resource exist, and a non-XML resource is refused; initUid
			// runs last, so the entry uid is unchanged when that throws.
			if ((uid != newUid) && ((newUid == null) || !newUid.equals(uid))) {
				ManagedResourceImpl model = ManagedResourceImpl.this;
				Resource res = model.getLoadedResource();
	
				EObject object = model.resolveModel();
				
				if ((object != null) && (res != null)) {
					if (!(res instanceof XMLResource)) {
						throw new UnsupportedOperationException();
					}
					
					XMLResource xmlRes = (XMLResource)res;
					String oldID = xmlRes.getID(object);
					
					if ((oldID != newUid) && ((oldID == null) || (newUid == null) || !oldID.equals(newUid))) {
						xmlRes.setID(object, newUid);
					}
				}
			}
			
			initUid(newUid);
		}
	}

	/**
	 * Attached to the current resource by setResource; turns resource notifications into updates
	 * of this object's model, stamp, entry location and resource binding.
	 */
	protected class ResourceSetAdapter extends AdapterImpl {

		@Override
		public void notifyChanged(Notification notification) {
			int notices = notification.getFeatureID(null);
			
			switch (notices) {
			case Resource.RESOURCE__CONTENTS:
				// Content changes made while the resource is still loading are ignored; the load
				// notification then picks the root once.
				if (getNotifierResource(notification).isLoaded()) {
					EObject root = findRootObject(getNotifierResource(notification));
					setModelValue(root);
				}
				break;
			case Resource.RESOURCE__IS_LOADED:
				// only react to the resource becoming loaded
				if (notification.getNewBooleanValue()) {
					EObject root = findRootObject(getNotifierResource(notification));
					setModelValue(root);
				}
				break;
			case Resource.RESOURCE__TIME_STAMP:
				setModificationStamp(notification.getNewLongValue());
				break;
			case Resource.RESOURCE__URI: {
				// The entry's setLocation carries the new URI on to the file binding and stamp.
				getEntry().setLocation((URI) notification.getNewValue());
				break;
			}
			case Resource.RESOURCE__RESOURCE_SET: {
				if (!notification.isTouch()) {
					ResourceSet rset = (ResourceSet) notification.getNewValue();
					ResourceSet myRSet = getResourceSet();
					
					// Removed from its set: a watcher goes onto this object's set so that a
					// resource with the same URI added later is adopted. Moved to another set:
					// that watcher is dropped and this object switches to its own set's resource
					// for the entry URI, creating one if none exists.
					if (rset == null) {
						addAdapter(myRSet);
					} else if (rset != myRSet) {
						removeAdapter(myRSet);
						Resource res = createResourceIfMissing();
						setResource(res);
					}
				}
				break;
			}
			default:
				break;
			}
			
			// When this adapter itself is removed from the resource, the resource-set watcher is
			// dropped too.
			if (notification.getEventType() == Notification.REMOVING_ADAPTER) {
				if (notification.getOldValue() == this) {
					removeAdapter(getResourceSet());
				}
			}
		}
	
		private void removeAdapter(ResourceSet rset) {
			ResourceChangeAdapter adapter = findAdapter(rset);
			
			if (adapter != null) {
				rset.eAdapters().remove(adapter);
			}
		}
	
		/**
		 * findAdapter is checked first, so each set carries at most one watcher for this object.
		 */
		private void addAdapter(ResourceSet rset) {
			ResourceChangeAdapter adapter = findAdapter(rset);
	
			if (adapter == null) {
				rset.eAdapters().add(new ResourceChangeAdapter());
			}
		}
	
		/**
		 * Matches only watchers of the enclosing object, because isAdapterForType compares against
		 * the outer instance; watchers of other managed objects on the same set are left alone.
		 */
		private ResourceChangeAdapter findAdapter(ResourceSet rset) {
			ResourceChangeAdapter result = null;
			Iterator<Adapter> i = rset.eAdapters().iterator();
	
			while (i.hasNext()) {
				Adapter next = i.next();
				if (next.isAdapterForType(ManagedResourceImpl.this)
						&& next.isAdapterForType(ResourceChangeAdapter.class)) {
					result = (ResourceChangeAdapter) next;
					break;
				}
			}
			
			return result;
		}
	
		private Resource getNotifierResource(Notification notification) {
			return (Resource) notification.getNotifier();
		}
	
		@Override
		public boolean isAdapterForType(Object type)
		{
			// Answers to both the enclosing object and this class, so lookups by either key find
			// it.
			return (type == ManagedResourceImpl.this) || (type == ResourceSetAdapter.class);
		}
		
	}

	/**
	 * Placed on a resource set after the current resource left it; waits for a resource matching
	 * it by URI to be added, then detaches itself and switches to that resource.
	 */
	protected class ResourceChangeAdapter extends AdapterImpl {

		@Override
		public boolean isAdapterForType(Object type) {
			return (type == ManagedResourceImpl.this) || (type == ResourceChangeAdapter.class);
		}

		@Override
		public void notifyChanged(Notification notification) {
			if (notification.getFeatureID(null) == ResourceSet.RESOURCE_SET__RESOURCES) {
				switch (notification.getEventType()) {
				case Notification.ADD: {
					Resource thisResource = resource;
					// Reads the outer field directly; with no current resource there is nothing to
					// compare against.
					if (thisResource == null) {
						break;
					}
					
					Resource res = (Resource) notification.getNewValue();
					
					if (isSameResource(res, thisResource)) {
						switchResource((Notifier) notification.getNotifier(), res);
					}
					break;
				}
				case Notification.ADD_MANY: {
					Resource thisResource = resource;
					if (thisResource == null) {
						break;
					}
					
					@SuppressWarnings("unchecked")
					Collection<Resource> resources = (Collection<Resource>) notification.getNewValue();
					
					// Only the first matching resource in a batch is taken.
					for (Resource res : resources) {
						if (isSameResource(res, thisResource)) {
							switchResource((Notifier) notification.getNotifier(), res);
							break;
						}
					}
					break;
				}
				default:
					break;
				}
			}
		}
		
		/**
		 * Detaches from the notifying set before setResource, so it does not react again during
		 * the switch; setResource then attaches the resource adapter to the new resource.
		 */
		private void switchResource(Notifier lastRset, Resource resource) {
			lastRset.eAdapters().remove(this);
			setResource(resource);
		}

		/**
		 * Tries identity, then URI equality, then equality after normalizing both URIs with this
		 * object's converter; e.g. two different URIs that the converter maps to the same platform
		 * resource URI match only in the last step. Without a converter only the first two tests
		 * apply.
		 */
		private boolean isSameResource(Resource res1, Resource res2)
		{
			boolean result = (res1 == res2);
			
			if (!result) {
				URI uri1 = res1.getURI();
				URI uri2 = res2.getURI();
				
				if ((uri1 == uri2) || uri1.equals(res2.getURI())) {
					result = true;
				} else {
					URIConverter conv = getURIConverter();
					
					if (conv != null) {
						uri2 = conv.normalize(uri2);
						uri1 = conv.normalize(uri1);
						
						if (uri1.equals(uri2)) {
							result = true;
						}
					}
				}
			}
			
			return result;
		}

	}

}
