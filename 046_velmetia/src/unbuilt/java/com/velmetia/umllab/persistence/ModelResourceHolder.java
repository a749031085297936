/*
 * Keeps one model entry of a ModelSet in step with an EMF resource, an optional workspace file, a
 * content description and a root object, and exposes each as a numbered feature: 0 timestamp, 1
 * model set, 2 content description, 3 children, 4 root locator, 5 resource, 6 references, 7
 * description, 8 file, 9 resource set, 10 root object. setResource moves the single
 * resourceAdapter onto the held resource, and its notifications feed URI, timestamp and root
 * object back into the holder. Root object changes rewrite the root locator's kind, name and id.
 * File changes recompute the content description and stamp. The inner LocatorAdapter is the root
 * descriptor: its setters push URI, name and id changes out to the resource, file and root object.
 * The inner ResourceAdapter watches the resource set for a resource with the same URI to reappear.
 */
package com.velmetia.umllab.persistence;

import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.diagrams.Graph;
import com.velmetia.obf.logging.StatusLogger;
import com.velmetia.umllab.managers.ManagersPackage;
import com.velmetia.umllab.managers.ModelDescriptor;
import com.velmetia.umllab.managers.ModelEntry;
import com.velmetia.umllab.managers.ModelNode;
import com.velmetia.umllab.managers.ModelSet;
import com.velmetia.umllab.managers.ModelType;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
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
 * Model entry contained in a ModelSet, backed by an EMF resource and an optional workspace file.
 */
public class ModelResourceHolder extends EObjectImpl implements ModelEntry {

    /**
     * Root descriptor of the holder: it is bound to the enclosing holder under container feature
     * -5 at construction and refuses every later removal or re-parenting, so getParentEntry always
     * has a descriptor to return.
     */
    protected class LocatorAdapter extends ModelDescriptors.ModelDescriptorImpl {

        protected LocatorAdapter() {
            // -5 is the opposite feature id of the root locator feature (4).
            super.eBasicSetContainer(ModelResourceHolder.this, -5, null);
        };

