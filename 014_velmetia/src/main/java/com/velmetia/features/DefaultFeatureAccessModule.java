/*
 * Resolves a ClassHandler for a class name, a type key or an object, and caches what it finds.
 * Lookups check the name cache first, then explicitly registered handlers (handlersByName,
 * typeHandlers). After that they search the extra factory modules, then the lazily created default
 * factory module. The last fallback is a default ClassHandlerFactory. Registration, factory
 * changes and lookups all share handlerCache, and a change of factory clears it. The class also
 * holds string options, a debugging flag and one LockState that related objects share.
 */
package com.velmetia.features;

import com.velmetia.features.error.AlreadyUpperCaseException;
import com.velmetia.obf.handlers.ClassLoaderHandlerFactory;
import com.velmetia.obf.handlers.FileClassHandler;
import com.velmetia.obf.handlers.ObjectClassHandler;
import com.velmetia.obf.handlers.PrimitiveHandlerFactory;
import com.velmetia.obf.handlers.StringClassHandler;
import com.velmetia.reflect2.ReflectClassHandlerFactory;
import com.velmetia.lookup.TypeNames;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Default implementation of the feature access module
 */
public class DefaultFeatureAccessModule implements FeatureAccessModule {

    /**
     * Explicit name registrations from setClassHandler. A null class name is stored under
     * NULL_KEY. getClassHandler checks this map only after a cache miss, and returns its hit
     * without adding it to the cache.
     */
    private final Map<String, ClassHandler> handlersByName = new ConcurrentHashMap<String, ClassHandler>();
    /**
     * Created lazily by getDefaultFactoryModule. Read it through that getter, not the field.
     */
    private ExtendedFactoryModule defaultFactoryModule;


    public DefaultFeatureAccessModule() {
        // Field initializers run before this body whatever their place in the file, so
        // handlerCache and typeHandlers already exist when the defaults are registered here.
        registerDefaultHandlers();
    }

    protected void registerDefaultHandlers() {
        new PrimitiveHandlerFactory(this);
        // Each default is registered with its Class as type key, so getClassHandler(Object) and
        // getClassHandlerForType find it through typeHandlers without asking a factory.
        setClassHandler(Object.class.getName(), Object.class, new ObjectClassHandler(this));
        setClassHandler(String.class.getName(), String.class, new StringClassHandler(this));
        setClassHandler(File.class.getName(), File.class, new FileClassHandler(this));
    }

    protected ExtendedFactoryModule createDefaultFactoryModule() {
        return new ClassHandlerFactoryRegistry();
    }

    public ExtendedFactoryModule getDefaultFactoryModule() {
        if (defaultFactoryModule == null) {
            setDefaultFactoryModule(createDefaultFactoryModule());
        }

        return defaultFactoryModule;
    }

    public void setDefaultFactoryModule(ExtendedFactoryModule defaultFactoryModule) {
        // The cache is cleared only when a module that was already set is replaced. The first lazy
        // creation in getDefaultFactoryModule has nothing cached from a module, so it does not
        // clear.
        if (this.defaultFactoryModule != defaultFactoryModule) {
            if (this.defaultFactoryModule != null) { clearHandlerCache(); }
            this.defaultFactoryModule = defaultFactoryModule;
        }
    }

    public void setClassHandlerFactory(String basePackage, ClassHandlerFactory factory) {
        // The cache is dropped only when the registry reports that the mapping changed. Handlers
        // resolved through the old factory for that package would otherwise keep being returned.
        if (getDefaultFactoryModule().setClassHandlerFactory(basePackage, factory)) {
            clearHandlerCache();
        }
    }

    @Override
    @Deprecated
    public void setClassHandler(String className, ClassHandler handler) {
        setClassHandler(className, null, handler);
    }

    @Override
    public void setClassHandler(String className, Object typeKey, ClassHandler handler) {
        if (className != null) {
            // Removes the alias entry under the old handler's own name before the new entries go
            // in. Example: an old handler named "a" for className "x" leaves "a" in the cache
            // unless it is removed here.
            final ClassHandler prevHandler = handlerCache.get(className);
            if (prevHandler != null) { handlerCache.remove(prevHandler.getName()); }

            if (handler != null) {
                handlersByName.put(className, handler);
                // The handler is cached under its own name and under className, because
                // getClassHandler may be asked with either.
                handlerCache.put(handler.getName(), handler);
                handlerCache.put(className, handler);
            } else {
                handlersByName.remove(className);
                handlerCache.remove(className);
            }
        } else { // do not cache null keys
            // This branch updates only handlersByName, never handlerCache, so a null-name
            // registration reaches getClassHandler(null) through the handlersByName lookup under
            // NULL_KEY.
            if (handler != null) {
                handlersByName.put(NULL_KEY, handler);
            } else {
                handlersByName.remove(NULL_KEY);
            }
        }

        // register for key type if specified
        if (typeKey != null) {
            if (handler == null) {
                typeHandlers.remove(typeKey);
            } else {
                typeHandlers.put(typeKey, handler);
            }
        }
    }

