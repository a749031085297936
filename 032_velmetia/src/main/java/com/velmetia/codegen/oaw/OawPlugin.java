package com.velmetia.codegen.oaw;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

import com.velmetia.obf.templates.TemplateRegistry;
import com.velmetia.obf.xpand.XpandEngine;

/**
 * The activator class controls the plug-in life cycle
 */
public class OawPlugin extends Plugin {

	public static final String PLUGIN_ID = "com.velmetia.codegen.oaw";

	public static final String TEMPLATE_PROVIDER_ID = PLUGIN_ID
			+ ".templateProvider";

	/**
	 * Name of the option that omits the separator on an empty iteration.
	 */
	public static final String OMIT_SEPARATOR_ON_EMPTY_ITERATION = "omitSeperatorOnEmptyIteration";

	private static OawPlugin instance;

	@Override
	public void start(BundleContext context) throws Exception {
		if (context != null) {
			// the BundleContext might be null
			super.start(context);
		}

		// Set even when context is null, so getInstance() also works when the plug-in is started
		// outside an OSGi framework.
		instance = this;
	}

	/**
	 * Returns the shared instance.
	 */
	public static OawPlugin getInstance() {
		return instance;
	}

	/**
	 * This method is called upon plug-in deactivation
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		instance = null;
		// getCore() reads the static XpandEngine.INSTANCE rather than this instance, so the reset
		// still runs after instance is cleared.
		getCore().reset();

		if (context != null) {
			// the BundleContext might be null
			super.stop(context);
		}
	}

	/**
	 * Returns the shared core instance
	 */
	public XpandEngine getCore() {
		return XpandEngine.INSTANCE;
	}

	/**
	 * Returns the template repository, where Xtend/Xpand resources are
	 * searched.
	 */
	public TemplateRegistry getTemplateRepository() {
		return getCore().getResourceManager().getLanguageRegistry();
	}

}
