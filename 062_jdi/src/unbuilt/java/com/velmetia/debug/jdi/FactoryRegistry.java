package com.velmetia.debug.jdi;

import com.velmetia.features.AccessModule;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.obf.provider.ValueProvider;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Base implementation of a handler factory provider.
 */
public abstract class FactoryRegistry <K, M extends ClassHandlerFactory>
        implements ValueProvider {
    /**
     * Handed to every factory created from here on; factories already cached are not rebuilt when
     * this changes.
     */
    private AccessModule accessModule;

    /**
     * The system underlying class loader modules for which this provider
     * is responsible
     */
    private Map<K, M> modules;

    /**
     * Returns null, not an empty collection, until the first factory has been created; otherwise a
     * live view over the cache.
     */
    public Collection<M> getFactories() {
        if (this.modules == null) return null;
        return this.modules.values();
    }

    /**
     * Retrieves the class handler factory with which the specified
     * object is associated.
     *
     * @param object the application or system object for which the
     *               factory is to be retrieved
     *
     * @return <code>null</code> if access features are not supported
     *         for the specified object, otherwise an object encapsulating
     *         those features
     */
    public ClassHandlerFactory getClassHandlerFactory(Object object) {
        // A null key means the object is unsupported, and no factory is created for it.
        K key = getKey (object);
        return key != null? getOrCreateFactory(key): null;
    }

    /**
     * The parameter is typed Object, so this always reaches the Object overload, even when a
     * String is passed.
     */
    public ClassHandlerFactory getClassHandlerFactoryForType(Object type) {
        return getClassHandlerFactory(type);
    }

    /**
     * Retrieves a key that can be looked up later to obtain the specified
     * object.
     * @param object The object for which a key is to be retrieved
     * @return The object key
     */
    abstract protected K getKey(Object object);

    /**
     * Retrieves the class handler factory with which the specified
     * type name is associated.
     *
     * @param name the name of the type for which the factory
     *             is to be retrieved
     *
     * @return <code>null</code> if access features are not supported
     *         for the specified type name, otherwise an object
     *         encapsulating those features
     */
    public ClassHandlerFactory getClassHandlerFactory(String name) {
        if (this.modules != null) {
            // HashMap iteration order is unspecified, so when several factories know the name,
            // which one is returned is not fixed. A ClassNotFoundException counts as no match.
            for (Iterator i = this.modules.values().iterator();
                    i.hasNext();) {
                ClassHandlerFactory fac = (ClassHandlerFactory) i.next();
                ClassHandler handler = null;
                try {
                    handler = fac.getClassHandler(name);
                } catch (ClassNotFoundException ignore) { }
                if (handler != null) return fac;
            }
        }

        return null;
    }

    /**
     * Factories are created lazily and cached per key. A null result from createFactory is stored,
     * and creation is tried again on the next lookup.
     */
    public M getOrCreateFactory(K key) {
        if (this.modules == null)
            this.modules = new HashMap<K, M>();
        M module = this.modules.get(key);
        if (module == null) {
            module = createFactory(this.accessModule, key);
            this.modules.put(key, module);
        }
        return module;
    }

    abstract protected M createFactory(
            AccessModule accessModule, K key);

    public AccessModule getAccessModule() {
        return this.accessModule;
    }

    @Override
    public void setAccessModule(AccessModule module) {
        this.accessModule = module;
    }
}
