/*
 * Feature module that fills itself from the Eclipse extension registry while it is being
 * constructed. For every configuration element of a fixed extension point, it creates the class
 * attribute as an executable extension and sorts the result by kind. Class handler factories are
 * registered per package name, class handlers per class name, and value providers are added as
 * factory modules. When the target module is an ExtensionRegistryLoader, the protected filters
 * decide what it accepts, while any other module accepts all three kinds.
 */
package com.velmetia.debug.jdi;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FeatureModule;

import java.util.StringTokenizer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;

public class ExtensionRegistryLoader extends FeatureModule {

	/**
	 * Registration runs inside the constructor, so subclass overrides of the filter methods
	 * execute before any subclass fields are initialised.
	 */
	public ExtensionRegistryLoader() {
		ExtensionRegistryLoader.loadExtensions(this);
	}
	
	@Override
	protected void onStart() {

	}

	public static void loadExtensions(FeatureModule featureModule) {
		ExtensionRegistryLoader loader = null;
		
		// For any other module the loader stays null, which turns filtering off.
		if (featureModule instanceof ExtensionRegistryLoader)
			loader = (ExtensionRegistryLoader) featureModule;

		String extensionPointId = "de.uni_kassel.edobs.ClassHandlerFactories";
		IExtensionPoint extensionPoint = Platform.getExtensionRegistry()
				.getExtensionPoint(extensionPointId);
		// If the extension point is not registered, nothing is loaded and no error is raised.
		if (extensionPoint == null)
			return;
		for (IExtension extension : extensionPoint.getExtensions()) {
			for (IConfigurationElement element : extension
					.getConfigurationElements()) {
				try {
					Object object = element.createExecutableExtension("class");
					// The kinds are tested in order, so an object that is both a factory and a
					// handler is registered only as a factory; objects of none of the three kinds
					// are ignored.
					if (object instanceof ClassHandlerFactory) {
						ClassHandlerFactory factory = (ClassHandlerFactory) object;
						if (loader == null
								|| loader.isDebugTargetFactory(factory)) {
							registerClassHandlerFactories(featureModule,
									element, factory);
						}
					} else if (object instanceof ClassHandler) {
						ClassHandler handler = (ClassHandler) object;
						if (loader == null || loader.isBaseClassHandler(handler)) {
							registerClassHandlers(featureModule, element,
									handler);
						}
					} else if (object instanceof com.velmetia.debug.factory.ValueProvider) {
						com.velmetia.debug.factory.ValueProvider factory = (com.velmetia.debug.factory.ValueProvider) object;
						if (loader == null || loader.isDebugFactoryModule(factory)) {
							addFactoryModule(featureModule, factory);
						}
					}
				} catch (CoreException e) {
					// The failure is logged and the loop moves on to the next element.
					JdtDebugPlugin.getInstance().getLog().log(e.getStatus());
				}
			}
		}

	}

	protected static void addFactoryModule(FeatureModule featureModule,
			com.velmetia.debug.factory.ValueProvider factory) {
		// The provider receives its module before it joins the module's factory list.
		factory.setFeatureModule(featureModule);
		featureModule.getFactoryModules().add(factory);
	}

	protected static void registerClassHandlers(FeatureAccessModule env,
			IConfigurationElement element, ClassHandler handler) {
		// The attribute holds comma-separated names and must be present. For example, a.B,c.D
		// makes two setClassHandler calls with the same handler.
		String classnames = element.getAttribute("classname");
		StringTokenizer tokenizer = new StringTokenizer(classnames, ",");
		while (tokenizer.hasMoreTokens()) {
			env.setClassHandler(tokenizer.nextToken(), handler);
		}
	}

	protected static void registerClassHandlerFactories(FeatureAccessModule env,
			IConfigurationElement element, ClassHandlerFactory factory) {
		// Same splitting as for class names, but on the package attribute, with one factory
		// registered per package.
		String packageNames = element.getAttribute("package");
		StringTokenizer tokenizer = new StringTokenizer(packageNames, ",");
		while (tokenizer.hasMoreTokens()) {
			env.setClassHandlerFactory(tokenizer.nextToken(), factory);
		}
	}

	/**
	 * Under filtering, only DebugTargetFactory providers, JdiClassHandlerFactory factories and
	 * DebugModuleContext handlers are accepted.
	 */
	protected boolean isDebugFactoryModule(
			com.velmetia.debug.factory.ValueProvider factory) {
		return factory instanceof DebugTargetFactory;
	}

	protected boolean isDebugTargetFactory(ClassHandlerFactory factory) {
		return factory instanceof JdiClassHandlerFactory;
	}

	protected boolean isBaseClassHandler(ClassHandler handler) {
		return handler instanceof DebugModuleContext;
	}

}