    /**
     * clear the handler cache
     */
    private void clearHandlerCache() {
        handlerCache.clear();
    }

    /**
     * Searched in list order before the default module. The getter returns this list itself, so
     * callers add modules by changing it.
     */
    private List<FactoryModule> factoryModules = new LinkedList<FactoryModule>();

    public List<FactoryModule> getFactoryModules() { return factoryModules; }

    /**
     * cache where instantiated handlers are stored, name -> handler
     */
    private Map<String, ClassHandler> handlerCache = new ConcurrentHashMap<String, ClassHandler>();

    /**
     * A sentinel for null class names, needed because ConcurrentHashMap rejects null keys.
     */
    private static final String NULL_KEY = "//NULL_DUMMY//";

    /**
     * try to find the appropriate handler factory
     *
     * @return never null
     */
    protected ClassHandlerFactory getClassHandlerFactory(String className) {
        if (className != null) {

            // The modules are copied into an ArrayList so that both search passes run over one
            // snapshot, even if the shared list is changed meanwhile.
            final List<FactoryModule> factoryModules = new ArrayList<FactoryModule>(getFactoryModules());
            for (FactoryModule factoryModule : factoryModules) {
                final ClassHandlerFactory factory = factoryModule.getClassHandlerFactory(className);
                if (factory != null) { return factory; }
            }

            // try with Java className
            String altClassName = TypeNames.toJavaName(className);
            if (!altClassName.equals(className)) {
                for (FactoryModule factoryModule : factoryModules) {
                    final ClassHandlerFactory factory = factoryModule.getClassHandlerFactory(altClassName);
                    if (factory != null) { return factory; }
                }
            }

            ClassHandlerFactory factory;

            factory = getDefaultFactoryModule().getClassHandlerFactory(className);
            if (factory != null) { return factory; }

            if (!altClassName.equals(className)) {
                factory = getDefaultFactoryModule().getClassHandlerFactory(altClassName);
                if (factory != null) { return factory; }
            }

            return getDefaultClassHandlerFactory();
        } else { // className == null
            return getDefaultClassHandlerFactory();
        }
    }

    protected ClassHandlerFactory getClassHandlerFactory(Object object) {
        for (FactoryModule factoryModule : getFactoryModules()) {
            final ClassHandlerFactory factory = factoryModule.getClassHandlerFactory(object);
            if (factory != null) { return factory; }
        }

        ClassHandlerFactory factory;

        factory = getDefaultFactoryModule().getClassHandlerFactory(object);
        if (factory != null) { return factory; }

        // When no module matches the instance, the search falls back to the object's runtime
        // class. A null object fails at getClass.
        return getClassHandlerFactoryForType(object.getClass());
    }

    public ClassHandlerFactory getClassHandlerFactoryForType(Object clazz) {
        for (FactoryModule factoryModule : getFactoryModules()) {
            final ClassHandlerFactory factory = factoryModule.getClassHandlerFactoryForType(clazz);
            if (factory != null) { return factory; }
        }

        ClassHandlerFactory factory;

        factory = getDefaultFactoryModule().getClassHandlerFactoryForType(clazz);
        if (factory != null) { return factory; }

        // A Class is turned into its getName(), any other type key into its toString(), and null
        // stays null. A null name goes straight to the default factory.
        String className = (clazz == null) ? null : (clazz instanceof Class) ? ((Class)clazz).getName() : clazz
                .toString();
        return getClassHandlerFactory(className);
    }

