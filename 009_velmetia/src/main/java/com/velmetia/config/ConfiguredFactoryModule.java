package com.velmetia.config;

import com.velmetia.features.ClassHandlerFactoryRegistry;
import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.ExtendedFactoryModule;
import com.velmetia.features.FactoryModule;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.eclipse.registry.FeatureAccessible;
import com.velmetia.features.eclipse.registry.PackageClassHandlerFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Builds the factory module described by one configuration element when it is resolved, and
 * forwards the FactoryModule and ExtendedFactoryModule calls to it. The access module always comes
 * from the owning loader.
 */
public class ConfiguredFactoryModule extends LazyElementDelegate<Object> implements
		ExtendedFactoryModule, FeatureAccessible {
	public static final String ID_ATTRIBUTE = "id";

	public static final String CLASS_ATTRIBUTE = "factoryModuleClass";

	public static final String DEFAULT_FACTORY_ELEMENT = "defaultFactory";

	public static final String FACTORY_ELEMENT = "factory";

	public static final String BEFORE_ELEMENT = "before";

	public static final String AFTER_ELEMENT = "after";

	protected final FeatureAccessLoader owner;

	/**
	 * Created on demand by the getters. These elements are read while the module is created in
	 * parse(), so they count only if added before that.
	 */
	private List<IConfigurationElement> extraDefaultFactoryElements;

	private List<IConfigurationElement> extraFactoryElements;

	public ConfiguredFactoryModule(final FeatureAccessLoader owner,
			final IConfigurationElement configurationElement) {
		super(configurationElement);
		this.owner = owner;
	}

	/**
	 * Creates the factory module. If the configuration element defines a factoryModuleClass, this class is used to
	 * create the module. If not, {@link #createDefaultFactoryModule()} is used. Afterwards the configured default
	 * factories and package factories are registered with the module.
	 * 
	 * @return the factory module
	 * @throws CoreException 
	 */
	protected FactoryModule createFactoryModule() throws CoreException {
		FactoryModule module = null;
		if (getAttributeValue(configurationElement, CLASS_ATTRIBUTE) != null) {
			module = (FactoryModule) createDelegate(getAccessModule(),
					CLASS_ATTRIBUTE);
		} else {
			module = createDefaultFactoryModule();
		}
		// A failure in setAccessModule is printed and ignored, so the module is still created and
		// its factories still registered.
		if (module instanceof FeatureAccessible) {
			final FeatureAccessible fam = (FeatureAccessible) module;
			try {
				fam.setAccessModule(getAccessModule());
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}

		// Default factories are registered before package factories.
		registerDefaultFactories(module);
		registerPackageFactories(module);

		return module;
	}

	protected FactoryModule createDefaultFactoryModule() {
		return new ClassHandlerFactoryRegistry();
	}

	/**
	 * Sets the factories configured via the defaultFactory element as default factory of the module. Several
	 * factories are combined in a {@link CompositeClassHandlerFactory}.
	 * 
	 * @param module
	 */
	@SuppressWarnings("unused")
	protected void registerDefaultFactories(final FactoryModule module) {
		final List<IConfigurationElement> configuredFactories = collectDefaultFactoryElements();
		if (configuredFactories.isEmpty()) {
			return;
		}
		// A module that is not an ExtendedFactoryModule cannot take a default factory, so
		// configured defaultFactory elements are then ignored.
		if (module instanceof ExtendedFactoryModule) {
			final ExtendedFactoryModule eModule = (ExtendedFactoryModule) module;

			final CompositeClassHandlerFactory composite = new CompositeClassHandlerFactory();
			for (final IConfigurationElement configurationElement : configuredFactories) {
				final ConfiguredClassHandlerFactory factory = new ConfiguredClassHandlerFactory(
						owner, configurationElement);
				composite.getFactories().add(factory);
			}
			// A single factory is set directly. Only two or more are wrapped in the composite,
			// which tries them in collection order.
			eModule.setDefaultClassHandlerFactory(composite.getFactories()
					.size() > 1 ? composite : composite.getFactories().get(0));
		}
	}

	/**
	 * Sets the factories configured via the factory element for the packages they are configured for. Several
	 * factories for the same package are combined in a {@link CompositeClassHandlerFactory}.
	 * 
	 * @param module
	 */
	@SuppressWarnings("unused")
	protected void registerPackageFactories(final FactoryModule module) {
		final List<IConfigurationElement> configuredFactories = collectFactoryElements();
		if (configuredFactories.isEmpty()) {
			return;
		}
		if (module instanceof ExtendedFactoryModule) {
			final ExtendedFactoryModule eModule = (ExtendedFactoryModule) module;

			final List<ConfiguredClassHandlerFactory> factoryDelegates = new ArrayList<ConfiguredClassHandlerFactory>();

			// collect factories and group by their package
			final Map<String, CompositeClassHandlerFactory> packageIDs = new LinkedHashMap<String, CompositeClassHandlerFactory>();
			// Example: factory A for packages p1 and p2 plus factory B for p2 give p1 -> A and p2
			// -> composite [A, B]. The LinkedHashMap keeps packages in first-seen order.
			for (final IConfigurationElement configurationElement : configuredFactories) {
				final ConfiguredClassHandlerFactory factory = new ConfiguredClassHandlerFactory(
						owner, configurationElement);
				factoryDelegates.add(factory);
				for (final String packageName : factory.getPackages()) {
					CompositeClassHandlerFactory compositeFactory = packageIDs
							.get(packageName);
					if (compositeFactory == null) {
						compositeFactory = new CompositeClassHandlerFactory();
						packageIDs.put(packageName, compositeFactory);
					}
					compositeFactory.getFactories().add(factory);
				}
			}
			// set each package's factory on the module once.
			for (final ConfiguredClassHandlerFactory factory : factoryDelegates) {
				for (final String packageName : factory.getPackages()) {
					// Removing the entry ensures each package is set on the module only once, even
					// when several factories list it.
					final CompositeClassHandlerFactory factoryToSet = packageIDs
							.remove(packageName);
					if (factoryToSet != null) {
						final List<PackageClassHandlerFactory> moduleFactories = factoryToSet
								.getFactories();
						if (moduleFactories.size() > 0) {
							eModule.setClassHandlerFactory(packageName,
									moduleFactories.size() > 1 ? factoryToSet
											: moduleFactories.get(0));
						}
					}
				}
			}
		}
	}

	/**
	 * Collects all defaultFactory elements contributed to this factory module. Allows subclasses to adapt the
	 * contribution e.g. by changing the element list.
	 * @return the list of configuration elements to respect.
	 */
	protected List<IConfigurationElement> collectDefaultFactoryElements() {
		final List<IConfigurationElement> list = new ArrayList<IConfigurationElement>();
		// The result holds children of this element first, then those of each fallback element,
		// then the programmatic extras. This order becomes the priority inside a composite.
		if (configurationElement != null) {
			for (final IConfigurationElement child : configurationElement
					.getChildren(DEFAULT_FACTORY_ELEMENT)) {
				list.add(child);
			}
		}
		for (final IConfigurationElement fallback : getFallbackElements()) {
			for (final IConfigurationElement child : fallback
					.getChildren(DEFAULT_FACTORY_ELEMENT)) {
				list.add(child);
			}
		}
		if (extraDefaultFactoryElements != null) {
			list.addAll(extraDefaultFactoryElements);
		}
		return list;
	}

	/**
	 * Collects all factory elements contributed to this factory module. Allows subclasses to adapt the contribution e.g.
	 * by changing the element list.
	 * @return the list of configurationn elements to respect.
	 */
	protected List<IConfigurationElement> collectFactoryElements() {
		// Uses the same order as collectDefaultFactoryElements.
		final List<IConfigurationElement> list = new ArrayList<IConfigurationElement>();
		if (configurationElement != null) {
			for (final IConfigurationElement child : configurationElement
					.getChildren(FACTORY_ELEMENT)) {
				list.add(child);
			}
		}
		for (final IConfigurationElement fallback : getFallbackElements()) {
			for (final IConfigurationElement child : fallback
					.getChildren(FACTORY_ELEMENT)) {
				list.add(child);
			}
		}
		if (extraFactoryElements != null) {
			list.addAll(extraFactoryElements);
		}
		return list;
	}

	/**
	 * Allows to add default factory elements programmatically.
	 * @return the list of default factory elements to add.
	 */
	public List<IConfigurationElement> getExtraDefaultFactoryElements() {
		if (extraDefaultFactoryElements == null) {
			extraDefaultFactoryElements = new ArrayList<IConfigurationElement>();
		}
		return extraDefaultFactoryElements;
	}

	/**
	 * Allows to add configuration elements programmatically
	 * @return the list of configuration elements to add.
	 */
	public List<IConfigurationElement> getExtraFactoryElements() {
		if (extraFactoryElements == null) {
			extraFactoryElements = new ArrayList<IConfigurationElement>();
		}
		return extraFactoryElements;
	}

	public String getId() {
		return normalize(configurationElement.getAttribute(ID_ATTRIBUTE));
	}

	public String getBeforeId() {
		final IConfigurationElement[] beforeElements = configurationElement
				.getChildren(BEFORE_ELEMENT);
		// Only the first before child counts; any further ones are ignored.
		if (beforeElements.length > 0) {
			return normalize(beforeElements[0].getAttribute(ID_ATTRIBUTE));
		}
		return null;
	}

	public String getAfterId() {
		final IConfigurationElement[] afterElements = configurationElement
				.getChildren(AFTER_ELEMENT);
		if (afterElements.length > 0) {
			return normalize(afterElements[0].getAttribute(ID_ATTRIBUTE));
		}
		return null;
	}

	protected ExtendedFactoryModule getExtendedModule() {
		final FactoryModule module = (FactoryModule) resolve();
		if (module instanceof ExtendedFactoryModule) {
			return (ExtendedFactoryModule) module;
		}
		// Reached when a configured factoryModuleClass implements only FactoryModule. The setters
		// and getDefaultClassHandlerFactory then throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public ClassHandlerFactory getDefaultClassHandlerFactory() {
		return getExtendedModule().getDefaultClassHandlerFactory();
	}

	@Override
	public boolean setClassHandlerFactory(final String className,
			final ClassHandlerFactory factory) {
		return getExtendedModule().setClassHandlerFactory(className,
				factory);
	}

	@Override
	public boolean setDefaultClassHandlerFactory(
			final ClassHandlerFactory factory) {
		return getExtendedModule().setDefaultClassHandlerFactory(factory);
	}

	@Override
	public ClassHandlerFactory getClassHandlerFactory(final Object object) {
		return ((FactoryModule) resolve()).getClassHandlerFactory(object);
	}

	@Override
	public ClassHandlerFactory getClassHandlerFactory(final String name) {
		return ((FactoryModule) resolve()).getClassHandlerFactory(name);
	}

	@Override
	public ClassHandlerFactory getClassHandlerFactoryForType(final Object type) {
		return ((FactoryModule) resolve()).getClassHandlerFactoryForType(type);
	}

	@Override
	public DefaultFeatureAccessModule getAccessModule() {
		// Asks the owner on every call; the result is not kept here.
		return owner.getFeatureAccessModule();
	}

	@Override
	public void setAccessModule(final DefaultFeatureAccessModule module) {
		// access module not configurable here
		throw new UnsupportedOperationException();
	}

	public ClassHandlerFactory getDeclaredClassHandlerFactory(String className) {
		final FactoryModule module = (FactoryModule) resolve();
		if (module instanceof ClassHandlerFactoryRegistry) {
			return ((ClassHandlerFactoryRegistry) module).getDeclaredClassHandlerFactory(className);
		}
		return module.getClassHandlerFactory(className);
	}

	@Override
	protected Object parse() throws CoreException {
		return createFactoryModule();
	}
}
