/*
 * Resolves ClassHandler objects by class name, by type object or by instance, and keeps explicit
 * registrations, a lookup cache and options. Name lookups consult the cache, then explicit name
 * registrations, then a factory found by walking the added factory modules, the lazily created
 * default module and finally the default class handler factory, retrying with
 * ClassNameFormatter.alternativeName when a name finds nothing. Type and instance lookups check
 * explicit type registrations before that factory search. Registering handlers writes the cache
 * directly, while changing factory registrations or replacing the default module clears it, so
 * later lookups re-resolve through the factories.
 */
package com.velmetia.features;

import com.velmetia.features.error.AlreadyUpperCaseException;
import com.velmetia.obf.handlers.DefaultClassHandlerFactory;
import com.velmetia.obf.handlers.DefaultHandlerInstaller;
import com.velmetia.obf.handlers.FileClassHandler;
import com.velmetia.obf.handlers.ObjectClassHandler;
import com.velmetia.obf.handlers.StringClassHandler;
import com.velmetia.obf.naming.ClassNameFormatter;
import com.velmetia.obf.swing.AwtClassHandlerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

public class ClassHandlerRegistry implements FeatureAccessModule {

  /**
   * A subclass override of initDefaultHandlers runs before that subclass's own field initializers;
   * this class's maps are already set because its field initializers run before the constructor
   * body.
   */
  public ClassHandlerRegistry() {
    this.initDefaultHandlers();
  }

  private final Map<String, ClassHandler> handlersByName =
      new ConcurrentHashMap<String, ClassHandler>();

  protected void initDefaultHandlers() {
    new DefaultHandlerInstaller(this);
    // Each built-in handler is registered under its class name and its Class object, so name, type
    // and instance lookups for these classes find it without a factory.
    this.setClassHandler(Object.class.getName(), Object.class, new ObjectClassHandler(this));
    this.setClassHandler(String.class.getName(), String.class, new StringClassHandler(this));
    this.setClassHandler(File.class.getName(), File.class, new FileClassHandler(this));
  }

  protected ExtendedFactoryModule createDefaultFactoryModule() {
    return new StandardFactoryModule();
  }

  private ExtendedFactoryModule defaultFactoryModule;

  public ExtendedFactoryModule getDefaultFactoryModule() {
    // Created lazily through the setter; the cache is not cleared here because there is no
    // previous module.
    if (defaultFactoryModule == null)
      setDefaultFactoryModule(createDefaultFactoryModule());
    return defaultFactoryModule;
  }

  public void setDefaultFactoryModule(ExtendedFactoryModule replacement) {
    // Compared by identity; the cache is cleared only when an existing module, which may have
    // produced cached handlers, is replaced, and setting null brings back lazy creation on the
    // next get.
    if (defaultFactoryModule != replacement) {
      if (defaultFactoryModule != null) {
        clearCache();
      }
      defaultFactoryModule = replacement;
    }
  }

  /**
   * Registers a class handler factory for a package name on the default factory module. The
   * handler cache is cleared when the registration changed.
   *
   * @param packageName the package name to register the factory for.
   * @param factory     the factory to register for the packageName.
   */
  public void setClassHandlerFactory(String packageName,
                                     ClassHandlerFactory factory) {
    // The module reports whether its registration changed, and only then are cached handlers
    // dropped, since they may have come from the previous factory.
    if (getDefaultFactoryModule().setClassHandlerFactory(packageName, factory)) {
      clearCache();
    }
  }

  /** @deprecated - use setClassHandler(String, Object, ClassHandler) instead. */
  @Deprecated
  @Override
  public void setClassHandler(String name, ClassHandler handler) {
    // A null type leaves handlersByType untouched.
    setClassHandler(name, null, handler);
  }

