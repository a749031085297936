/*
 * Tracks one EPackage for a PackageAdapterFactory and follows it when it becomes a proxy and is
 * loaded again. The adapter sits in the package's adapters next to a ProxyUnsetAdapter. When that
 * helper is removed from a package that is now a proxy, a ResourceProxyAdapter goes on the
 * package's former resource; once that resource reports it is loaded, the package with the same
 * namespace URI is found there and reattached. A ResourceSetAdapter gives resources later added to
 * the factory's set the same treatment. Each package switch raises changeCount, which makes older
 * helpers remove themselves, and notifies this object's own listeners.
 */
package com.velmetia.emf;

import java.util.Collection;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.notify.impl.NotificationImpl;
import org.eclipse.emf.common.notify.impl.NotifierImpl;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class PackageAdapter extends NotifierImpl implements Adapter {
    /**
     * Feature IDs reported by this adapter's own notifications: reattach announces
     * FEATURE_RESOURCE and each package switch announces FEATURE_PACKAGE, both carrying the old
     * and new package.
     */
    public static final int FEATURE_RESOURCE = 0;
    public static final int FEATURE_PACKAGE = 1;
    /**
     * Generation counter raised on each actual package switch and on each reattach; a helper whose
     * snapshot differs from it is stale and removes itself on its next notification.
     */
    private int changeCount = 0;
    private EPackage adaptedPackage;
    private Notifier target;
    private final PackageAdapterFactory factory;
    /**
     * Fixed at construction from the first package and never updated, so resolvePackage keeps
     * matching this namespace URI even after setPackage.
     */
    private final String nsUri;

    /**
     * Creates a new {@code PackageAdapter} for the specified package and adapter factory.
     * 
     * @param adaptedPackage
     *            the adapted package
     * @param factory
     *            the adapter factory
     */
    public PackageAdapter(EPackage adaptedPackage, PackageAdapterFactory factory) {
        super();
        this.factory = factory;
        nsUri = adaptedPackage.getNsURI();
        setPackage(adaptedPackage);
    }

    public String getNsUri() {
        return nsUri;
    }

    /** {@inheritDoc} */
    public Notifier getTarget() {
        return target;
    }

    /** {@inheritDoc} */
    public void setTarget(Notifier newTarget) {
        this.target = newTarget;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isAdapterForType(Object type) {
        // True for the owning factory or any PackageAdapterFactory over the same resource set, two
        // null sets included, so a by-type search of the package's adapters finds this one for any
        // such factory.
        if (type == factory || (type instanceof PackageAdapterFactory)
                && ((PackageAdapterFactory) type).getResourceSet() == factory.getResourceSet()) {
            return true;
        }
        return false;
    }

    /**
     * The default implementation does nothing, but may be overridden as appropriate.
     */
    public void notifyChanged(Notification notification) {
    }

    public EPackage getPackage() {
        return adaptedPackage;
    }

    public void setPackage(EPackage newPackage) {
        // Notifications are built and dispatched only while this notifier has listeners; with
        // none, the package is still switched, silently.
        final NotificationChain chain = updatePackage(newPackage, null);
        if (chain != null) {
            if (eNotificationRequired()) {
                chain.dispatch();
            }
        }
    }

    private NotificationChain updatePackage(EPackage newPackage, NotificationChain chain) {
        if (adaptedPackage != newPackage) {
            changeCount++;
            EPackage oldPackage = adaptedPackage;
            // The field is cleared before the old adapters are removed: removing the
            // ProxyUnsetAdapter calls its unsetTarget, which then sees a target different from
            // adaptedPackage and does not start proxy tracking for a package that is being
            // replaced.
            adaptedPackage = null;
            if (eNotificationRequired()) {
                NotificationImpl notification = new NotificationImpl(Notification.SET, oldPackage, newPackage) {
                    @Override
                    public Object getNotifier() {
                        return PackageAdapter.this;
                    }

                    @Override
                    public int getFeatureID(Class<?> expectedClass) {
                        return FEATURE_PACKAGE;
                    }

                };
                if (chain == null) {
                    chain = notification;
                } else {
                    chain.add(notification);
                }
            }
            if (oldPackage != null) {
                oldPackage.eAdapters().remove(this);
                ProxyUnsetAdapter adapter = findPackageAdapter(oldPackage);
                if (adapter != null) {
                    oldPackage.eAdapters().remove(adapter);
                }
            }
            // Assigned before attachPackageAdapter because a new ProxyUnsetAdapter reads
            // adaptedPackage's resource in its constructor.
            adaptedPackage = newPackage;
            if (newPackage != null) {
                newPackage.eAdapters().add(this);
                attachPackageAdapter(newPackage);
            }
        }
        return chain;
    }

    void reattach(EPackage newPackage) {
        // The resource-set watcher is dropped first, and the counter increment below also makes
        // every existing resource watcher stale.
        ResourceSet rs = getResourceSet();
        if (rs != null) {
            ResourceSetAdapter rsAdapter = findResourceSetAdapter(rs);
            if (rsAdapter != null) {
                rs.eAdapters().remove(rsAdapter);
            }
        }
        changeCount++;
        // With listeners, one chain carries the FEATURE_RESOURCE notification, followed by
        // FEATURE_PACKAGE when the package really changes; reattaching to the same package still
        // counts a change and sends FEATURE_RESOURCE alone.
        if (eNotificationRequired()) {
            NotificationImpl notification = new NotificationImpl(Notification.SET, adaptedPackage, newPackage) {
                @Override
                public Object getNotifier() {
                    return PackageAdapter.this;
                }

                @Override
                public int getFeatureID(Class<?> expectedClass) {
                    return FEATURE_RESOURCE;
                }

            };
            NotificationChain chain = updatePackage(newPackage, notification);
            chain.dispatch();
        } else {
            updatePackage(newPackage, null);
        }
    }

    private ResourceSet getResourceSet() {
        return factory.getResourceSet();
    }
    
    private ProxyUnsetAdapter attachPackageAdapter(EObject eObject) {
        ProxyUnsetAdapter adapter = findPackageAdapter(eObject);
        if (adapter != null) {
            return adapter;
        }
        adapter = new ProxyUnsetAdapter();
        eObject.eAdapters().add(adapter);
        return adapter;
    }

    private ProxyUnsetAdapter findPackageAdapter(EObject eObject) {
        for (Adapter adapter : eObject.eAdapters()) {
            if (adapter.isAdapterForType(this)) {
                if (adapter instanceof PackageAdapter.ProxyUnsetAdapter) {
                    return (PackageAdapter.ProxyUnsetAdapter) adapter;
                }
            }
        }
        return null;
    }

    private ResourceProxyAdapter getOrCreateResourceAdapter(Resource resource) {
        // An existing watcher for this resource is refreshed rather than duplicated, which revives
        // a stale one not yet removed; a new one also puts a watcher on the resource set when the
        // resource belongs to the factory's set.
        ResourceProxyAdapter adapter = findResourceAdapter(resource);
        if (adapter == null) {
            adapter = new ResourceProxyAdapter();
            resource.eAdapters().add(adapter);
            ResourceSet rs = getResourceSet();
            if (rs != null && resource.getResourceSet() == rs) {
                getOrCreateResourceSetAdapter(rs);
            }
        } else {
            adapter.refreshSnapshot();
        }
        return adapter;
    }

    private ResourceProxyAdapter findResourceAdapter(Resource resource) {
        for (Adapter adapter : resource.eAdapters()) {
            if (adapter.isAdapterForType(this)) {
                if (adapter instanceof PackageAdapter.ResourceProxyAdapter) {
                    return (PackageAdapter.ResourceProxyAdapter) adapter;
                }
            }
        }
        return null;
    }

    private ResourceSetAdapter getOrCreateResourceSetAdapter(ResourceSet rs) {
        ResourceSetAdapter adapter = findResourceSetAdapter(rs);
        if (adapter == null) {
            adapter = new ResourceSetAdapter();
            rs.eAdapters().add(adapter);
        } else {
            adapter.refreshSnapshot();
        }
        return adapter;
    }

    private ResourceSetAdapter findResourceSetAdapter(ResourceSet rs) {
        for (Adapter adapter : rs.eAdapters()) {
            if (adapter.isAdapterForType(this)) {
                if (adapter instanceof PackageAdapter.ResourceSetAdapter) {
                    return (PackageAdapter.ResourceSetAdapter) adapter;
                }
            }
        }
        return null;
    }

    /**
     * Base for the resource and resource-set watchers: each copies changeCount when created or
     * refreshed, and subclasses compare it on every notification.
     */
    class ChangeTrackingAdapter extends AdapterImpl {
        protected int snapshotCount;

        ChangeTrackingAdapter() {
            snapshotCount = changeCount;
        }

        void refreshSnapshot() {
            snapshotCount = changeCount;
        }
    }

    final class ResourceProxyAdapter extends ChangeTrackingAdapter {
        ResourceProxyAdapter() {
            super();
        }

        public boolean isAdapterForType(Object type) {
            if (type == PackageAdapter.this) {
                return true;
            }
            return false;
        }

        public void notifyChanged(Notification notification) {
            // A stale watcher detaches from whatever sent the notification and ignores it.
            if (snapshotCount != changeCount) {
                Notifier notifier = (Notifier) notification.getNotifier();
                notifier.eAdapters().remove(this);
                return;
            }
            final int featureId = notification.getFeatureID(null);
            // Only the switch to loaded is acted on; unloading and other features are ignored.
            if (featureId == Resource.RESOURCE__IS_LOADED) {
                if (notification.getNewBooleanValue()) {
                    resolvePackage((Resource) notification.getNotifier());
                }
            }
        }

        private void resolvePackage(Resource resource) {
            // The watcher is single use: it detaches before searching, whether or not a package is
            // found.
            resource.eAdapters().remove(this);
            EPackage package_ = null;
            try {
                // First tries the fragment of the package's proxy URI; any runtime failure here,
                // such as a missing proxy URI, falls through to the full scan below.
                EObject object = resource.getEObject(((InternalEObject) adaptedPackage).eProxyURI().fragment());
                if (object instanceof EPackage) {
                    EPackage candidate = (EPackage) object;
                    if (nsUri.equals(candidate.getNsURI())) {
                        package_ = candidate;
                    }
                }
            } catch (RuntimeException e) {
            }
            if (package_ == null) {
                // Walks the resource's contents without resolving proxies and takes the first
                // EPackage with the recorded namespace URI.
                TreeIterator<EObject> it = EcoreUtil.getAllProperContents(resource, false);
                while (it.hasNext()) {
                    EObject object = it.next();
                    if (object instanceof EPackage) {
                        EPackage candidate = (EPackage) object;
                        if (nsUri.equals(candidate.getNsURI())) {
                            package_ = candidate;
                            break;
                        }
                    }
                }
            }
            if (package_ != null) {
                reattach(package_);
            }
        }
    }

    final class ResourceSetAdapter extends ChangeTrackingAdapter {
        ResourceSetAdapter() {
            super();
        }

        public boolean isAdapterForType(Object type) {
            if (type == PackageAdapter.this) {
                return true;
            }
            return false;
        }

        public void notifyChanged(Notification notification) {
            if (snapshotCount != changeCount) {
                Notifier notifier = (Notifier) notification.getNotifier();
                notifier.eAdapters().remove(this);
                return;
            }
            final int featureId = notification.getFeatureID(null);
            // Only additions to the set's resources list matter; removals and other features pass
            // through unhandled.
            switch (featureId) {
            case ResourceSet.RESOURCE_SET__RESOURCES:
                switch (notification.getEventType()) {
                case Notification.ADD:
                    Resource resource = (Resource) notification.getNewValue();
                    handleResourceAdded(resource);
                    break;
                case Notification.ADD_MANY:
                    @SuppressWarnings("unchecked")
                    Collection<Resource> resources = (Collection<Resource>) notification.getNewValue();
                    for (Resource r : resources) {
                        handleResourceAdded(r);
                    }
                    break;
                }
                break;
            }
        }

        private void handleResourceAdded(Resource resource) {
            if (resource.getURI() == null) {
                return;
            }
            ResourceProxyAdapter adapter = getOrCreateResourceAdapter(resource);
            // A resource that is already loaded will send no loaded notification, so it is
            // resolved at once.
            if (resource.isLoaded()) {
                adapter.resolvePackage(resource);
            }
        }
    }

    final class ProxyUnsetAdapter extends AdapterImpl {
        final Resource proxyResource;

        ProxyUnsetAdapter() {
            // The resource is captured when the helper is attached, and that is the resource
            // watched later in unsetTarget.
            proxyResource = adaptedPackage.eResource();
        }

        public boolean isAdapterForType(Object type) {
            if (type == PackageAdapter.this) {
                return true;
            }
            return false;
        }

        @Override
        public void unsetTarget(Notifier oldTarget) {
            // Proxy tracking starts only when this helper leaves the package it tracks and that
            // package has become a proxy; during a package switch adaptedPackage is null, so the
            // proxy check is never reached.
            if (oldTarget == adaptedPackage && adaptedPackage.eIsProxy()) {
                getOrCreateResourceAdapter(proxyResource);
            }
            super.unsetTarget(oldTarget);
        }
    }
}
