/*
 * Builds a package-keyed registry of class-handler factories from OSGi bundles named in extension
 * configuration. setInitializationData passes a comma-separated bundle list to loadBundles, which
 * resolves names and wildcards to bundles, drops excluded ones and calls loadBundle for each one
 * that is left. Each new bundle gets an ExportedPackageResolver, and registerPackages files that
 * factory under every package it reports, merging with any factory already there through a
 * CompositeClassHandlerFactory.
 */
package com.velmetia.features.eclipse.registry;

import com.velmetia.config.CompositeClassHandlerFactory;
import com.velmetia.features.ClassHandlerFactoryRegistry;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.DefaultFeatureAccessModule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

@SuppressWarnings("deprecation")
public class BundleFactoryLoader extends ClassHandlerFactoryRegistry implements IExecutableExtension {
	
	/**
	 * Lets a plain ClassHandlerFactory sit in a composite of PackageClassHandlerFactory entries:
	 * the three handler lookups go to the wrapped factory, and both package queries return the
	 * same EMPTY_STRINGS constant whatever is wrapped.
	 */
	private static class BundleFactoryAdapter implements PackageClassHandlerFactory {
		private final ClassHandlerFactory factory;
		private DefaultFeatureAccessModule accessModule;
		
		public BundleFactoryAdapter(ClassHandlerFactory factory) {
			this.factory = factory;
		}

		public BundleFactoryAdapter(DefaultFeatureAccessModule accessModule, ClassHandlerFactory factory) {
			this(factory);
			setAccessModule(accessModule);
		}
		
		@Override
		public ClassHandler getClassHandler(Object object) throws ClassNotFoundException {
			return factory.getClassHandler(object);
		}

		@Override
		public ClassHandler getClassHandlerForType(Object object) throws ClassNotFoundException {
			return factory.getClassHandlerForType(object);
		}

		@Override
		public ClassHandler getClassHandler(String type) throws ClassNotFoundException {
			return factory.getClassHandler(type);
		}
		
		@Override
		public String[] getDefaultPackages() {
			return BundlePackagesExtension.EMPTY_STRINGS;
		}
		
		@Override
		public String[] getPackages() {
			return BundlePackagesExtension.EMPTY_STRINGS;
		}
		
		@Override
		public void setAccessModule(DefaultFeatureAccessModule accessModule) {
			// The module can be set only once; a second call throws even with the same module, so
			// the two-argument constructor must not be followed by another setAccessModule.
			if (this.accessModule != null ) {
				throw new IllegalStateException();
			}
			this.accessModule = accessModule;
		}
		
		public DefaultFeatureAccessModule getAccessModule() {
			return accessModule;
		}

		@Override
		public FeatureAccessModule getFeatureAccessModule() {
			return getAccessModule();
		}
	}
	
	
	
	public static final Object BUNDLES_KEY;
	private final DefaultFeatureAccessModule accessModule;
	
	static {
		BUNDLES_KEY = "bundles"; //$NON-NLS-1$
	}
	
	protected Map<String,String> initData;

	public BundleFactoryLoader(DefaultFeatureAccessModule accessModule) {
		this.accessModule = accessModule;
	}

	public DefaultFeatureAccessModule getAccessModule() {
		return accessModule;
	}

	@Override
	public void setInitializationData(IConfigurationElement cfig,
			String propertyName, Object data) throws CoreException {
		// A String is the bundle list itself; a Map is kept in initData and its "bundles" entry is
		// used; other data, or a map without that key, loads nothing.
		String val = null;
		if(data instanceof String){
			val = (String)data;
		}
		else if(data instanceof Map){
			initData = (Map)data;
			val = initData.get(BUNDLES_KEY);
		}
		if(val != null){
			loadBundles(val);
		}
	}
	