    /**
     *
     * @return the found ClassHandler
     * @throws ClassNotFoundException
     *             if no handler could be found
     */
    @Override
    public ClassHandler getClassHandler(String className) throws ClassNotFoundException {
        final String cacheKey = (className == null) ? NULL_KEY : className; // normalize classname due to caching

        // A cache hit returns at once. On a miss, explicit registrations are checked before any
        // factory is asked.
        ClassHandler handler = handlerCache.get(cacheKey);
        if (handler == null) {

            ClassHandler lookupHandler = handlersByName.get(cacheKey);
            if (lookupHandler != null) {
                return lookupHandler;
            }

            final ClassHandlerFactory f = getClassHandlerFactory(className);
            if (f == null) { throw new ClassNotFoundException(className); }

            try {
                handler = f.getClassHandler(className);
            } catch (ClassNotFoundException cnfe) {
                // try java name
                String altClassName = TypeNames.toJavaName(className);
                if (!altClassName.equals(className)) {
                    handler = f.getClassHandler(altClassName);
                } else { throw cnfe; }
            }

            // Example: a lookup of "foo" that yields a handler named "bar" caches the handler
            // under both "foo" and "bar". A later lookup by either name then skips the factory.
            handlerCache.put(cacheKey, handler);

            final String handlerName = handler.getName();
            if ((className != null) && !className.equals(handlerName)) {
                if (handlerName != null) {
                    handlerCache.put(handlerName, handler);
                } else {
                    throw new IllegalStateException("ClassHandler has no name!");
                }
            }

        }

        return handler;
    }

    /**
     * Handlers keyed by type, matched by equals/hashCode on the key. getClassHandler(Object) uses
     * the exact runtime class, with no superclass search.
     */
    private final Map<Object, ClassHandler> typeHandlers = new ConcurrentHashMap<Object, ClassHandler>();

    /**
     * attach handler to type (class)
     */
    public void registerClassHandlerType(ClassHandler classHandler, Object type) {
        typeHandlers.put(type, classHandler);
    }

    public void unregisterClassHandlerType(ClassHandler classHandler, Object type) {
        final ClassHandler prev = typeHandlers.get(type);
        if (prev != null) {
            if (!prev.equals(classHandler)) {
                throw new IllegalArgumentException(String.format("%s != %s", prev.getName(), classHandler.getName()));
            }

            typeHandlers.remove(type);
        } else {
            // Unregistering a type with no handler raises NoSuchElementException. A different
            // handler raises IllegalArgumentException and leaves the mapping in place.
            throw new NoSuchElementException(type.toString());
        }
    }

    /**
     * @return the found ClassHandler
     * @throws ClassNotFoundException
     *             if no handler could be found
     */
    @Override
    public ClassHandler getClassHandlerForType(Object type) throws ClassNotFoundException {
        ClassHandler handler = typeHandlers.get(type);
        if (handler == null) {
            final ClassHandlerFactory factory = getClassHandlerFactoryForType(type);
            if (factory == null) { throw new ClassNotFoundException(String.valueOf(type)); }

            // The result is not stored in typeHandlers, so each call for an unregistered type asks
            // the factory again.
            handler = factory.getClassHandlerForType(type);

            final String handlerName = handler.getName();
            if (handlerName == null) {
                throw new IllegalStateException("ClassHandler has no name!");
            }

            // Only fills an empty cache slot. A handler already cached under the same name is
            // kept.
            if (!handlerCache.containsKey(handlerName)) {
                handlerCache.put(handlerName, handler);
            }
        }

        return handler;
    }

    @Override
    public ClassHandler getClassHandlerForType(Object type, ClassHandlerFactory defaultFactory)
            throws ClassNotFoundException {
        try {
            return getClassHandlerForType(type);
        } catch (ClassNotFoundException e) {
            if (defaultFactory != null) {
                try {
                    // The fallback factory is tried only after normal resolution fails. If it also
                    // fails, the first exception is rethrown, not the fallback's.
                    final ClassHandler ch = defaultFactory.getClassHandlerForType(type);
                    final String name = ch.getName();

                    // attach generated for further reuse
                    handlerCache.put(name, ch);
                    // This registers the handler by name only, through the two-argument overload.
                    // A later getClassHandler(name) finds it, but typeHandlers gains no entry.
                    setClassHandler(name, ch);

                    return ch;
                } catch (ClassNotFoundException e1) {
                    throw e;
                }
            } else {
                throw e;
            }
        }
    }

    /**
     * @return the found ClassHandler
     * @throws ClassNotFoundException
     *             if no handler could be found
     */
    @Override
    public ClassHandler getClassHandler(String className, ClassHandlerFactory defaultFactory)
            throws ClassNotFoundException {
        try {
            return getClassHandler(className);
        } catch (ClassNotFoundException e) {
            if (defaultFactory != null) {
                try {
                    final ClassHandler ch = defaultFactory.getClassHandler(className);

                    // attach generated for further reuse
                    if (className != null) { handlerCache.put(className, ch); }
                    handlerCache.put(ch.getName(), ch);
                    // With a null className, the handler is stored under NULL_KEY in
                    // handlersByName, and only its own name is cached.
                    setClassHandler(className, ch);

                    return ch;
                } catch (ClassNotFoundException e1) {
                    throw e;
                }
            } else {
                throw e;
            }
        }
    }

