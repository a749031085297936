/*
 * Bundle activator that records itself as the static instance on construction and keeps the bundle
 * context between start and stop. It exposes the installed bundles and looks up the PackageAdmin
 * service on demand, caching the first one found. stop clears the instance, the context and that
 * cache.
 */
package com.velmetia.features.eclipse.registry;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;

public class FeaturesPlugin extends Plugin{
	public static final String PLUGIN_ID = "com.velmetia.features.eclipse";
	private static FeaturesPlugin instance;
	private BundleContext context;
	private transient PackageAdmin packageAdmin;

	public FeaturesPlugin() {
		instance = this;
	}

	public BundleContext getContext() {
		return this.context;
	}

	/**
	 * Returns null before start, after stop, or while no PackageAdmin service is registered; later
	 * calls retry the lookup until it succeeds.
	 */
	public PackageAdmin getPackageAdmin() {
		if ((this.packageAdmin == null) && (this.context != null)) {
			ServiceReference serviceReference = this.context.getServiceReference(PackageAdmin.class.getName());
			if (serviceReference != null) {
				this.packageAdmin = ((PackageAdmin)this.context.getService(serviceReference));
			}
		}
		return this.packageAdmin;
	}

	public Bundle[] getBundles() {
		// Returns an empty array rather than null when the plugin is not started.
		return this.context == null ? new Bundle[0] : this.context.getBundles();
	}

	@Override
	public void start(BundleContext context)
			throws Exception
			{
		// The context is stored before super.start, so code run during startup can already read
		// it.
		this.context = context;
		super.start(context);
			}

	@Override
	public void stop(BundleContext context)
			throws Exception
			{
		instance = null;
		this.context = null;
		this.packageAdmin = null;
		super.stop(context);
			}

	public static FeaturesPlugin getDefault() {
		return instance;
	}
}
