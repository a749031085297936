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

/**
 * An extension of the {@link ImageRegistry} that looks for plugin resources.
 */
public final class PluginImageRegistry extends ImageRegistry {

	private final Plugin plugin;

	private final String pathPrefix;

	/**
	 * Keyed by path prefix in insertion order. The first registered prefix the key starts with
	 * wins, even if a longer one also matches.
	 */
	private Map<String, DescriptorResolver> resolvers;

	public interface DescriptorResolver {
		ImageDescriptor getImageDescriptor(String key);
	}

	/**
	 * Constructor.
	 *
	 * @param plugin The plugin whose bundle is used to resolve relative paths.
	 * @param pathPrefix The path prefix for the plugin
	 * @param display The display that will be used to construct images.
	 */
	public PluginImageRegistry(Plugin plugin, String pathPrefix, Display display) {
		super(display);
		this.plugin = plugin;
		this.pathPrefix = pathPrefix;
		resolvers = new LinkedHashMap<String, DescriptorResolver>();
	}

	/**
	 * Returns the {@link ImageDescriptor} with the given path.
	 *
	 * @param path the key to look for the image descriptor
	 * @return ImageDescriptor The registered ImageDescriptor
	 */
	@Override
	public ImageDescriptor getDescriptor(String path) {
		ImageDescriptor result = super.getDescriptor(path);
		if (result != null) {
			return result;
		}
		return findDescriptor(path);
	}

	/**
	 * Returns the {@link Image} with the given path. If no image is registered
	 * under the given key, but there exists a corresponding resource, a new
	 * Image is created.
	 *
	 * @param path the name of the resource for which to obtain and describe an image
	 * @return Image the registered Image
	 */
	@Override
	public Image get(String path) {
		Image result = super.get(path);
		if (result != null) {
			return result;
		}

		// Registers a descriptor under the path, so the second lookup lets the superclass create
		// and cache the image.
		findDescriptor(path);

		return super.get(path);
	}

	private ImageDescriptor findDescriptor(String key) {
		if (key == null) {
			return null;
		}

		ImageDescriptor descriptor = null;
		for (String prefix : resolvers.keySet()) {
			if (key.startsWith(prefix)) {
				descriptor = resolvers.get(prefix).getImageDescriptor(key);
				break;
			}
		}
		// A resolver that returns null falls back to a resource in this plugin's bundle.
		if (descriptor == null) {
			descriptor = createDescriptor(key, plugin.getBundle().getEntry("/"));
		}
		// Every non-null key gets a descriptor registered, even when no resource exists, so later
		// lookups skip the resolvers.
		put(key, descriptor);

		return descriptor;
	}

	public void registerResolver(String string, DescriptorResolver resolver) {
		resolvers.put(string, resolver);
	}

	private ImageDescriptor createDescriptor(String path, URL base) {
		URL url = null;
		try {
			// Absolute platform URLs are used as given. Any other path is resolved against the
			// bundle root with the prefix in front, e.g. prefix "icons/" and "a.gif" give
			// "icons/a.gif" under the root.
			if (path.startsWith("platform:/plugin")) {  //$NON-NLS-1$
				url = new URL(path);
			} else {
				url = new URL(base, pathPrefix + path);
			}
		} catch (MalformedURLException exception) {
			throw new RuntimeException(exception);
		}

		return ImageDescriptor.createFromURL(url);
	}

}
