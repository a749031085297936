package com.velmetia.obf.resources;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;

/**
 * Images that plug-ins ship, loaded once per plug-in and path and kept for the lifetime of the
 * display.
 */
public class PluginImages {

	private static final Map<String, Image> images = new HashMap<String, Image>();

	protected PluginImages() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns the image at the given path inside the plug-in with the given symbolic name, or
	 * null when the plug-in or the file does not exist.
	 */
	public static synchronized Image getPluginImage(String symbolicName, String path) {
		String key = symbolicName + '/' + path;
		Image image = images.get(key);
		if (image == null || image.isDisposed()) {
			Bundle bundle = Platform.getBundle(symbolicName);
			URL url = (bundle == null) ? null : bundle.getEntry(path);
			if (url == null) {
				return null;
			}
			image = ImageDescriptor.createFromURL(url).createImage(false);
			if (image == null) {
				return null;
			}
			images.put(key, image);
		}
		return image;
	}
}
