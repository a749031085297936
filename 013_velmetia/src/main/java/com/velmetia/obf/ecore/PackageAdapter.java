package com.velmetia.obf.ecore;

import java.util.Collection;
import java.util.Iterator;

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

/**
 * PackageAdapter is an {@link Adapter} that tracks an {@link EPackage} by its
 *          NS URI and switches to the loaded package once the tracked one
 *          has become a proxy.
 */
public class PackageAdapter extends NotifierImpl implements Adapter {

    /**
     * ZERO marks the replacement event from replacePackage; ONE marks the package change from
     * updatePackage. Both are SET events carrying the old and new package.
     */
    public static final int FEATURE_ID_ZERO = 0;

    public static final int FEATURE_ID_ONE = 1;

    /* Modification count for the adapter */
    private int modCount = 0;

    /* Tracks the currently active package */
    private EPackage currentPackage;

    /* Marks the proper target for this adapter */
    private Notifier target;

    /* Provides access to the resource set */
    private final PackageAdapterFactory factory;

    /* The final value of the proxy's NS URI */
    private final String nsURI;

    /**
     * Constructor of PackageAdapter.
     * 
     * @param entryPackage
     * @param adapterFactory
     */
    public PackageAdapter(final EPackage entryPackage, final PackageAdapterFactory adapterFactory) {
        this.factory = adapterFactory;
        // Fixed at creation; replacement packages are matched against this NS URI.
        this.nsURI = entryPackage.getNsURI();
        // Default package resolution
        setPackage(entryPackage);
    }

    /**
     * Method getNsURI.
     * 
     * @return
     */
    public String getNsURI() {
        return this.nsURI;
    }

    /**
     * Method getTarget.
     * 
     * @return
     */
    @Override
    public Notifier getTarget() {
        return this.target;
    }

    /**
     * Method setTarget.
     * 
     * @param newTarget
     */
    @Override
    public void setTarget(final Notifier newTarget) {
        this.target = newTarget;
    }

    @Override
    public boolean isAdapterForType(final Object type) {
        // For either the factory, or the owning resourceset:
        if ((type == this.factory) || ((type instanceof PackageAdapterFactory) && (((PackageAdapterFactory) type).getResourceSet() == this.factory.getResourceSet()))) {
            return true;
        }
        return false;
    }

    @Override
    public void notifyChanged(final Notification notification) {
        // Notifications from the package are ignored
    }

    /**
     * Method getPackage.
     * 
     * @return
     */
    public EPackage getPackage() {
        return this.currentPackage;
    }

    /**
     * Method setPackage.
     * 
     * @param newPackage
     */
    public void setPackage(final EPackage newPackage) {
        final NotificationChain chain = updatePackage(newPackage, null);
        // Dispatch notification, if necessary
        if ((chain != null) && eNotificationRequired()) {
            chain.dispatch();
        }
    }

    /**
     * No-op when the package is unchanged; otherwise modCount is bumped, which makes existing
     * resource and set adapters stale.
     */
    private NotificationChain updatePackage(final EPackage newPackage, NotificationChain chain) {
        // Update the current package, if necessary
        if (this.currentPackage != newPackage) {
            final EPackage oldPackage = this.currentPackage;
            // Null while the old adapters are removed, so ProxyAdapter.unsetTarget does not match
            // and starts no resource watch for a deliberate switch.
            this.currentPackage = null;
            // Track change with an increment
            this.modCount++;
            // Add a notification, if appropriate
            if (eNotificationRequired()) {
                final NotificationImpl dispatch = new NotificationImpl(Notification.SET, oldPackage, newPackage) {
                    @Override
                    public Object getNotifier() {
                        return PackageAdapter.this;
                    }

                    @Override
                    public int getFeatureID(final Class expectedClass) {
                        return FEATURE_ID_ONE;
                    }
                };
                // Coalesce with any previous dispatch
                if (chain == null) {
                    chain = dispatch;
                } else {
                    chain.add(dispatch);
                }
            }
            // Remove adapters from the old package
            if (oldPackage != null) {
                // Remove self-adapter
                oldPackage.eAdapters().remove(this);
                // Remove proxy adapter
                final ProxyAdapter proxyAdapter = findProxyAdapter(oldPackage);
                if (proxyAdapter != null) {
                    oldPackage.eAdapters().remove(proxyAdapter);
                }
            }
            // Set current package
            this.currentPackage = newPackage;
            // Configure adapters on the new package
            if (newPackage != null) {
                // Add self-adapter
                newPackage.eAdapters().add(this);
                // Activate proxy resolution
                ensureProxyAdapter(newPackage);
            }
        }
        return chain;
    }