        /**
         * Both removal entry points throw, so the root locator can never be detached from its
         * holder through EMF containment.
         */
        @Override
        public NotificationChain eBasicRemoveFromContainer(NotificationChain msgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public NotificationChain eBasicRemoveFromContainerFeature(
                        NotificationChain msgs) {
            throw new UnsupportedOperationException();
        }

        /**
         * Accepts the first container assignment, made from the constructor while eContainer is
         * still null, and repeats with the same holder; a different holder or any feature id other
         * than -5 throws.
         */
        @Override
        protected void eBasicSetContainer(InternalEObject newContainer,
                        int newContainerFeatureID) {
            if (eContainer != null && eContainer != newContainer)
                throw new UnsupportedOperationException();
            if (newContainerFeatureID != -5)
                throw new UnsupportedOperationException();
            super.eBasicSetContainer(newContainer, newContainerFeatureID);
        }

        /**
         * The chain-based variant always throws, so code that re-parents through the usual EMF
         * path fails instead of moving the locator.
         */
        @Override
        public NotificationChain eBasicSetContainer(InternalEObject newContainer,
                        int newContainerFeatureID, NotificationChain msgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setKind(ModelType kind) {
            setKindField(kind);
        }

        /**
         * Propagates a new location to the holder's resource URI and workspace file, then
         * refreshes the modification stamp.
         */
        @Override
        public void setUri(URI uri) {
            URI oldLocation = location;
            setUriField(uri);
            // The old location is read before the field is overwritten, so an unchanged URI, by
            // identity or equals, stops here without touching the resource or file.
            if (oldLocation == uri || uri != null && uri.equals(oldLocation))
                return;
            // Notify location changed hooks if any.

            ModelResourceHolder context = ModelResourceHolder.this;

            // Resource uri field.
            Resource res = context.getResource();
            // getResource may create a resource from the new location when none is held. Setting a
            // different URI on the resource fires RESOURCE__URI, which ResourceSetAdapter routes
            // back into this method.
            if (res != null && res.getURI() != uri)
                res.setURI(uri);

            // Raw file field.
            IFile oldFile = context.getFile();
            // The current file is passed as the preferred context, so when a file URI maps to
            // several workspace files the one in the same project wins.
            IFile newFile = findFileByUri(uri, context.getResourceSet(), oldFile);
            // A different file goes through setFile, whose updateFileState recomputes the stamp
            // itself; when the file is unchanged, the stamp is recomputed here directly.
            if (newFile != oldFile && (newFile == null || !newFile.equals(oldFile)))
                context.setFile(newFile);
            else
                context.setModificationStamp(context.computeTimeStamp());
        }

        /**
         * An equal name is only stored again. Otherwise the new name is stored first and then
         * copied onto the resolved root object; setObjectName can throw
         * UnsupportedOperationException for diagram roots, and by then the field already holds the
         * new name.
         */
        @Override
        public void setName(String name) {
            if (this.name == name || name != null && name.equals(this.name)) {
                setNameField(name);
                return;
            }
            setNameField(name);
            // Try set root name.
            ModelResourceHolder context = ModelResourceHolder.this;
            EObject rootObject = context.resolveRootObject();
            if (rootObject == null)
                return;
            context.setObjectName(rootObject, kind, name);
        }

        /**
         * An unchanged id is only stored again. Otherwise, when both a resource and a root object
         * exist, the id is written as the root's XML id. A resource that is not an XMLResource
         * throws before the field is stored. With no root or no resource, only the field changes.
         */
        @Override
        public void setId(String id) {
            if (this.id == id || id != null && id.equals(this.id)) {
                setIdField(id);
                return;
            }
            ModelResourceHolder context = ModelResourceHolder.this;
            Resource xmiResource = context.basicGetResource();
            EObject rootObject = context.resolveRootObject();
            if (rootObject == null || xmiResource == null)
                ;
            else if (xmiResource instanceof XMLResource) {
                XMLResource res = (XMLResource) xmiResource;
                String oldId = res.getID(rootObject);
                // Skips setID when the resource already reports the same id, for example when
                // updateLocatorFromRoot copies the root's own id back in.
                if (oldId == id || oldId != null && id != null && oldId.equals(id))
                    ;
                else
                    res.setID(rootObject, id);
            } else
                throw new UnsupportedOperationException();
            setIdField(id);
        }

        /**
         * Returns the owning entry only while the locator sits under feature -5, which the
         * constructor establishes; otherwise null.
         */
        protected ModelEntry getParentHolder() {
            if (eContainerFeatureID() != -5)
                return null;
            return (ModelEntry) eContainer();
        }

    }

    /**
     * Watcher placed on a resource set while the held resource is outside it. When a resource
     * matching the held one is added, the holder switches to that instance.
     */
    protected class ResourceAdapter extends AdapterImpl {

        protected ResourceAdapter() {};

        /**
         * Matching both the holder and this class lets findResourceSetAdapter pick out the watcher
         * of this particular holder among the adapters of other holders on the same set.
         */
        public boolean isAdapterForType(Object type) {
            return type == ModelResourceHolder.this || type == ResourceAdapter.class;
        }

        @Override
        public void notifyChanged(Notification notification) {
            // Only additions to the resource set's resources list are handled; every other feature
            // and event type falls through unchanged.
            switch (notification.getFeatureID(null)) {
            case ResourceSet.RESOURCE_SET__RESOURCES:
                switch (notification.getEventType()) {

                // Nothing is watched while the holder has no resource. A single added resource is
                // compared with the held one by identity, URI and normalized URI.
                case Notification.ADD: {
                    Resource res = resource;
                    if(res == null) break;
                    Resource newResource = (Resource) notification.getNewValue();
                    if(isSameResource(newResource, res))
                        detachAndReload((Notifier) notification.getNotifier(), newResource);
                    break;
                }

                // For a batch addition, the first matching resource wins and the loop stops, so
                // the watcher is detached and the holder rebinds at most once.
                case Notification.ADD_MANY: {
                    Resource res = resource;
                    if(res == null) break;
                    for (Resource newResource : (Collection<Resource>) notification.getNewValue()) {
                        if(isSameResource(newResource, res)) {
                            detachAndReload((Notifier) notification.getNotifier(), newResource);
                            break;
                        }
                    }
                    break;
                }

                default:
                    break;
                }
                break;

            default:
                break;
            }
        }

        /**
         * Removes the watcher from the set before rebinding, so the resource list change made
         * inside setResource cannot re-enter this adapter. setResource then moves the
         * resourceAdapter onto the new resource.
         */
        private void detachAndReload(Notifier notifier, Resource newResource) {
            notifier.eAdapters().remove(this);
            setResource(newResource);
        }

        /**
         * Two resources count as the same when they are identical, have equal URIs, or have URIs
         * that the holder's URI converter normalizes to equal values. The last test only runs when
         * the holder belongs to a model set with a resource set.
         */
        private boolean isSameResource(Resource resource, Resource other) {
            if (resource == other)
                return true;
            URI resourceUri = resource.getURI();
            URI otherUri = other.getURI();
            if (resourceUri == otherUri || resourceUri.equals(other.getURI()))
                return true;
            URIConverter uriConverter = getURIConverter();
            if (uriConverter != null && uriConverter.normalize(resourceUri).equals(
                            uriConverter.normalize(otherUri)))
                return true;
            return false;
        }

    }

    /**
     * Listener attached to the held resource itself through the resourceAdapter field. It mirrors
     * the resource's set membership, URI, timestamp, load state and contents into the holder.
     */
    protected class ResourceSetAdapter extends AdapterImpl {

        protected ResourceSetAdapter() {};

        public boolean isAdapterForType(Object type) {
            return type == ModelResourceHolder.this || type == ResourceSetAdapter.class;
        }

        @Override
        public void notifyChanged(Notification notification) {
            switch (notification.getFeatureID(null)) {

            // Compares the resource's new set with the holder's managed set. Leaving every set
            // installs a watcher on the managed set, so a re-added resource with the same URI is
            // picked up. Moving to another set drops that watcher and rebinds to whatever
            // obtainResource finds or creates for the locator URI.
            case Resource.RESOURCE__RESOURCE_SET:
                if (notification.isTouch())
                    break; // No change.
                ResourceSet newValueSet = (ResourceSet) notification.getNewValue();
                ResourceSet oldResourceSet = getResourceSet();
                if (newValueSet == null)
                    addResourceSetAdapter(oldResourceSet);
                else if (newValueSet != oldResourceSet) {
                    removeResourceSetAdapter(oldResourceSet);
                    Resource newResource = obtainResource();
                    setResource(newResource);
                }
                break;

            // A URI change on the resource is copied into the root locator. LocatorAdapter.setUri
            // then finds an equal resource URI, so the change does not bounce back.
            case Resource.RESOURCE__URI:
                URI newValue = (URI) notification.getNewValue();
                getParentEntry().setUri(newValue);
                break;

            // The stamp is copied as is, including -1, unlike updateFromResource, which skips -1.
            case Resource.RESOURCE__TIME_STAMP:
                long timeStamp = notification.getNewLongValue();
                setModificationStamp(timeStamp);
                break;

            // Loading finishes by selecting the first top-level content of a known kind as root; a
            // load-state change to false leaves the root object untouched.
            case Resource.RESOURCE__IS_LOADED:
                if (notification.getNewBooleanValue()) {
                    EObject rootObject = findRootObject(getNotifiedResource(notification));
                    setRootObject(rootObject);
                };
                break;

            // Content edits before loading completes are ignored, so the root is chosen only from
            // a fully loaded resource.
            case Resource.RESOURCE__CONTENTS:
                if(!getNotifiedResource(notification).isLoaded())
                    break;
                EObject rootObject = findRootObject(getNotifiedResource(notification));
                setRootObject(rootObject);
                break;

            default:
                break;
            }
            // When this adapter is removed from the resource, any watcher of this holder on the
            // managed set goes too. getResourceSet can be null at this point if the holder has
            // left its model set.
            if (notification.getEventType() == Notification.REMOVING_ADAPTER
                            && notification.getOldValue() == this)
                removeResourceSetAdapter(getResourceSet());
        }

        /**
         * No-op when this holder has no watcher on the set.
         */
        private void removeResourceSetAdapter(ResourceSet resourceSet) {
            // Remove the resource set adapter if present.
            ResourceAdapter res = findResourceSetAdapter(resourceSet);
            if (res != null)
                resourceSet.eAdapters().remove(res);
        }

        /**
         * At most one watcher per holder and set: a second call finds the first and adds nothing.
         */
        private void addResourceSetAdapter(ResourceSet resourceSet) {
            ResourceAdapter res = findResourceSetAdapter(resourceSet);
            if (res == null)
                resourceSet.eAdapters().add(new ResourceAdapter());
        }

        /**
         * Returns the first adapter that answers for both this holder and the ResourceAdapter
         * class, or null.
         */
        private ResourceAdapter findResourceSetAdapter(ResourceSet resourceSet) {
            for (Adapter adapter : resourceSet.eAdapters()) {
                if (adapter.isAdapterForType(ModelResourceHolder.this)
                                && adapter.isAdapterForType(ResourceAdapter.class)) {
                    return (ResourceAdapter) adapter;
                }
            }
            return null;
        }

        /**
         * The notifier of every event handled here is the resource this adapter is attached to.
         */
        private Resource getNotifiedResource(Notification notification) {
            return (Resource) notification.getNotifier();
        }

    }

    /**
     * A zero stamp counts as unset in eIsSet; computeTimeStamp reports -1 when no stamp can be
     * obtained.
     */
    protected static final long DEFAULT_MODIFICATION_STAMP = 0L;

    protected long modificationStamp = DEFAULT_MODIFICATION_STAMP;

    protected static final IContentDescription DEFAULT_CONTENT_DESCRIPTION = null;

    /**
     * Feature 2; null until a file or a readable location yields a description.
     */
    protected IContentDescription contentDescription = DEFAULT_CONTENT_DESCRIPTION;

    /**
     * Child descriptors.
     */
    protected EList<ModelDescriptor> locators;

    /**
     * Default locator.
     */
    protected final LocatorAdapter locator;

    protected static final Resource DEFAULT_RESOURCE = null;

    /**
     * Feature 5; null until getResource, setResource or a resource set event supplies one.
     */
    protected Resource resource = DEFAULT_RESOURCE;

    /**
     * Feature 6, created on first access; each ModelNode links back through its feature 4.
     */
    protected EList<ModelNode> items;

    protected static final String DEFAULT_DESCRIPTION = null;

    /**
     * Feature 7, stored and notified with no further side effects.
     */
    protected String description = DEFAULT_DESCRIPTION;

    protected static final IFile DEFAULT_FILE = null;

    /**
     * Workspace file of the model, if any.
     */
    protected IFile file = DEFAULT_FILE;

    /**
     * Feature 9 is derived from the model set, so this default only serves the eIsSet comparison.
     */
    protected static final ResourceSet DEFAULT_RESOURCE_SET = null;

    /**
     * Feature 10; may hold a proxy until resolveRootObject replaces it.
     */
    protected EObject rootObject;
    
    /**
     * Holds the call stack captured at the moment this holder was constructed.
     */
    public final Throwable creationTrace = new Throwable();

    /**
     * One adapter instance for the holder's lifetime; setResource removes it from the old resource
     * and adds it to the new one.
     */
    protected final Adapter resourceAdapter;

    /**
     * The locator must exist before anything can reach getParentEntry. createResourceAdapter is an
     * overridable hook called during construction, so subclass fields are not yet initialized when
     * it runs.
     */
    protected ModelResourceHolder() {
        super();
        locator = new LocatorAdapter();
        resourceAdapter = createResourceAdapter();
    }

    protected Adapter createResourceAdapter() {
        return new ResourceSetAdapter();
    }

    @Override
    protected EClass eStaticClass() {
        return ManagersPackage.Literals.MODEL_ENTRY;
    }

    /**
     * {@inheritDoc}
     */
    public long getTimeStamp() {
        return modificationStamp;
    }

    /**
     * Notifies feature 0 on every call, even when the stamp is unchanged.
     */
    protected void setModificationStamp(long newModificationStamp) {
        long oldModificationStamp = modificationStamp;
        modificationStamp = newModificationStamp;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this,
                            Notification.SET,
                            0,
                            oldModificationStamp,
                            modificationStamp));
    }

