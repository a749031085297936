package com.velmetia.obf.images;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * An image registry that creates its images on first request. A key that starts with a
 * registered prefix is resolved by that prefix's provider (which gets the whole key); any other
 * key names a file under the plug-in's image folder.
 */
public class DiagramImageRegistry extends ImageRegistry {

	/**
	 * Resolves the image descriptor of a key.
	 */
	public interface ImageDescriptorProvider {
		ImageDescriptor getImageDescriptor(String key);
	}

	private final AbstractUIPlugin plugin;

	private final String folder;

	private final Map<String, ImageDescriptorProvider> providers = new LinkedHashMap<String, ImageDescriptorProvider>();

	public DiagramImageRegistry(AbstractUIPlugin plugin, String folder, Display display) {
		super(display);
		this.plugin = plugin;
		this.folder = folder;
	}

	/**
	 * Providers are asked in the order of registration; the first whose prefix starts the key
	 * resolves it.
	 */
	public void registerProvider(String prefix, ImageDescriptorProvider provider) {
		providers.put(prefix, provider);
	}

	@Override
	public Image get(String key) {
		ensureRegistered(key);
		return super.get(key);
	}

	@Override
	public ImageDescriptor getDescriptor(String key) {
		ensureRegistered(key);
		return super.getDescriptor(key);
	}

	private void ensureRegistered(String key) {
		if (key == null || super.getDescriptor(key) != null || super.get(key) != null) {
			return;
		}
		ImageDescriptor descriptor = resolve(key);
		if (descriptor != null) {
			put(key, descriptor);
		}
	}

	private ImageDescriptor resolve(String key) {
		for (Map.Entry<String, ImageDescriptorProvider> entry : providers.entrySet()) {
			if (key.startsWith(entry.getKey())) {
				return entry.getValue().getImageDescriptor(key);
			}
		}
		URL url = plugin.getBundle().getEntry(folder + key);
		return (url == null) ? null : ImageDescriptor.createFromURL(url);
	}
}
