/*
 * Creates and caches ClassHandler instances under the requested name and under the handler's own
 * name, so later lookups with either spelling hit the cache. A lookup first reads the concurrent
 * map without locking, also under the name converted by TypeNames.toJavaName. Only on a miss does
 * it enter the lock shared with the access module, check again and build a handler. Classes are
 * resolved through explicitly registered classes first and then through the ClassFinder returned
 * by getFactory. Arrays get an ArrayClassHandler and all other classes an ObjectClassHandler.
 */
package com.velmetia.obf.handlers;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.ReentrantLockHolder;
import com.velmetia.lookup.TypeNames;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractClassHandlerFactory
extends ReentrantLockHolder
implements ClassHandlerRegistry
{
    private final Map<String, ClassHandler> classHandlers = new ConcurrentHashMap();
    
    protected DefaultFeatureAccessModule accessModule;
    
    /**
     * Hands the module's lock state to the superclass before recording the module.
     */
    public AbstractClassHandlerFactory(DefaultFeatureAccessModule accessModule)
    {
        super(accessModule.getLockState());
        setAccessModule(accessModule);
    }
    
    public AbstractClassHandlerFactory()
    {
    }
    
    /**
     * Accepts a module once; a second call after a non-null module throws, while a null argument
     * leaves the field null and allows a later call. The lock state of a non-null module is
     * attached.
     */
    public void setAccessModule(DefaultFeatureAccessModule accessModule)
    {
        if (this.accessModule != null)
            throw new UnsupportedOperationException("FeatureAccessModule can only be set once");

        if (accessModule != null)
           attach(accessModule.getLockState());

        this.accessModule = accessModule;
    }

    public DefaultFeatureAccessModule getAccessModule()
    {
        return this.accessModule;
    }
    
    /**
     * Map key used for a null class or type name, because ConcurrentHashMap rejects null keys.
     */
    private final static String NULL_KEY = "//NULL_DUMMY//";
    
    protected static String toInternalName(String className)
    {
        return TypeNames.toJavaName(className);
    }
    
    @Override
    public ClassHandler getClassHandler(String className)
    throws ClassNotFoundException
    {
        // Fast path without the lock: the name as given, then its TypeNames.toJavaName form.
        ClassHandler result = classHandlers.get(className != null ? className : NULL_KEY);

        if (result == null && className != null) {
            result = classHandlers.get(toInternalName(className));
        }
        
        if (result == null)
        {
            // When enter reports true, the map is read again, because another thread may have
            // created the handler in between; only the name as given is checked again. exit runs
            // in the finally block whatever enter returned.
            boolean lock = enter();
            try
            {
                // second try, with lock
                if (lock) {
                    result = classHandlers.get(className != null ? className : NULL_KEY);
                    if (result != null)
                        return result;
                }

                // In this class a null name makes createHandlerByName throw
                // IllegalArgumentException, so nothing is put under NULL_KEY here.
                result = createHandlerByName(className);
                classHandlers.put(className != null ? className : NULL_KEY, result);

                // Also caching under result.getName() lets a later request using the handler's own
                // name reuse this handler instead of building a second one.
                if (className != null && !className.equals(result.getName())) {
                    classHandlers.put(result.getName(), result);
                }
            }
            finally
            {
                exit();
            }
        }
        
        return result;
    }
    
    @Override
    public ClassHandler getClassHandler(Object o)
    throws ClassNotFoundException
    {
        return getClassHandlerForType(classOf(o));
    }

    protected Object classOf(Object o)
    {
        if (o == null)
            return null;
        // Every File instance, including instances of subclasses, resolves to the handler for File
        // itself.
        if (o instanceof File)
            return File.class;
        
        return o.getClass();
    }
    
    @Override
    public ClassHandler getClassHandlerForType(Object classType)
    throws ClassNotFoundException
    {
        // A Class maps to getName(), any other object to its toString(), and null to null and so
        // to NULL_KEY.
        String typeName = typeNameOf(classType);
        ClassHandler result = classHandlers.get(typeName != null ? typeName : NULL_KEY);
        
        if (result == null && typeName != null) {
            result = classHandlers.get(toInternalName(typeName));
        }
        if (result == null)
        {
            boolean lock = enter();
            try
            {
                // second try, with lock
                if (lock) {
                    result = classHandlers.get(typeName != null ? typeName : NULL_KEY);
                    if (result != null)
                        return result;
                }
                // In this class only Class objects can be built. For null or any other type
                // object, createHandler throws ClassNotFoundException and nothing is cached.
                result = createHandler(classType);
                classHandlers.put(typeName != null ? typeName : NULL_KEY, result);
                if (typeName != null && !typeName.equals(result.getName())) {
                    classHandlers.put(result.getName(), result);
                }
            }
            finally
            {
                exit();
            }
        }
        
        return result;
    }


    protected String typeNameOf(Object classType)
    {
        if (classType instanceof Class) {
            return nameOf((Class)classType);
        }
        return classType != null ? classType.toString() : null;
    }

    protected String nameOf(final Class<?> javaClass)
    {
        return javaClass.getName();
    }


    /**
     * After each failure, the last remaining '.' of the converted name is turned into '$' and
     * loading is retried, so a nested class written with dots is found. For example
     * "p.Outer.Inner" is tried first, then "p.Outer$Inner", then "p$Outer$Inner". When no '.' is
     * left after index 0, the exception from the first attempt is rethrown.
     */
    protected static Class<?> findClassByName(String className, ClassFinder classLoader)
    throws ClassNotFoundException {
        String cn = TypeNames.toDescriptor(className);
        ClassNotFoundException firstException = null;
        while (true) {
            try {
                return classLoader.findClass(cn);
            } catch (ClassNotFoundException ex) {
                if (firstException == null) {
                    firstException = ex;
                }
                // retry with the last '.' taken as an inner class separator
                char[] source = cn.toCharArray();
                int start = source.length - 1;
                int idx = start;
                for (; idx > 0; idx--) {
                    if (source[idx] == '.') {
                        source[idx] = '$';
                        break;
                    }
                }
                if (idx <= 0) {
                    throw firstException;
                }
                cn = new String(source);
            }
        }
    }

    protected ClassHandler createHandlerByName(String className)
    throws ClassNotFoundException
    {
        if (className != null) {
            return createHandlerForClass(loadClassUsing(className));
        }
        throw new IllegalArgumentException("Creating class handler without name is not supported by this factory!");
    }

    
    protected ClassHandler createHandler(Object classType)
    throws ClassNotFoundException
    {
        Class<?> javaClass = null;
        if (classType instanceof Class) {
            javaClass = (Class<?>)classType;
        }
        if (javaClass != null) {
            return createHandlerForClass(javaClass);
        }
        throw new ClassNotFoundException(String.valueOf(classType));
    }
    
    protected ClassHandler createHandlerForClass(Class<?> javaClass)
    {
        if (javaClass.isArray())
            return new ArrayClassHandler(javaClass, this.accessModule, this);
        else
            return new ObjectClassHandler(javaClass, this.accessModule, this);
    }

    
    @Override
    public abstract ClassFinder getFactory();

    /**
     * Registered classes take precedence over the finder; only this path uses the nested-class
     * retry of findClassByName.
     */
    protected Class<?> loadClassUsing(String className)
    throws ClassNotFoundException
    {
        Class registered = lookupRegistered(className);
        return registered == null ? findClassByName(className, getFactory()) : registered;
    }

    @Override
    public final Class<?> findClass(String cn)
    throws ClassNotFoundException
    {
        return resolveClassWith(cn, getFactory());
    }

    /**
     * Unlike loadClassUsing, an unregistered name goes straight to the finder, with no '$' retry.
     */
    protected Class<?> resolveClassWith(String cn, ClassFinder factory)
    throws ClassNotFoundException {
        Class registered = lookupRegistered(cn);
        return registered == null ? factory.findClass(cn) : registered;
    }

    private Map<String, Class<?>> classesByName;
    
    @Override
    public void register(Class<?> pcls) {
        // The map is created on the first registration; until then lookupRegistered returns null
        // for every name.
        if (this.classesByName == null) {
            this.classesByName = new LinkedHashMap<String, Class<?>>();
        }
        // Stored under the binary name, such as "p.Outer$Inner". A class not registered before is
        // also stored under its canonical name "p.Outer.Inner" when one exists, so either spelling
        // resolves.
        Class<?> registered = this.classesByName.put(pcls.getName(), pcls);
        if (registered == null) {
            // An InternalError from getCanonicalName is swallowed, so the entry under the binary
            // name still stands.
            try {
                String cn = pcls.getCanonicalName();
                if (cn != null) {
                    this.classesByName.put(cn, pcls);
                }
            }
            catch (InternalError ex) {
            }
        }
    }

    protected Class<?> lookupRegistered(String className) {
        Map<String, Class<?>> map = this.classesByName;
        if (map == null) {
            return null;
        }
        return map.get(className);
    }
}