    /**
     * {@inheritDoc}
     */
    public ModelSet getModelSet() {
        // The container counts as the model set only when the holder is contained through feature
        // 1; otherwise null.
        if (eContainerFeatureID() != 1)
            return null;
        return (ModelSet) eContainer();
    }

    /**
     * {@inheritDoc}
     */
    public ModelSet basicGetContainer() {
        if (eContainerFeatureID() != 1)
            return null;
        return (ModelSet) eInternalContainer();
    }

    /**
     * Sets the model set container.
     */
    public NotificationChain basicSetContainer(ModelSet newContainer, NotificationChain msgs) {
        // Records only this side of the containment; setModelSet and eInverseAdd handle the
        // ModelSet side.
        return eBasicSetContainer((InternalEObject) newContainer,
                        1,
                        msgs);
    }

    /**
     * {@inheritDoc}
     */
    public void setModelSet(ModelSet newContainer) {
        // Standard containment change: a real change is refused if it would make the holder
        // contain its own container, then the holder leaves its current container, is added to the
        // new set through its feature 0, and is recorded locally, with all notifications
        // dispatched together. Setting the same container only sends a touch notification.
        if (newContainer != eInternalContainer()
                        || (eContainerFeatureID() != 1 && newContainer != null)) {
            if (EcoreUtil.isAncestor(this, newContainer))
                throw new IllegalArgumentException("Recursive containment not allowed for "
                                + toString());
            NotificationChain msgs = null;
            if (eInternalContainer() != null)
                msgs = eBasicRemoveFromContainer(msgs);
            if (newContainer != null)
                msgs = ((InternalEObject) newContainer).eInverseAdd(this,
                                0,
                                ModelSet.class,
                                msgs);
            msgs = basicSetContainer(newContainer, msgs);
            if (msgs != null)
                msgs.dispatch();
        } else if (eNotificationRequired())
            eNotify(new ENotificationImpl(this,
                            Notification.SET,
                            1,
                            newContainer,
                            newContainer));
    }