    /**
     * Detaches the set adapter first, then sends the ZERO event chained with updatePackage's ONE
     * event in one dispatch.
     */
    void replacePackage(final EPackage newPackage) {
        // Remove the resource set adapter
        final ResourceSet resourceSet = getResourceSet();
        if (resourceSet != null) {
            final ResourceSetAdapter resourceSetAdapter = findSetAdapter(resourceSet);
            if (resourceSetAdapter != null) {
                resourceSet.eAdapters().remove(resourceSetAdapter);
            }
        }
        // Track change with an increment
        this.modCount++;
        // Handle notification
        if (eNotificationRequired()) {
            final NotificationImpl dispatch = new NotificationImpl(Notification.SET, this.currentPackage, newPackage) {
                @Override
                public Object getNotifier() {
                    return PackageAdapter.this;
                }

                @Override
                public int getFeatureID(final Class expectedClass) {
                    return FEATURE_ID_ZERO;
                }
            };
            // Dispatch together with the package update
            updatePackage(newPackage, dispatch).dispatch();
        } else {
            updatePackage(newPackage, null);
        }
    }

    private ResourceSet getResourceSet() {
        return this.factory.getResourceSet();
    }

    /**
     * Reuses any existing ProxyAdapter, so each package carries at most one for this
     * PackageAdapter.
     */
    private ProxyAdapter ensureProxyAdapter(final EObject thePackage) {
        final ProxyAdapter proxyAdapter = findProxyAdapter(thePackage);
        if (proxyAdapter != null) {
            return proxyAdapter;
        }
        final ProxyAdapter proxyAdapter1 = new ProxyAdapter();
        thePackage.eAdapters().add(proxyAdapter1);
        return proxyAdapter1;
    }

    private ProxyAdapter findProxyAdapter(final EObject thePackage) {
        final Iterator iterator = thePackage.eAdapters().iterator();
        while (iterator.hasNext()) {
            final Adapter adapter = (Adapter) iterator.next();
            // Adapters belonging to other PackageAdapters on the same object do not match.
            if (adapter.isAdapterForType(PackageAdapter.this) && (adapter instanceof ProxyAdapter)) {
                return (ProxyAdapter) adapter;
            }
        }
        return null;
    }

    /**
     * A new resource adapter also installs the set adapter when the resource is in this factory's
     * set. An existing one is refreshed to the current modCount instead of being duplicated.
     */
    private ResourceAdapter ensureResourceAdapter(final Resource proxyResource) {
        ResourceAdapter resourceAdapter = findResourceAdapter(proxyResource);
        if (resourceAdapter == null) {
            resourceAdapter = new ResourceAdapter();
            proxyResource.eAdapters().add(resourceAdapter);
            // Should be reported to the resourceset, if present
            final ResourceSet resourceSet = getResourceSet();
            if ((resourceSet != null) && (proxyResource.getResourceSet() == resourceSet)) {
                ensureSetAdapter(resourceSet);
            }
        } else {
            resourceAdapter.update();
        }
        return resourceAdapter;
    }

    private ResourceAdapter findResourceAdapter(final Resource proxyResource) {
        final Iterator iterator = proxyResource.eAdapters().iterator();
        while (iterator.hasNext()) {
            final Adapter adapter = (Adapter) iterator.next();
            if (adapter.isAdapterForType(PackageAdapter.this) && (adapter instanceof ResourceAdapter)) {
                return (ResourceAdapter) adapter;
            }
        }
        return null;
    }

    private ResourceSetAdapter ensureSetAdapter(final ResourceSet resourceSet) {
        ResourceSetAdapter resourceSetAdapter = findSetAdapter(resourceSet);
        if (resourceSetAdapter == null) {
            resourceSetAdapter = new ResourceSetAdapter();
            resourceSet.eAdapters().add(resourceSetAdapter);
        } else {
            resourceSetAdapter.update();
        }
        return resourceSetAdapter;
    }

    private ResourceSetAdapter findSetAdapter(final ResourceSet resourceSet) {
        final Iterator iterator = resourceSet.eAdapters().iterator();
        while (iterator.hasNext()) {
            final Adapter adapter = (Adapter) iterator.next();
            if (adapter.isAdapterForType(PackageAdapter.this) && (adapter instanceof ResourceSetAdapter)) {
                return (ResourceSetAdapter) adapter;
            }
        }
        return null;
    }

    // *** Internal classes
    class ModCountAdapter extends AdapterImpl {
        /**
         * Snapshot of modCount taken at creation or by update(); a mismatch means the adapter is
         * stale.
         */
        protected int expectedModCount;

        ModCountAdapter() {
            super();
            this.expectedModCount = PackageAdapter.this.modCount;
        }

        void update() {
            this.expectedModCount = PackageAdapter.this.modCount;
        }
    }

    /*
     * Adapter on the current package that remembers its resource
     */
    final class ProxyAdapter extends AdapterImpl {

        /**
         * Captured at construction, so the resource is still known after the package turns into a
         * proxy.
         */
        final Resource resource;

        /*
         * Constructor
         */
        ProxyAdapter() {
            this.resource = PackageAdapter.this.currentPackage.eResource();
        }

