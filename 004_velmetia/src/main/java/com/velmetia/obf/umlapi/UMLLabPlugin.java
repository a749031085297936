package com.velmetia.obf.umlapi;

import com.velmetia.umllab.api.APIFactory;
import com.velmetia.umllab.api.UMLLabAPI;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/** The main plugin class to be used in the desktop. */
public class UMLLabPlugin extends Plugin {

	/** The UMLLab plugin ID */
	public static final String PLUGIN_ID = "com.velmetia.umllab.api";

	/** The shared instance. */
	private static UMLLabPlugin instance;

	/** The API */
	private UMLLabAPI api;

	/** Return the shared instance. */
	public static UMLLabPlugin getInstance() {
		// Null until start() has run; stop() leaves it set.
		return instance;
	}

	/** Returns the API. */
	public UMLLabAPI getAPI() {
		// Fetched lazily on first call and reused until stop() drops it.
		if(api == null) {
			api = APIFactory.eINSTANCE.getUMLLabAPI();
		}
		return api;
	}

	/** {@inheritDoc} */
	public void start(BundleContext context) throws Exception {
		// The shared instance is published only after the superclass start has returned without
		// throwing.
		super.start(context);
		instance = this;
	}

	/** {@inheritDoc} */
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		api = null;
	}

}