    /**
     * {@inheritDoc}
     */
    public IContentDescription getContentDescription() {
        return contentDescription;
    }

    /**
     * Every new description, including null, is followed by refreshLocator, which may rewrite the
     * locator from it.
     */
    protected void setContentDescription(IContentDescription newContentDescription) {
        IContentDescription oldContentDescription = contentDescription;
        contentDescription = newContentDescription;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this,
                            Notification.SET,
                            2,
                            oldContentDescription,
                            contentDescription));
        refreshLocator();
    }

    /**
     * Fills the locator from the content description only while no loaded resource exists, since a
     * loaded resource's root object drives the locator through updateLocatorFromRoot.
     */
    protected void refreshLocator() {
        if (resource != null && resource.isLoaded())
            // Locator is up to date.
            return;
        IContentDescription contentDesc = contentDescription;
        if (contentDesc == null)
            return;
        // kindOfDescription gives null for content types outside the profile, model and diagram
        // families.
        ModelType kind = kindOfDescription(contentDesc);
        String name = readNameProperty(contentDesc);
        String description = readDescriptionProperty(contentDesc);
        locator.setKindField(kind);
        // These go through LocatorAdapter.setId and setName, so when a root object and resource
        // exist the values also reach the root's XML id and name.
        locator.setId(name);
        locator.setName(description);
    }

    /**
     * Returns the child descriptors, created lazily.
     */
    public EList<ModelDescriptor> getChildren() {
        // Feature 3, created on first access as a resolving containment list owned by this holder.
        if (locators == null) {
            locators = new EObjectContainmentEList.Resolving<ModelDescriptor>(ModelDescriptor.class,
                            this,
                            3);
        }
        return locators;
    }

    /**
     * {@inheritDoc}
     */
    public ModelDescriptor getParentEntry() {
        // Always the same final locator instance, never null.
        return locator;
    }

    /**
     * Accepts only the holder's own locator; eInverseRemove for feature 4 passes null and
     * therefore throws, keeping the root locator attached.
     */
    public NotificationChain basicRemoveRootLocator(ModelDescriptor newLocator,
                    NotificationChain msgs) {
        if (newLocator != locator)
            throw new UnsupportedOperationException();
        return msgs;
    }

    /**
     * Obtain an existing resource or create one. Also ensure adapted to resource notifications.
     */
    public Resource getResource() {
        // Lazily binds a resource found or created from the locator URI. When the holder has no
        // location or no resource set, obtainResource yields null and null is returned.
        Resource resource = basicGetResource();
        if (resource == null) {
            resource = obtainResource();
            // Ensure managed for resource set changes.
            setResource(resource);
        }
        return resource;
    }

    protected Resource basicGetResource() {
        return resource;
    }

    /**
     * Sets the resource field and notifies.
     */
    protected void setResourceField(Resource newResource) {
        // Notifies feature 5 on every call, with no adapter moves or refresh.
        Resource oldResource = resource;
        resource = newResource;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this,
                            Notification.SET,
                            5,
                            oldResource,
                            resource));
    }

    /**
     * {@inheritDoc}
     */
    public void setResource(Resource newResource) {
        // Binds a new resource to the managed set. Example: the managed set S holds nothing at URI
        // U and the new resource R is in no set, so R is added to S. If R belongs to another set,
        // or S already holds a different resource at U, IllegalArgumentException is thrown before
        // any field changes.
        if(resource != newResource) {
            // Ensure same resource set
            if(newResource != null) {
                final ResourceSet resourceSet = getResourceSet();
                if(resourceSet != null) {
                    final ResourceSet newRSet = newResource.getResourceSet();
                    if (newRSet != resourceSet) {
                        // Resources must be organized in the managed resource set.
                        // Try resolve resource by uri in resource set, then add if not exist.
                        final Resource oldResource = resourceSet.getResource(newResource.getURI(),
                                        false);
                        if (oldResource == null && newRSet == null) {
                            resourceSet.getResources().add(newResource);
                        } else if (oldResource != newResource) {
                            throw new IllegalArgumentException();
                        }
                    }
                }
            }
            // The adapter leaves the old resource before the field changes and joins the new one
            // after, so at most one resource reports to this holder.
            if(resource != null)
                resource.eAdapters().remove(resourceAdapter);
            setResourceField(newResource);
            if(newResource != null)
                newResource.eAdapters().add(resourceAdapter);
            // Refresh location and root object from the resource.
            updateFromResource();
        } else
            setResourceField(newResource);
    }

    /**
     * Copies the resource URI into the locator, and for a loaded resource also the timestamp and
     * the first root of a known kind. A stamp of -1 is skipped, keeping the previous one. With no
     * resource, a non-proxy root is cleared while a proxy root is kept.
     */
    protected void updateFromResource() {
        if (resource != null) {
            URI uri = resource.getURI();
            locator.setUri(uri);
            if (resource.isLoaded()) {
                long modificationStamp = resource.getTimeStamp();
                if (modificationStamp != -1L)
                    setModificationStamp(modificationStamp);
                EObject rootO = findRootObject(resource);
                setRootObject(rootO);
            }
        } else if (rootObject != null && !rootObject.eIsProxy()) {
            setRootObject(null);
        }
    }

    /**
     * Feature 6; adding a node here also sets the node's feature 4 to this holder, and the
     * reverse.
     */
    public EList<ModelNode> getReferences() {
        if (items == null) {
            items = new EObjectWithInverseResolvingEList<ModelNode>(ModelNode.class,
                            this,
                            6,
                            4);
        }
        return items;
    }

    /**
     * {@inheritDoc}
     */
    public String getDescription() {
        return description;
    }

    /**
     * {@inheritDoc}
     */
    public void setDescription(String newDescription) {
        String oldDescription = description;
        description = newDescription;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this,
                            Notification.SET,
                            7,
                            oldDescription,
                            description));
    }

    /**
     * {@inheritDoc}
     */
    public IFile getFile() {
        return file;
    }

    /**
     * {@inheritDoc}
     */
    public void setFile(IFile newFile) {
        // Only a different file triggers updateFileState; setting the same file just repeats the
        // notification.
        if(file != newFile) {
            setFileField(newFile);
            updateFileState();
        } else
            setFileField(newFile);
    }

    /**
     * Aligns the locator with the file, then recomputes the description and stamp. Example: file
     * /proj/a.uml while the locator URI resolves elsewhere, so the locator gets
     * platform:/resource/proj/a.uml. setUri then resolves that URI back to the same file and only
     * refreshes the stamp.
     */
    protected void updateFileState() {
        final IFile curFile = file;
        if(curFile != null && !curFile.equals(findFile()))
            locator.setUri(URI.createPlatformResourceURI(curFile.getFullPath().toString(), true));
        try {
            setContentDescription(computeContentDescription());
        } catch (CoreException e) {
            // CoreException from reading the file's description is rethrown unchecked, so callers
            // such as setFile and unload see a RuntimeException.
            throw new RuntimeException(e);
        }
        // Reads as (file and no resource) or (resource not yet loaded); a loaded resource keeps
        // the stamp it reported.
        if(curFile != null && resource == null || resource != null && !resource.isLoaded())
            // Reset modification stamp.
            this.setModificationStamp(computeTimeStamp());
    }

    /**
     * Sets the file field and notifies.
     */
    protected void setFileField(IFile newFile) {
        IFile oldFile = file;
        file = newFile;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this,
                            Notification.SET,
                            8,
                            oldFile,
                            file));
    }

    /**
     * {@inheritDoc}
     */
    public ResourceSet getResourceSet() {
        // Derived feature 9: null whenever the holder is outside a model set.
        ModelSet set = getModelSet();
        return set != null ? set.getResourceSet() : null;
    }

    /**
     * Returns the root object, loading the resource and resolving the object if needed.
     */
    public EObject getRootObject() {
        // Loads the resource if needed, which can throw a RuntimeException wrapping an
        // IOException, then picks a root if none is held and resolves any proxy. With no
        // obtainable resource, the result is null.
        loadResource();
        if (rootObject == null) {
            EObject rootO = findRootObject(getResource());
            setRootObject(rootO);
        }
        return resolveRootObject();
    }

    protected void loadResource() {
        Resource res = getResource();
        // Assure loaded.
        if (res != null && !res.isLoaded()) {
            try {
                res.load(null);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Resolves a proxy root against this holder and stores the result. A RESOLVE notification on
     * feature 10 is sent only when resolution produced a different object.
     */
    protected EObject resolveRootObject() {
        EObject rootO = rootObject;
        if (rootO != null && rootO.eIsProxy()) {
            InternalEObject oldProxyO = (InternalEObject) rootO;
            rootO = eResolveProxy(oldProxyO);
            rootObject = rootO;
            if (rootObject != oldProxyO && eNotificationRequired())
                eNotify(new ENotificationImpl(this,
                                Notification.RESOLVE,
                                10,
                                oldProxyO,
                                rootObject));
        }
        return rootObject;
    }

    public EObject basicGetRootObject() {
        return rootObject;
    }

    /**
     * Notifies feature 10 on every call, but refreshes the locator only when the root actually
     * changes: from the root when there is one, otherwise from the content description.
     */
    protected void setRootObject(EObject newProxyO) {
        EObject oldRootO = rootObject;
        rootObject = newProxyO;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this,
                            Notification.SET,
                            10,
                            oldRootO,
                            rootObject));
        if (oldRootO == newProxyO)
            return;
        // Ensure content description, object name
        if (newProxyO != null)
            updateLocatorFromRoot();
        else
            refreshLocator();
    }

    /**
     * getRootObject resolves any proxy first. The name is stored with setNameField rather than
     * setName, so the root is not renamed with its own name. setId compares against the resource's
     * current id and skips the write when unchanged.
     */
    protected void updateLocatorFromRoot() {
        EObject rootObject = getRootObject();
        ModelType kind = kindOfObject(rootObject);
        String name = getObjectName(rootObject, kind);
        String id = getXmlId(rootObject);
        locator.setKindField(kind);
        locator.setNameField(name);
        locator.setId(id);
    }

    /**
     * Refreshes file-derived state and makes sure a resource exists; nothing here unloads the
     * resource. Without a file, a file found from the locator URI is adopted, else only the
     * content description is recomputed, with read failures logged rather than thrown.
     */
    public void unload() {
        if (file == null) {
            IFile file = findFile();
            if (file != null) {
                setFile(file);
            } else
                try {
                    this.setContentDescription(computeContentDescription());
                } catch (CoreException e) {
                    StatusLogger.getInstance()
                                    .logError("Failed reading content description", e);
                }
        } else
            updateFileState();
        // Force resource creation.
        if (resource == null)
            getResource();
    }

    /**
     * Moves the root locator to the front of the children when it is among them; otherwise appends
     * what locator.getParent() returns. Nothing is written to storage here.
     */
    public void save() {
        EList<ModelDescriptor> locators = getChildren();
        int oldIndex = lastIndexOf(locator);
        if (oldIndex != -1)
            locators.move(0, oldIndex);
        else
            locators.add(locator.getParent());
    }

    /**
     * Returns 0 for the root locator, otherwise the child index plus one, or -1 if not found.
     */
    public int indexOf(ModelDescriptor descriptor) {
        // Example: children [a, b] and descriptor b give lastIndexOf 1, so 2 is returned; a
        // descriptor matching neither the locator nor any child gives -1.
        if (descriptor == locator || locator.isSameAs(descriptor)) {
            return 0;
        } else {
            int lastIndex = lastIndexOf(descriptor);
            return lastIndex != -1 ? lastIndex + 1 : -1;
        }
    }

    /**
     * Despite the name, scans from the start and returns the lowest index whose child is the
     * element or isSameAs it; -1 when the list was never created or nothing matches.
     */
    public int lastIndexOf(ModelDescriptor element) {
        EList<ModelDescriptor> locators = this.locators;
        if(locators == null)
            return -1;
        for (int lastIndex = 0, size = locators.size(); lastIndex < size;
                        lastIndex += 1) {
            ModelDescriptor locator = locators.get(lastIndex);
            if (locator == element || locator.isSameAs(element))
                return lastIndex;
        }
        return -1;
    }

    /**
     * Returns the stored descriptor at the computed position, which may be a different instance
     * matched through isSameAs. Example: index 2 maps to getChildren().get(1).
     */
    public ModelDescriptor getChild(ModelDescriptor descriptor) {
        if (descriptor == null)
            return null;
        int index = indexOf(descriptor);
        switch (index) {
            case -1:
                return null;
            case 0:
                return getParentEntry();
            default:
                return getChildren().get(index - 1);
        }
    }

    /**
     * Feature 1 leaves any current container before recording the new model set; feature 6 adds
     * the node without sending its inverse back again.
     */
    public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID,
                    NotificationChain msgs) {
        switch (featureID) {
            case 1:
                if (eInternalContainer() != null)
                    msgs = eBasicRemoveFromContainer(msgs);
                return basicSetContainer((ModelSet) otherEnd, msgs);
            case 6:
                return ((InternalEList<InternalEObject>) (InternalEList<?>) getReferences())
                                .basicAdd(otherEnd, msgs);
        }
        return super.eInverseAdd(otherEnd, featureID, msgs);
    }

    /**
     * Feature 4 throws through basicRemoveRootLocator. Features 3 and 6 remove the element from
     * their lists without further inverse calls.
     */
    public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID,
                    NotificationChain msgs) {
        switch (featureID) {
            case 1:
                return basicSetContainer((ModelSet) null, msgs);
            case 4:
                return basicRemoveRootLocator(null, msgs);
            case 3:
                return ((InternalEList<?>) getChildren()).basicRemove(otherEnd, msgs);
            case 6:
                return ((InternalEList<?>) getReferences()).basicRemove(otherEnd, msgs);
        }
        return super.eInverseRemove(otherEnd, featureID, msgs);
    }

    /**
     * While inside a model set, the set removes the holder from its feature 0 list.
     */
    public NotificationChain eBasicRemoveFromContainerFeature(NotificationChain msgs) {
        switch (eContainerFeatureID()) {
            case 1:
                return eInternalContainer().eInverseRemove(this,
                                0,
                                ModelSet.class,
                                msgs);
        }
        return super.eBasicRemoveFromContainerFeature(msgs);
    }

    /**
     * Reading features 5 and 10 can create the resource, and for 10 with resolve also load it, so
     * reflective reads may have side effects.
     */
    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        switch (featureID) {
            case 0:
                return getTimeStamp();
            case 1:
                if (resolve) return getModelSet();
                return basicGetContainer();
            case 2:
                return getContentDescription();
            case 3:
                return getChildren();
            case 4:
                return getParentEntry();
            case 5:
                return getResource();
            case 6:
                return getReferences();
            case 7:
                return getDescription();
            case 8:
                return getFile();
            case 9:
                return getResourceSet();
            case 10:
                if (resolve) return getRootObject();
                return basicGetRootObject();
        }
        return super.eGet(featureID, resolve, coreType);
    }

    /**
     * Features 3 and 6 are replaced wholesale, by clearing and then adding. The read-only ids 0,
     * 2, 4, 9 and 10 fall through to the superclass.
     */
    public void eSet(int featureID, Object newValue) {
        switch (featureID) {
            case 1:
                setModelSet((ModelSet) newValue);
                return;
            case 3:
                getChildren().clear();
                getChildren().addAll((Collection<? extends ModelDescriptor>) newValue);
                return;
            case 5:
                setResource((Resource) newValue);
                return;
            case 6:
                getReferences().clear();
                getReferences().addAll((Collection<? extends ModelNode>) newValue);
                return;
            case 7:
                setDescription((String) newValue);
                return;
            case 8:
                setFile((IFile) newValue);
                return;
        }
        super.eSet(featureID, newValue);
    }

    public void eUnset(int featureID) {
        switch (featureID) {
            case 1:
                setModelSet((ModelSet) null);
                return;
            case 3:
                getChildren().clear();
                return;
            case 5:
                setResource(DEFAULT_RESOURCE);
                return;
            case 6:
                getReferences().clear();
                return;
            case 7:
                setDescription(DEFAULT_DESCRIPTION);
                return;
            case 8:
                setFile(DEFAULT_FILE);
                return;
        }
        super.eUnset(featureID);
    }

    /**
     * Feature 4 is always set because the locator is final and non-null; feature 0 counts as set
     * whenever the stamp is not zero, including -1.
     */
    public boolean eIsSet(int featureID) {
        switch (featureID) {
            case 0:
                return modificationStamp != DEFAULT_MODIFICATION_STAMP;
            case 1:
                return basicGetContainer() != null;
            case 2:
                return DEFAULT_CONTENT_DESCRIPTION == null ? contentDescription != null
                                : !DEFAULT_CONTENT_DESCRIPTION.equals(contentDescription);
            case 3:
                return locators != null && !locators.isEmpty();
            case 4:
                return getParentEntry() != null;
            case 5:
                return DEFAULT_RESOURCE == null ? resource != null
                                : !DEFAULT_RESOURCE.equals(resource);
            case 6:
                return items != null && !items.isEmpty();
            case 7:
                return DEFAULT_DESCRIPTION == null ? description != null
                                : !DEFAULT_DESCRIPTION.equals(description);
            case 8:
                return DEFAULT_FILE == null ? file != null : !DEFAULT_FILE.equals(file);
            case 9:
                return DEFAULT_RESOURCE_SET == null ? getResourceSet() != null
                                : !DEFAULT_RESOURCE_SET.equals(getResourceSet());
            case 10:
                return rootObject != null;
        }
        return super.eIsSet(featureID);
    }

    /**
     * Proxies print only the superclass text; otherwise the stored fields are appended, not the
     * locator, children or root object.
     */
    public String toString() {
        if (eIsProxy())
            return super.toString();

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

    /*
     * Helper for resource entry
     */

    /*
     * Impl of resource current timeStamp, if supported. -1 if unsupported.
     */
    private static final Map<?, ?> TIMESTAMP_OPTIONS = Collections.singletonMap(URIConverter.OPTION_REQUESTED_ATTRIBUTES,
                    Collections.singleton(URIConverter.ATTRIBUTE_TIME_STAMP));

    /**
     * Prefers the workspace file's local stamp. Otherwise the converter is asked for the time
     * stamp attribute of the locator URI, and -1 is returned when there is no converter, no
     * location or no value.
     */
    protected long computeTimeStamp() {
        IFile file = this.file;
        if (file != null)
            return file.getLocalTimeStamp();
        // Request timestamp attribute.
        URIConverter uriConverter = getURIConverter();
        URI location = locator.getLocation();
        if (uriConverter != null && location != null) {
            Object timestamp =
                            uriConverter.getAttributes(location, TIMESTAMP_OPTIONS).get(URIConverter.ATTRIBUTE_TIME_STAMP);
            return timestamp != null ? (Long) timestamp : -1L;
        }
        return -1L;
    }

    protected URIConverter getURIConverter() {
        ResourceSet parent = getResourceSet();
        return parent != null ? parent.getURIConverter() : null;
    }

    /**
     * Without a file, the locator URI is read twice: one stream determines the content type from
     * content and last segment, then a fresh stream is described, since the first has been
     * consumed. IOException is logged and null returned; CoreException from the file path
     * propagates.
     */
    protected IContentDescription computeContentDescription() throws CoreException {
        IFile file = this.getFile();
        if (file != null)
            return file.getContentDescription();
        // extract from uri.
        URIConverter uriConverter = getURIConverter();
        // Guards the call made by setContentDescription before the locator exists.
        URI location = locator != null ? locator.getLocation() : null;
        if (uriConverter != null && location != null) {
            // Reads info from inputstream.
            InputStream is;
            try {
                is = uriConverter.createInputStream(location);
                IContentType contentType;
                try {
                    contentType =
                                Platform.getContentTypeManager()
                                                .findContentTypeFor(is, getLastSegment(location));
                } finally {
                    is.close();
                }
                if (contentType == null)
                    return null;
                // Reopen input stream.
                is = uriConverter.createInputStream(location);
                try {
                    return contentType.getDescriptionFor(is,
                                IContentDescription.ALL);
                } finally {
                    is.close();
                }
            } catch (IOException e) {
                StatusLogger.getInstance().logError(e.getLocalizedMessage(), e);
            }
        }
        return null;
    }

    /**
     * Returns or create a resource following the locator value.
     */
    protected Resource obtainResource() {
        // An existing resource for the locator URI is reused. Otherwise one is created in the
        // managed set, with the value ModelType.getNamespace gives for the locator's kind as
        // content type. Null when the location or the set is missing.
        Resource res = findExistingResource();
        if(res == null) {
            // Try obtain from locator uri if resource is not set.
            ModelDescriptor locator = getParentEntry();
            URI location = locator != null ? locator.getLocation() : null;
            ResourceSet resourceSet = getResourceSet();
            if (location != null && resourceSet != null)
                res = resourceSet.createResource(location, ModelType.getNamespace(locator.getKind()));
        }
        return res;
    }

    /**
     * Returns an existing resource but does not create. Null is returned if not exist.
     */
    protected Resource findExistingResource() {
        // Try obtain from locator uri if resource is not set.
        ModelDescriptor locator = getParentEntry();
        // Passing false only looks up a resource already in the set, without loading it.
        URI location = locator != null ? locator.getLocation() : null;
        ResourceSet resourceSet = getResourceSet();
        Resource res = null;
        if (location != null && resourceSet != null)
            res = resourceSet.getResource(location, false);
        return res;
    }

    /**
     * Uses the current file as the preferred project context for the locator URI.
     */
    protected IFile findFile() {
        return findFileByUri(locator.getLocation(), getResourceSet(), getFile());
    }

    /**
     * Holders use their own lookup; other entries are resolved from their root descriptor, and
     * entries without one give null.
     */
    protected static IFile findFileOf(ModelEntry context) {
        if (context instanceof ModelResourceHolder)
            return ((ModelResourceHolder) context).findFile();
        ModelDescriptor locator = context.getParentEntry();
        return locator != null ?
                        findFileByUri(locator.getLocation(),
                                        context.getResourceSet(),
                                        context.getFile()) : null;
    }

    /**
     * Platform resource URIs map directly to a workspace file handle. File URIs are matched
     * against workspace locations: the first existing file in the preferred project wins, else the
     * first existing one found. Example: matches in projects P and Q with context in Q give Q's
     * file. With no match, a differently normalized URI is tried recursively.
     */
    protected static IFile findFileByUri(final URI javaUri, ResourceSet resourceSet,
                    IResource preferedContext) {
        IFile result = null;
        if (javaUri == null)
            return null;
        if (javaUri.isPlatformResource()) {
            Path currentPath = new Path(javaUri.toPlatformString(true));
            IFile tmpResult =
                            ResourcesPlugin.getWorkspace().getRoot().getFile(currentPath);
            if (tmpResult != null)
                result = tmpResult;
        } else if (javaUri.isFile()) {
            // A URI that Java cannot parse is ignored and falls through to the normalized retry
            // below.
            try {
                IFile tmpResult = null;
                IFile[] files =
                                ResourcesPlugin.getWorkspace()
                                                .getRoot()
                                                .findFilesForLocationURI(new java.net.URI(
                                                                javaUri.toString()),
                                                                IContainer.INCLUDE_HIDDEN);

                for (IFile file : files) {
                    if (file != null && file.exists()) {
                        // Prefer a file of the same project, else take the first one found.
                        if (preferedContext == null
                                        || preferedContext.getProject() == file.getProject()) {
                            tmpResult = file;
                            break;
                        }
                        if (tmpResult == null)
                            tmpResult = file;
                    }
                }
                if (tmpResult != null)
                    result = tmpResult;
            } catch (URISyntaxException e) {
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // A resource set without a converter, or a URI that normalizes to itself, ends the search
        // with null.
        if(result == null) {
            URIConverter uriConverter = resourceSet != null ? resourceSet.getURIConverter() : null;
            if(uriConverter != null) {
                final URI normalizeOf = uriConverter.normalize(javaUri);
                if(normalizeOf != javaUri && !normalizeOf.equals(javaUri))
                    // try again normalized
                    result = findFileByUri(normalizeOf, resourceSet, preferedContext);
            }
        }
        return result;
    }

    private String getLastSegment(URI uri) {
        return uri.lastSegment();
    }

    /**
     * Null when there is no root, no resource, or a resource that is not an XMLResource.
     */
    protected String getXmlId(EObject rootObject) {
        if (rootObject != null) {
            Resource resource = rootObject.eResource();
            if (resource instanceof XMLResource) {
                return ((XMLResource) resource).getID(rootObject);
            }
        }
        return null;
    }

    /**
     * Reads the property stored under DescriptionKeys.ID_PROPERTY and casts it to String; null
     * when the describer did not set it.
     */
    protected String readNameProperty(IContentDescription contentDescription) {
        return (String) contentDescription.getProperty(DescriptionKeys.ID_PROPERTY);
    }

    /**
     * Reads the property stored under DescriptionKeys.NAME_PROPERTY and casts it to String; null
     * when it is absent.
     */
    protected String readDescriptionProperty(IContentDescription contentDescription) {
        return (String) contentDescription.getProperty(DescriptionKeys.NAME_PROPERTY);
    }

    /**
     * Finds suitable model kind given a description.
     */
    protected ModelType kindOfDescription(IContentDescription descrription) {
        IContentType contentType = descrription.getContentType();
        if (contentType.isKindOf(ContentTypeIds.getProfileContentType())
                        || contentType.isKindOf(ContentTypeIds.getAlternateProfileContentType()))
            return ModelType.PROFILE;
        else if (contentType.isKindOf(ContentTypeIds.getModelContentType())
                        || contentType.isKindOf(ContentTypeIds.getAlternateModelContentType()))
            return ModelType.MODEL;
        else if (contentType.isKindOf(ContentTypeIds.getDiagramContentType()))
            return ModelType.DIAGRAM;
        else
            return null;
    }

    /**
     * Returns the name of the root object for the given kind.
     */
    protected String getObjectName(EObject rootObject, ModelType kind) {
        switch (kind) {
            case MODEL:
            case PROFILE:
                return ((org.eclipse.uml2.uml.Package) rootObject).getName();
            case ECORE:
                return ((EPackage) rootObject).getName();
            case DIAGRAM:
                return ((Graph) rootObject).getName();
            default:
                return null;
        }
    }

    /**
     * Determines the model kind of a root object.
     */
    protected ModelType kindOfObject(EObject rootObject) {
        if (UMLPackage.Literals.PROFILE.isInstance(rootObject))
            return ModelType.PROFILE;
        else if (UMLPackage.Literals.PACKAGE.isInstance(rootObject))
            return ModelType.MODEL;
        else if (DiagramsPackage.Literals.GRAPH.isInstance(rootObject))
            return ModelType.DIAGRAM;
        else
            return null;
    }

    /**
     * Returns the first top-level content of a known kind; unloaded or missing resources give null
     * without triggering a load.
     */
    private EObject findRootObject(Resource res) {
        // Obtain root object from resource.
        if (res == null || !res.isLoaded())
            return null;
        for (EObject content : res.getContents()) {
            if (isRootCandidate(content))
                return content;
        }
        return null;
    }

    /**
     * Roots are limited to the kinds kindOfObject recognizes: UML profiles, UML packages and
     * diagram graphs.
     */
    protected boolean isRootCandidate(EObject rootObject) {
        // Accept roots of a known kind.
        if (kindOfObject(rootObject) != null)
            return true;
        else
            return false;
    }

    /**
     * May throw an UnsupportedOperationException if renaming the root is not supported.
     */
    protected void setObjectName(EObject rootObject, ModelType kind, String name) {
        String oldName = getObjectName(rootObject, kind);
        if (oldName == name || (oldName != null && name != null && oldName.equals(name)))
            return;
        switch (kind) {
            case MODEL:
            case PROFILE:
                ((NamedElement) rootObject).setName(name);
                return;
            case ECORE:
                ((ENamedElement) rootObject).setName(name);
                return;
            case DIAGRAM:
                throw new UnsupportedOperationException();
            default: {
                EStructuralFeature descriptorFeature =
                                rootObject.eClass().getEStructuralFeature("name");
                if (descriptorFeature != null && descriptorFeature.isChangeable()
                                && descriptorFeature.getEType().isInstance(name))
                    rootObject.eSet(descriptorFeature, name);
                else
                    throw new UnsupportedOperationException();
                return;
            }
        }
    }
}