    @Override
    public ClassHandler getClassHandler(Object object) throws ClassNotFoundException {
        Class clazz = object.getClass();
        // A directly registered handler for the object's class takes priority over every factory.
        ClassHandler handler = typeHandlers.get(clazz);
        if (handler != null) { return handler; }

        final ClassHandlerFactory factory = getClassHandlerFactory(object);
        return factory.getClassHandler(object);
    }

    /**
     * This handlerFactory is used for null names and as the last fallback.
     */
    public ClassHandlerFactory getDefaultClassHandlerFactory() {
        final ExtendedFactoryModule module = getDefaultFactoryModule();
        ClassHandlerFactory factory = module.getDefaultClassHandlerFactory();
        // The fallback factory is created on first use and stored in the default module, so later
        // calls reuse the same instance.
        if (factory == null) {
            factory = createDefaultClassHandlerFactory();
            module.setDefaultClassHandlerFactory(factory);
        }

        return factory;
    }

    protected ClassHandlerFactory createDefaultClassHandlerFactory() {
        return new ClassLoaderHandlerFactory(this);
    }

    /**
     * Creates a default feature access module
     */
    public static FeatureAccessModule createDefault() {
        return createWithSwingSupport();
    }

    /**
     * Creates a default feature access module with handler factories for Swing and AWT
     */
    public static DefaultFeatureAccessModule createWithSwingSupport() {
        DefaultFeatureAccessModule module = new DefaultFeatureAccessModule();
        final ReflectClassHandlerFactory reflectHandlerFactory = new ReflectClassHandlerFactory(module);
        // One reflection factory instance serves both package prefixes.
        module.setClassHandlerFactory("javax.swing", reflectHandlerFactory);
        module.setClassHandlerFactory("java.awt", reflectHandlerFactory);

        return module;
    }

    private final Map<String, Object> options = new ConcurrentHashMap<String, Object>();

    @Override
    public Object getOption(Object className, String name, Object defaultValue) {
        // The className argument is ignored, so options are global to the module.
        return getOption(name, defaultValue);
    }

    public Object getOption(Object className, String name) {
        return getOption(name);
    }

    public Object getOption(String name, Object defaultValue) {
        Object value = (options != null) ? options.get(name) : null;
        // A missing option returns defaultValue. Storing a null value fails, because
        // ConcurrentHashMap.put rejects null values.
        return (value != null) ? value : defaultValue;
    }

    public Object getOption(String name) {
        return getOption(name, (Object) null);
    }

    public void setOption(String name, Object value) {
        options.put(name, value);
    }

    @Override
    public boolean isDebuggingEnabled() {
        return debuggingEnabled;
    }

    /**
     * Debugging starts enabled and is turned off only through the setter.
     */
    private boolean debuggingEnabled = true;

    public void setDebuggingEnabled(boolean value) {
        debuggingEnabled = value;
    }

    public void setDefaultClassHandlerFactory(ClassHandlerFactory factory) {
        getDefaultFactoryModule().setDefaultClassHandlerFactory(factory);
    }

    /**
     * One lock state per module. ReentrantLockHolder instances built with or attached to it
     * synchronize on this object, so they serialize with each other and re-enter per thread.
     */
    private final ReentrantLockHolder.LockState lockState = new ReentrantLockHolder.LockState();

    /**
     * @see ReentrantLockHolder.LockState
     */
    public ReentrantLockHolder.LockState getLockState() {
        return lockState;
    }

    /**
     * Example: "foo" becomes "Foo", "Foo" is returned unchanged, and null or "" gives "".
     */
    public static String capitalizeFirstChar(String name) {
        try {
            return capitalizeFirstStrict(name, false);
        } catch (AlreadyUpperCaseException e) {
            return name;
        }
    }

    public static String capitalizeFirstStrict(String name, boolean strict) throws AlreadyUpperCaseException {
        // Null and empty names give "" instead of failing.
        if ((name == null) || (name.length() <= 0)) { return ""; }

        final boolean isUpperCase = Character.isUpperCase(name.charAt(0));
        // With strict set, a name whose first character is already upper case raises
        // AlreadyUpperCaseException. Without strict, the name is still rebuilt with its first
        // character upper-cased.
        if (strict && isUpperCase) { throw new AlreadyUpperCaseException("First char must be lower case (" + name
                + ")"); }

        return name.substring(0, 1).toUpperCase() + name.substring(1);
    }

}
