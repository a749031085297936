package com.velmetia.codegen.oaw.extensions;

import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.mwe.core.resources.AbstractResourceLoader;
import org.osgi.framework.Bundle;

import com.velmetia.codegen.oaw.OawPlugin;
import com.velmetia.obf.templates.TemplateRegistry;

/**
 * {@link ResourceLoader} that searches resources in 1) the template
 * {@link TemplateRegistry} and 2) the default lookup.
 */
public class PluginResourceLoader extends AbstractResourceLoader {

	@Override
	public URL getResource(final String name) {
		// The registry is asked first, so a registry entry shadows a resource of the same name on
		// the default lookup. The plug-in must be started, since getInstance() is null before
		// start and after stop.
		final URL u2f = OawPlugin.getInstance().getTemplateRepository()
				.getResourceUrl(name);
		if (u2f != null) {
			return u2f;
		}
		// fallback to plugin lookup machanism
		return super.getResource(name);
	}

	@Override
	protected Class<?> internalLoadClass(final String qualifiedName)
			throws ClassNotFoundException {
		final TemplateRegistry reg = OawPlugin.getInstance()
				.getTemplateRepository();
		// A null result from the registry falls through to the default class lookup.
		final Class<?> clazz = reg.loadClass(qualifiedName);
		if (clazz != null) {
			return clazz;
		}
		return super.internalLoadClass(qualifiedName);
	}

	protected Class<?> tryLoadClass(final String className)
			throws ClassNotFoundException {
		// Platform.getBundle returns null when no OSGi platform is running.
		final Bundle bundle = Platform.getBundle(OawPlugin.PLUGIN_ID);
		if (bundle != null) {
			return bundle.loadClass(className);
		}
		// fallback: new mechanism may be used even if we're in a pure jre
		// environment
		return Class.forName(className);
	}

}