        /*
         * Tests if this adapter is for the specified type.
         */
        @Override
        public boolean isAdapterForType(final Object type) {
            if (type == PackageAdapter.this) {
                return true;
            }
            return false;
        }

        /*
         * Starts watching the remembered resource once the package has become a proxy
         */
        @Override
        public void unsetTarget(final Notifier oldTarget) {
            // Fires only for the tracked package once it is a proxy. Removal inside updatePackage
            // never matches, because currentPackage is null at that point.
            if ((oldTarget == PackageAdapter.this.currentPackage) && PackageAdapter.this.currentPackage.eIsProxy()) {
                PackageAdapter.this.ensureResourceAdapter(this.resource);
            }
            super.unsetTarget(oldTarget);
        }
    }

    /*
     * Adapter for the top-level package's resource
     */
    final class ResourceAdapter extends ModCountAdapter {

        /*
         * Constructor
         */
        ResourceAdapter() {
            super();
        }

        /*
         * Tests if this adapter is for the specified type.
         */
        @Override
        public boolean isAdapterForType(final Object type) {
            if (type == PackageAdapter.this) {
                return true;
            }
            return false;
        }

        /*
         * Monitor the resource content set notification
         */
        @Override
        public void notifyChanged(final Notification notification) {
            // A stale adapter removes itself from whichever notifier sent the event.
            if (this.expectedModCount != PackageAdapter.this.modCount) {
                ((Notifier) notification.getNotifier()).eAdapters().remove(this);
                return;
            }
            // Ensure an IS_LOADED notification
            if ((notification.getFeatureID(null) == Resource.RESOURCE__IS_LOADED) && notification.getNewBooleanValue()) {
                resolvePackageFrom((Resource) notification.getNotifier());
            }
        }

        private void resolvePackageFrom(final Resource resource) {
            // Detached before the search, so each resource is inspected at most once by this
            // adapter, even when nothing matches.
            resource.eAdapters().remove(this);
            EPackage resolved = null;
            try {
                // This is fast but it might not retrieve what we want
                final EObject eObject = resource.getEObject(((InternalEObject) PackageAdapter.this.currentPackage).eProxyURI().fragment());
                // A hit counts only if it is an EPackage with the tracked NS URI.
                if (eObject instanceof EPackage) {
                    final EPackage ep = (EPackage) eObject;
                    if (PackageAdapter.this.nsURI.equals(ep.getNsURI())) {
                        resolved = ep;
                    }
                }
            } catch (final RuntimeException e) {
                // Fall back to the content search below
            }
            if (resolved == null) {
                // Search the resource contents for a package with the same NS URI
                final TreeIterator contents = EcoreUtil.getAllProperContents(resource, false);
                while (contents.hasNext()) {
                    final EObject next = (EObject) contents.next();
                    if (next instanceof EPackage) {
                        final EPackage ep = (EPackage) next;
                        if (PackageAdapter.this.nsURI.equals(ep.getNsURI())) {
                            resolved = ep;
                            break;
                        }
                    }
                }
            }
            // Resolve proxy package holder
            if (resolved != null) {
                PackageAdapter.this.replacePackage(resolved);
            }
        }
    }

    /*
     * Adapter for the ResourceSet owning the top-level package's resource
     */
    final class ResourceSetAdapter extends ModCountAdapter {

        /*
         * Constructor
         */
        ResourceSetAdapter() {
            super();
        }

        /*
         * Tests if this adapter is for the specified type.
         */
        @Override
        public boolean isAdapterForType(final Object type) {
            if (type == PackageAdapter.this) {
                return true;
            }
            return false;
        }

        /*
         * Adds ResourceAdapters to resources added to the set
         */
        @Override
        public void notifyChanged(final Notification notification) {
            if (this.expectedModCount != PackageAdapter.this.modCount) {
                ((Notifier) notification.getNotifier()).eAdapters().remove(this);
                return;
            }
            // Only added resources are handled; removals and other changes are ignored.
            if (notification.getFeatureID(null) == ResourceSet.RESOURCE_SET__RESOURCES) {
                switch (notification.getEventType()) {
                case Notification.ADD:
                    handleResource((Resource) notification.getNewValue());
                    break;
                case Notification.ADD_MANY:
                    for (final Resource resource : (Collection<Resource>) notification.getNewValue()) {
                        handleResource(resource);
                    }
                    break;
                }
            }
        }

        private void handleResource(final Resource resource) {
            // This can only resolve packages that have a URI to be found
            if (resource.getURI() == null) {
                return;
            }
            final ResourceAdapter resourceAdapter = PackageAdapter.this.ensureResourceAdapter(resource);
            // An already loaded resource sends no further IS_LOADED event, so it is resolved
            // immediately.
            if (resource.isLoaded()) {
                // Introspect on the presently-loaded resource
                resourceAdapter.resolvePackageFrom(resource);
            }
        }
    }
}
