package com.velmetia.extension.loader;

import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.extension.resolver.ExtensionFactoryConfig;
import com.velmetia.extension.resolver.LazyExtension;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * This class is responsible for handling the extensions provided by this bundle.
 * The extensions can create a FeatureAccess that is the entry point for using
 * the features.
 * An extension can be bound to a "location", and a FeatureAccess can then be
 * created for that very location
 * 
 */
public class FeatureLoaderRegistry {
	public static final String CLASS_LOADERS_POINT = "com.velmetia.features.eclipse.featureClassLoaders";
	public static final String ADDITIONAL_CONFIGURATOR_POINT = "com.velmetia.features.eclipse.additionalFeaturesConfigurator";
	public static final String ACCESS_MODULE_ELEMENT = "featureAccessModule";

	private static FeatureLoaderRegistry instance;

	/**
	 * Creates the shared instance on the first call; every later call returns that same object.
	 */
	public static FeatureLoaderRegistry getInstance() {
		if (instance == null) {
			instance = new FeatureLoaderRegistry();
		}
		return instance;
	}

	private FeatureLoaderRegistry() {
	}

	/**
	 * Holds all loader extension configuration that coming from an Eclipse
	 * extension
	 */
	private Map<String, ExtensionFactoryConfig> holders;
	/**
	 * Keyed by location, and null is a valid key. A key mapped to null marks a removed location,
	 * so getFeature returns null for it instead of rebuilding the module from its holder.
	 */
	private Map<String, DefaultFeatureAccessModule> features = new LinkedHashMap<String, DefaultFeatureAccessModule>();
	private FeatureAccessModule defaultAccessModule;

	/**
	 * Tries to get a FeatureAccessModule, this method does not depend on a
	 * particular loader
	 * 
	 * @return The access module of the holder registered without a location,
	 *         or an instance of DefaultFeatureAccessModule if there is none
	 */
	private FeatureAccessModule getDefaultAccessModule() {
		// Resolved once and then cached. After that, setDefaultAccessModule throws and this method
		// no longer consults the holders.
		if (defaultAccessModule == null) {
			ensureLoaded();
			// loadExtensions registers a holder under the null key before reading any element, so
			// after a completed load this lookup finds that holder.
			ExtensionFactoryConfig holder = holders.get(null);
			if (holder != null) {
				defaultAccessModule = holder.getFeatureAccessModule();
			} else {
				defaultAccessModule = DefaultFeatureAccessModule.createDefault();
			}
		}
		return defaultAccessModule;
	}

	private void ensureLoaded() {
		// holders must be non-null before loadExtensions runs, because it fills the map through
		// getHolder and putHolder. If loading fails midway, the map stays partly filled and is
		// never loaded again.
		if (holders == null) {
			holders = new LinkedHashMap<String, ExtensionFactoryConfig>();
			loadExtensions();
		}
	}

	/**
	 * Sets the first access module if it hasn't been set. Used to set a custom
	 * default object if access has not been requested before
	 * 
	 * @param access
	 *            The new access to set.
	 */
	public void setDefaultAccessModule(FeatureAccessModule access) {
		// Only allowed before the default has been resolved or set; afterwards it throws whatever
		// the argument. Passing null leaves the default unset, so getDefaultAccessModule still
		// resolves it later.
		if (defaultAccessModule != null) {
			throw new IllegalStateException("Default FeatureAccessModule already set");
		}
		defaultAccessModule = access;
	}

	/**
	 * Assigns an initial feature access object to a location, for instance a
	 * object resolved from an Eclipse extension point. If a holder exists for
	 * the location and is not resolved yet, it is resolved with this object
	 */
	public void setFeature(String location, DefaultFeatureAccessModule access) {
		features.put(location, access);

		// The holders are loaded here first if they have not been loaded yet.
		// The module is stored in features even when no holder exists for the location.
		ensureLoaded();
		ExtensionFactoryConfig holder = getHolder(location);
		if (holder != null) {
			// setResolved throws once the holder is resolved. The holder then keeps its earlier
			// object, while getFeature returns the new one.
			try {
				holder.setResolved(access);
			} catch (IllegalStateException e) {
			}
		}

	}

	private DefaultFeatureAccessModule getFeature(String location) {
		DefaultFeatureAccessModule access = features.get(location);
		// Only a missing key triggers a holder lookup. The result is cached even when it is null,
		// so the holder is asked at most once per location.
		if (access == null && !features.containsKey(location)) {
			ensureLoaded();

			ExtensionFactoryConfig holder = getHolder(location);
			if (holder == null) {
				return null;
			}

			access = holder.getFeatureAccessModule();
			features.put(location, access);
		}

		return access;
	}

