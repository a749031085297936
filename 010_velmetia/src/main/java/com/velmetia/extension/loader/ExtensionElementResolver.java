/*
 * Configures a class-handler factory from an Eclipse configuration element. It resolves a bundle,
 * reads lists of included and excluded packages, and exposes a ClassFinder that loads classes
 * through that bundle. The registry creates it as an executable extension and calls
 * setInitializationData, which runs configure; configureForBundle is the other entry point, for
 * when the bundle is already known. The bundle and both package lists are write-once: once a
 * non-null value is stored, another call to the same setter throws IllegalStateException, so each
 * instance can be configured only once.
 */
package com.velmetia.extension.loader;

import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.eclipse.registry.PackageClassHandlerFactory;
import com.velmetia.obf.handlers.AbstractClassHandlerFactory;
import com.velmetia.obf.handlers.ClassFinder;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

public class ExtensionElementResolver extends AbstractClassHandlerFactory implements PackageClassHandlerFactory, IExecutableExtension {

	/**
	 * Shared zero-length result for absent includes or excludes; every such caller gets this same
	 * array instance.
	 */
	protected final static String[] EMPTY_STRINGS = new String[0];
	private static final String EXCLUDE_ELEMENT = "exclude";
	private static final String INCLUDE_ELEMENT = "include";
	private static final String PACKAGE_ATTRIBUTE = "package";
	private static final String BUNDLE_ATTRIBUTE = "bundle";
	/**
	 * Both package lists stay null until configured, so getPackages and getDefaultPackages return
	 * null before that.
	 */
	private String excludedPackages[];
	private String[] includedPackages;
	private Bundle bundle;

	/**
	 * The inner finder reads the bundle field on every call, so it sees a bundle set after
	 * construction; findClass needs setBundle to have stored a non-null bundle first.
	 */
	private final ClassFinder classLoaderProvider = new BundleClassLoaderProvider();

	public ExtensionElementResolver() {
	}
	
	public ExtensionElementResolver(DefaultFeatureAccessModule access) {
		super(access);
	}

	@Override
	public void setAccessModule(DefaultFeatureAccessModule access) {
		super.setAccessModule(access);
	}
	
	@Override
	public DefaultFeatureAccessModule getAccessModule() {
		return super.getAccessModule();
	}
	
	public Bundle getBundle() {
		return bundle;
	}

	public void setBundle(Bundle bundle) {
		// Write-once guard: a null bundle, for example from findBundle(null), leaves the field
		// open for a later call.
		if (this.bundle != null) {
			throw new IllegalStateException();
		}
		this.bundle = bundle;
	}

	public ClassFinder getFactory() {
		return classLoaderProvider;
	}

	/**
	 * The registry calls this when the extension is instantiated; propertyName and data are
	 * ignored and only the element is used.
	 */
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) throws CoreException {
		configure(config);
	}

	/**
	 * If findBundle throws CoreException, nothing is stored; readIncludes and readExcludes are
	 * overridable hooks.
	 */
	protected void configure(IConfigurationElement config) throws CoreException {
		setBundle(findBundle(config));
		setIncludedPackages(readIncludes(config));
		setExcludedPackages(readExcludes(config));
	}

	/**
	 * With the base hooks, readIncludes(null) yields EMPTY_STRINGS, so both lists end up empty but
	 * non-null.
	 */
	protected void configureForBundle(Bundle bundle) throws CoreException {
		setBundle(bundle);
		setIncludedPackages(readIncludes(null));
		setExcludedPackages(EMPTY_STRINGS);
	}

	/**
	 * Returns null for a null element. Without a bundle attribute, the contributor's name is used,
	 * so a contributor "x.y" leads to Platform.getBundle("x.y"); an unknown id throws
	 * CoreException with an ERROR status.
	 */
	protected static Bundle findBundle(IConfigurationElement element) throws CoreException {		
		if (element == null) {
			return null;
		}
		
		// falls back to the contributing bundle
		String bundleName = element.getAttribute(BUNDLE_ATTRIBUTE);
		if (bundleName == null) {
			bundleName = element.getContributor().getName();
		}
		Bundle bundle = Platform.getBundle(bundleName);

		if (bundle == null) {
			throw new CoreException(new Status(IStatus.ERROR, element.getContributor().getName(), 0,
					"No bundle found for id " + bundleName, null));
		}

		return bundle;
	}

	protected String[] readExcludes(IConfigurationElement element) throws CoreException {
		return parseExcludes(element);
	}

	protected String[] readIncludes(IConfigurationElement element) throws CoreException {
		return parseIncludes(element);
	}

	/**
	 * Example: two exclude children with package "p1" and "p2" give {"p1","p2"}; a child with no
	 * package attribute leaves a null entry at its index.
	 */
	protected static String[] parseExcludes(IConfigurationElement element) throws CoreException {
		if (element == null) {
			return EMPTY_STRINGS;
		}
		
		IConfigurationElement[] excludes = element.getChildren(EXCLUDE_ELEMENT);
		if (excludes.length == 0) {
			return EMPTY_STRINGS;
		}

		final String[] excludedPackages;
		excludedPackages = new String[excludes.length];
		for (int i = 0; i < excludes.length; ++i) {
			excludedPackages[i] = excludes[i].getAttribute(PACKAGE_ATTRIBUTE);
		}
		return excludedPackages;
	}

	/**
	 * Example: package="a" on the element with include children "b" and "c" gives {"a","b","c"};
	 * without the attribute it gives {"b","c"}; the attribute alone gives {"a"}; neither gives
	 * EMPTY_STRINGS.
	 */
	protected static String[] parseIncludes(IConfigurationElement element) throws CoreException {
		if (element == null) {
			return EMPTY_STRINGS;
		}
		
		// the package attribute of the element itself comes first, then the include children
		String includedPackage = element.getAttribute(PACKAGE_ATTRIBUTE);
		IConfigurationElement[] includes = element.getChildren(INCLUDE_ELEMENT);
		if (includes.length > 0) {
			String[] includedPackages;
			includedPackages = new String[includedPackage == null ? includes.length : includes.length + 1];
			if (includedPackage != null) {
				includedPackages[0] = includedPackage;
			}
			// Offset shifts the children by one slot when the element's own package takes index 0.
			int offset = includedPackage == null ? 0 : 1;
			for (int i = 0; i < includes.length; ++i) {
				includedPackages[i + offset] = includes[i].getAttribute(PACKAGE_ATTRIBUTE);
			}
			return includedPackages;
		} else {
			if (includedPackage != null) {
				return new String[] { includedPackage };
			}
		}
		return EMPTY_STRINGS;
	}

	/**
	 * Returns the excluded package list.
	 */
	public String[] getDefaultPackages() {
		return excludedPackages;
	}
	
	public void setExcludedPackages(String[] excludedPackages) {
		if (this.excludedPackages != null) {
			throw new IllegalStateException();
		}
		this.excludedPackages = excludedPackages;
	}
	
	
	public String[] getPackages() {
		return includedPackages;
	}
	
	public void setIncludedPackages(String[] includedPackages) {
		if (this.includedPackages != null) {
			throw new IllegalStateException();
		}
		this.includedPackages = includedPackages;
	}


	/**
	 * Loads each class through the configured bundle's class loading.
	 */
	private class BundleClassLoaderProvider implements ClassFinder {

		@Override
		public Class<?> findClass(String className) throws ClassNotFoundException {
			return bundle.loadClass(className);
		}

	}

	/**
	 * Exposes the same module that getAccessModule returns.
	 */
	@Override
	public FeatureAccessModule getFeatureAccessModule() {
		return getAccessModule();
	}
}
