/*
 * Fills a feature access module from the plug-in extension registry. Each configuration element of
 * the class handler factories extension point names a class, which is created and then filed by
 * kind. Factories go under every package in the "package" attribute and class handlers under every
 * name in "classname"; other feature-accessible objects become factory modules. When the target
 * module is an ExtensionHandlerLoader, its accept methods filter each kind; any other module gets
 * everything.
 */
package com.velmetia.debug.js;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.eclipse.registry.FeatureAccessible;

import java.util.StringTokenizer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/** Feature access module that registers the class handler factories, class handlers and
 * factory modules contributed to the class handler factories extension point.
 */
public class ExtensionHandlerLoader extends DefaultFeatureAccessModule {	
	public ExtensionHandlerLoader() {
		// Registration runs here rather than in initialize, so it is finished by the time the
		// constructor returns.
		registerExtensions(this);		
	}

	/** this is empty here since all the registration is done in the constructor. */
	protected void initialize() {
	}

	public static void registerExtensions(DefaultFeatureAccessModule accessModule) {
		ExtensionHandlerLoader loader;
		if (accessModule instanceof ExtensionHandlerLoader) {
			loader = (ExtensionHandlerLoader) accessModule;
		} else {
			loader = null;
		}

		String id = "de.uni_kassel.edobs.ClassHandlerFactories";
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint point = registry.getExtensionPoint(id);
		// Without the extension point nothing is registered and no error is raised.
		if (point == null) {
			return;
		}
		for (IExtension extension : point.getExtensions()) {
			for (IConfigurationElement config : extension
					.getConfigurationElements()) {
				try {
					Object object = config.createExecutableExtension("class");
					// The checks run in this order, so an object that is both factory and handler
					// is registered only as a factory, and an object of none of the three kinds is
					// dropped.
					if (object instanceof ClassHandlerFactory) {
						ClassHandlerFactory chf = (ClassHandlerFactory) object;
						boolean reg = loader==null || loader.acceptsFactory(chf);
						if (reg) {
							registerClassHandlerFactory(accessModule, config, chf);
						}
					}
					else if (object instanceof ClassHandler) {
						ClassHandler chf = (ClassHandler) object;
						boolean reg = loader==null || loader.acceptsHandler(chf);
						if (reg) {
							registerClassHandler(accessModule, config, (ClassHandler)object);
						}
					}
					else if (object instanceof FeatureAccessible) {
						FeatureAccessible factoryModule = (FeatureAccessible) object;
						boolean fix = loader==null || loader.isDebugFactoryModule(factoryModule);
						if (fix) {
							addFactoryModule(accessModule, factoryModule);
						}
					}
				} catch (CoreException e) {
					// A failed creation is logged and the loop moves on to the next element.
					FeaturesPlugin.getInstance().getLog().log(e.getStatus());
				}
			}
		}
	}

	protected static void addFactoryModule(DefaultFeatureAccessModule accessModule, FeatureAccessible factoryModule) {
		// The module gets its access module before it is listed, so a module that refuses this
		// access module throws before it is added.
		factoryModule.setAccessModule(accessModule);
		accessModule.getFactoryModules().add(factoryModule);
	}

	/**
	 * The three accept methods apply only when the target module is an ExtensionHandlerLoader;
	 * overriding them changes what such a loader keeps.
	 */
	protected boolean isDebugFactoryModule(FeatureAccessible factoryModule) {
		return factoryModule instanceof DebugTargetFactory;
	}

	protected boolean acceptsFactory(ClassHandlerFactory chf) {
		return chf instanceof JdiHandlerFactory;
	}
	protected boolean acceptsHandler(ClassHandler chf) {
		return chf instanceof JdiClassHandler;
	}

	protected static void registerClassHandler(FeatureAccessModule accessModule, IConfigurationElement config,
								ClassHandler classHandler) {
		String clnames = config.getAttribute("classname");
		// StringTokenizer skips empty tokens and does not trim: "a,,b" registers "a" and "b",
		// while "a, b" registers " b" with its space.
		StringTokenizer st = new StringTokenizer(clnames, ",");
		while (st.hasMoreTokens()) {
			accessModule.setClassHandler(st.nextToken(), classHandler );
		}
	}

	protected static void registerClassHandlerFactory(FeatureAccessModule accessModule, IConfigurationElement config, ClassHandlerFactory factory)
	{
		String packnames = config.getAttribute("package");
		StringTokenizer st = new StringTokenizer(packnames, ",");
		while (st.hasMoreTokens()) {
			accessModule.setClassHandlerFactory(st.nextToken(), factory);
		}	}

}