	/**
	 * Registers an access module that's not resolved from an Eclipse extension
	 * point.
	 * 
	 * @param location
	 *            The location to bind it to
	 * @param access
	 *            The new instance to add
	 */
	public void registerFeature(String location, DefaultFeatureAccessModule access) {
		// Unlike setFeature, this leaves any holder for the location untouched and needs no loaded
		// holders.
		features.put(location, access);
	}

	private void removeFeature(String location) {
		ensureLoaded();
		// A location that has a holder keeps a null entry, so getFeature will not rebuild it;
		// other locations are simply dropped.
		if (holders.containsKey(location)) {
			features.put(location, null);
		} else {
			features.remove(location);
		}
	}

	public FeatureAccessModule getAccessModule(String location) throws CoreException {
		return createFeature(location, false);
	}

	/**
	 * Builds a new DefaultFeatureAccessModule for the given location and lets
	 * the additional configurators configure it
	 * 
	 * @param location
	 *            The location of the registered holder
	 * @param includeInternalFactories
	 *            Passed on to the holder when building the copy
	 * @return The created DefaultFeatureAccessModule instance
	 */
	public DefaultFeatureAccessModule createFeature(String location, boolean includeInternalFactories) throws CoreException {
		ensureLoaded();

		ExtensionFactoryConfig holder = getHolder(location);
		DefaultFeatureAccessModule access;
		// Every call builds a new copy from the holder, and a holder must exist for the location.
		access = holder.buildCopy(includeInternalFactories);

		// Configurators run on each copy after it is built, so every copy gets the same additional
		// configuration.
		applyConfigurators(access);
		return access;
	}

	private void loadExtensions() {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint point = registry.getExtensionPoint(CLASS_LOADERS_POINT);
		IExtension[] extensions = point.getExtensions();
		// Created before the loop so that the location-less factory, module and handler elements
		// of all extensions collect in one holder. Element names not listed below are ignored.
		ExtensionFactoryConfig holder = getOrCreateHolder(null);
		for (IExtension extension : extensions) {
			IConfigurationElement[] configs = extension.getConfigurationElements();

			for (IConfigurationElement element : configs) {
				String name = element.getName();
				if (ACCESS_MODULE_ELEMENT.equals(name)) {
					registerAccessModuleElement(element);
				} else if ("factoryModule".equals(name)) {
					holder.getFactoryModuleList().add(element);
				} else if ("defaultFactoryModule".equals(name)) {
					holder.getDefaultFactoryModuleList().add(element);
				} else if ("factory".equals(name)) {
					holder.getFactoryList().add(element);
				} else if ("defaultFactory".equals(name)) {
					holder.getDefaultFactoryList().add(element);
				} else if ("handler".equals(name)) {
					holder.getHandlerList().add(element);
				}
			}
		}
	}

	/**
	 * Allows configurators to do additional configuration
	 */
	private void applyConfigurators(FeatureAccessModule featureAccessModule) {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint point = registry.getExtensionPoint(ADDITIONAL_CONFIGURATOR_POINT);
		IExtension[] extensions = point.getExtensions();
		for (IExtension extension : extensions) {
			IConfigurationElement[] configs = extension.getConfigurationElements();

			for (IConfigurationElement element : configs) {

				try {
					// A new configurator instance is created per element and call. A failure to
					// create one is rethrown unchecked, and the remaining configurators do not
					// run.
					FeatureConfigurator configurator = (FeatureConfigurator) element.createExecutableExtension("class");
					configurator.configure(featureAccessModule);

				} catch (CoreException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	private ExtensionFactoryConfig getOrCreateHolder(String location) {
		ExtensionFactoryConfig holder = getHolder(location);
		if (holder == null) {
			holder = new ExtensionFactoryConfig(null);
			holders.put(location, holder);
		}
		return holder;
	}

	private ExtensionFactoryConfig getHolder(String location) {
		return holders.get(location);
	}

	private void putHolder(String location, ExtensionFactoryConfig holder) {
		holders.put(location, holder);
	}

	private void registerAccessModuleElement(IConfigurationElement element) {
		// A missing or blank id becomes null, so such an element joins the location-less holder.
		String location = LazyExtension.trimToNull(element.getAttribute("id"));

		ExtensionFactoryConfig holder = getHolder(location);

		// The first element for a location becomes the holder's own element; later ones for the
		// same location are appended to its element list.
		if (holder == null) {
			putHolder(location, new ExtensionFactoryConfig(element));
		} else {
			String newClassName = LazyExtension.getAttributeValue(element, "featureAccessModuleClass");
			if (newClassName != null) {
				String existingClassName = LazyExtension.findAttributeValue(holder.getAllElements(), "featureAccessModuleClass");
				if (existingClassName != null) {
					if (!newClassName.equals(existingClassName)) {
						// differing class names are tolerated
					}
				}
			}

			holder.getElements().add(element);
		}
	}

}
