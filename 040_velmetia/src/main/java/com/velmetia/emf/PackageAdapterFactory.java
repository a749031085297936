/*
 * Finds or creates PackageAdapters for EPackages, optionally bound to one resource set that the
 * adapters watch. The adapt overloads narrow the object to an EPackage and the type to this
 * factory, then hand over to the base factory's search-or-create, whose new adapters come from
 * createAdapter; any other object or type gives null.
 */
package com.velmetia.emf;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.ResourceSet;

public class PackageAdapterFactory extends AdapterFactoryImpl {
    private final ResourceSet resourceSet;

    public PackageAdapterFactory(ResourceSet resourceSet) {
        super();
        this.resourceSet = resourceSet;
    }

    public PackageAdapterFactory() {
        this.resourceSet = null;
    }

    public boolean isFactoryForType(Object type) {
        if (type == PackageAdapter.class) {
            return true;
        }
        return false;
    }

    public PackageAdapter adaptObject(Object object, Object context) {
        if (object instanceof EObject) {
            return adaptNotifier((EObject) object, context);
        }
        return null;
    }

    public PackageAdapter adaptNotifier(Notifier notifier, Object context) {
        if (notifier instanceof EPackage) {
            return adaptPackage((EPackage) notifier, context);
        }
        return null;
    }

    public PackageAdapter adaptPackage(EPackage ep, Object context) {
        // The super call binds to the base class's Notifier overload, so it does not recurse into
        // this class's adapt overrides, and passing this as the type matches adapters whose
        // isAdapterForType accepts this factory.
        if (resolveContext(context) == this) {
            return (PackageAdapter) super.adapt(ep, this);
        }
        return null;
    }

    protected Object resolveContext(Object context) {
        // Null, this factory and PackageAdapter.class all mean this factory; any other value is
        // returned as is, which makes the callers return null.
        if (context != null && context != this && context != PackageAdapter.class) {
            return context;
        }
        return this;
    }

    /**
     * Creates a new adapter only if the given type resolves to this factory.
     * 
     * @see org.eclipse.emf.common.notify.impl.AdapterFactoryImpl#adaptNew(org.eclipse.emf.common.notify.Notifier,
     *      java.lang.Object)
     */
    @Override
    public org.eclipse.emf.common.notify.Adapter adaptNew(Notifier target, Object type) {
        if (resolveContext(type) == this) {
            return super.adaptNew(target, this);
        }
        return null;
    }

    protected PackageAdapter createPackageAdapter(Notifier target) {
        return new PackageAdapter((EPackage) target, this);
    }

    public ResourceSet getResourceSet() {
        return resourceSet;
    }

    /** {@inheritDoc} */
    @Override
    public Adapter adapt(Notifier target, Object type) {
        return adaptNotifier(target, type);
    }

    /** {@inheritDoc} */
    @Override
    public Object adapt(Object object, Object type) {
        return adaptObject(object, type);
    }

    /** {@inheritDoc} */
    @Override
    protected Adapter createAdapter(Notifier target) {
        return createPackageAdapter(target);
    }
}
