/*
 * Image registry that loads missing images on demand. A lookup first checks the base registry. On
 * a miss, it asks the first registered resolver whose prefix starts the key; if there is none, or
 * it returns null, the key becomes a path under the bundle root plus this registry's prefix. The
 * descriptor is then put into the registry, so later lookups for that key are served from it.
 */
package com.velmetia.obf.ui;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public final class PluginImageRegistry extends ImageRegistry {

	private final Plugin plugin;
	private final String prefix;
	private Map<String, DescriptorResolver> resolvers;

	public PluginImageRegistry(Plugin plugin, String prefix, Display display) {
		super(display);
		this.plugin = plugin;
		this.prefix = prefix;
		resolvers = new LinkedHashMap<String, DescriptorResolver>();
	}

	public ImageDescriptor getDescriptor(String key) {
		ImageDescriptor descriptor = super.getDescriptor(key);
		if (descriptor != null) {
			return descriptor;
		}

		return loadDescriptor(key);
	}

	public Image get(String key) {
		Image image = super.get(key);
		if (image != null) {
			return image;
		}

		loadDescriptor(key);
		return super.get(key);
	}

	private ImageDescriptor loadDescriptor(String key) {
		if (key == null) {
			return null;
		}

		ImageDescriptor descriptor = null;

		// Resolvers are tried in registration order and only the first matching prefix is used;
		// this loop's prefix is the resolver key, not the field.
		for (String prefix : resolvers.keySet()) {
			if (key.startsWith(prefix)) {
				DescriptorResolver resolver = resolvers.get(prefix);
				descriptor = resolver.resolve(key);
				break;
			}
		}

		if (descriptor == null) {
			descriptor = createDescriptor(key, plugin.getBundle().getEntry("/"));
		}

		put(key, descriptor);
		return descriptor;
	}

	public void registerResolver(String prefix, DescriptorResolver resolver) {
		resolvers.put(prefix, resolver);
	}

	private ImageDescriptor createDescriptor(String relativePath, URL base) {
		URL url = null;

		try {
			// Keys already given as platform:/plugin URLs are used as they are, without the bundle
			// root or prefix.
			if (relativePath.startsWith("platform:/plugin")) {
				url = new URL(relativePath);
			} else {
				url = new URL(base, prefix + relativePath);
			}
		} catch (MalformedURLException e) {
			// A malformed URL is rethrown unchecked rather than returned as null.
			throw new RuntimeException(e);
		}

		return ImageDescriptor.createFromURL(url);
	}

	public interface DescriptorResolver {
		ImageDescriptor resolve(String key);
	}
}
