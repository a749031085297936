/*
 * Process-wide registry that maps module ids to lazily resolved loaders read from the
 * featureClassLoaders extension point, and caches the feature access modules they produce. init
 * builds the loader map on first need: it registers a loader per featureAccessModule element, with
 * later elements for the same id added as fallbacks, and attaches the factory, handler and related
 * elements to the loader under the null id. createModule asks a loader for a module, then runs
 * each configurator from the additionalFeaturesConfigurator point on it. registerModule supplies a
 * module by id ahead of time and pushes it into the matching loader.
 */
package com.velmetia.features.eclipse.registry;

import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.config.FeatureAccessLoader;
import com.velmetia.config.LazyDelegate;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;

public class FeatureModuleRegistry
{
  private static FeatureModuleRegistry instance;
  public static final String EXTENSION_POINT_ID = "com.velmetia.features.eclipse.featureClassLoaders";
  public static final String ADDITIONAL_CONFIGURATOR_POINT_ID = "com.velmetia.features.eclipse.additionalFeaturesConfigurator";
  public static final String FEATURE_ACCESS_MODULE_ELEMENT = "featureAccessModule";
  /**
   * Null until ensureInitialized runs; keyed by normalized id in registration order, with the null
   * key holding the loader that collects shared factory and handler elements.
   */
  private Map<String, FeatureAccessLoader> loaders;

  public static FeatureModuleRegistry getInstance()
  {
    if (instance == null){
      instance = new FeatureModuleRegistry();
    }

    return instance;
  }

  private FeatureModuleRegistry()
  {
  }

  /**
   * Caches modules per id; a key mapped to null is treated differently from an absent key (see
   * getModule).
   */
  private Map<String, DefaultFeatureAccessModule> modules = new LinkedHashMap();
  private FeatureAccessModule defaultModule;

  /**
   * Resolved once: the loader under the null key supplies it, otherwise DefaultFeatureAccessModule's default
   * is used. Once it is set, setDefaultModule throws.
   */
  private FeatureAccessModule resolveDefaultModule()
  {
    if (this.defaultModule == null)
    {
      // Initialization fills the loader map that the next lookup reads.
      ensureInitialized();
      FeatureAccessLoader loader = loaders.get(null);
      if (loader == null)
        this.defaultModule = DefaultFeatureAccessModule.createDefault();
      else {
        this.defaultModule = loader.getFeatureAccessModule();
      }
    }

    return this.defaultModule;
  }

  /**
   * Assigns the map before init runs, so calls made during init see a non-null map and do not
   * start init again.
   */
  private void ensureInitialized() {
    if (loaders == null) {
      loaders = new LinkedHashMap();
      init();
    }
  }

  /**
   * Allowed only until the default is set or resolved; after that it throws.
   */
  public void setDefaultModule(FeatureAccessModule module) {
    if (this.defaultModule != null) {
      throw new IllegalStateException("Default FeatureAccessModule already set");
    }

    this.defaultModule = module;
  }

  /**
   * Stores the module, then hands it to the loader with the same id, if any, so that loader
   * returns it without parsing.
   */
  public void registerModule(String id, DefaultFeatureAccessModule module)
  {
    modules.put(id, module);
    ensureInitialized();
    FeatureAccessLoader loader = getDelegate(id);

    if (loader != null)
      try {
        loader.setDelegate(module);
      }
      catch (IllegalStateException ignored)
      {
        // the loader has already resolved its module
      }
  }

  /**
   * On a miss, meaning the key is absent rather than mapped to null, asks the loader for its
   * module and caches it. An id with no loader returns null without caching, so the lookup repeats
   * next time.
   */
  private DefaultFeatureAccessModule getModule(String id)
  {
    DefaultFeatureAccessModule module = modules.get(id);
    if ((module == null) && (!modules.containsKey(id))) {
      ensureInitialized();
      FeatureAccessLoader loader = getDelegate(id);
      if (loader == null) {
        return null;
      }

      module = loader.getFeatureAccessModule();
      modules.put(id, module);
    }

    return module;
  }

  /**
   * Replaces the cached entry without touching the loaders or triggering initialization.
   */
  public void setModule(String id, DefaultFeatureAccessModule module)
  {
    modules.put(id, module);
  }

