/*
 * Creates and caches one PackageAdapter per EPackage and carries the optional ResourceSet those
 * adapters watch. Both adapt overrides run through adaptObject, adaptNotifier and adaptPackage,
 * and each of these returns null for a target of the wrong kind. adaptPackage accepts only types
 * that resolveKey maps to this factory, then calls the inherited adapt with the factory itself as
 * key. An existing adapter is found because PackageAdapter.isAdapterForType accepts this factory;
 * otherwise adaptNew builds one through createAdapter and createPackageAdapter.
 */
package com.velmetia.obf.ecore;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * {@link AdapterFactory} class for {@link PackageAdapter} instances for adapted
 *          {@link EPackage EPackages}.
 */
public class PackageAdapterFactory extends AdapterFactoryImpl {

    /**
     * Null when built with the no-argument constructor; PackageAdapter then skips its resource-set
     * tracking.
     */
    private final ResourceSet resourceSet;

    /**
     * Constructor of PackageAdapterFactory.
     * 
     * @param resourceSet
     */
    public PackageAdapterFactory(final ResourceSet resourceSet) {
        this.resourceSet = resourceSet;
    }

    /**
     * Constructor of PackageAdapterFactory.
     */
    public PackageAdapterFactory() {
        this.resourceSet = null;
    }

    @Override
    public boolean isFactoryForType(final Object type) {
        if (type == PackageAdapter.class) {
            return true;
        }
        return false;
    }

    public PackageAdapter adaptObject(final Object target, final Object type) {
        // Adapt EPackages only
        if (target instanceof EObject) {
            return adaptNotifier((EObject) target, type);
        }
        return null;
    }

    public PackageAdapter adaptNotifier(final Notifier target, final Object type) {
        if (target instanceof EPackage) {
            return adaptPackage((EPackage) target, type);
        }
        return null;
    }

    public PackageAdapter adaptPackage(final EPackage target, final Object type) {
        // Check that this factory is being used
        if (resolveKey(type) == this) {
            return (PackageAdapter) super.adapt(target, this);
        }
        return null;
    }

    protected Object resolveKey(final Object key) {
        // null, this factory and PackageAdapter.class all become this factory, while any other key
        // is returned unchanged and makes adaptPackage and adaptNew return null. For example,
        // adapt(pkg, PackageAdapter.class) yields an adapter, but adapt(pkg, "x") yields null.
        if ((key == null) || (key == this) || (key == PackageAdapter.class)) {
            return this;
        }
        return key;
    }

    @Override
    public Adapter adaptNew(final Notifier notifier, final Object key) {
        // Don't allow a general adaptation key
        if (resolveKey(key) == this) {
            return super.adaptNew(notifier, this);
        }
        return null;
    }

    /**
     * Method createPackageAdapter.
     * 
     * @param target
     * @return
     */
    protected PackageAdapter createPackageAdapter(final Notifier target) {
        // adaptNew is public, so a notifier that is not an EPackage can reach this cast and fail
        // with ClassCastException.
        return new PackageAdapter((EPackage) target, this);
    }

    /**
     * Method getResourceSet.
     * 
     * @return
     */
    public ResourceSet getResourceSet() {
        return this.resourceSet;
    }

    /**
     * Method createAdapter.
     * 
     * @param target
     * @return
     */
    @Override
    protected Adapter createAdapter(final Notifier target) {
        return createPackageAdapter(target);
    }

    @Override
    public Adapter adapt(final Notifier target, final Object type) {
        return adaptNotifier(target, type);
    }

    @Override
    public Object adapt(final Object target, final Object type) {
        return adaptObject(target, type);
    }
}