  @Override
  public void setClassHandler(String name, Object type, ClassHandler handler) {
    if (name != null) {
      // A handler already cached under this name also loses its entry under its own name; for
      // example, with "a.B" cached as a handler named "a.C", the "a.C" entry goes and "a.B" is
      // then overwritten or removed below.
      ClassHandler other = cache.get(name);
      if (other != null) {
        cache.remove(other.getName());
      }

      if (handler != null) {
        handlersByName.put(name, handler);
        // Caching under both the handler's own name and the registration name lets either hit the
        // cache directly.
        this.cache.put(handler.getName(), handler);
        this.cache.put(name, handler);
      } else {
        handlersByName.remove(name);
        this.cache.remove(name);
      }
    } else {
      // A null name is stored under NULL_KEY, the key getClassHandler(String) uses for a null
      // className; a null handler here, or a handler whose getName returns null above, makes
      // ConcurrentHashMap.put throw NullPointerException.
      handlersByName.put(NULL_KEY, handler);
    }
    // The type mapping follows the same handler, and a null handler removes it.
    if (type != null) {
      if (handler == null) {
        this.handlersByType.remove(type);
      } else {
        this.handlersByType.put(type, handler);
      }
    }
  }

  private void clearCache() {
    // Only the cache is emptied; explicit registrations in handlersByName and handlersByType
    // survive.
    this.cache.clear();
  }

  /**
   * Returned live by getFactoryModules, so callers add modules by changing this list; its order
   * sets lookup priority, ahead of the default module.
   */
  private List<FactoryModule> factoryModules =
      new LinkedList<FactoryModule>();

  public List<FactoryModule> getFactoryModules() {
    return factoryModules;
  }

  /**
   * Keys are requested names, NULL_KEY and handlers' own names.
   */
  private Map<String, ClassHandler> cache =
      new ConcurrentHashMap<String, ClassHandler>();

  /** Key under which the handler for a null class name is stored. */
  private static final String NULL_KEY = "//NULL_DUMMY//";

  /**
   * Search order for a name X with alternative Y: each added module for X, each for Y, the default
   * module for X, then for Y, and last the default class handler factory; Y is tried only when it
   * differs from X, and a null name goes straight to the default factory.
   */
  protected ClassHandlerFactory getClassHandlerFactory(String className) {
    if (className != null) {
      // Iterating a snapshot keeps both loops unaffected by modules added or removed during a
      // lookup.
      List<FactoryModule> mods = new ArrayList<FactoryModule>(getFactoryModules());
      ClassHandlerFactory result;
      for (FactoryModule module : mods) {
        result = module.getClassHandlerFactory(className);
        if (result != null)
          return result;
      }
      String alternativeClassName = ClassNameFormatter.alternativeName(className);
      if (!alternativeClassName.equals(className)) {
        for (FactoryModule factoryModule : mods) {
          result = factoryModule.getClassHandlerFactory(alternativeClassName);
          if (result != null)
            return result;
        }
      }
      result = getDefaultFactoryModule().getClassHandlerFactory(className);
      if (result != null)
        return result;
      if (!alternativeClassName.equals(className)) {
        result = getDefaultFactoryModule().getClassHandlerFactory(alternativeClassName);
        if (result != null)
          return result;
      }
    }
    return getDefaultClassHandlerFactory();
  }

  /**
   * The object itself is offered to each module and the default module before falling back to a
   * type lookup on its runtime class.
   */
  protected ClassHandlerFactory getClassHandlerFactory(Object target) {
    ClassHandlerFactory result;
    for (FactoryModule factoryModule : getFactoryModules()) {
      result = factoryModule.getClassHandlerFactory(target);
      if (result != null)
        return result;
    }
    result = getDefaultFactoryModule().getClassHandlerFactory(target);
    if (result != null)
      return result;
    // A null target that no module claims fails here with NullPointerException.
    return getClassHandlerFactoryForType(target.getClass());
  }

  public ClassHandlerFactory getClassHandlerFactoryForType(Object type) {
    ClassHandlerFactory result;
    for (FactoryModule factoryModule : getFactoryModules()) {
      result = factoryModule.getClassHandlerFactoryForType(type);
      if (result != null)
        return result;
    }
    result = getDefaultFactoryModule().getClassHandlerFactoryForType(type);
    if (result != null)
      return result;
    // Falls back to a name lookup using a Class's name or any other type's toString; a null type
    // becomes a null name and so reaches the default class handler factory.
    return getClassHandlerFactory(type == null ? null : (type instanceof Class ? ((Class) type).getName()
        : type.toString()));
  }