	protected void loadBundles(String val) throws CoreException {
		String[] bundleSpecs = val.split(",");
		List matchedBundleClauses = new ArrayList();
		Set excludeBundles = new LinkedHashSet();
		Bundle[] bundles = null;
		for (final String bundleSpec : bundleSpecs) {
			String bundleClause = bundleSpec.trim();
			if (bundleClause.length() == 0) {
				continue;
			}
			// Both end characters are read before any clipping: a leading '-' marks an exclusion,
			// a leading '+' is only stripped, and a trailing '*' asks for a prefix match.
			int posFirst = bundleClause.charAt(0);
			int posLast = bundleClause.charAt(bundleClause.length()-1);
			if (posFirst == '-' || posFirst == '+') {
				bundleClause = bundleClause.substring(1);
			}
			if (posLast == '*') {
				bundleClause = bundleClause.substring(0, bundleClause.length()-1); // clip the '*'
				String bundleClauseNoDot = null;
				// For "com.acme.*" the prefix is "com.acme." and the no-dot form "com.acme", so
				// "com.acme.core" and "com.acme" match but "com.acmex" does not; "com.acme*" keeps
				// no dot and matches "com.acmex" too.
				if (bundleClause.length() > 0 && bundleClause.charAt(bundleClause.length()-1) == '.') {
					bundleClauseNoDot = bundleClause.substring(0, bundleClause.length()-1); 
				}
				
				// The installed bundle list is fetched once, only if some clause has a wildcard,
				// and reused for later clauses.
				if (bundles == null) {
					bundles = FeaturesPlugin.getDefault().getBundles();
				}
				
				for (Bundle bundle : bundles) {
					String sn = bundle.getSymbolicName();
					if (sn.startsWith(bundleClause) || (bundleClauseNoDot != null && sn.equals(bundleClauseNoDot))) {
						// The '-' case falls through into the empty cases, so an excluded bundle
						// still joins the matched list and is removed only after all clauses are
						// read.
						switch(posFirst) {
							case '-':
								excludeBundles.add(bundle);
							case '+':
								default:
						}
						matchedBundleClauses.add(bundle);
					}
				}
				
			} else {
				// An exact name with no installed bundle is skipped without error.
				Bundle bundle = Platform.getBundle(bundleClause);
				if (bundle != null) {
					switch(posFirst) {
						case '-':
							excludeBundles.add(bundle);
						case '+':
							default:
					}
					matchedBundleClauses.add(bundle);
				}
			}
		}
		
		// A bundle excluded by any clause is dropped even if another clause, earlier or later,
		// includes it; the rest keep input order.
		matchedBundleClauses.removeAll(excludeBundles);
		for (Iterator it = matchedBundleClauses.iterator(); it.hasNext();) {
			Bundle b = (Bundle) it.next();
			loadBundle(b);
		}
	}

	private Set<Bundle> loadedBundles = new LinkedHashSet<Bundle>();
	
	public void loadBundle(Bundle bundle) throws CoreException{
		// Set.add is false for a bundle this instance already loaded, so its packages are never
		// registered twice.
		if (loadedBundles.add(bundle)) {
			PackageClassHandlerFactory factory = createPackageFactory(bundle);
			registerPackages(factory);
		}
	}
	
	private void registerPackages(PackageClassHandlerFactory factory) {
		String[] packages = factory.getPackages(); 
		for (final String pkg : packages) {
			// No factory yet stores this one; a plain factory becomes a composite of the old one
			// (wrapped if needed) then this one; a composite gets this one appended. Bundles A, B,
			// C all exporting p give p a composite [A, B, C].
			ClassHandlerFactory existingFactory = getDeclaredClassHandlerFactory(pkg);
			if (existingFactory == null) {
				setClassHandlerFactory(pkg, factory);
			} else {
				CompositeClassHandlerFactory complexFactory;
				if (existingFactory instanceof CompositeClassHandlerFactory) {
					complexFactory = (CompositeClassHandlerFactory) existingFactory;
				} else {
					complexFactory = new CompositeClassHandlerFactory();
					complexFactory.getFactories().add(wrapFactory(existingFactory));
					setClassHandlerFactory(pkg, complexFactory);
				}
				complexFactory.getFactories().add(factory);
			}
		}
	}

	private PackageClassHandlerFactory wrapFactory(ClassHandlerFactory factory) {
		return factory instanceof PackageClassHandlerFactory ? (PackageClassHandlerFactory) factory : new BundleFactoryAdapter(getAccessModule(), factory);
	}

	/**
	 * Protected so a subclass can supply another per-bundle factory; the default resolver is bound
	 * to this loader's access module and initialized with the bundle before return.
	 */
	protected PackageClassHandlerFactory createPackageFactory(Bundle bundle) throws CoreException {
		ExportedPackageResolver resolver = new ExportedPackageResolver(getAccessModule());
		resolver.initialize(bundle);
		return resolver;
	}
}
