/*
 * Keeps one class handler factory per key, creating each lazily through the subclass's
 * createFactory with the access module injected by setAccessModule. Incoming type objects are
 * turned into keys by toKey, and a null key yields no factory. A factory can also be found by
 * class name by asking each cached factory in turn.
 */
package com.velmetia.debug.js;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.eclipse.registry.FeatureAccessible;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class HandlerFactoryCache<K, M extends ClassHandlerFactory> implements FeatureAccessible {

    /**
     * Created on the first getOrCreateFactory call; before that getCachedFactories returns null
     * instead of an empty collection.
     */
    private Map<K, M> factories;
    
    private DefaultFeatureAccessModule featureAccessModule;
    
    public Collection<M> getCachedFactories() {
        if (factories == null) {
            return null;
        }
        return factories.values();
    }

    /**
     * Get the factory that is appropriate for the given type.
     * 
     * @param type
     *            A type supported by the factory
     * @return The appropriate factory
     * 
     */
    public ClassHandlerFactory getClassHandlerFactory(Object type) {
        K rawType = toKey(type);
        if (rawType != null)
        return getOrCreateFactory(rawType);
        return null;
    }
    
    public ClassHandlerFactory getClassHandlerFactoryForType(Object type) {
       return getClassHandlerFactory(type);
    }

    protected abstract K toKey(Object type);
    
    /**
     * Returns the first cached factory that knows the named class.
     */
    public ClassHandlerFactory getClassHandlerFactory(String className) {
        // Only factories already created are searched, in HashMap iteration order, so when several
        // know the class which one is returned is not defined; a ClassNotFoundException just moves
        // on to the next factory.
        if (factories != null) {
            for (ClassHandlerFactory factory : factories.values()) {
                ClassHandler handler = null;
                try {
                    handler = factory.getClassHandler(className);
                } catch (ClassNotFoundException ignore) {
                }
                if (handler != null)
                    return factory;
            }
        }
        return null;
    }

    /**
     * The access module must be set before the first call for a key, because it is passed to
     * createFactory only when that key's factory is created.
     */
    public M getOrCreateFactory(K type) {
        if (factories == null) {
            factories = new HashMap<K, M>(); 
        }
        M factory = factories.get(type);
        if (factory == null) {
            factory = createFactory(featureAccessModule, type);
            factories.put(type, factory);
        }
        return factory;
    }
    
    protected abstract M createFactory(DefaultFeatureAccessModule module, K type);
    
    public DefaultFeatureAccessModule getAccessModule() {
        return featureAccessModule;
    }
    
    @Override
    public void setAccessModule(DefaultFeatureAccessModule module) {
        this.featureAccessModule = module;
    }
}