  @Override
  public ClassHandler getClassHandler(String className) throws ClassNotFoundException {
    // A null name is looked up under NULL_KEY, matching how setClassHandler stores it.
    String cacheKey = (className == null ? NULL_KEY : className);
    ClassHandler value = cache.get(cacheKey);
    if (value == null) {
      // Explicit registrations whose cache entries were cleared are served from here and returned
      // without re-caching.
      value = handlersByName.get(cacheKey);
      if (value != null)
        return value;
      ClassHandlerFactory factory = getClassHandlerFactory(className);
      if (factory == null)
        throw new ClassNotFoundException(className);
      String alternativeClassName = null;
      try {
        // On failure the same factory is retried once with the alternative name; if that name is
        // identical the original exception is rethrown, and a failing retry propagates as is.
        value = factory.getClassHandler(className);
      } catch (ClassNotFoundException e) {
        alternativeClassName = ClassNameFormatter.alternativeName(className);
        if (alternativeClassName.equals(className)) {
          throw e;
        }
        value = factory.getClassHandler(alternativeClassName);
      }
      // Cached under the requested key and, when the handler's own name differs, under that name
      // too, so both spellings hit the cache next time; a nameless handler throws only after the
      // first entry is stored.
      cache.put(cacheKey, value);
      String valueName = value.getName();
      if (className != null && !className.equals(valueName)) {
          if (valueName == null)
              throw new IllegalStateException("ClassHandler has no name!");
          cache.put(valueName, value);
      }
      return value;
    }
    return value;
  }

  /**
   * Explicit registrations keyed by type objects, consulted first by getClassHandlerForType and
   * getClassHandler(Object).
   */
  private final Map<Object, ClassHandler> handlersByType = new ConcurrentHashMap<Object, ClassHandler>();

  /**
   * Adds a type mapping without touching name registrations or the cache.
   */
  public void registerClassHandlerType(ClassHandler handler, Object type) {
    handlersByType.put(type, handler);
  }

  public void unregisterClassHandlerType(ClassHandler handler, Object type) {
    // Removal requires the mapped handler to equal the given one: a different handler gives
    // IllegalArgumentException naming both, and no mapping gives NoSuchElementException.
    final ClassHandler other = handlersByType.get(type);
    if (other != null) {
      if (!other.equals(handler)) {
        throw new IllegalArgumentException(String.format("%s != %s", other.getName(), handler.getName()));
      } else {
        handlersByType.remove(type);
      }
    } else {
      throw new NoSuchElementException(type.toString());
    }
  }

  @Override
  public ClassHandler getClassHandlerForType(Object type) throws ClassNotFoundException {
    ClassHandler handler = handlersByType.get(type);
    if (handler == null) {
      // Factory results are not stored by type, so each call for an unregistered type repeats the
      // factory search; only the name cache is filled, and an existing entry under that name is
      // kept.
      ClassHandlerFactory factory = getClassHandlerFactoryForType(type);
      if (factory == null)
        throw new ClassNotFoundException(String.valueOf(type));
      handler = factory.getClassHandlerForType(type);
      String waid = handler.getName();
      if (waid == null)
        throw new IllegalStateException("ClassHandler has no name!");
      if (!cache.containsKey(waid)) {
        cache.put(waid, handler);
      }
    }
    return handler;
  }

  @Override
  public ClassHandler getClassHandlerForType(Object type,
                                             ClassHandlerFactory backupFactory) throws ClassNotFoundException {
    ClassNotFoundException failure = null;
    try {
      // The backup factory is tried only after the normal lookup fails; if it fails too, its
      // exception is discarded and the first one is thrown.
      return getClassHandlerForType(type);
    } catch (ClassNotFoundException e) {
      failure = e;
    }
    if (backupFactory != null) {
      try {
        ClassHandler result = backupFactory.getClassHandlerForType(type);
        String waid = result.getName();
        // A backup result is cached and registered by name only, so later name lookups skip the
        // backup while the next type lookup searches the factories again.
        cache.put(waid, result);
        setClassHandler(waid, result);
        return result;
      } catch (ClassNotFoundException e) {
        // ignore and throw original exception
      }
    }
    throw failure;
  }

