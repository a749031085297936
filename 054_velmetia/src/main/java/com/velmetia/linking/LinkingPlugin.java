package com.velmetia.linking;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

import com.velmetia.obf.linking.LinkingFacadeProviderImpl;

/**
 * The LinkingPlugin is the plug-in for the Linking Framework.
 * 
 */
public class LinkingPlugin extends Plugin {

	/**
	 * <b>String</b> identifier for this plug-in.
	 */
	public static final String PLUGIN_ID = "com.velmetia.umllab.linking"; //$NON-NLS-1$

	/**
	 * Set in start and cleared in stop, so it is null outside the bundle's active lifetime.
	 */
	private static LinkingPlugin instance;

	private LinkingFacade facade;

	private LinkingFacadeFactory facadeFactory;

	/**
	 * Gets the instance of the plug-in.
	 */
	public static LinkingPlugin getInstance() {
		return instance;
	}

	/**
	 * Gets the facade to access the functionality of the Linking Framework.
	 * 
	 * @return The Linking Framework facade instance.
	 */
	public LinkingFacade getFacade() {
		// Created on first call and cached until stop; the check is not synchronized.
		if (facade == null) {
			facade = getFacadeFactory().createFacade();
		}
		return facade;
	}

	public LinkingFacadeFactory getFacadeFactory() {
		if (facadeFactory == null) {
			// Created on first use.
			facadeFactory = new LinkingFacadeProviderImpl();
		}
		return facadeFactory;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		instance = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop so a restarted bundle builds a fresh factory and facade.
		facade = null;
		facadeFactory = null;
		instance = null;
		super.stop(context);
	}

}
