package com.velmetia.codegen.reverse.api;

import com.velmetia.obf.af.ReverseEngineeringApiImpl;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle.
 * Moreover it defines a singleton instance to retrieve the reverse engineering api
 */
public class ReverseEngineeringActivator implements BundleActivator {

	// Id of the plug-in
	public static final String PLUGIN_ID = "com.velmetia.codegen.reverse.api";

	// The shared instance of this class
	private static ReverseEngineeringActivator instance;

	private ReverseEngineeringApi api;

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		// Only the shared instance is recorded here; the API object is created on the first
		// getApi() call.
		instance = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		instance = null;
		// Cleared so that a later start builds a new implementation on the next getApi() call.
		api = null;
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static ReverseEngineeringActivator getInstance() {
		return instance;
	}
	
	public ReverseEngineeringApi getApi() {		
		// Created on first use and reused until stop().
		if (api == null) {
			api = new ReverseEngineeringApiImpl();
		}
		return api;
	}
}