  @SuppressWarnings("unused")
  private void removeModule(String id) {
    ensureInitialized();
    if (loaders.containsKey(id))
      modules.put(id, null);
    else
      modules.remove(id);
  }

  public FeatureAccessModule getFeatureAccessModule(String id)
    throws CoreException
  {
    return createModule(id, false);
  }

  /**
   * Unlike getModule, this bypasses the module cache: each call asks the loader, passing the copy
   * flag, and runs the additional configurators on the result.
   */
  public DefaultFeatureAccessModule createModule(String id, boolean copy)
    throws CoreException {
    ensureInitialized();

    DefaultFeatureAccessModule module =  getDelegate(id).createCopyFeatureAccessModule(copy);
    configureModule(module);
    return module;
   
  }

  /**
   * The null-id loader is created first, so its lists exist even when no contribution declares an
   * id-less module. Element names not matched below are skipped.
   */
  private void init() {
    IConfigurationElement[] elements = null;
    IExtensionPoint extensionPoint  = Platform.getExtensionRegistry().getExtensionPoint("com.velmetia.features.eclipse.featureClassLoaders");

    IExtension[] extensions  = extensionPoint.getExtensions();
    FeatureAccessLoader loader = getOrCreateDelegate(null);
    for (IExtension extension : extensions) {
      elements  = extension.getConfigurationElements();
      for (IConfigurationElement element : elements) {
        String name = element.getName();

        if (FEATURE_ACCESS_MODULE_ELEMENT.equals(name))
          registerElement(element);
        else if ("factoryModule".equals(name))
          loader.getExtraFactoryModules().add(element);
        else if ("defaultFactoryModule".equals(name))
          loader.getExtraDefaultFactoryModules().add(element);
        else if ("factory".equals(name))
          loader.getExtraFactories().add(element);
        else if ("defaultFactory".equals(name))
          loader.getExtraDefaultFactories().add(element);
        else if ("handler".equals(name))
          loader.getExtraHandlers().add(element);
      }
    }
  }

  /**
   * Instantiates each configurator afresh on every call, in extension then element order. A
   * CoreException from creating one is rethrown unchecked after earlier configurators have already
   * run.
   */
  private void configureModule(FeatureAccessModule module)
  {
    IConfigurationElement[] elements = null;
    IExtensionPoint extensionPoint = Platform.getExtensionRegistry().getExtensionPoint("com.velmetia.features.eclipse.additionalFeaturesConfigurator");

    IExtension[] extensions = extensionPoint.getExtensions();
    for (IExtension extension : extensions) {
      elements = extension.getConfigurationElements();
      try {
        for (IConfigurationElement element : elements) {
          AdditionalFeaturesConfigurator configurator = (AdditionalFeaturesConfigurator)element.createExecutableExtension("class");

          configurator.configure(module);
        }
      } catch (CoreException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Loaders created here have a null primary element, so their content comes only from elements
   * added later.
   */
  private FeatureAccessLoader getOrCreateDelegate(String id)
  {
    FeatureAccessLoader loader = getDelegate(id);
    if (loader == null)
    {
      loader = new FeatureAccessLoader(null);
      loaders.put(id, loader);
    }

    return loader;
  }

  private FeatureAccessLoader getDelegate(String id)
  {
    return loaders.get(id);
  }

  private void putDelegate(String id, FeatureAccessLoader delegate)
  {
    loaders.put(id, delegate);
  }

  /**
   * Ids are normalized, so a blank or missing id maps to the null key. The first element for an id
   * becomes the loader's primary element, and later ones are appended as fallbacks in registry
   * order.
   */
  private void registerElement(IConfigurationElement element)
  {
    String id = LazyDelegate.normalize(element.getAttribute("id"));
    FeatureAccessLoader existingDelegate = getDelegate(id);
    if (existingDelegate == null)
    {
      putDelegate(id, new FeatureAccessLoader(element));
    }
    else
    {
      String currentClassName = LazyDelegate.getAttributeValue(element, "featureAccessModuleClass");
      if (currentClassName != null)
      {
        String existingClassName = LazyDelegate.getFirstAttributeValue(existingDelegate.getAllElements(), "featureAccessModuleClass");
        if (existingClassName != null)
          currentClassName.equals(existingClassName);
      }

      existingDelegate.getFallbackElements().add(element);
    }
  }

}
