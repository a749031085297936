/*
 * Eclipse plug-in that stores itself as the shared instance on start and, on the first request,
 * builds one feature access module under a fixed id. It registers that module with the feature
 * module registry and installs it as the module used by the binding factory and path expressions.
 * Later calls return the cached module, and stop discards it so the next request rebuilds it.
 */
package com.velmetia.umllab.features.plugin;

import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.eclipse.registry.FeatureModuleRegistry;
import com.velmetia.obf.binding.BindingFactory;
import com.velmetia.path.PathExpression;
import com.velmetia.umllab.features.api.UmlLabFeaturesConfigurationApi;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

public class UmlLabFeaturesPlugin extends Plugin implements UmlLabFeaturesConfigurationApi {

	/** The plug-in ID */
    public static final String PLUGIN_ID = "com.velmetia.umllab.features"; //$NON-NLS-1$

    private static final String DEFAULT_FEATURE_ID = "com.velmetia.umllab.features.default"; //$NON-NLS-1$

    // The shared instance
	private static UmlLabFeaturesPlugin instance;

	// Set with getFeatureAccessModule
	private DefaultFeatureAccessModule featureAccessModule;

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static UmlLabFeaturesPlugin getInstance() {
		return instance;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Assigned only after super.start returns, so getInstance returns null before start has
		// run.
		instance = this;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
        // With the field cleared, the next getFeatureAccessModule call creates, registers and
        // installs a new module.
        featureAccessModule = null;
	}

	/* (non-Javadoc)
     * @see com.velmetia.umllab.features.api.UmlLabFeaturesConfigurationApi#getFeatureAccessModule()
     */
    @Override
    public synchronized FeatureAccessModule getFeatureAccessModule() {
        // The method is synchronized, so concurrent first calls create and register the module
        // only once.
        if (featureAccessModule == null) {
            try {
                featureAccessModule = FeatureModuleRegistry.getInstance()
                        .createModule(DEFAULT_FEATURE_ID, true);
                FeatureModuleRegistry.getInstance().registerModule(DEFAULT_FEATURE_ID, featureAccessModule);
            } catch (CoreException e) {
                // The error is only logged; if createModule threw, the field stays null, null is
                // passed on below and returned, and the next call tries again.
                getLog().log(new Status(IStatus.ERROR, PLUGIN_ID,
                        "Fatal: Unable to initialize Feature Access", e));
            }
            
            // These global setters run only on calls that build the module, not on calls that
            // return the cached one.
            BindingFactory.setInstance(new BindingFactory(featureAccessModule));
            
            
            PathExpression.setFeatureAccessModule(featureAccessModule);
        }
        return featureAccessModule;
    }

}
