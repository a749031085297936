/*
 * Resolves class names into Class objects via Class.forName, either against a configured
 * ClassLoader or, when none is set, through the single-argument form. getFactory builds the
 * ClassFinder lazily and caches it until setClassLoader receives a different loader.
 * getClassHandler registers the instance's runtime class before the superclass builds the handler.
 */
package com.velmetia.obf.handlers;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.DefaultFeatureAccessModule;

public class ClassLoaderHandlerFactory extends AbstractClassHandlerFactory {

    /**
     * resolves classes through Class.forName without an explicit class loader
     */
    protected static final ClassFinder DEFAULT_RESOLVER = new ClassLoaderResolver(null);

    private ClassLoader classLoader;

    /**
     * Cleared whenever the loader changes, so the next getFactory call rebuilds it for the new
     * loader; being transient, it is also null after Java deserialization and is rebuilt the same
     * way.
     */
    private transient ClassFinder resolver;

    public ClassLoaderHandlerFactory(DefaultFeatureAccessModule service) {
        super(service);
    }

    public ClassLoaderHandlerFactory() {
        super();
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public void setClassLoader(ClassLoader classLoader) {
        // Identity comparison: setting the same loader again keeps the cached finder.
        if (this.classLoader != classLoader) {
            this.resolver = null;
            this.classLoader = classLoader;
        }
    }

    @Override
    public ClassFinder getFactory() {
        if (resolver == null) {
            resolver = new ClassLoaderResolver(classLoader);
        }
        return resolver;
    }

    @Override
    public ClassHandler getClassHandler(Object instance) throws ClassNotFoundException {
        register(instance.getClass());
        return super.getClassHandler(instance);
    }

    protected static Class<?> loadClass(String name, ClassLoader loader) throws ClassNotFoundException {
        // A null loader reuses the shared DEFAULT_RESOLVER instead of allocating a new finder.
        return findClassByName(name, loader == null ? DEFAULT_RESOLVER : new ClassLoaderResolver(loader));
    }

    protected static class ClassLoaderResolver implements ClassFinder {

        private final ClassLoader classLoader;

        public ClassLoaderResolver(ClassLoader classLoader) {
            super();
            this.classLoader = classLoader;
        }

        @Override
        public Class<?> findClass(String cls) throws ClassNotFoundException {
            // The three-argument form initializes the class (true) before returning it.
            return (classLoader == null) ? Class.forName(cls) : Class.forName(cls, true, classLoader);
        }

    }

}
