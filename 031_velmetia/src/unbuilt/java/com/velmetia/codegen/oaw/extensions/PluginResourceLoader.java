/*
 * Looks up templates and classes through the plug-in's template registry first and falls back to
 * the default MWE lookup when the registry finds nothing. The plug-in must be started, because its
 * instance is null before start and after stop.
 */
package com.velmetia.codegen.oaw.extensions;

import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.mwe.core.resources.AbstractResourceLoader;
import org.osgi.framework.Bundle;

import com.velmetia.codegen.oaw.CodegenPlugin;

/**
 * Resource loader that asks the plug-in's template registry first and falls back
 * to the default lookup.
 * 
 */
public class PluginResourceLoader extends AbstractResourceLoader {

	@Override
	public URL getResource(String resourceName) {
		// The registry returns null when it does not know the name; only then is the inherited
		// resource lookup used.
		URL result = CodegenPlugin.getInstance().getResourceManager().findResource(resourceName);
		if (result != null)
			return result;
		return super.getResource(resourceName);
	}
	
	@Override
	protected Class<?> internalLoadClass(String resourceName) throws ClassNotFoundException {
		Class<?> result = CodegenPlugin.getInstance().getResourceManager().findClass(resourceName);
		if (result != null)
			return result;
		return super.internalLoadClass(resourceName);
	}
	
	protected Class<?> tryLoadClass(String className) throws ClassNotFoundException {
		// When the platform knows the plug-in's bundle, the class is loaded through that bundle's
		// class loader; otherwise Class.forName is used.
		Bundle templateProvider = Platform.getBundle(CodegenPlugin.PLUGIN_ID);
		if (templateProvider != null) {
			return templateProvider.loadClass(className);
		}
		return Class.forName(className);
	}

}
