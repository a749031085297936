package com.velmetia.obf.changes;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A central storage of adapters for quick retrieve and reuse.
 *
 * <p>This class provides a central repository of adapters of the different kind.
 *
 * <p>The main method for clients is {@link #adapterFor(Object)}
 */
public abstract class AdapterRegistry {

    private static AdapterRegistry defaultRegistry;

    /**
     * Return the static, default AdapterRegistry.
     */
    public static AdapterRegistry getDefault() {
        // The AdapterFactory constructor stores itself as defaultRegistry, so the instance created
        // here is the one returned below.
        if (defaultRegistry == null) new AdapterFactory(true);
        return defaultRegistry;
    }

    /**
     * Create a registry. If <code>setAsDefault</code> is <code>true</code> the new registry is used as <code>Default</code>, otherwise it leaves as a private
     * registry.
     */
    protected AdapterRegistry(boolean setAsDefault) {
        // At most one registry may become the default. A second attempt throws and leaves the
        // first default in place.
        if (setAsDefault) {
            if (defaultRegistry != null) throw new IllegalStateException("Default Factory already exists");
            defaultRegistry = this;
        }
    }

    /**
     * Keys are exact runtime classes, so a subclass gets its own entry and never reuses its
     * superclass's adapter.
     */
    private final Map<Class<?>, Adapter<?>> adapters = new LinkedHashMap<>();

    /**
     * Add an adapter to the registry. A <code>null</code> adapter removes the entry for the class.
     */
    public <T> void setAdapter(Class<T> clazz, final Adapter<? super T> adapter) {
        if (adapter == null) adapters.remove(clazz);
        else adapters.put(clazz, adapter);
    }

    /**
     * Create the adapter that is to be stored for this class.
     */
    protected abstract <T> Adapter<? super T> createAdapter(Class<T> clazz);

    /**
     * Get an adapter for the given <code>object</code>. If <code>object</code> is <code>null</code>, then return <code>null</code>.
     */
    public <T> Adapter<? super T> adapterFor(T object) {
        // Lookup uses the object's exact runtime class, not the static type T.
        final Class<? extends T> clazz = object == null ? null : (Class<? extends T>) object.getClass();
        return clazz == null ? null : (Adapter<? super T>) findAdapter(clazz);
    }

    /**
     * Find an adapter for the given <code>clazz</code>. If none is available, then an adapter is created for it. If <code>createAdapter()</code> fails to create an adapter, then
     * <code>null</code> is returned.
     */
    public <T> Adapter<? super T> findAdapter(final Class<T> clazz) {
        Adapter<? super T> adapter = (Adapter<? super T>) adapters.get(clazz);
        // A null result from createAdapter is not stored, because setAdapter removes the entry
        // instead. Creation is therefore retried on every later lookup of that class.
        if (adapter == null) {
            adapter = (Adapter<? super T>) createAdapter(clazz);
            setAdapter(clazz, adapter);
        }
        return adapter;
    }

}
