/*
 * Wraps one configuration element as a class handler factory that is only built when a lookup
 * needs it. The three getClassHandler methods cast resolve() from the LazyDelegate base and
 * forward to it, and parse() supplies that object through createFactory. createFactory uses the
 * class named by the factoryClass attribute, or, when that attribute is missing, an
 * ExportedPackageResolver set up from the same element. Included and excluded package names are
 * read from include and exclude children once, kept in two fields, and returned by getPackages and
 * getDefaultPackages.
 */
package com.velmetia.config;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.obf.handlers.AbstractClassHandlerFactory;
import com.velmetia.features.eclipse.registry.ExportedPackageResolver;
import com.velmetia.features.eclipse.registry.PackageClassHandlerFactory;

import java.util.Collections;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class ConfiguredClassHandlerFactory extends LazyDelegate implements
		PackageClassHandlerFactory {
	private static final String CLASS_ATTRIBUTE = "factoryClass";

	private static final String EXCLUDE_ELEMENT = "exclude";

	private static final String INCLUDE_ELEMENT = "include";

	private static final String PACKAGE = "package";

	private static final String[] EMPTY_PACKAGES = new String[0];

	/**
	 * Null until loadPackages runs; it is filled together with excludedPackages, so whichever
	 * getter runs first loads both.
	 */
	private transient String[] packages;

	private transient String[] excludedPackages;

	private final FeatureAccessLoader owner;

	public ConfiguredClassHandlerFactory(final FeatureAccessLoader owner,
			final IConfigurationElement configurationElement) {
		super(configurationElement);
		this.owner = owner;
	}

	/**
	 * Always throws; this factory takes its access module from owner instead.
	 */
	@Override
	public void setAccessModule(final DefaultFeatureAccessModule module) {
		// not configurable currently
		throw new IllegalStateException();
	}

	@Override
	public FeatureAccessModule getFeatureAccessModule() {
		return (FeatureAccessModule) owner.resolve();
	}

	protected ClassHandlerFactory createFactory() throws CoreException {
		final boolean hasFactoryClass = getAttributeValue(
				configurationElement, CLASS_ATTRIBUTE) != null;
		// owner.resolve() must yield a DefaultFeatureAccessModule here, or the cast throws
		// ClassCastException.
		final DefaultFeatureAccessModule am = (DefaultFeatureAccessModule) owner.resolve();
		ClassHandlerFactory module;
		if (hasFactoryClass) {
			module = (ClassHandlerFactory) createExecutable(am,
					configurationElement, CLASS_ATTRIBUTE);
			if (module instanceof AbstractClassHandlerFactory) {
				final AbstractClassHandlerFactory mh = (AbstractClassHandlerFactory) module;
				// An access module the created factory already has is kept; one is set only when
				// it is missing.
				if (mh.getAccessModule() == null) {
					mh.setAccessModule(am);
				}
			}
			return module;
		}
		// With no factoryClass attribute, the resolver gets the access module and an empty
		// initialization map.
		final ExportedPackageResolver resolver = new ExportedPackageResolver(am);
		resolver.setInitializationData(configurationElement, CLASS_ATTRIBUTE,
				Collections.emptyMap());
		return resolver;
	}

	@Override
	public String[] getPackages() {
		if (packages == null) {
			loadPackages();
		}
		return packages;
	}

	@Override
	public String[] getDefaultPackages() {
		// Returns the excluded packages, not a separate default list.
		if (excludedPackages == null) {
			loadPackages();
		}
		return excludedPackages;
	}

	private void loadPackages() {
		try {
			packages = readIncludedPackages(configurationElement);
			excludedPackages = readExcludedPackages(configurationElement);
		} catch (final CoreException e) {
			// If reading fails, both lists become empty, so the factory names no packages and
			// excludes none; the error is only printed.
			packages = EMPTY_PACKAGES;
			excludedPackages = EMPTY_PACKAGES;
			e.printStackTrace();
		}
	}

	protected static String[] readExcludedPackages(
			final IConfigurationElement configurationElement)
			throws CoreException {
		// read list of all excluded packages.
		final IConfigurationElement[] excludedElements = configurationElement
				.getChildren(EXCLUDE_ELEMENT);
		final String[] excludedNames;
		if (excludedElements.length == 0) {
			excludedNames = EMPTY_PACKAGES;
		} else {
			excludedNames = new String[excludedElements.length];
			for (int i = 0; i < excludedElements.length; i++) {
				excludedNames[i] = excludedElements[i].getAttribute(PACKAGE);
			}
		}
		return excludedNames;
	}

	protected static String[] readIncludedPackages(
			final IConfigurationElement configurationElement)
			throws CoreException {
		// try to read list of all included packages
		final IConfigurationElement[] includedElements = configurationElement
				.getChildren(INCLUDE_ELEMENT);
		final String[] includedNames;
		// include children win over the package attribute: two include children give two names and
		// the attribute is ignored; no children and package="a.b" give {"a.b"}; neither gives an
		// empty array.
		if (includedElements.length > 0) {
			includedNames = new String[includedElements.length];
			for (int i = 0; i < includedElements.length; i++) {
				includedNames[i] = includedElements[i].getAttribute(PACKAGE);
			}
		} else {
			// fallback to single package
			final String packageName = configurationElement
					.getAttribute(PACKAGE);
			if (packageName != null) {
				includedNames = new String[] { packageName };
			} else {
				includedNames = EMPTY_PACKAGES;
			}
		}
		return includedNames;
	}

	@Override
	public ClassHandler getClassHandler(final String name)
			throws ClassNotFoundException {
		return ((ClassHandlerFactory) resolve()).getClassHandler(name);
	}

	@Override
	public ClassHandler getClassHandler(final Object object)
			throws ClassNotFoundException {
		return ((ClassHandlerFactory) resolve()).getClassHandler(object);
	}

	@Override
	public ClassHandler getClassHandlerForType(final Object type)
			throws ClassNotFoundException {
		return ((ClassHandlerFactory) resolve()).getClassHandlerForType(type);
	}

	@Override
	protected Object parse() throws CoreException {
		return createFactory();
	}
}