  @Override
  public ClassHandler getClassHandler(String className,
                                      ClassHandlerFactory backupFactory) throws ClassNotFoundException {
    ClassNotFoundException failure = null;
    try {
      return getClassHandler(className);
    } catch (ClassNotFoundException e) {
      failure = e;
    }
    if (backupFactory != null) {
      try {
        ClassHandler result = backupFactory.getClassHandler(className);
        // Registering the requested name explicitly keeps the backup result reachable after
        // clearCache.
        cache.put(className, result);
        cache.put(result.getName(), result);
        setClassHandler(className, result);
        return result;
      } catch (ClassNotFoundException e) {
        // ignore and throw original exception
      }
    }
    throw failure;
  }

  @Override
  public ClassHandler getClassHandler(Object target) throws ClassNotFoundException {
    // Only the exact runtime class matches here; a subclass instance falls through to the factory
    // search, whose result is not cached.
    Class type = target.getClass();
    ClassHandler handler = handlersByType.get(type);
    if (handler != null) {
      return handler;
    }
    ClassHandlerFactory factory = getClassHandlerFactory(target);
    return factory.getClassHandler(target);
  }

  public ClassHandlerFactory getDefaultClassHandlerFactory() {
    // The default factory is created on first request and stored in the default module for reuse.
    ExtendedFactoryModule module = getDefaultFactoryModule();
    ClassHandlerFactory defaultFactory = module.getDefaultClassHandlerFactory();
    if (defaultFactory == null) {
      defaultFactory = createDefaultClassHandlerFactory();
      module.setDefaultClassHandlerFactory(defaultFactory);
    }
    return defaultFactory;
  }

  protected ClassHandlerFactory createDefaultClassHandlerFactory() {
    return new DefaultClassHandlerFactory(this);
  }

  public static FeatureAccessModule createAccessModule() {
    return createRegistry();
  }

  public static ClassHandlerRegistry createRegistry() {
    ClassHandlerRegistry result = new ClassHandlerRegistry();
    // One AWT factory instance serves both package names.
    AwtClassHandlerFactory factory = new AwtClassHandlerFactory(result);
    result.setClassHandlerFactory("javax.swing", factory);
    result.setClassHandlerFactory("java.awt", factory);
    return result;
  }

  /**
   * getOption ignores its context argument, and setOption with a null name or value makes
   * ConcurrentHashMap.put throw NullPointerException.
   */
  private final Map<String, Object> options = new ConcurrentHashMap<String, Object>();

  @Override
  public Object getOption(Object context, String name, Object defaultValue) {
    return getOption(name, defaultValue);
  }

  public Object getOption(Object context, String name) {
    return getOption(name);
  }

  public Object getOption(String name, Object defaultValue) {
    Object result = options != null ? options.get(name) : null;
    // An absent name yields defaultValue.
    if (result == null)
      result = defaultValue;
    return result;
  }

  public Object getOption(String name) {
    return getOption(name, (Object) null);
  }

  public void setOption(String name, Object value) {
    this.options.put(name, value);
  }

  @Override
  public boolean isDebuggingEnabled() {
    return debuggingEnabled;
  }

  private boolean debuggingEnabled = true;

  public void setDebuggingEnabled(boolean debuggingEnabled) {
    this.debuggingEnabled = debuggingEnabled;
  }

  public void setDefaultClassHandlerFactory(ClassHandlerFactory classHandlerFactory) {
    getDefaultFactoryModule().setDefaultClassHandlerFactory(classHandlerFactory);
  }

  private final LockHolder.LockState lock = new LockHolder.LockState();

  public LockHolder.LockState getLock() {
    return lock;
  }

  public static String capitalize(String s) {
    try {
      // Never throws, since errorWhenUpperCase is false; null and empty input come back as "".
      return capitalizeFirst(s, false);
    } catch (AlreadyUpperCaseException e) {
    }
    return s;
  }

  public static String capitalizeFirst(String s, boolean errorWhenUpperCase) throws AlreadyUpperCaseException {
    if (s == null || s.length() <= 0) {
      return "";
    }
    if (errorWhenUpperCase && Character.isUpperCase(s.charAt(0))) {
      throw new AlreadyUpperCaseException(
          "First char must be lower case (" + s + ")");
    }
    // Example: "field" becomes "Field"; toUpperCase uses the default locale.
    return s.substring(0, 1).toUpperCase() + s.substring(1);
  }

}
