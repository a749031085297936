/*
 * Plugin activator that records itself in a static instance when constructed and keeps the
 * BundleContext between start and stop. getPackageAdmin looks up the PackageAdmin service on first
 * use and caches it; getBundles returns an empty array while no context is held. stop clears the
 * instance, the context and the cached service, so after stop getInstance returns null.
 */
package com.velmetia.extension.loader;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;

public class ExtensionLoaderPlugin extends Plugin {
	public static final String PLUGIN_ID = "com.velmetia.features.eclipse";
	private static ExtensionLoaderPlugin instance;
	private BundleContext bundleContext;
	private transient PackageAdmin packageAdmin;

	public ExtensionLoaderPlugin() {
        instance = this;
    }
	
	public BundleContext getBundleContext() {
		return this.bundleContext;
	}
	
	public PackageAdmin getPackageAdmin() {
		// Returns the cached service, or null when not started; if no service reference exists,
		// nothing is cached and the lookup is retried on the next call.
		if (this.packageAdmin != null || this.bundleContext == null) return this.packageAdmin;
		ServiceReference serviceReference = this.bundleContext.getServiceReference(PackageAdmin.class.getName());
		if (serviceReference != null) {
			Object o = this.bundleContext.getService(serviceReference);
			this.packageAdmin = (PackageAdmin)o;
		}
		return this.packageAdmin;
	}
	
	public Bundle[] getBundles() {
		return this.bundleContext == null ? new Bundle[0] : this.bundleContext.getBundles();
	}
	
	public void start(BundleContext context) throws Exception {
		this.bundleContext = context;
		super.start(context);
	}
	
	public void stop(BundleContext context) throws Exception {
		// Clearing the context makes getPackageAdmin and getBundles fall back to their not-started
		// results.
		instance = null;
		this.bundleContext = null;
		this.packageAdmin = null;
		super.stop(context);
	}
	
	public static ExtensionLoaderPlugin getInstance() {
		return instance;
	}
	
}
