/*
 * Creates one Image per ImageDescriptor on first request and reuses it until dispose frees all of
 * them; after dispose the map is null, so the cache cannot be used again.
 */
package com.velmetia.obf.ui;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public class ImageCache {
	private Map<ImageDescriptor, Image> images;

	public ImageCache() {
		images = new LinkedHashMap<ImageDescriptor, Image>();
	}

	public Image getImage(ImageDescriptor descriptor) {
		Image image = images.get(descriptor);
		if (image == null) {
			image = descriptor.createImage();
			images.put(descriptor, image);
		}
		return image;
	}

	public void dispose() {
		for (Image image : images.values()) {
			image.dispose();
		}
		images.clear();
		images = null;
	}
}
